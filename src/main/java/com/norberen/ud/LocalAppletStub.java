/*
 * Supplies the applet with its host view from two sources: getParameter reads the parameter map,
 * and getCodeBase parses that map's "codebase" entry. getDocumentBase returns the same URL as
 * getCodeBase, and a malformed codebase makes both return null. isActive follows whether the
 * applet is showing, appletResize sets the applet's size directly, and there is no applet context.
 */
package com.norberen.ud;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

/**
 * The applet's view of its host: the parameters of the applet page, with "codebase" giving the
 * code base and document base.
 */
@SuppressWarnings("removal")
public class LocalAppletStub implements AppletStub {
    private final Applet applet;
    private final Map<String, String> params;

    public LocalAppletStub(Applet applet, Map<String, String> params) {
        this.applet = applet;
        this.params = params;
    }

    @Override
    public boolean isActive() {
        return applet.isShowing();
    }

    @Override
    public URL getDocumentBase() {
        return getCodeBase();
    }

    @Override
    public URL getCodeBase() {
        try {
            return new URL(params.get("codebase"));
        } catch (MalformedURLException e) {
            return null;
        }
    }

    @Override
    public String getParameter(String name) {
        return params.get(name);
    }

    @Override
    public AppletContext getAppletContext() {
        return null;
    }

    @Override
    public void appletResize(int width, int height) {
        applet.setSize(width, height);
    }
}
