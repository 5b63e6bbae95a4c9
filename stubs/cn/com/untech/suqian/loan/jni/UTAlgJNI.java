/*
 * Stand-in for the vendor's native payload crypto (UTAlgJNI over libEncDec), which cannot be had.
 * It does the work with the JDK's javax.crypto: each message gets its own AES key, which travels in
 * the key part wrapped under a secret that only this class holds (and, for encrypt2, the user key);
 * the sign is an HMAC over key and value, so a changed part does not decrypt. Parts are joined by
 * "~|~". A failure gives null.
 */
package cn.com.untech.suqian.loan.jni;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class UTAlgJNI {

    private static final String SEP = "~|~";
    private static final byte[] SECRET = sha256("UTAlgJNI stand-in secret".getBytes(StandardCharsets.UTF_8));
    private static final SecureRandom RANDOM = new SecureRandom();

    /** key~|~value~|~sign */
    public static String encrypt(String data) {
        return seal(data, "");
    }

    /** key~|~value~|~sign~|~userKey; only decrypt2 with the same user key opens it. */
    public static String encrypt2(String data, String pubN) {
        String sealed = seal(data, pubN);
        return sealed == null ? null : sealed + SEP + pubN;
    }

    /** key~|~value~|~sign~|~md5 of the file. */
    public static String encryptAttach(String data, String file) {
        String sealed = seal(data, "");
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                md5.update(buffer, 0, n);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : md5.digest()) {
                hex.append(String.format("%02x", b));
            }
            return sealed == null ? null : sealed + SEP + hex;
        } catch (Exception e) {
            return null;
        }
    }

    /** key~|~data~|~sign of an encrypt result. */
    public static String decrypt(String data) {
        String[] parts = split(data);
        return parts == null || parts.length != 3 ? null : open(parts, "");
    }

    /** key~|~data~|~sign of an encrypt2 result with its user key. */
    public static String decrypt2(String data) {
        String[] parts = split(data);
        return parts == null || parts.length != 4 ? null : open(parts, parts[3]);
    }

    public static String encrypt3(String data) {
        try {
            return Base64.getEncoder().encodeToString(gcm(Cipher.ENCRYPT_MODE, SECRET, data.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            return null;
        }
    }

    public static String decrypt3(String data) {
        try {
            return new String(gcm(Cipher.DECRYPT_MODE, SECRET, Base64.getDecoder().decode(data)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    private static String seal(String data, String userKey) {
        try {
            byte[] messageKey = new byte[16];
            RANDOM.nextBytes(messageKey);
            String key = b64(gcm(Cipher.ENCRYPT_MODE, wrapKey(userKey), messageKey));
            String value = b64(gcm(Cipher.ENCRYPT_MODE, messageKey, data.getBytes(StandardCharsets.UTF_8)));
            return key + SEP + value + SEP + sign(messageKey, key, value);
        } catch (Exception e) {
            return null;
        }
    }

    private static String open(String[] parts, String userKey) {
        try {
            byte[] messageKey = gcm(Cipher.DECRYPT_MODE, wrapKey(userKey), Base64.getDecoder().decode(parts[0]));
            if (!MessageDigest.isEqual(sign(messageKey, parts[0], parts[1]).getBytes(StandardCharsets.UTF_8),
                    parts[2].getBytes(StandardCharsets.UTF_8))) {
                return null;
            }
            byte[] plain = gcm(Cipher.DECRYPT_MODE, messageKey, Base64.getDecoder().decode(parts[1]));
            return parts[0] + SEP + new String(plain, StandardCharsets.UTF_8) + SEP + parts[2];
        } catch (Exception e) {
            return null;
        }
    }

    private static String[] split(String data) {
        return data == null ? null : data.split("~\\|~", -1);
    }

    private static byte[] wrapKey(String userKey) {
        byte[] user = userKey.getBytes(StandardCharsets.UTF_8);
        byte[] both = Arrays.copyOf(SECRET, SECRET.length + user.length);
        System.arraycopy(user, 0, both, SECRET.length, user.length);
        return sha256(both);
    }

    private static String sign(byte[] messageKey, String key, String value) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(messageKey, "HmacSHA256"));
        return b64(mac.doFinal((key + SEP + value).getBytes(StandardCharsets.UTF_8)));
    }

    /** AES-GCM; the 12-byte nonce leads the sealed bytes. */
    private static byte[] gcm(int mode, byte[] key, byte[] input) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        SecretKeySpec spec = new SecretKeySpec(key, "AES");
        if (mode == Cipher.ENCRYPT_MODE) {
            byte[] nonce = new byte[12];
            RANDOM.nextBytes(nonce);
            cipher.init(mode, spec, new GCMParameterSpec(128, nonce));
            byte[] sealed = cipher.doFinal(input);
            byte[] out = Arrays.copyOf(nonce, 12 + sealed.length);
            System.arraycopy(sealed, 0, out, 12, sealed.length);
            return out;
        }
        cipher.init(mode, spec, new GCMParameterSpec(128, input, 0, 12));
        return cipher.doFinal(input, 12, input.length - 12);
    }

    private static String b64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    private static byte[] sha256(byte[] input) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(input);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
