/*
 * Covers the certificate paths of the manager and of DetectType. keytool from the running JDK
 * creates test key stores in a temporary folder. The import dialogs are reached through the About
 * dialog and filled in through their named fields. The resulting key store and trust store files
 * are then checked in the conf folder and through logins against StandIns started with TLS or FIPS
 * options.
 */
package com.norberen.ud;

import static com.norberen.ud.SwingDriver.*;
import static org.junit.jupiter.api.Assertions.*;

import com.norberen.ud.util.LoginUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Collections;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManagerFactory;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Keystore and truststore imports, the store passwords at login, FIPS mode, and the web login's certificate check. */
class CertificatesTest extends ManagerTestBase {
    /**
     * Meets the password policy that "weak" fails in the keystore test.
     */
    static final String STORE_PASSWORD = "Store.Pass1";

    @TempDir
    Path files;

    /**
     * Creates a store of the given type holding one RSA key pair under alias "k", with password
     * secret12 for both the store and the key. The child inherits this process's output, and an
     * exit code other than 0 fails the test.
     */
    Path keytool(String name, String type) throws Exception {
        Path store = files.resolve(name);
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "k",
                "-keyalg", "RSA", "-dname", "CN=client", "-storetype", type, "-keystore", store.toString(),
                "-storepass", "secret12", "-keypass", "secret12").inheritIO().start();
        assertEquals(0, p.waitFor());
        return store;
    }

    /**
     * Looks up the named field on the dialog and sets its text on the event dispatch thread.
     */
    static void set(Object dialog, String field, String text) throws Exception {
        onEdt(() -> { ((JTextField) field(dialog, field)).setText(text); return null; });
    }

    JDialog openFromAbout(String button, String title) throws Exception {
        click(field(manager, "aboutButton"));
        click(button(waitDialog("About"), button));
        return waitDialog(title);
    }

    @Test
    void keystoreImportFillsClientEntries() throws Exception {
        startManager();
        JDialog dialog = openFromAbout("Import Keystore Certificate", "Manage Keystore Certificates");
        click((JCheckBox) field(dialog, "isGenerate"));
        set(dialog, "certificateField", keytool("a.p12", "PKCS12").toString());
        set(dialog, "certifacatePasswordField", "secret12");
        set(dialog, "storeFilePasswordField", "weak");
        set(dialog, "confirmPasswordField", "weak");
        // Three presses of Import with the same store: a weak password fails the policy, then a
        // mismatched confirmation is refused, then both passwords are correct and the import
        // succeeds.
        click(field(dialog, "importButton"));
        assertTrue(answerOption("ERROR", "OK").startsWith("Password does not meet the default password policy"));
        set(dialog, "storeFilePasswordField", STORE_PASSWORD);
        set(dialog, "confirmPasswordField", "Other.Pass1");
        click(field(dialog, "importButton"));
        assertEquals("Passwords don't match", answerOption("ERROR", "OK"));
        set(dialog, "confirmPasswordField", STORE_PASSWORD);
        click(field(dialog, "importButton"));
        answerOption("Import success", "Yes");

        // The second click unticks isGenerate again, and this import sets no confirmation
        // password. Answering "No" closes the success question.
        click((JCheckBox) field(dialog, "isGenerate"));
        set(dialog, "certificateField", keytool("b.jks", "JKS").toString());
        set(dialog, "certifacatePasswordField", "secret12");
        set(dialog, "storeFilePasswordField", STORE_PASSWORD);
        click(field(dialog, "importButton"));
        answerOption("Import success", "No");

        // Loading the file as BCFKS through the BCFIPS provider with STORE_PASSWORD shows the
        // format and password that the imports gave the keystore file.
        KeyStore store = KeyStore.getInstance("BCFKS", "BCFIPS");
        try (InputStream in = new FileInputStream(conf.resolve(Consts.KEYSTORE_FILE).toFile())) {
            store.load(in, STORE_PASSWORD.toCharArray());
        }
        // Each import added one entry, named Client_0 and Client_1 in import order; the entry from
        // the JKS file is a key entry.
        assertEquals(new java.util.HashSet<>(java.util.List.of("Client_0", "Client_1")), new java.util.HashSet<>(Collections.list(store.aliases())));
        assertTrue(store.isKeyEntry("Client_1"));
    }

    @Test
    void truststoreMakesTheStandInTrustedAfterThePasswordIsGiven() throws Exception {
        StandIn standIn = standIn("--tls");
        startManager("\"useHTTPs\":true,\"UCMDBType\":\"CMS\"");
        // a check before the import loads the JDK list; the later check with the password still reads the new store
        clickLabel("s0");
        // Before the import, the TLS StandIn's certificate brings a warning; answering Cancel on
        // it leads to a second warning, which is closed with OK.
        assertTrue(answerOption("Warning", "Cancel").contains("not issued by a trusted certificate authority"));
        answerOption("Warning", "OK");
        JDialog dialog = openFromAbout("Import Truststore Certificate", "Manage Truststore Certificates");
        click((JCheckBox) field(dialog, "isGenerate"));
        set(dialog, "certificateField", new File("stubs/standin.crt").getAbsolutePath());
        set(dialog, "storeFilePasswordField", STORE_PASSWORD);
        set(dialog, "confirmPasswordField", STORE_PASSWORD);
        click(field(dialog, "importButton"));
        answerOption("Import success", "No");
        assertTrue(Files.exists(conf.resolve(Consts.TRUSTSTORE_FILE)));

        clickLabel("s0");
        // Once the truststore file exists, the login asks for its password first, and an empty
        // password is refused.
        JDialog passwords = waitDialog("Input keystore/truststore password");
        click(field(passwords, "OKButton"));
        assertEquals("Password can not empty", answerOption("ERROR", "OK"));
        onEdt(() -> { ((JPasswordField) field(passwords, "truststorePasswordField")).setText(STORE_PASSWORD); return null; });
        click(field(passwords, "OKButton"));
        // no certificate warning: the login dialog comes next
        login(loginDialog(), "admin", "admin");
        standIn.waitFor("GET /ucmdb-ui/static/appletJars/ucmdb-ui-ext.jar");
    }

    @Test
    void fipsModeRegistersTheProviderInTheShell() throws Exception {
        // Log offset taken before the manager starts, so only lines from this run are searched for
        // the provider message.
        Path log = Path.of("runtime/log/local-client.log");
        long before = Files.exists(log) ? Files.size(log) : 0;
        StandIn standIn = standIn("--fips");
        startManager();
        // with BC-FIPS registered, the JDK's trust list still loads without a trust store password
        String store = System.clearProperty("javax.net.ssl.trustStore");
        String password = System.clearProperty("javax.net.ssl.trustStorePassword");
        try {
            TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).init((KeyStore) null);
        } finally {
            System.setProperty("javax.net.ssl.trustStore", store);
            System.setProperty("javax.net.ssl.trustStorePassword", password);
        }
        clickLabel("s0");
        login(loginDialog(), "admin", "admin");
        standIn.waitFor("GET /ucmdb-ui/static/appletJars/ucmdb-ui-ext.jar");
        String written = Files.readString(log).substring((int) before);
        assertTrue(written.contains("Added BC-FIPS provider"), written);
    }

    @Test
    void detectsKeyStoreTypeFromTheFirstBytes() throws Exception {
        assertEquals("PKCS12", DetectType.detectKeyStoreType(new FileInputStream(keytool("a.p12", "PKCS12").toFile())));
        assertEquals("JKS", DetectType.detectKeyStoreType(new FileInputStream(keytool("b.jks", "JKS").toFile())));
        assertEquals("JCEKS", DetectType.detectKeyStoreType(new FileInputStream(keytool("c.jceks", "JCEKS").toFile())));
        // Registers the BCFIPS provider that the BCFKS KeyStore below needs.
        AppletRunner.addBCFipsProvider(org.apache.logging.log4j.LogManager.getLogger(CertificatesTest.class));
        KeyStore bcfks = KeyStore.getInstance("BCFKS", "BCFIPS");
        // load(null, null) creates an empty store, which is stored with a password so the file
        // starts with BCFKS's own layout.
        bcfks.load(null, null);
        Path bcfksFile = files.resolve("d.bcfks");
        try (java.io.OutputStream out = Files.newOutputStream(bcfksFile)) {
            bcfks.store(out, STORE_PASSWORD.toCharArray());
        }
        assertEquals("BCFKS", DetectType.detectKeyStoreType(new FileInputStream(bcfksFile.toFile())));
        // A certificate file matches none of the four layouts, so the type is null.
        assertNull(DetectType.detectKeyStoreType(new FileInputStream("stubs/standin.crt")));
        assertEquals("BCFIPS", DetectType.detectKeyStoreProvider("BCFKS"));
        assertNull(DetectType.detectKeyStoreProvider("PKCS12"));
    }

    @Test
    void webLoginFallbackFetchRefusesAnUntrustedServer() throws Exception {
        StandIn standIn = standIn("--tls");
        ClientInfo client = new ClientInfo();
        client.setHost("localhost");
        client.setUCMDBType("OpsB");
        // a JVM whose trust store does not hold the stand-in's certificate
        KeyStore empty = KeyStore.getInstance("PKCS12");
        empty.load(null, null);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(empty);
        SSLContext untrusting = SSLContext.getInstance("TLS");
        untrusting.init(null, trust.getTrustManagers(), null);
        SSLContext before = SSLContext.getDefault();
        SSLContext.setDefault(untrusting);
        try {
            // The fetch must fail the TLS handshake with an SSLException rather than go on with
            // the untrusted server.
            assertThrows(SSLException.class, () -> LoginUtil.getInstance().fetchComplexRedirectParams("LWSSO_COOKIE_KEY=x;",
                    "https://localhost:" + standIn.port + "/ucmdb-ui/applet/applet.jsp", client));
        } finally {
            SSLContext.setDefault(before);
        }
    }
}
