/*
 * Logs in to clients whose servers send the user through an identity provider: CMS and SMA in the
 * StandIn's idm mode, SAML sign-in, and APM SaaS. Each test starts the manager and clicks the
 * client. Where failures are checked, a wrong password is tried before the right one. The test
 * then waits for the server's login line and its applet jar request.
 */
package com.norberen.ud;

import static com.norberen.ud.SwingDriver.*;
import static org.junit.jupiter.api.Assertions.*;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.Test;

/** CMS behind IdM and SMA (the stand-in's idm mode), and APM SaaS. */
class SuiteLoginTest extends ManagerTestBase {

    @Test
    void cmsWithIdmShowsDisclaimerThenLogsInThroughIdm() throws Exception {
        // The disclaimer holds an HTML line break, which must show as a newline inside a
        // WordWrapTextPane.
        StandIn standIn = standIn("--mode", "idm", "--disclaimer", "Authorized use only.<br>Sessions are logged.");
        startManager();
        clickLabel("s0");
        JDialog disclaimer = waitDialog("UCMDB Local Client");
        Object text = onEdt(() -> find(disclaimer, JOptionPane.class).get(0).getMessage());
        assertTrue(text instanceof WordWrapTextPane);
        assertEquals("Authorized use only.\nSessions are logged.", ((WordWrapTextPane) text).getText());
        click(button(disclaimer, "OK"));

        LocalClient dialog = loginDialog();
        login(dialog, "admin", "wrong");
        assertEquals("Login Failed. Authentication failed.", answerOption("Warning", "OK"));
        login(dialog, "admin", "admin");
        standIn.waitFor("login ok user=admin (IdM)");
        assertTrue(shell().isAlive());
        standIn.waitFor("GET /ucmdb-ui/static/appletJars/ucmdb-ui-ext.jar");
    }

    @Test
    void smaLogsInThroughIdm() throws Exception {
        StandIn standIn = standIn("--mode", "idm");
        // SMA uses the same idm mode as CMS, so the same login line is expected.
        startManager("\"UCMDBType\":\"SMA\"");
        clickLabel("s0");
        login(loginDialog(), "admin", "admin");
        standIn.waitFor("login ok user=admin (IdM)");
        standIn.waitFor("GET /ucmdb-ui/static/appletJars/ucmdb-ui-ext.jar");
    }

    @Test
    void samlUserSignsInAtTheIdentityProvider() throws Exception {
        StandIn standIn = standIn("--mode", "idm", "--saml");
        startManager();
        clickLabel("s0");
        LocalClient dialog = loginDialog();
        login(dialog, "admin", "wrong");
        assertEquals("Login Failed. Authentication failed.", answerOption("Warning", "OK"));
        // The server reports the failure at its SAML identity provider step.
        standIn.waitFor("login failed user=admin (SAML IdP)");
        login(dialog, "admin", "admin");
        standIn.waitFor("login ok user=admin (SAML IdM)");
        standIn.waitFor("GET /ucmdb-ui/static/appletJars/ucmdb-ui-ext.jar");
    }

    @Test
    void apmSaasSignsInThroughTheSaasPortals() throws Exception {
        StandIn standIn = standIn("--mode", "apm-saas");
        startManager("\"UCMDBType\":\"APM\"");
        clickLabel("s0");
        LocalClient dialog = loginDialog();
        login(dialog, "admin", "wrong");
        // This failure message has no closing period, unlike the others, and assertEquals needs
        // the exact text.
        assertEquals("Login Failed. Authentication failed", answerOption("Warning", "OK"));
        standIn.waitFor("login failed user=admin (SaaS IdP)");
        login(dialog, "admin", "admin");
        standIn.waitFor("login ok user=admin (SaaS)");
        standIn.waitFor("GET /ucmdb-ui/static/appletJars/ucmdb-ui-ext.jar");
    }
}
