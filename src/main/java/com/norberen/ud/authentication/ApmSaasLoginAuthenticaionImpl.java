/*
 * Signs a user in to a web application through a chain of single sign-on requests and returns the
 * resulting session cookies as one Cookie header string. loginAuthentication drives a fixed
 * sequence of HTTP calls through HttpUtil.sendRequest, and each step reads the previous response's
 * "Location", "Cookies" or "htmlString" entry to build the next URL, headers or form body. The
 * private helpers pull tokens and form fields out of the response lines with regular expressions,
 * and setAuthenticateUrl keeps moving the authenticateUrl field to the next target. Every
 * response's cookies are merged by name into the shared cookieList map, which is the only cookie
 * jar. The steps must run in the written order, because each one depends on cookies or URLs
 * produced by the ones before it.
 */
package com.norberen.ud.authentication;

import com.norberen.ud.ClientInfo;
import com.norberen.ud.ClientUtil;
import com.norberen.ud.HttpUtil;
import com.norberen.ud.security.Cookie;
import com.norberen.ud.security.CustomeException;

import java.io.IOException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds per-login state in instance fields (cookieList and authenticateUrl) that
 * loginAuthentication resets and then mutates step by step.
 */
public class ApmSaasLoginAuthenticaionImpl implements LoginAuthentication {
    private static final String COOKIE = "Cookie";
    private static final String REFERER = "Referer";
    private static final String ORIGIN = "Origin";
    private static final String APM_LOGIN_URL = "%s://%s:%d%s/topaz/login.jsp";
    /**
     * The single %s receives the LWAP_REQ value exactly as extracted from the login redirect, with
     * no further encoding.
     */
    private static final String GET_PROD_URL = "https://login.saas-portal.example/msg/public/getProdName?LWAP_REQ=%s";
    private static final String FEDERATE_URL = "https://login.saas-portal.example/msg/public/federate";
    /**
     * Prefix added by setAuthenticateUrl to any relative link found in a page, and sent as the
     * Origin header on the identity-provider steps.
     */
    private static final String AUTHENTICATE_START_URL = "https://authenticate.idp-portal.example";
    private static final String APM_TOPAZ_SITE_SERVLET = "%s://%s:%d%s/topaz/TopazSiteServlet";
    private static final String APM_JSP_URL="%s://%s:%d%s/ucmdb-ui/applet/applet.jsp";
    /**
     * The next identity-provider target; it only changes when setAuthenticateUrl finds a link, so
     * a page without one leaves the previous target in place.
     */
    private String authenticateUrl;
    private String authenticationFailedMessage = "Authentication failed";
    /**
     * Keyed by cookie name, so a later cookie with the same name replaces the earlier one.
     */
    private Map<String, Cookie> cookieList = new HashMap<>();
    private static Logger logger = LogManager.getLogger(ApmSaasLoginAuthenticaionImpl.class);

