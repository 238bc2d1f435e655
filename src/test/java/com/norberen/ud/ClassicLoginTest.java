/*
 * Logs in to CMS through the manager's login dialog against StandIns started with different
 * options. It checks the messages shown for empty fields, a wrong password and each server page
 * state. It follows an expired password through the change panel to a new login, and closes a
 * running shell from the Running Clients monitor. Most checks end by waiting for the StandIn to
 * log a login line or a jar download made by the shell process.
 */
package com.norberen.ud;

import static com.norberen.ud.SwingDriver.*;
import static org.junit.jupiter.api.Assertions.*;

import com.norberen.ud.util.LoginUtil;

import java.nio.file.Files;

import javax.swing.JFrame;
import javax.swing.JPasswordField;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

/** Classic CMS login from the manager against the stand-in, to the applet shell; expired password change; running clients. */
class ClassicLoginTest extends ManagerTestBase {
    @Test
    void loginStartsAppletShellWithLdapDomain() throws Exception {
        // The password mixes +, &, % and a space, which must reach the server unchanged.
        StandIn standIn = standIn("--ldap", "--password", "p+ss&w%rd 1");
        startManager();
        clickLabel("s0");
        LocalClient dialog = loginDialog();
        // The customer ID field is already filled with 1 when the dialog opens.
        assertEquals("1", onEdt(() -> ((JTextField) field(dialog, "textFieldCustomerId")).getText()));
        login(dialog, "admin", "p+ss&w%rd 1"); // marks a query must encode
        // waitFor returns the matching log line, so the LDAP domain sent with the login can be
        // checked in it.
        assertTrue(standIn.waitFor("login ok user=admin").contains("ldap=corp"));
        assertTrue(shell().isAlive());
        assertTrue(Files.readString(conf.resolve(Consts.PARAMETERS_FILE)).contains("custom.loader.jars"));
        // the applet shell child process loads the applet and its jars from the server
        standIn.waitFor("GET /ucmdb-ui/static/appletJars/ui-shared-applet-tools.jar");
        standIn.waitFor("GET /ucmdb-ui/static/appletJars/ucmdb-ui-ext.jar");
    }

    @Test
    void emptyFieldsAndWrongPasswordAreRefused() throws Exception {
        standIn();
        standIn();
        // Two clients: s1 has customer ID 7, which is refused before any login dialog opens.
        startManager("\"UCMDBType\":\"CMS\"", "\"UCMDBType\":\"CMS\",\"currentCustomerId\":\"7\"");
        clickLabel("s1");
        assertEquals("Invalid customer ID!", answerOption("Warning", "OK"));
        clickLabel("s0");
        LocalClient dialog = loginDialog();
        login(dialog, "", "admin");
        assertEquals("User Name can not be empty.", answerOption("Warning", "OK"));
        login(dialog, "admin", "");
        assertEquals("Password can not be empty.", answerOption("Warning", "OK"));
        login(dialog, "admin", "wrong");
        assertEquals("Authentication failed.", answerOption("Warning", "OK"));
        // None of the refused logins started a shell process.
        assertTrue(LoginUtil.PROCESSES.isEmpty());
    }

