/*
 * Stand-in for the vendor's native EncDec library, which cannot be had. SecureUtil loads it with
 * System.loadLibrary("EncDec"); the crypto itself is done by the UTAlgJNI stand-in in Java, so this
 * placeholder library holds nothing but this marker.
 */
const char *encdec_stand_in = "EncDec stand-in";