    @Override
    public String loginAuthentication(String userName, String password, ClientInfo clientInfo) throws IOException, CustomeException {
        // A fresh map per call keeps cookies from an earlier login on the same instance out of
        // this one.
        cookieList = new HashMap<>();
        Map<String, String> requestPropertys = new HashMap<>();

        URL url = new URL(String.format(APM_LOGIN_URL, clientInfo.getProtocol(), clientInfo.getHost(), clientInfo.getPort(), clientInfo.isContextExist() ? "/" + clientInfo.getContext() : ""));

        // The response map is read by key: "Location" for the redirect target, "Cookies" for
        // Set-Cookie values and "htmlString" for body lines. If there is no "Location" entry,
        // get(0) is called on null and throws NullPointerException.
        Map<String, List<String>> results = HttpUtil.sendRequest(url, "GET", new HashMap<String, String>(), false, null);
        String loginLocation = results.get("Location").get(0);
        String LWAP_REQ = getLWAPREQ(loginLocation);
        addCookies(results.get("Cookies"));

        // keep the cookies of the first login page; they are restored before returning to the APM login page
        List<Cookie> loginCookies = new ArrayList<>();
        // Records which cookies the first login page set, so that the last login-page request can
        // put these values back over any same-named cookies set later.
        for (Iterator<Cookie> iterator = cookieList.values().iterator(); iterator.hasNext(); ) {
            loginCookies.add(iterator.next());
        }

        url = new URL(loginLocation);

        // The Cookie header is rebuilt from the whole jar before each request, so it carries
        // everything gathered so far.
        requestPropertys.put(COOKIE, getCookiesString());

        results = HttpUtil.sendRequest(url, "GET", requestPropertys, false, null);
        addCookies(results.get("Cookies"));

        // Only the cookies of this response are used; its body is ignored.
        url = new URL(String.format(GET_PROD_URL, LWAP_REQ));
        requestPropertys.clear();
        requestPropertys.put(COOKIE, getCookiesString());
        requestPropertys.put(REFERER, loginLocation);

        results = HttpUtil.sendRequest(url, "GET", requestPropertys, false, null);
        addCookies(results.get("Cookies"));

        url = new URL(FEDERATE_URL);
        requestPropertys.clear();
        requestPropertys.put(COOKIE, getCookiesString());
        requestPropertys.put(ORIGIN, "https://login.saas-portal.example");
        requestPropertys.put(REFERER, loginLocation);
        requestPropertys.put("Content-Type", "application/x-www-form-urlencoded");
        // targetResource is the same login page URL built earlier, form-encoded, and LWAP_REQ is
        // inserted as it appeared in the redirect. The one-argument URLEncoder.encode uses the
        // platform default charset.
        String body = "urlToken=false&targetResource=" + URLEncoder.encode(String.format(APM_LOGIN_URL, clientInfo.getProtocol(), clientInfo.getHost(), clientInfo.getPort(), clientInfo.isContextExist() ? "/" + clientInfo.getContext() : "")) + "&federateLoginName=" + URLEncoder.encode(userName) + "&LWAP_REQ=" + LWAP_REQ + "&MULTI_DOMAIN_REQ=&LWE=";
        results = HttpUtil.sendRequest(url, "POST", requestPropertys, false, body);
        // The federation target is read from the JSON-like body of this POST; getGrantUrl throws
        // CustomeException when it is absent.
        String grantUrl = getGrantUrl(results.get("htmlString"));
        addCookies(results.get("Cookies"));

        url = new URL(grantUrl);
        requestPropertys.clear();
        requestPropertys.put(COOKIE, getCookiesString());
        requestPropertys.put(REFERER, loginLocation);
        results = HttpUtil.sendRequest(url, "GET", requestPropertys, false, null);
        // From here on, each response's page decides the next URL through setAuthenticateUrl.
        setAuthenticateUrl(results.get("htmlString"));
        addCookies(results.get("Cookies"));

        url = new URL( authenticateUrl);
        // referer trails authenticateUrl by one step: each request names the previous target as
        // Referer before referer moves on to the current one.
        String referer = authenticateUrl;
        requestPropertys.clear();
        requestPropertys.put(COOKIE, getCookiesString());
        requestPropertys.put(ORIGIN, "https://sp.saas-portal.example");
        requestPropertys.put(REFERER, grantUrl);
        requestPropertys.put("Content-Type", "application/x-www-form-urlencoded");
        // Forwards the SAMLRequest and RelayState fields from the grant page as a form post to the
        // page's action target.
        body = getSAMLRequestAndRelayState(results.get("htmlString"));
        results = HttpUtil.sendRequest(url, "POST", requestPropertys, false, body);
        setAuthenticateUrl(results.get("htmlString"));
        addCookies(results.get("Cookies"));

        url = new URL(authenticateUrl);
        requestPropertys.clear();
        requestPropertys.put(COOKIE, getCookiesString());
        requestPropertys.put(ORIGIN, AUTHENTICATE_START_URL);
        requestPropertys.put(REFERER, referer);
        referer = authenticateUrl;
        // A POST with a null body; HttpUtil receives null as the body argument.
        results = HttpUtil.sendRequest(url, "POST", requestPropertys, false, null);
        setAuthenticateUrl(results.get("htmlString"));
        addCookies(results.get("Cookies"));

        url = new URL( authenticateUrl);
        requestPropertys.clear();
        requestPropertys.put(COOKIE, getCookiesString());
        requestPropertys.put(ORIGIN, AUTHENTICATE_START_URL);
        requestPropertys.put(REFERER, referer);
        referer = authenticateUrl;
        requestPropertys.put("Content-Type", "application/x-www-form-urlencoded");
        // The credentials are encoded with UTF-8 explicitly, while the other form bodies use the
        // one-argument encode.
        body = "option=credential&Ecom_User_ID=" + URLEncoder.encode(userName, StandardCharsets.UTF_8) + "&Ecom_Password=" + URLEncoder.encode(password, StandardCharsets.UTF_8) + "&submit=Login";
        results = HttpUtil.sendRequest(url, "POST", requestPropertys, false, body);
        addCookies(results.get("Cookies"));
        setAuthenticateUrl(results.get("htmlString"));

        url = new URL( authenticateUrl);
        requestPropertys.clear();
        requestPropertys.put(COOKIE, getCookiesString());
        requestPropertys.put(REFERER, referer);
        referer = authenticateUrl;
        results = HttpUtil.sendRequest(url, "GET", requestPropertys, false, null);
        addCookies(results.get("Cookies"));
        setAuthenticateUrl(results.get("htmlString"));

        url = new URL(authenticateUrl);
        requestPropertys.clear();
        requestPropertys.put(COOKIE, getCookiesString());
        requestPropertys.put(ORIGIN, AUTHENTICATE_START_URL);
        requestPropertys.put(REFERER, referer);
        referer = authenticateUrl;
        // Posts the SAMLResponse and RelayState from the previous page to the action target that
        // setAuthenticateUrl read from that same page.
        body = getSAMLResponseAndRelayState(results.get("htmlString"));
        requestPropertys.put("Content-Type", "application/x-www-form-urlencoded");
        results = HttpUtil.sendRequest(url, "POST", requestPropertys, false, body);
        addCookies(results.get("Cookies"));
        setAuthenticateUrl(results.get("htmlString"));

        url = new URL(authenticateUrl);
        requestPropertys.clear();
        requestPropertys.put(COOKIE, getCookiesString());
        requestPropertys.put(ORIGIN, AUTHENTICATE_START_URL);
        requestPropertys.put(REFERER, referer);
        // This body is built from the previous response and sent twice. authenticateUrl is not
        // refreshed between the two POSTs, so the second one repeats the same body to the same URL
        // with the cookies added by the first.
        body = getAuthorizationIdpauthIdpid(results.get("htmlString"));
        requestPropertys.put("Content-Type", "application/x-www-form-urlencoded");
        results = HttpUtil.sendRequest(url, "POST", requestPropertys, false, body);
        addCookies(results.get("Cookies"));

        url = new URL(authenticateUrl);
        requestPropertys.clear();
        requestPropertys.put(COOKIE, getCookiesString());
        requestPropertys.put(ORIGIN, AUTHENTICATE_START_URL);
        requestPropertys.put(REFERER, referer);
        requestPropertys.put("Content-Type", "application/x-www-form-urlencoded");
        results = HttpUtil.sendRequest(url, "POST", requestPropertys, false, body);
        addCookies(results.get("Cookies"));
        setAuthenticateUrl(results.get("htmlString"));

        // Returns to the application's login page; the loop that follows writes the first-page
        // cookies back into the jar, overwriting any later cookie with the same name.
        url = new URL(String.format(APM_LOGIN_URL, clientInfo.getProtocol(), clientInfo.getHost(), clientInfo.getPort(), clientInfo.isContextExist() ? "/" + clientInfo.getContext() : ""));
        for (Cookie cookie : loginCookies) {
            cookieList.put(cookie.getName(), cookie);
        }
        requestPropertys.clear();
        String cookie = getCookiesString();
        requestPropertys.put(COOKIE, cookie);
        results = HttpUtil.sendRequest(url, "GET", requestPropertys, false, null);
        addCookies(results.get("Cookies"));

        url = new URL(String.format(APM_TOPAZ_SITE_SERVLET, clientInfo.getProtocol(), clientInfo.getHost(), clientInfo.getPort(), clientInfo.isContextExist() ? "/" + clientInfo.getContext() : ""));
        requestPropertys.clear();
        requestPropertys.put(COOKIE, getCookiesString());
        requestPropertys.put(REFERER, String.format(APM_LOGIN_URL, clientInfo.getProtocol(), clientInfo.getHost(), clientInfo.getPort(), clientInfo.isContextExist() ? "/" + clientInfo.getContext() : ""));
        requestPropertys.put(ORIGIN, String.format("%s://%s:%d%s", clientInfo.getProtocol(), clientInfo.getHost(), clientInfo.getPort(), clientInfo.isContextExist() ? "/" + clientInfo.getContext() : ""));
        requestPropertys.put("Content-Type", "application/x-www-form-urlencoded");
        // Submits the customer chosen in clientInfo; the cookies from this response are merged
        // like all the others.
        results = HttpUtil.sendRequest(url, "POST", requestPropertys, false, generateCustomerIDBody(clientInfo));
        addCookies(results.get("Cookies"));

        // Makes one more GET only when no cookie named CmdbSessionID has arrived yet, and merges
        // whatever cookies that request returns.
        if (!cookieList.keySet().contains("CmdbSessionID")) {
            url = new URL(String.format(APM_JSP_URL,clientInfo.getProtocol(), clientInfo.getHost(), clientInfo.getPort(), clientInfo.isContextExist() ? "/" + clientInfo.getContext() : ""));
            requestPropertys.clear();
            requestPropertys.put(COOKIE, getCookiesString());
            results = HttpUtil.sendRequest(url, "GET", requestPropertys, false, null);
            addCookies(results.get("Cookies"));
        }
        // This named cookie is dropped from the jar, so it is left out of the returned header
        // string.
        cookieList.remove("x-oidp-session596c696d6b6e6c6d616e382c2d310");

        // The result has the form "name=value;name=value;", in HashMap iteration order.
        return getCookiesString();
    }

