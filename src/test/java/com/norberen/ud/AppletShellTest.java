/*
 * Runs the shell end to end in this JVM: a classic login against a StandIn produces cookies and
 * page parameters, which are written as JSON into a temporary conf folder alongside an empty
 * custom jar. The test then passes the rest through the system properties and starts
 * AppletRunner.main. It checks the frame's title, masthead and jar list, drives the Ctrl+Alt+S and
 * Ctrl+Alt+P shortcuts with a Robot, and closes the window to see the logout reach the StandIn.
 */
package com.norberen.ud;

import static com.norberen.ud.SwingDriver.*;
import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.Gson;
import com.norberen.ud.authentication.CMSClassicAuthenticationImpl;
import com.norberen.ud.util.LoginUtil;
import com.norberen.ud.util.RequestUrlUtil;

import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.JTextPane;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The applet shell as AppletRunner starts it after a classic login on the stand-in. */
class AppletShellTest {
    @TempDir
    Path conf;

    @Test
    void shellRunsServerAppletWithCustomJarAndLogsOutOnClose() throws Exception {
        try (StandIn standIn = new StandIn()) {
            ClientInfo client = new ClientInfo();
            client.setHost("localhost");
            client.setPort(standIn.port);
            client.setUCMDBType("CMS");
            client.setCurrentCustomerId("1"); // as the manager's table sets it for a CMS client
            client.setLanguage("en_US");
            client.setContext("");
            // Set before the login so that anything the login code keeps under the program data
            // path goes into the temporary folder.
            Consts.programDataPath = conf.toString();
            String cookies = new CMSClassicAuthenticationImpl(null).loginAuthentication("admin", "admin", client);
            // The parameters are fetched for the applet URL of this client and saved where the
            // conflocation property below points, so the shell does not have to ask the server for
            // them again.
            Map<String, String> parameters = LoginUtil.getInstance().getParameters(cookies, RequestUrlUtil.getAppletUrlByEnv(client).toString(), client);
            Files.writeString(conf.resolve(Consts.PARAMETERS_FILE), new Gson().toJson(parameters));
            Path customJar = conf.resolve("custom.jar");
            // A jar with one empty entry is enough for it to be listed; the "customConfiguration"
            // property below names it through customJars.
            try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(customJar.toFile()))) {
                jar.putNextEntry(new JarEntry("custom.txt"));
            }
            // the options LoginUtil.initApplet hands to the child process
            System.setProperty("norberen.conflocation", conf.toString());
            System.setProperty("norberen.host", "localhost");
            System.setProperty("norberen.port", String.valueOf(standIn.port));
            System.setProperty("norberen.protocol", "http");
            System.setProperty("norberen.context", "");
            System.setProperty("norberen.cookies", cookies);
            System.setProperty("norberen.title", client.getUrl());
            System.setProperty("norberen.user.info", Base64.getEncoder().encodeToString("admin".getBytes(StandardCharsets.UTF_8)));
            System.setProperty("norberen.customer.info", Base64.getEncoder().encodeToString("Default Client".getBytes(StandardCharsets.UTF_8)));
            System.setProperty("customConfiguration", "customJars=" + customJar);

            AppletRunner.main(new String[0]);
            JFrame shell = (JFrame) waitWindow(w -> w instanceof LocalAppletShell);
            // The default close operation is replaced so that closing the shell later in the test
            // disposes the frame instead of ending the test JVM.
            onEdt(() -> { shell.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE); return null; });
            assertEquals(client.getUrl(), shell.getTitle());
            String masthead = onEdt(() -> find(shell, JTextPane.class).get(0).getText());
            assertTrue(masthead.contains("admin") && masthead.contains("Default Client"));
            JList<?> jars = find(shell, JList.class).get(0);
            // Three entries: the custom jar from the local file comes first and is shown as
            // cached, and the server's ucmdb-ui-main.jar comes second and is shown as downloaded.
            assertEquals(3, onEdt(() -> jars.getModel().getSize()));
            assertTrue(onEdt(() -> jars.getModel().getElementAt(0).toString()).startsWith("/custom.jar (cached"));
            assertTrue(onEdt(() -> jars.getModel().getElementAt(1).toString()).startsWith("/ucmdb-ui-main.jar (downloaded"));

            // Ctrl+Alt+S asks for a new size, and nothing it does escapes the key dispatcher
            List<Throwable> escaped = new CopyOnWriteArrayList<>();
            // A default handler sees exceptions that no code catches on any thread, the event
            // dispatch thread included, so the empty list checked later shows that the shortcut
            // let nothing escape.
            Thread.setDefaultUncaughtExceptionHandler((thread, e) -> escaped.add(e));
            onEdt(() -> { shell.toFront(); shell.requestFocus(); return null; });
            Robot robot = new Robot();
            robot.setAutoDelay(50);
            pressCtrlAlt(robot, KeyEvent.VK_S);
            JDialog sizeDialog = waitDialog("Input");
            onEdt(() -> { find(sizeDialog, JTextField.class).get(0).setText("800x500"); return null; });
            click(button(sizeDialog, "OK"));
            long end = System.currentTimeMillis() + 5000;
            // The resize is applied asynchronously, so the width is polled for at most 5 seconds
            // before the height is checked.
            while (shell.getWidth() != 800 && System.currentTimeMillis() < end) {
                Thread.sleep(100);
            }
            assertEquals(500, shell.getHeight());
            assertEquals(List.of(), escaped);

            // Ctrl+Alt+P restarts the plugins
            Path log = Path.of("runtime/log/local-client.log");
            // Only log text written after this offset is searched, so a "plugins restarted" line
            // from an earlier run cannot satisfy the check.
            long before = Files.size(log);
            onEdt(() -> { shell.toFront(); shell.requestFocus(); return null; });
            pressCtrlAlt(robot, KeyEvent.VK_P);
            end = System.currentTimeMillis() + 5000;
            while (!Files.readString(log).substring((int) before).contains("plugins restarted") && System.currentTimeMillis() < end) {
                Thread.sleep(100);
            }
            assertTrue(Files.readString(log).substring((int) before).contains("plugins restarted"));

            // A WINDOW_CLOSING event goes through the frame's close handling, as if the user had
            // closed it, and the StandIn should then log the logout of admin.
            onEdt(() -> { shell.dispatchEvent(new WindowEvent(shell, WindowEvent.WINDOW_CLOSING)); return null; });
            standIn.waitFor("logout user=admin");
            disposeAll();
        }
    }

    /**
     * Presses Control, Alt and the key in that order and releases them in reverse, so no modifier
     * stays held for later key events.
     */
    static void pressCtrlAlt(Robot robot, int key) {
        robot.keyPress(KeyEvent.VK_CONTROL);
        robot.keyPress(KeyEvent.VK_ALT);
        robot.keyPress(key);
        robot.keyRelease(key);
        robot.keyRelease(KeyEvent.VK_ALT);
        robot.keyRelease(KeyEvent.VK_CONTROL);
    }
}