    @Test
    void pageStatesAreShownAsTheCodeSays() throws Exception {
        // Each StandIn gives the client of the same index (s0 to s6) a single page state; s0 alone
        // combines the license warning and the migration text.
        standIn("--license-warning", "--license-migration");
        standIn("--license-expired");
        standIn("--master-key");
        standIn("--lwsso");
        standIn("--context", "ucmdb");
        StandIn splash = standIn("--splash");
        StandIn locked = standIn("--locked");
        startManager();

        clickLabel("s0");
        LocalClient dialog = loginDialog();
        assertEquals("The stand-in CMDB license will expire in fewer than 5 days.",
                onEdt(() -> ((JTextArea) field(dialog, "warningTextArea")).getText()));
        assertTrue(onEdt(() -> ((JTextArea) field(dialog, "newLicenseArea")).getText())
                .startsWith("UCMDB 2026.1 stand in edition license key migrated"));
        JTextArea license = field(dialog, "newLicenseArea");
        // The click is posted with invokeLater rather than run through onEdt, so the test thread
        // stays free to answer the warning it raises.
        javax.swing.SwingUtilities.invokeLater(() -> license.dispatchEvent(
                new java.awt.event.MouseEvent(license, java.awt.event.MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false)));
        assertTrue(answerOption("Warning", "OK").contains("you will be provided a limited time trial license"));
        click(field(dialog, "cancelButton"));

        clickLabel("s1");
        assertEquals("The Universal CMDB license has expired.", answerOption("Warning", "OK"));
        clickLabel("s2");
        assertTrue(answerOption("Warning", "OK").startsWith("The master key is not set."));
        clickLabel("s3");
        assertTrue(answerOption("Warning", "OK").startsWith("Fully qualified domain name must be specified"));
        clickLabel("s4");
        assertEquals("Please configure the context correctly.", answerOption("Warning", "OK"));

        clickLabel("s5");
        login(loginDialog(), "admin", "admin");
        splash.waitFor("login ok user=admin");
        splash.waitFor("GET /ucmdb-ui/static/appletJars/ui-shared-applet-tools.jar");

        clickLabel("s6");
        login(loginDialog(), "admin", "admin");
        assertEquals("This user is locked out for another 5 minutes due to several failed attempts.", answerOption("Warning", "OK"));
        locked.waitFor("login failed user=admin");
    }

    @Test
    void expiredPasswordIsChangedThenLoginGoesThrough() throws Exception {
        StandIn standIn = standIn("--must-change-password");
        startManager();
        clickLabel("s0");
        login(loginDialog(), "admin", "admin");
        JFrame panel = (JFrame) waitWindow(w -> w instanceof ChangePassPanel);
        JPasswordField password = field(panel, "passwordField");
        JPasswordField confirm = field(panel, "confirmPasswordField");
        // Each try is paired by index with the warning it should produce: empty, mismatched, then
        // the old password again.
        String[][] tries = {{"", ""}, {"secret1", "secret2"}, {"admin", "admin"}};
        String[] answers = {"Passwords can not be empty.", "Passwords do not match.", "New Password must be different than the previous ones."};
        for (int i = 0; i < tries.length; i++) {
            String[] pair = tries[i];
            onEdt(() -> { password.setText(pair[0]); confirm.setText(pair[1]); return null; });
            click(field(panel, "OKButton"));
            assertEquals(answers[i], answerOption("Warning", "OK"));
        }
        // a space and a non-ASCII letter reach the server as typed, and the password stays out of the URL
        onEdt(() -> { password.setText("secret 1\u00fc"); confirm.setText("secret 1\u00fc"); return null; });
        click(field(panel, "OKButton"));
        assertEquals("Password changed successfully.", answerOption("Message", "OK"));
        // The submit request line that waitFor returns must not carry the new password.
        assertFalse(standIn.waitFor("/ucmdb-ui/cms/submitChangePassword").contains("newPassword"));

        // After the change, the login dialog appears again and the new password is accepted.
        LocalClient dialog = loginDialog();
        login(dialog, "admin", "secret 1\u00fc");
        standIn.waitFor("GET /ucmdb-ui/static/appletJars/ui-shared-applet-tools.jar");
    }

    @Test
    void runningClientsListsTheShellAndClosesIt() throws Exception {
        standIn();
        startManager();
        clickLabel("s0");
        login(loginDialog(), "admin", "admin");
        Process shell = shell();
        click(field(manager, "aboutButton"));
        click(button(waitDialog("About"), "Running Clients"));
        ProcessMonitor monitor = (ProcessMonitor) waitWindow(w -> w instanceof ProcessMonitor);
        JTable table = find(monitor, JTable.class).get(0);
        // Column 1 of the monitor holds the client label of the shell process.
        assertEquals("s0", onEdt(() -> String.valueOf(table.getValueAt(0, 1))));
        onEdt(() -> { table.setRowSelectionInterval(0, 0); return null; });
        click(button(monitor, "Close"));
        // Close with the row selected must end the shell process within 20 seconds; after Refresh
        // the table is empty.
        assertTrue(shell.waitFor(20, java.util.concurrent.TimeUnit.SECONDS));
        click(button(monitor, "Refresh"));
        Thread.sleep(300);
        assertEquals(0, onEdt(table::getRowCount));
        monitor.dispose();
    }
}