    /**
     * Copies and reverses the list before storing, so when one response sets the same name twice,
     * the entry that came first in the list is put last and wins. A null list makes the ArrayList
     * constructor throw NullPointerException.
     */
    private void addCookies(List<String> cookies) {
        ArrayList<String> arrayList = new ArrayList<>(cookies);
        Collections.reverse(arrayList);

        for (String cookieString : arrayList) {
            Cookie cookie = ClientUtil.parseCookie(cookieString);
            cookieList.put(cookie.getName(), cookie);
        }
    }

    /**
     * Each pair is followed by ";" with no space; an empty jar yields "", and a jar holding only
     * A=1 yields "A=1;".
     */
    private String getCookiesString() {
        String result = "";
        for (Iterator<Map.Entry<String, Cookie>> entry = cookieList.entrySet().iterator(); entry.hasNext(); ) {
            Map.Entry<String, Cookie> item = entry.next();
            result += item.getValue().getName() + "=" + item.getValue().getValue() + ";";
        }
        return result;
    }

    /**
     * Adding a trailing "/" gives a value at the end of the URL a terminator. For example,
     * "…?LWAP_REQ=abc" becomes "…?LWAP_REQ=abc/" and the group is "abc". The captured text runs
     * from "LWAP_REQ=" to the next "/" and cannot contain whitespace. If there is no match, it
     * throws CustomeException.
     */
    private String getLWAPREQ(String line) throws CustomeException {
        String LWAP_REQ = null;
        line = line + "/";// to make regex easier
        Pattern pattern = Pattern.compile("LWAP_REQ=(\\S*?)/");
        Matcher matcher = pattern.matcher(line);
        if (matcher.find()) {
            LWAP_REQ = matcher.group(1);
        }
        if (null == LWAP_REQ) {
            throw new CustomeException(this.authenticationFailedMessage);
        }
        return LWAP_REQ;
    }

