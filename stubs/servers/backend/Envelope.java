package servers.backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * Part of the replacement for the app's own backend: the signed-request envelope. Every field of a
 * request comes DES-encrypted (Base64) under a session key that the app sends RSA-wrapped with the
 * backend's public key in "rsa_desKey"; answers are {status, message, data} with data
 * DES-encrypted under the same session key.
 */
public class Envelope {

    private final String desKey;
    public final Map<String, String> fields = new LinkedHashMap<>();

    private Envelope(String desKey) {
        this.desKey = desKey;
    }

    /** Opens a signed request; throws when it carries no session key this backend can unwrap. */
    public static Envelope open(Map<String, String> params, PrivateKey key) throws Exception {
        String wrapped = params.get("rsa_desKey");
        if (wrapped == null || wrapped.isEmpty()) {
            throw new IllegalArgumentException("unsigned request");
        }
        Envelope env = new Envelope(unwrap(Base64.getMimeDecoder().decode(wrapped), key));
        for (Map.Entry<String, String> e : params.entrySet()) {
            String name = e.getKey();
            if ("rsa_desKey".equals(name) || "DESKEY".equals(name)) {
                continue;
            }
            String value = e.getValue();
            env.fields.put(name, value == null || value.isEmpty() ? "" : env.decrypt(value));
        }
        return env;
    }

    /** RSA without padding, then PKCS#1 v1.5 type 2 padding removed if present. */
    private static String unwrap(byte[] wrapped, PrivateKey key) throws Exception {
        Cipher rsa = Cipher.getInstance("RSA/ECB/NoPadding");
        rsa.init(Cipher.DECRYPT_MODE, key);
        byte[] raw = rsa.doFinal(wrapped);
        int i = 0;
        while (i < raw.length && raw[i] == 0) {
            i++;
        }
        if (i < raw.length && raw[i] == 2) {
            int sep = i + 1;
            while (sep < raw.length && raw[sep] != 0) {
                sep++;
            }
            if (sep < raw.length) {
                i = sep + 1;
            }
        }
        return new String(Arrays.copyOfRange(raw, i, raw.length), StandardCharsets.UTF_8);
    }

    private Cipher des(int mode) throws Exception {
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        cipher.init(mode, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(desKey.getBytes(StandardCharsets.UTF_8))));
        return cipher;
    }

    public String decrypt(String value) throws Exception {
        return new String(des(Cipher.DECRYPT_MODE).doFinal(Base64.getMimeDecoder().decode(value)), StandardCharsets.UTF_8);
    }

    public String encrypt(String value) throws Exception {
        return Base64.getEncoder().encodeToString(des(Cipher.ENCRYPT_MODE).doFinal(value.getBytes(StandardCharsets.UTF_8)));
    }

    public String get(String name) {
        String v = fields.get(name);
        return v == null ? "" : v;
    }

    /** Field by name, case ignored (the app spells some keys both ways). */
    public String getAnyCase(String name) {
        for (Map.Entry<String, String> e : fields.entrySet()) {
            if (e.getKey().equalsIgnoreCase(name)) {
                return e.getValue();
            }
        }
        return "";
    }

    public String answer(String status, String message, JsonElement data) throws Exception {
        JsonObject out = new JsonObject();
        out.addProperty("status", status);
        out.addProperty("message", message);
        if (data != null) {
            out.addProperty("data", encrypt(data.toString()));
        }
        return out.toString();
    }
}
