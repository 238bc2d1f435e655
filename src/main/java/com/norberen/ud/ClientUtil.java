/*
 * Probes a client target over HTTP to learn whether its login redirects to idm-service.
 * checkWithIdm requests the login page that suits the target type. It repeats the request once
 * with cookies when sent to a splash screen. On a 302 to idm-service, it stores tenant, IDM port
 * and disclaimer text in the given ClientInfo. The cookie helpers merge cookie header lines into
 * one Cookie value.
 */
package com.norberen.ud;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.norberen.ud.security.Cookie;
import com.norberen.ud.security.CustomeException;
import com.norberen.ud.util.RequestUrlUtil;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ClientUtil {

    private final static String CMS_LOGIN_URL = "%s://%s:%s/ucmdb-ui/login_page.jsp?customerID=%s";
    private final static String CMS_LOGIN_URL_WITH_CONTEXT = "%s://%s:%s/%s/ucmdb-ui/login_page.jsp?customerID=%s";
    /**
     * getDisclaimerText fills this with protocol, host, IDM port and tenant, in that order.
     */
    private final static String IDM_PUBLIC_TENANT = "%s://%s:%s/idm-service/idm/v0/api/public/tenant?id=%s";
	private final static String INVALID_CUSTOMER_ID = "Invalid customer ID!";

    private static Logger logger = LogManager.getLogger(ClientUtil.class);

    private ClientUtil() {
    }

    /**
     * Returns false at once for any type other than "CMS" or "OpsB", null included. Response maps
     * are read by the keys htmlString, ResponseCode, Location and Cookies. A missing key throws
     * NullPointerException, which is caught like IOException and yields false, so a 200 with no
     * Location header means no IDM.
     */
    public static boolean checkWithIdm(ClientInfo clientInfo) throws CustomeException {
        boolean withIdm = false;
        URL url = null;
        Map<String, List<String>> results = new HashMap<>();
        try {
            if ("CMS".equals(clientInfo.getUCMDBType())) {
                url = RequestUrlUtil.getClassicLoginPageUrl(clientInfo);
            } else if ("OpsB".equals(clientInfo.getUCMDBType())) {
                url = RequestUrlUtil.getOPSBLoginPageUrl(clientInfo);
            } else {
                return false;
            }
            logger.info("Sending request for detecting contain IDM");
            results = HttpUtil.sendRequest(url, "GET", new HashMap<>(), false, null);
            // Only a 200 whose body holds the marker text counts as a bad customer ID; this
            // exception is rethrown rather than turned into false.
            if (results.get("htmlString") != null && results.get("ResponseCode").get(0).equals("200") &&
                    String.join("", results.get("htmlString")).contains(INVALID_CUSTOMER_ID)) {
                throw new CustomeException(INVALID_CUSTOMER_ID);
            }
            // The second response replaces the first, so the 302 test below applies to the page
            // reached after the splash screen.
            if (results.get("Location").get(0).contains("splashScreen")) {
                Map<String, String> requestPropertys = new HashMap<>();
                requestPropertys.put("Cookie",
                        cookielistToString(results.get("Cookies")) + LocalClient.SPLASH_SCREEN_COOKIE);
                results = HttpUtil.sendRequest(url, "GET", requestPropertys, false, null);
            }
            // Any status other than 302 leaves the result false.
            if (results.get("ResponseCode").get(0).equals("302")) {
                if (results.get("Location").get(0).contains("idm-service")) {
                    withIdm = true;
                    // Tenant and port must be set before getDisclaimerText runs, since it builds
                    // its URL from them.
                    initIDMData(results.get("Location").get(0), clientInfo);
                    clientInfo.setDisclaimerText(getDisclaimerText(clientInfo));
                } else {
                    withIdm = false;
                }
            }
        } catch (NullPointerException | IOException e) {
            withIdm = false;
        } catch (CustomeException e) {
            throw e;
        }
        logger.info("Detecting contain IDM result: " + withIdm);
        return withIdm;
    }

    private static void initIDMData(String idmLocation, ClientInfo clientInfo) {
        clientInfo.setTenant(getTenantName(idmLocation));
        int idmPort = 443;
        try {
            URL idmUrl = new URL(idmLocation);
            idmPort = idmUrl.getPort() == -1 ? 443 : idmUrl.getPort();
        } catch (MalformedURLException e) {
        }
        clientInfo.setIdmPort(idmPort);
    }

    /**
     * Lines for which parseCookie gives null are dropped. For example, lines "a=1" and "b=2" give
     * "a=1;b=2;". A null list throws NullPointerException.
     */
    public static String cookielistToString(List<String> list) {
        StringBuilder result = new StringBuilder();
        for (String line : list) {
            Cookie cookie = parseCookie(line);
            if (null != cookie) {
                result.append(cookie.getName() + "=" + cookie.getValue() + ";");
            }
        }
        return result.toString();
    }

    /**
     * An item with a '=' whose name is not a known Cookie.Field starts a new cookie, so the last
     * such item wins; an unknown item without one is logged and skipped. Attribute items that come
     * before any name are dropped. Returns null when no name is found.
     */
    public static Cookie parseCookie(String cookieString) {
        String[] items = cookieString.split(";");
        Cookie cookie = null;
        for (String item : items) {
            if (!StringUtils.isEmpty(item)) {
                // Only the name comes from this split; the value is taken by substring below, so
                // an '=' inside the value survives.
                String[] pair = item.split("=");

                String cookieName = pair[0].trim();
                Cookie.Field field = Cookie.Field.getByName(cookieName);
                if (field == null) {
                    if (!item.contains("=")) {
                        logger.error("Wrong cookie item [" + item + "]");
                    } else {
                        // The offset uses the untrimmed name, so leading spaces are counted: "
                        // id=a=b" gives startIndex 3 and value "a=b".
                        int startIndex = pair[0].length();
                        String value = item.substring(startIndex + 1);
                        cookie = new Cookie(cookieName, value);
                    }
                } else {
                    if (cookie != null) {
                        cookie.parse(item);
                    }
                }
            }
        }
        return cookie;
    }

    /**
     * Matches the shortest run of non-space characters between "tenant=" and the next '&'.
     * "?tenant=t1&lang=en" gives t1. A tenant that is the last parameter, with no '&' after it,
     * gives "".
     */
    private static String getTenantName(String location) {
        String tenant = "";
        Pattern pattern = Pattern.compile("tenant=(\\S*?)&");
        Matcher matcher = pattern.matcher(location);
        if (matcher.find()) {
            tenant = matcher.group(1);
        }

        return tenant;
    }

    /**
     * Any failure returns "" instead of throwing: building the URL, the request, a missing body or
     * unreadable JSON. Only the first htmlString element is parsed.
     */
    public static String getDisclaimerText(ClientInfo clientInfo) {
        String disclaimer = "";
        URL url = null;
        Map<String, List<String>> results = new HashMap<>();
        try {
            url = new URL(String.format(IDM_PUBLIC_TENANT, clientInfo.getProtocol(), clientInfo.getHost(), clientInfo.getIdmPort(), clientInfo.getTenant()));
            logger.info("Sending request for detecting disclaimer text");
            results = HttpUtil.sendRequest(url, "GET", new HashMap<>(), false, null);
            disclaimer = trimDisclaimerText(results.get("htmlString").get(0));
        } catch (Exception e) {
            disclaimer = "";
        }

        return disclaimer;
    }

    /**
     * Turns <br> into a newline and deletes list and h1 to h6 tags, matched in lower case only;
     * other markup stays. For example, "<h1>Notice</h1><br>Read" becomes "Notice\nRead". A body
     * without disclaimerText gives "".
     */
    private static String trimDisclaimerText(String text) {
        String disclaimer = "";
        Gson gson = new Gson();
        JsonObject obj = gson.fromJson(text, JsonObject.class);
        if (obj.has("disclaimerText")) {
            disclaimer = obj.get("disclaimerText").getAsString().replaceAll("<br>", "\n")
                    .replaceAll("<li>", "").replaceAll("</li>", "")
                    .replaceAll("<ul>", "").replaceAll("</ul>", "")
                    .replaceAll("<h1>", "").replaceAll("</h1>", "")
                    .replaceAll("<h2>", "").replaceAll("</h2>", "")
                    .replaceAll("<h3>", "").replaceAll("</h3>", "")
                    .replaceAll("<h4>", "").replaceAll("</h4>", "")
                    .replaceAll("<h5>", "").replaceAll("</h5>", "")
                    .replaceAll("<h6>", "").replaceAll("</h6>", "");

        }
        return disclaimer;
    }

}