    /**
     * Only lines containing "doFederate":true are searched, and the last match wins. The value is
     * URL-decoded first, then escaped slashes are unescaped, so "a\/b" becomes "a/b".
     */
    private String getGrantUrl(List<String> htmlString) throws CustomeException {
        String grantUrl = null;
        for (String line : htmlString) {
            if (line.contains("\"doFederate\":true")) {
                Pattern pattern = Pattern.compile("\"federateUrl\":\"(\\S*?)\",");
                Matcher matcher = pattern.matcher(line);
                if (matcher.find()) {
                    grantUrl = matcher.group(1);
                }
            }
        }
        if (null == grantUrl) {
            logger.error("Cannot get grantUrl");
            throw new CustomeException(authenticationFailedMessage);
        }
        return URLDecoder.decode(grantUrl).replace("\\/", "/");
    }

    /**
     * Reads both hidden inputs from the page; each must be written as name="…" value="…"/> with no
     * whitespace inside the value. If a field appears more than once, the last occurrence is used.
     * If either one is missing, it throws CustomeException. Both values are form-encoded into the
     * returned body.
     */
    private String getSAMLRequestAndRelayState(List<String> htmlString) throws CustomeException {
        String SAMLRequest = null;
        String RelayState = null;
        for (String line : htmlString) {
            if (line.contains("name=\"SAMLRequest\"")) {
                Pattern pattern = Pattern.compile("name=\"SAMLRequest\" value=\"(\\S*?)\"/>");
                Matcher matcher = pattern.matcher(line);
                if (matcher.find()) {
                    SAMLRequest = matcher.group(1);
                }
            }
            if (line.contains("name=\"RelayState\"")) {
                Pattern pattern = Pattern.compile("name=\"RelayState\" value=\"(\\S*?)\"/>");
                Matcher matcher = pattern.matcher(line);
                if (matcher.find()) {
                    RelayState = matcher.group(1);
                }
            }
        }
        if (null == SAMLRequest || null == RelayState) {
            logger.error("Cannot get SAMLRequst and RelayState");
            throw new CustomeException(authenticationFailedMessage);
        }
        String body = "SAMLRequest=" + URLEncoder.encode(SAMLRequest) + "&RelayState=" + URLEncoder.encode(RelayState);
        return body;
    }

