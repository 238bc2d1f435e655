/*
 * Drives the manager in browser mode, where each login goes through a JavaFX web view. The five
 * StandIns are matched in order to the clients s0 to s4: classic CMS, SAML, an old Java server,
 * IdM and OpsB. typeIntoPage polls the web view's stage until its page URL matches, then fills in
 * and submits the form with a script on the FX thread. waitUntilClosed waits for that view to go
 * away before the next client is opened.
 */
package com.norberen.ud;

import static com.norberen.ud.SwingDriver.*;
import static org.junit.jupiter.api.Assertions.*;

import com.norberen.ud.util.WebEngineStateInstance;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javafx.application.Platform;
import javafx.scene.layout.StackPane;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Login through the server's own web page in the JavaFX window. */
class BrowserLoginTest extends ManagerTestBase {

    /**
     * Runs once before the manager in the base class is started, so the manager reads browser mode
     * from this property.
     */
    @BeforeAll
    static void browserMode() {
        System.setProperty("customConfiguration", "browserMode=true");
    }

    /**
     * Runs the call on the JavaFX thread and waits up to 10 seconds for it. An exception from the
     * call is swallowed, so the caller gets null as if nothing had been returned.
     */
    static <T> T onFx(java.util.concurrent.Callable<T> call) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);
        Platform.runLater(() -> {
            try {
                result.set(call.call());
            } catch (Exception ignored) {
            } finally {
                done.countDown();
            }
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        return result.get();
    }

    /** Waits for the web view to show a page whose URL contains urlPart, then runs the script in it (again while it fails). */
    static void typeIntoPage(String urlPart, String script) throws Exception {
        // Each pass can find no stage yet (ran is null), a hidden stage, another page, or a script
        // that threw; every such case sleeps 200 ms and tries again until 30 seconds are up.
        long end = System.currentTimeMillis() + 30000;
        AtomicReference<String> seen = new AtomicReference<>();
        while (System.currentTimeMillis() < end) {
            Stage stage = WebEngineStateInstance.getInstance().getStage();
            Boolean ran = stage == null ? null : onFx(() -> {
                if (!stage.isShowing()) {
                    return false;
                }
                // Expects the scene root to be a StackPane whose first child is the WebView.
                WebEngine engine = ((WebView) ((StackPane) stage.getScene().getRoot()).getChildren().get(0)).getEngine();
                seen.set(engine.getLocation());
                if (engine.getLocation() == null || !engine.getLocation().contains(urlPart)) {
                    return false;
                }
                try {
                    engine.executeScript(script);
                    return true;
                } catch (RuntimeException e) {
                    // Keeps the error next to the URL so that the final failure message shows why
                    // the script did not run.
                    seen.set(engine.getLocation() + " " + e);
                    return false;
                }
            });
            if (Boolean.TRUE.equals(ran)) {
                return;
            }
            Thread.sleep(200);
        }
        fail("the web view never showed " + urlPart + " but " + seen.get());
    }

    static final String CLASSIC_FORM = "document.getElementsByName('userName')[0].value='admin';"
            + "document.getElementsByName('password')[0].value='admin';document.forms[0].submit();";
    static final String ID_FORM = "document.getElementById('username').value='admin';"
            + "document.getElementById('password').value='admin';document.forms[0].submit();";

    @Test
    void webLoginsEndInTheAppletShell() throws Exception {
        StandIn cms = standIn();
        StandIn saml = standIn("--saml");
        StandIn oldJava = standIn("--old-java");
        StandIn sma = standIn("--mode", "idm");
        StandIn opsb = standIn("--mode", "opsb");
        startManager("\"UCMDBType\":\"CMS\"", "\"UCMDBType\":\"CMS\"", "\"UCMDBType\":\"CMS\"", "\"UCMDBType\":\"SMA\"", "\"UCMDBType\":\"OpsB\"");

        clickLabel("s0");
        // The script "1" does nothing on the page; here typeIntoPage only waits for the login page
        // to appear.
        typeIntoPage("login_page.jsp", "1");
        clickLabel("s0");
        // A second click while a web view is already open is refused with a warning instead of
        // opening another view.
        assertTrue(answerOption("Warning", "OK").startsWith("Cannot launch one more webview"));
        typeIntoPage("login_page.jsp", CLASSIC_FORM);
        cms.waitFor("GET /ucmdb-ui/static/appletJars/ucmdb-ui-ext.jar");

        clickLabel("s1");
        click(button(waitDialog(Consts.LOGINTITLE + "http://localhost:" + saml.port), "Cancel"));
        assertEquals("Login Cancelled!", answerOption(null, "OK"));
        clickLabel("s1");
        click(button(waitDialog(Consts.LOGINTITLE + "http://localhost:" + saml.port), "OK"));
        typeIntoPage("samlLogin", ID_FORM);
        saml.waitFor("login ok user=admin (SAML)");
        saml.waitFor("GET /ucmdb-ui/static/appletJars/ucmdb-ui-ext.jar");
        waitUntilClosed();
        clickLabel("s1");
        // Logging in to the SAML client again brings up a choice of authentication; "Database
        // user" leads to the classic login page instead of the SAML one.
        SelectAuthTypeForClassicUCMDBDialog choice = (SelectAuthTypeForClassicUCMDBDialog) waitWindow(w -> w instanceof SelectAuthTypeForClassicUCMDBDialog);
        click(button(choice, "Database user"));
        click(button(choice, "OK"));
        typeIntoPage("login_page.jsp", CLASSIC_FORM);
        saml.waitFor("customer=1");

        waitUntilClosed();
        clickLabel("s2");
        // The old-Java StandIn causes an error dialog before any web view is opened, so nothing is
        // closed afterwards.
        assertTrue(answerOption("Error", "OK").startsWith("Incompatible Java version detected on the UCMDB server."));

        clickLabel("s3");
        typeIntoPage("/idm-service/idm/v0/login", ID_FORM);
        sma.waitFor("login ok user=admin (IdM)");
        sma.waitFor("GET /ucmdb-ui/static/appletJars/ucmdb-ui-ext.jar");

        waitUntilClosed();
        clickLabel("s4");
        typeIntoPage("/topaz/login.jsp", "document.getElementsByName('userlogin')[0].value='admin';"
                + "document.getElementsByName('userpassword')[0].value='admin';document.forms[0].submit();");
        opsb.waitFor("login ok user=admin");
        opsb.waitFor("GET /ucmdb-ui/static/appletJars/ucmdb-ui-ext.jar");
    }

    /**
     * Gives the web view up to 20 seconds to close and returns without failing if it is still
     * shown after that.
     */
    static void waitUntilClosed() throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (WebEngineStateInstance.getInstance().isWebViewDisplayed() && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
    }
}
