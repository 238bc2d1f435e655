/*
 * Carries the outcome of a parse: a login state, a map of customer ids, and product, user,
 * customer and license text.
 */
package com.norberen.ud;

import java.util.LinkedHashMap;
import java.util.Map;

public class ParseResult {
    /**
     * Stays null until setStates is called.
     */
    private LoginStates states;
    /**
     * A LinkedHashMap keeps insertion order, so iteration returns ids in the order they were put.
     * The getter returns this live map, so callers can add to it directly.
     */
    private Map<String, String> customerIds = new LinkedHashMap<String, String>();
    /**
     * These four start as empty strings rather than null.
     */
    private String productInfo = "";
    private String userInfo = "";
    private String customerInfo = "";
    private String licenseInfo = "";

    public LoginStates getStates() {
        return states;
    }

    public void setStates(LoginStates states) {
        this.states = states;
    }

    public Map<String, String> getCustomerIds() {
        return customerIds;
    }

    /**
     * Replaces the default map outright, so the insertion order is kept only if the map passed in
     * keeps it.
     */
    public void setCustomerIds(Map<String, String> customerIds) {
        this.customerIds = customerIds;
    }

    public String getProductInfo() {
        return productInfo;
    }

    public void setProductInfo(String productInfo) {
        this.productInfo = productInfo;
    }

    public String getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(String userInfo) {
        this.userInfo = userInfo;
    }

    public String getCustomerInfo() {
        return customerInfo;
    }

    public void setCustomerInfo(String customerInfo) {
        this.customerInfo = customerInfo;
    }

    public String getLicenseInfo() {
        return licenseInfo;
    }

    public void setLicenseInfo(String licenseInfo) {
        this.licenseInfo = licenseInfo;
    }
}
