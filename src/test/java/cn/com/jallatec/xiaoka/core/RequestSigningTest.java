/*
 * Checks JallatecSign in both directions. sign takes a parameter map, adds the public fields and
 * replaces every value with its DES encryption under the session key from SecurityConfig. It wraps
 * that key with the RSA public key read from a system property and puts it in "rsa_desKey".
 * decryptResponse reads an answer's status and message, decrypts its data field and parses it as
 * JSON; a null or undecryptable answer yields status "1". tearDown clears the property so no later
 * test signs with this test's key.
 */
package cn.com.jallatec.xiaoka.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import cn.com.jallatec.xiaoka.sign.JallatecSign;
import cn.com.jallatec.xiaoka.sign.SecurityConfig;
import cn.com.jallatec.xiaoka.sign.crypto.DesCipher;
import cn.com.jallatec.xiaoka.util.Base64Codec;

/** Request signing and answer decryption, as every request class uses them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RequestSigningTest {

    @After
    public void tearDown() {
        // Removes the test's generated public key so it does not stay in the JVM for other tests.
        System.clearProperty("xiaoka.backend.rsaPublicKey");
    }

    @Test
    public void signEncryptsEveryValueUnderAKeyOnlyTheServerCanUnwrap() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        // A fresh 1024-bit pair, so only this test's private key can unwrap the session key.
        KeyPair server = generator.generateKeyPair();
        System.setProperty("xiaoka.backend.rsaPublicKey", Base64Codec.encode(server.getPublic().getEncoded()));

        Map<String, String> params = new HashMap<>();
        params.put("currVersion", "1.0.15");
        params.put("appType", "");
        JallatecSign.sign(params);

        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, server.getPrivate());
        // Unwraps "rsa_desKey" with PKCS#1 padding; the result must equal the configured DES key,
        // showing the key is sent under RSA.
        String sessionKey = new String(rsa.doFinal(Base64Codec.decode(params.get("rsa_desKey"))));
        assertEquals(SecurityConfig.getDesKey(), sessionKey);

        assertNotEquals("1.0.15", params.get("currVersion"));
        assertEquals("1.0.15", DesCipher.decrypt(params.get("currVersion"), sessionKey));
        // An empty value is still encrypted and decrypts back to the empty string.
        assertEquals("", DesCipher.decrypt(params.get("appType"), sessionKey));
        // the public fields are added and encrypted too
        assertTrue(params.containsKey("APPID") && params.containsKey("GUID") && params.containsKey("MARK"));
        // GUID is added empty and encrypted like any other value.
        assertEquals("", DesCipher.decrypt(params.get("GUID"), sessionKey));
    }

    @Test
    public void answersAreDecryptedIntoObjectsOrArrays() throws Exception {
        String key = SecurityConfig.getDesKey();
        // The data field carries DES-encrypted JSON text, as an answer from the server does.
        String object = new JSONObject().put("status", "0").put("message", "ok")
                .put("data", DesCipher.encrypt("{\"version\":\"2.0\"}", key)).toString();
        Map<String, Object> result = JallatecSign.decryptResponse(object);
        assertEquals("0", result.get("status"));
        // Text that starts an object comes back as a JSONObject, and an array as a JSONArray with
        // both elements.
        assertEquals("2.0", ((JSONObject) result.get("data")).getString("version"));

        String array = new JSONObject().put("status", "0").put("message", "ok")
                .put("data", DesCipher.encrypt("[{\"a\":1},{\"a\":2}]", key)).toString();
        assertEquals(2, ((JSONArray) JallatecSign.decryptResponse(array).get("data")).length());
    }

    @Test
    public void aMissingOrBrokenAnswerIsAFailure() {
        // A null answer gives status "1" and no message.
        Map<String, Object> none = JallatecSign.decryptResponse(null);
        assertEquals("1", none.get("status"));
        assertEquals(null, none.get("message"));

        // "not des" cannot be decrypted, so the result is status "1" with the fixed error message,
        // whatever status the answer claimed.
        Map<String, Object> broken = JallatecSign.decryptResponse("{\"status\":\"0\",\"message\":\"ok\",\"data\":\"not des\"}");
        assertEquals("1", broken.get("status"));
        assertEquals("decryptResponse异常", broken.get("message"));
    }
}
