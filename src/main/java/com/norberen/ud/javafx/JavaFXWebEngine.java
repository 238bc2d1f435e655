/*
 * Runs a JavaFX window that shows a web login page and, once login succeeds, collects the session
 * cookies to launch a desktop client. start reads the selected client from the shared
 * WebEngineStateInstance singleton and sets the locale and certificate trust. It installs a cookie
 * manager as the JVM-wide cookie handler so that every web view request stores cookies in it, then
 * loads the login URL. Each load-state change calls getCookiesInLoginResponse. That method checks
 * for a login-success URL, builds a cookie string, fetches launch parameters and starts the client
 * at most once. It then closes the window and clears the displayed flag.
 */
package com.norberen.ud.javafx;

import com.norberen.ud.ClientInfo;
import com.norberen.ud.HttpUtil;
import com.norberen.ud.util.LoginUtil;
import com.norberen.ud.util.RequestUrlUtil;
import com.norberen.ud.util.WebEngineStateInstance;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;
import javafx.event.EventHandler;
import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.layout.StackPane;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import javax.swing.JOptionPane;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class JavaFXWebEngine extends Application {

    private final static Logger logger = LogManager.getLogger(JavaFXWebEngine.class);

    public static void main(String[] args) {
        launch(args);
    }

    @Override
    public void start(final Stage stage) {
        //  get the state configuration instance
        final WebEngineStateInstance instance = WebEngineStateInstance.getInstance();
        instance.setStage(stage);
        ClientInfo selectedClientInfo = instance.getSelectedClientInfo();
        // getSelectedClientInfo is used without a null check, so a client must be selected in the
        // singleton before the window is launched.
        logger.info("ClientInfo: {}", selectedClientInfo.getClientMetaData());
        //        set default locale from the client language
        Locale.setDefault(new Locale(selectedClientInfo.getLanguage().replace("_", "-")));
        //        trust the selected certificate
        HttpUtil.trustHTTP(selectedClientInfo.getSelectedCertAlias());
        String loginURLString = null;
        try {
            //            get login url
            loginURLString = RequestUrlUtil.getLoginUrl(selectedClientInfo);
        } catch (MalformedURLException e) {
            // The displayed flag is cleared before returning, so a later login attempt is not
            // blocked by a window that never opened.
            logger.error("Get login Url failed, reason : ", e);
            // no page to show: open no window, and allow the next web login
            instance.setWebViewDisplayed(false);
            JOptionPane.showMessageDialog(null, "Get login Url failed, reason : " + e.getMessage(), "Warning", JOptionPane.WARNING_MESSAGE);
            return;
        }
        //        build cookie manager in order to get all cookies from HTTP response
        CookieManager cookieManager = RequestUrlUtil.getCookieManagerViaEnv(selectedClientInfo);
        // Must be set before the page loads, because the web view picks up the default cookie
        // handler for its requests.
        CookieHandler.setDefault(cookieManager);
        // The HTTP/2 loader of the web view keeps the cookie handler of its first page for good;
        // the legacy loader reads this login's manager on every request.
        System.setProperty("com.sun.webkit.useHTTP2Loader", "false");
        //  set title
        stage.setTitle(loginURLString);
        // set icon
        stage.getIcons().add(new Image(
                Objects.requireNonNull(JavaFXWebEngine.this.getClass().getResourceAsStream("/cms_icon.png"))));

        // set close listener
        stage.setOnCloseRequest(new EventHandler<WindowEvent>() {
            @Override
            public void handle(WindowEvent we) {
                // Closing the window by hand only clears the flag; the JavaFX runtime keeps
                // running because of the setting below.
                instance.setWebViewDisplayed(false);
            }
        });

        // Prevent from quit javaFX application after close UI window
        Platform.setImplicitExit(false);

        // Build the JavaFX UI
        WebView webView = new WebView();
        StackPane stackPane = new StackPane();
        stackPane.getChildren().add(webView);
        final WebEngine webEngine = webView.getEngine();
        // set user agent
        RequestUrlUtil.setUserAgent(webEngine, selectedClientInfo);
        webEngine.load(loginURLString);
        // The listener fires on every state change of every load, including redirects, so the
        // success check in getCookiesInLoginResponse decides when to act.
        webEngine.getLoadWorker().stateProperty().addListener(new ChangeListener<Worker.State>() {
            @Override
            public void changed(final ObservableValue<? extends Worker.State> observableValue, final Worker.State oldState,
                    final Worker.State newState) {
                String url = webEngine.getLocation();
                logger.info("State change. The Url is: {}", url);
                // A load failure is only logged; the cookie check still runs for the FAILED state.
                if (webEngine.getLoadWorker().getException() != null && newState == Worker.State.FAILED) {
                    logger.error("Failed to load page {}", url, webEngine.getLoadWorker().getException());
                }
                //           get returned cookies from HTTP response after login
                getCookiesInLoginResponse(selectedClientInfo, url, cookieManager, newState);

            }

        });
        Scene scene = new Scene(stackPane);

        // Show the Stage (window)
        Rectangle2D primaryScreenBounds = Screen.getPrimary().getVisualBounds();
        // Places the window an eighth of the way in and gives it three quarters of the screen; for
        // example, a 1920x1080 visual area starting at 0 gives x=240, y=135, width=1440 and
        // height=810.
        stage.setX(primaryScreenBounds.getMaxX() * 1.0 / 8);
        stage.setY(primaryScreenBounds.getMaxY() * 1.0 / 8);
        stage.setWidth(primaryScreenBounds.getWidth() * 3.0 / 4);
        stage.setHeight(primaryScreenBounds.getHeight() * 3.0 / 4);
        stage.setScene(scene);
        stage.show();

    }

    /**
     * get cookies after successful login
     *
     * @param selectedClientInfo client info
     * @param url          current page url
     * @param cookieManager cookie manager
     * @param newState      page status
     */
    private void getCookiesInLoginResponse(final ClientInfo selectedClientInfo, final String url,
            final CookieManager cookieManager, final Worker.State newState) {
        WebEngineStateInstance instance = WebEngineStateInstance.getInstance();
        try {
            // The launch count below 1 stops later state changes after a successful launch from
            // starting the client a second time.
            if (RequestUrlUtil.isLoginSuccessfully(selectedClientInfo, url, newState)
                    && instance.getLaunchAppletNumber() < 1) {
                    logger.info("login successfully. The Url is: {}", url);
                    // An AtomicReference holds the growing string because the anonymous Consumer
                    // cannot reassign a captured local variable.
                    final AtomicReference<String> cookieStringReference = new AtomicReference<>("");
                    cookieManager.getCookieStore().getCookies().forEach(new Consumer<HttpCookie>() {
                        @Override public void accept(final HttpCookie cookie) {
                            // Cookies judged useless for this client are left out entirely, so
                            // they never appear in the string sent on.
                            if (RequestUrlUtil.isUselessCookie(cookie, selectedClientInfo)) {
                                logger.info("filter useless cookies in case of over-length cut-off cookie: {}",
                                        cookie.getName() + " : " + cookie.getValue());
                                return;
                            }
                            // Each cookie adds "name=value; ", so two cookies a=1 and b=2 give
                            // "a=1; b=2; " with a trailing separator.
                            String appendCookieString =
                                    cookieStringReference.get() + cookie.getName() + "=" + cookie.getValue() + "; ";
                            cookieStringReference.set(appendCookieString);
                        }
                    });

                    logger.info("Get cookie after login: {}", cookieStringReference.get());
                    String cookies = RequestUrlUtil.dealWithEnvIssues(cookieStringReference.get());
                    logger.info("Processed cookie: {}", cookies);

                    LoginUtil loginUtil = LoginUtil.getInstance();
                    URL appletUrl = RequestUrlUtil.getAppletUrlByEnv(selectedClientInfo);
                    logger.info("applet url: {}", appletUrl);
                    Map<String, String> parameters =
                            loginUtil.getParameters(cookies, appletUrl.toString(), selectedClientInfo);
                    // Only OpsB clients get a second attempt through fetchComplexRedirectParams
                    // when the first call returns no parameters.
                    if (parameters.isEmpty() && selectedClientInfo.getUCMDBType().equals("OpsB")) {
                        logger.info("For the OBM with IdM environment, the required params to launch the Local Client was not received. "
                                + "Try to get params with apache http client");
                        parameters = loginUtil
                                .fetchComplexRedirectParams(cookies, appletUrl.toString(), selectedClientInfo);
                    }
                    if (!parameters.isEmpty()) {
                        logger.info("start to launch applet UI");
                        loginUtil.initApplet(parameters, selectedClientInfo);
                        // The count goes up only after initApplet returns; an exception from
                        // initApplet skips it and goes to the catch block below.
                        instance.setLaunchAppletNumber(instance.getLaunchAppletNumber() + 1);
                        instance.getStage().close();
                        instance.setWebViewDisplayed(false);
                    } else {
                        // With no parameters, the window is closed and the flag cleared before the
                        // error dialog, so the user can try to log in again.
                        instance.getStage().close();
                        instance.setWebViewDisplayed(false);
                        JOptionPane
                                .showMessageDialog(null,
                                        "Unable to load UCMDB UI. The login user might not have the required permission.",
                                        "Error", JOptionPane.ERROR_MESSAGE);
                        logger.error("Cannot get parameters from applet.jsp, the cookie used to send request should be invalid!");
                    }

            } else {
                logger.info("The url is not in the list of login success. Skip it. The Url is: {}", url);
            }
        } catch (Exception e) {
            // Any failure in this pass closes the window and clears the displayed flag, the same
            // as the no-parameters case, before the warning dialog.
            logger.error("Cannot open UCMDB UI, ", e);
            instance.getStage().close();
            instance.setWebViewDisplayed(false);
            JOptionPane.showMessageDialog(null, "Cannot open UCMDB UI, " + e, "Warning", JOptionPane.WARNING_MESSAGE);
        }
    }

}
