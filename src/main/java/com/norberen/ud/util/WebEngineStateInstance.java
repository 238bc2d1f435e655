/*
 * Holds state shared by the web-view launch flow in one lazily created object: the chosen
 * ClientInfo, a launched flag, an applet launch count, the JavaFX Stage and whether the web view
 * is shown. Callers reach it through getInstance and read or overwrite each value with plain
 * getters and setters.
 */
package com.norberen.ud.util;

import com.norberen.ud.ClientInfo;

import javafx.stage.Stage;

public class WebEngineStateInstance {
    private static WebEngineStateInstance instance;

    private ClientInfo selectedClientInfo;
    private boolean isLaunched;
    /**
     * Starts at 0 and changes only through the setter; nothing here increments it.
     */
    private int launchAppletNumber=0;
    private Stage stage;
    private boolean isWebViewDisplayed = false;

    /**
     * Creates the object on the first call and returns that same object on later calls; the check
     * and assignment are not synchronized.
     */
    public static WebEngineStateInstance getInstance() {
        if (instance == null) {
            instance = new WebEngineStateInstance();
        }
        return instance;
    }


    public ClientInfo getSelectedClientInfo() {
        return selectedClientInfo;
    }

    public void setSelectedClientInfo(ClientInfo selectedClientInfo) {
        this.selectedClientInfo = selectedClientInfo;
    }

    public boolean isLaunched() {
        return isLaunched;
    }

    public void setLaunched(boolean launched) {
        isLaunched = launched;
    }

    public int getLaunchAppletNumber() {
        return launchAppletNumber;
    }

    public void setLaunchAppletNumber(int launchAppletNumber) {
        this.launchAppletNumber = launchAppletNumber;
    }

    public Stage getStage() {
        return stage;
    }

    public void setStage(Stage stage) {
        this.stage = stage;
    }

    public boolean isWebViewDisplayed() {
        return isWebViewDisplayed;
    }

    public void setWebViewDisplayed(boolean webViewDisplayed) {
        isWebViewDisplayed = webViewDisplayed;
    }
}
