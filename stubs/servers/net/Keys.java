package servers.net;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.List;
import java.util.TreeSet;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Part of the local replacement servers (stands in for the app's backend and the web APIs it
 * calls): the keys they own, made on first start in a work folder and kept there. An RSA pair
 * for the backend's signed requests (the app gets the public half through the setting), and a
 * TLS certificate for the https hosts, with a trust store (the JDK's roots plus that
 * certificate) that the setting names.
 */
public class Keys {

    public static final String PASSWORD = "changeit";

    public final PrivateKey backendPrivate;
    public final String backendPublicBase64;
    public final File trustStore;
    public final SSLContext tls;

    public Keys(File workDir, Collection<String> hosts) throws Exception {
        workDir.mkdirs();
        File priv = new File(workDir, "backend-rsa.key");
        File pub = new File(workDir, "backend-rsa.pub");
        if (!priv.exists() || !pub.exists()) {
            KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
            gen.initialize(1024);
            KeyPair pair = gen.generateKeyPair();
            write(priv, Base64.getEncoder().encodeToString(pair.getPrivate().getEncoded()));
            write(pub, Base64.getEncoder().encodeToString(pair.getPublic().getEncoded()));
        }
        KeyFactory rsa = KeyFactory.getInstance("RSA");
        backendPrivate = rsa.generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(read(priv))));
        backendPublicBase64 = read(pub);
        PublicKey check = rsa.generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(backendPublicBase64)));
        if (check == null) {
            throw new IllegalStateException("bad public key " + pub);
        }

        TreeSet<String> names = new TreeSet<>();
        for (String host : hosts) {
            if (host.matches(".*[a-z].*")) {
                names.add(host);
            }
        }
        String san = "SAN=dns:" + String.join(",dns:", names);
        File keyStore = new File(workDir, "tls.p12");
        File sanFile = new File(workDir, "tls.san");
        trustStore = new File(workDir, "trust.p12");
        if (!keyStore.exists() || !sanFile.exists() || !read(sanFile).equals(san) || !trustStore.exists()) {
            keyStore.delete();
            runKeytool("-genkeypair", "-alias", "servers", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=local replacement servers", "-ext", san, "-keystore", keyStore.getPath(),
                    "-storetype", "PKCS12", "-storepass", PASSWORD, "-keypass", PASSWORD);
            write(sanFile, san);
            writeTrustStore(keyStore);
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            ks.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD.toCharArray());
        tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
    }

    private void writeTrustStore(File keyStore) throws Exception {
        KeyStore own = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            own.load(in, PASSWORD.toCharArray());
        }
        Certificate cert = own.getCertificate("servers");
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        File roots = new File(System.getProperty("java.home"), "lib/security/cacerts");
        if (roots.exists()) {
            KeyStore jdk = KeyStore.getInstance(KeyStore.getDefaultType());
            try (InputStream in = new FileInputStream(roots)) {
                jdk.load(in, null);
            }
            for (String alias : java.util.Collections.list(jdk.aliases())) {
                if (jdk.isCertificateEntry(alias)) {
                    trust.setCertificateEntry(alias, jdk.getCertificate(alias));
                }
            }
        }
        trust.setCertificateEntry("local-replacement-servers", cert);
        try (OutputStream out = new FileOutputStream(trustStore)) {
            trust.store(out, PASSWORD.toCharArray());
        }
    }

    private static void runKeytool(String... args) throws IOException, InterruptedException {
        List<String> cmd = new ArrayList<>();
        cmd.add(new File(System.getProperty("java.home"), "bin/keytool").getPath());
        for (String a : args) {
            cmd.add(a);
        }
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) {
            throw new IOException("keytool failed: " + output);
        }
    }

    private static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).trim();
    }

    private static void write(File f, String s) throws IOException {
        Files.write(f.toPath(), s.getBytes(StandardCharsets.UTF_8));
    }
}
