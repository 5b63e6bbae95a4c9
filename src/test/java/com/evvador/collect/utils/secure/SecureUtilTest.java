/*
 * Checks that each SecureUtil encrypt variant is opened by its decrypt variant, giving back the
 * same JSON text, and that swapped parts, a changed user key or a removed sign do not open.
 * encrypt3/decrypt3 and base64ToString are also covered.
 */
package com.evvador.collect.utils.secure;

import com.evvador.collect.utils.Md5CaculateUtil;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SecureUtilTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static final String DATA = "{\"name\":\"张三\",\"amount\":5000}";

    @Test
    public void roundTrips() throws Exception {
        JSONObject sealed = SecureUtil.encrypt(new JSONObject(DATA));
        // The result of encrypt has exactly three fields.
        assertEquals(3, sealed.length());
        assertEquals(DATA, SecureUtil.decrypt(sealed).toString());

        JSONObject sealed2 = SecureUtil.encrypt2(new JSONObject(DATA), "uk-1");
        // encrypt2 puts the user key in clear under "userKey", where decrypt2 reads it.
        assertEquals("uk-1", sealed2.getString("userKey"));
        assertEquals(DATA, SecureUtil.decrypt2(sealed2).toString());

        File file = folder.newFile();
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        JSONObject attached = SecureUtil.encryptAttach(new JSONObject(DATA), file.getPath());
        // encryptAttach adds the file's MD5 and path, and plain decrypt still opens the result.
        assertEquals(Md5CaculateUtil.md5ForFile(file), attached.getString("md5"));
        assertEquals(file.getPath(), attached.getString("datafile"));
        assertEquals(DATA, SecureUtil.decrypt(attached).toString());

        assertEquals("明文", SecureUtil.decrypt3(SecureUtil.encrypt3("明文")));
        // Bytes 1, 2, 3 give the six-bit groups 0, 16, 8, 3, which encode as "AQID"; the expected
        // text also ends with a newline.
        assertEquals("AQID\n", SecureUtil.base64ToString(file.getPath()));
        // A file that does not exist gives an empty string, not an exception.
        assertEquals("", SecureUtil.base64ToString(file.getPath() + ".missing"));
    }

    @Test
    public void changedOrIncompleteDataDoesNotDecrypt() throws Exception {
        JSONObject sealed = SecureUtil.encrypt(new JSONObject(DATA));
        JSONObject other = SecureUtil.encrypt(new JSONObject("{\"name\":\"李四\"}"));
        // The value of another message, put under this message's key and sign, does not open and
        // gives null.
        assertNull(SecureUtil.decrypt(new JSONObject(sealed.toString()).put("value", other.getString("value"))));

        JSONObject sealed2 = SecureUtil.encrypt2(new JSONObject(DATA), "uk-1");
        // A user key changed after sealing makes decrypt2 give null.
        assertNull(SecureUtil.decrypt2(sealed2.put("userKey", "uk-2")));

        sealed.remove("sign");
        // With no sign the result is an empty object rather than null, unlike the tampered cases
        // above.
        assertEquals(0, SecureUtil.decrypt(sealed).length());
        // an empty user key leaves a trailing empty part, so encrypt2 gets three parts, not four
        assertNull(SecureUtil.encrypt2(new JSONObject(DATA), ""));
        // Null data gives null.
        assertNull(SecureUtil.encrypt(null));
        // decrypt2 of an empty object gives an empty object.
        assertTrue(SecureUtil.decrypt2(new JSONObject()).length() == 0);
    }
}
