package com.norberen.ud.model;

import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What one step of the suite (IdM) sign-in hands to the next: the last response map of
 * HttpUtil.sendRequest, the suite cookies gathered so far and the URL to go on with.
 */
public class ResponseResults {
    private Map<String, List<String>> results = new HashMap<>();
    private String suiteCookies;
    private URL locationUrl;

    public Map<String, List<String>> getResults() {
        return results;
    }

    public void setResults(Map<String, List<String>> results) {
        this.results = results;
    }

    public String getSuiteCookies() {
        return suiteCookies;
    }

    public void setSuiteCookies(String suiteCookies) {
        this.suiteCookies = suiteCookies;
    }

    public URL getLocationUrl() {
        return locationUrl;
    }

    public void setLocationUrl(URL locationUrl) {
        this.locationUrl = locationUrl;
    }
}