    /**
     * Works like getSAMLRequestAndRelayState, but reads the SAMLResponse field, which the identity
     * provider returns after the credential steps.
     */
    private String getSAMLResponseAndRelayState(List<String> htmlString) throws CustomeException {
        String SAMLResponse = null;
        String RelayState = null;
        for (String line : htmlString) {
            if (line.contains("name=\"SAMLResponse\"")) {
                Pattern pattern = Pattern.compile("name=\"SAMLResponse\" value=\"(\\S*?)\"/>");
                Matcher matcher = pattern.matcher(line);
                if (matcher.find()) {
                    SAMLResponse = matcher.group(1);
                }
            }
            if (line.contains("name=\"RelayState\"")) {
                Pattern pattern = Pattern.compile("name=\"RelayState\" value=\"(\\S*?)\"/>");
                Matcher matcher = pattern.matcher(line);
                if (matcher.find()) {
                    RelayState = matcher.group(1);
                }
            }
        }
        if (null == SAMLResponse || null == RelayState) {
            logger.error("Cannot get SAMLResponse and RelayState");
            throw new CustomeException(authenticationFailedMessage);
        }
        String body = "SAMLResponse=" + URLEncoder.encode(SAMLResponse) + "&RelayState=" + URLEncoder.encode(RelayState);
        return body;
    }

