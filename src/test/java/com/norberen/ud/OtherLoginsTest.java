/*
 * Tests logins other than plain CMS against StandIn servers, started with switches that pick their
 * behaviour, and against one local HttpServer. Each test writes its clients into the manager's
 * configuration, clicks a client label and answers the dialogs that follow. A test passes when the
 * server prints the expected lines, read with waitFor, or when a live shell process appears in
 * LoginUtil.PROCESSES.
 */
package com.norberen.ud;

import static com.norberen.ud.SwingDriver.*;
import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Basic auth, APM, OpsB, client-certificate mode and the HTTPS certificate check on the stand-in. */
class OtherLoginsTest extends ManagerTestBase {

    /**
     * Ends in a comma so that a UCMDBType field can follow, because startManager pastes each entry
     * into its client object as it stands.
     */
    static final String CAC = "\"useHTTPs\":true,\"isCACMode\":true,\"protocolType\":\"HTTPS - Requires client authentication\",";

    @Test
    void basicAuthServerAsksForCredentialsAndShellCarriesThem() throws Exception {
        // The server wants Basic credentials with this password, and the first Login with empty
        // fields must raise the empty-user warning.
        StandIn standIn = standIn("--basic-auth", "--password", "s3cret");
        startManager();
        clickLabel("s0");
        JDialog dialog = waitDialog("Basic Authentication");
        click(button(dialog, "Login"));
        assertEquals("User Name can not be empty.", answerOption("Warning", "OK"));
        // The fields are reached by name through reflection and set on the event thread.
        onEdt(() -> {
            ((JTextField) field(dialog, "usernameField")).setText("admin");
            ((JPasswordField) field(dialog, "passwordField")).setText("s3cret");
            return null;
        });
        click(button(dialog, "Login"));
        Process shell = shell();
        assertTrue(shell.isAlive());
        // the password goes in the shell's environment, which other local users cannot read, not in its arguments
        assertFalse(String.join(" ", shell.info().arguments().orElseThrow()).contains("s3cret"));
        // Reads the environment from the Linux /proc file system, so this check needs a system
        // that has one.
        assertTrue(Files.readString(Path.of("/proc", String.valueOf(shell.pid()), "environ")).contains("=s3cret"));
        // the shell fetches the applet's jars with the Basic credentials it was handed
        standIn.waitFor("GET /ucmdb-ui/static/appletJars/ucmdb-ui-ext.jar");
    }

    @Test
    void apmListsLdapDomainsAndChecksTheAccount() throws Exception {
        StandIn standIn = standIn("--mode", "apm", "--password", "p+ss&w%rd=1");
        startManager("\"UCMDBType\":\"APM\"");
        clickLabel("s0");
        LocalClient dialog = loginDialog();
        // The domain box starts on corp, taken from the server's page, and an APM client shows N/A
        // as its customer id.
        assertEquals("corp", onEdt(() -> ((JComboBox<?>) field(dialog, "LDAPServerIDcomboBox")).getSelectedItem().toString()));
        assertEquals("N/A", onEdt(() -> ((JTextField) field(dialog, "textFieldCustomerId")).getText()));
        login(dialog, "admin", "wrong");
        assertEquals("Login Failed. Authentication failed.", answerOption("Warning", "OK"));
        login(dialog, "admin", "p+ss&w%rd=1"); // marks a form body must encode
        // The server logs the domain and user joined as corp/admin, which shows that the chosen
        // domain reached the login.
        assertTrue(standIn.waitFor("login ok user=admin").contains("login=corp/admin"));
        assertTrue(shell().isAlive());
    }

    @BeforeAll
    static void switchAuthType() {
        System.setProperty("customConfiguration", "enableSwitchAuthType=true");
    }

    @Test
    void opsbSendsConfigurationGroupAndChecksTheAccount() throws Exception {
        StandIn standIn = standIn("--mode", "opsb");
        startManager("\"UCMDBType\":\"OpsB\",\"configurationGroup\":\"grp\"");
        clickLabel("s0");
        LocalClient dialog = loginDialog();
        // The client's configuration group must appear as the auth parameter of the login page
        // request before any credentials are sent.
        standIn.waitFor("GET /topaz/login.jsp?auth=grp");
        login(dialog, "admin", "wrong");
        assertTrue(answerOption("Warning", "OK").startsWith("Login Failed. Server returned HTTP response code: 401"));
        login(dialog, "admin", "admin");
        standIn.waitFor("login ok user=admin (opr-web/rest)");
        assertTrue(shell().isAlive());
    }

    @Test
    void opsbRefusalThatSetsNoCookieIsReported() throws Exception {
        // a server whose refusal, unlike the stand-in's, sets no cookie
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // Answers 200 with no body on every path except the REST login path, which gets 401.
        server.createContext("/", ex -> {
            ex.sendResponseHeaders(ex.getRequestURI().getPath().equals("/opr-web/rest") ? 401 : 200, -1);
            ex.close();
        });
        server.start();
        try {
            // No StandIn is running, so startManager would write an empty list; the client is
            // written out directly instead.
            openManager("[{\"host\":\"localhost\",\"port\":" + server.getAddress().getPort()
                    + ",\"hostLabel\":\"s0\",\"language\":\"en_US\",\"context\":\"\",\"UCMDBType\":\"OpsB\"}]");
            clickLabel("s0");
            login(loginDialog(), "admin", "admin");
            assertTrue(answerOption("Warning", "OK").startsWith("Login Failed. Server returned HTTP response code: 401"));
        } finally {
            // Runs even when an assertion fails, so the server's port does not outlive the test.
            server.stop(0);
        }
    }

    @Test
    void clientCertificateModeLogsInByItselfAfterTheCertificateWarning() throws Exception {
        StandIn cms = standIn("--tls", "--cac");
        StandIn opsb = standIn("--tls", "--mode", "opsb-cac");
        startManager(CAC + "\"UCMDBType\":\"CMS\"", CAC + "\"UCMDBType\":\"OpsB\"");

        // The first click meets the untrusted-certificate warning, and Cancel leads to a
        // failed-to-connect message.
        clickLabel("s0");
        assertTrue(answerOption("Warning", "Cancel").contains("not issued by a trusted certificate authority"));
        assertTrue(answerOption("Warning", "OK").startsWith(LocalClientsManager.FAILED_TO_CONNECT_TO));
        // Continue accepts the certificate, and the client then logs in with no login dialog, as
        // the jar download shows.
        clickLabel("s0");
        answerOption("Warning", "Continue");
        cms.waitFor("GET /ucmdb-ui/static/appletJars/ucmdb-ui-ext.jar");

        clickLabel("s1"); // the same certificate of the same host is approved already
        // The OpsB client logs in through an IdM token without any typed credentials.
        opsb.waitFor("login ok user=admin (IdM token)");
        opsb.waitFor("GET /ucmdb-ui/static/appletJars/ucmdb-ui-ext.jar");
    }
}