    /**
     * Collects three hidden inputs into a form body. Authorization may contain spaces, while
     * idpauth and idpid may not. All three must be found, or CustomeException is thrown.
     */
    private String getAuthorizationIdpauthIdpid(List<String> htmlString) throws CustomeException {
        String Authorization = null;
        String idpauth = null;
        String idpid = null;
        for (String line : htmlString) {
            if (line.contains("name=\"Authorization\"")) {
                Pattern pattern = Pattern.compile("name=\"Authorization\" value=\"([\\S\\s]*?)\"/>");//如果有空格则[\\S\\s]
                Matcher matcher = pattern.matcher(line);
                if (matcher.find()) {
                    Authorization = matcher.group(1);
                }
            }
            if (line.contains("name=\"idpauth\"")) {
                Pattern pattern = Pattern.compile("name=\"idpauth\" value=\"(\\S*?)\"/>");
                Matcher matcher = pattern.matcher(line);
                if (matcher.find()) {
                    idpauth = matcher.group(1);
                }
            }
            if (line.contains("name=\"idpid\"")) {
                Pattern pattern = Pattern.compile("name=\"idpid\" value=\"(\\S*?)\"/>");
                Matcher matcher = pattern.matcher(line);
                if (matcher.find()) {
                    idpid = matcher.group(1);
                }
            }
        }
        if (null == Authorization || null == idpauth || null == idpid) {
            logger.error("Cannot get Authorization, idpauth , RelayState");
            throw new CustomeException(authenticationFailedMessage);
        }
        String body = "Authorization=" + URLEncoder.encode(Authorization) + "&idpauth=" + URLEncoder.encode(idpauth) + "&idpid=" + URLEncoder.encode(idpid);
        return body;
    }

    /**
     * Only the customer id comes from clientInfo and is form-encoded; the other fields are fixed
     * values.
     */
    private String generateCustomerIDBody(ClientInfo clientInfo) {
        String body = "customer=" + URLEncoder.encode(clientInfo.getCurrentCustomerId()) + "&changingCustomer=false&requestType=DefaultCust&applicationParams=";
        return body;
    }

    private void setAuthenticateUrl(List<String> htmlString) {
        for (String line : htmlString) {
            if (line.contains("action=\"")) {
                Pattern pattern = Pattern.compile("action=\"(\\S*?)\"");
                Matcher matcher = pattern.matcher(line);
                if (matcher.find()) {
                    if (matcher.group(1).startsWith("https:")) {
                        authenticateUrl = URLDecoder.decode(matcher.group(1));
                    } else {
                        authenticateUrl = AUTHENTICATE_START_URL + matcher.group(1);
                    }
                }
            }
            if (line.contains("window.location.href")) {
                Pattern pattern = Pattern.compile("window.location.href='(\\S*?)'");
                Matcher matcher = pattern.matcher(line);
                if (matcher.find()) {
                    if (matcher.group(1).startsWith("https:")) {
                        authenticateUrl = URLDecoder.decode(matcher.group(1));
                    } else {
                        authenticateUrl = AUTHENTICATE_START_URL + matcher.group(1);
                    }
                }
            }
            if(line.contains("top.location.href")){
                Pattern pattern = Pattern.compile("top.location.href='(\\S*?)'");
                Matcher matcher = pattern.matcher(line);
                if (matcher.find()) {
                    if (matcher.group(1).startsWith("https:")) {
                        authenticateUrl = URLDecoder.decode(matcher.group(1));
                    } else {
                        authenticateUrl = AUTHENTICATE_START_URL + matcher.group(1);
                    }
                }
            }
        }
    }
}
