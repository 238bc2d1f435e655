/*
 * Logs a user into a UCMDB server in two HTTP steps and returns the session cookie header. It
 * first GETs the login page, scans its HTML for the login endpoint, the CSRF token and whether
 * Base64 password encoding is needed, and stores these on the shared ClientInfo. It then POSTs the
 * credentials to the discovered endpoint. Cookies from both responses build up in one map keyed by
 * cookie name, so later responses replace earlier cookies of the same name.
 */
package com.norberen.ud.authentication;

import com.norberen.ud.ClientInfo;
import com.norberen.ud.ClientUtil;
import com.norberen.ud.HttpUtil;
import com.norberen.ud.LocalClient;
import com.norberen.ud.security.Cookie;
import com.norberen.ud.security.CustomeException;

import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CMSClassicAuthenticationImpl implements LoginAuthentication{

    public static final String UCMDB_LOGIN_PAGE_URL_TPL_WITHOUT_CONTEXT = "%s://%s:%d/ucmdb-ui/login_page.jsp";
    public static final String UCMDB_LOGIN_PAGE_URL_TPL = "%s://%s:%d/%s/ucmdb-ui/login_page.jsp";

    private static final String UCMDB_LOGIN_URL_TPL_WITHOUT_CONTEXT = "%s://%s:%d/%s;?customerID=%s&isEncoded=false&userName=%s&password=%s&ldapServerName=%s&forwardURL=/applet/applet.jsp%s";
    private static final String UCMDB_LOGIN_URL_TPL = "%s://%s:%d/%s/%s;?customerID=%s&isEncoded=false&userName=%s&password=%s&ldapServerName=%s&forwardURL=/applet/applet.jsp%s";

    private String authenticationFailedMessage = "Authentication failed";

    public static final String ACCEPT_LANGUAGE = "Accept-Language";

    private String LDAPServerID;

    /**
     * Keyed by cookie name so each name is sent once; the map lives on the instance and keeps
     * growing across logins.
     */
    private Map<String, Cookie> cookieList = new HashMap<>();

    public CMSClassicAuthenticationImpl(String ldapServerID) {
        this.LDAPServerID = ldapServerID;
    }

    @Override
    public String loginAuthentication(String userName, String password, ClientInfo clientInfo) throws IOException, CustomeException {
        Map<String, String> requestPropertys = new HashMap<>();
        try{
            URL url;
            if (clientInfo.isContextExist()){
                url = new URL(String.format(UCMDB_LOGIN_PAGE_URL_TPL, clientInfo.getProtocol(), clientInfo.getHost(),
                        clientInfo.getPort(), clientInfo.getContext()));
            } else {
                url = new URL(String.format(UCMDB_LOGIN_PAGE_URL_TPL_WITHOUT_CONTEXT, clientInfo.getProtocol(), clientInfo.getHost(),
                        clientInfo.getPort()));
            }
            requestPropertys.put("Cookie",LocalClient.SPLASH_SCREEN_COOKIE);
            // The parse steps below read the "htmlString" and "Cookies" entries of the result map;
            // the page must be parsed before the login URL is built, because that URL needs the
            // endpoint, token and encoding flag found here.
            Map<String, List<String>> results = HttpUtil.sendRequest(url, "GET", requestPropertys, false, null);
            parseLoginPage(clientInfo, results.get("htmlString"));
            addCookies(results.get("Cookies"));
            // URLEncoder form-encodes spaces as '+', so they are turned into %20; for example
            // "john doe" becomes "john%20doe". With no CSRF token found, the parameter is left
            // out.
            if (clientInfo.getContext() != null && !clientInfo.getContext().equals("")){
                url = new URL(String.format(UCMDB_LOGIN_URL_TPL, clientInfo.getProtocol(), clientInfo.getHost(),
                        clientInfo.getPort(), clientInfo.getContext(), clientInfo.getLoginRequestURL(), clientInfo.getCurrentCustomerId(),
                        URLEncoder.encode(userName,"utf-8").replaceAll("\\+", "%20"),
                        encodePassword(clientInfo, password), LDAPServerID, clientInfo.getCSRFLoginValue() == null ? "":"&CSRF-Login="+clientInfo.getCSRFLoginValue()));
            }else {
                url = new URL(String.format(UCMDB_LOGIN_URL_TPL_WITHOUT_CONTEXT, clientInfo.getProtocol(), clientInfo.getHost(),
                        clientInfo.getPort(), clientInfo.getLoginRequestURL(), clientInfo.getCurrentCustomerId(),
                        URLEncoder.encode(userName,"utf-8").replaceAll("\\+", "%20"),
                        encodePassword(clientInfo, password), LDAPServerID, clientInfo.getCSRFLoginValue() == null ? "":"&CSRF-Login="+clientInfo.getCSRFLoginValue()));
            }
            requestPropertys.clear();
            requestPropertys.put("Accept", "application/json, text/plain, */*");
            // Sends every cookie gathered from the login page response.
            requestPropertys.put("Cookie", getCookiesString());
            // Turns Java locale form into header form, for example "en_US" becomes "en-US".
            requestPropertys.put(ACCEPT_LANGUAGE, clientInfo.getLanguage().replace("_", "-"));
            results = HttpUtil.sendRequest(url, "POST", requestPropertys, true, null);
            addCookies(results.get("Cookies"));
        } catch (IOException e) {
            // Every I/O failure in either request surfaces as the same generic message.
            throw new CustomeException(authenticationFailedMessage);
        }
        // The cookie string always ends with ';', so the splash flag is appended as one more
        // cookie, for example "JSESSIONID=abc;customSplashScreenDisplayed=true".
        return getCookiesString() + "customSplashScreenDisplayed=true";
    }

    private String encodePassword(ClientInfo clientInfo, String password){
        String result;
        if (clientInfo.getNeedBaseEncoding()){
            // getBytes() uses the platform default charset, so the Base64 form of non-ASCII
            // passwords depends on the JVM.
            result = Base64.getEncoder().encodeToString(password.getBytes());
        }else {
            result = password;
        }
        // Base64 '+' becomes %2B here, so the replace only affects spaces in the encoded value.
        return URLEncoder.encode(result, StandardCharsets.UTF_8).replaceAll("\\+", "%20");
    }

    /**
     * Builds "name=value;" for each stored cookie; HashMap order is unspecified, so cookie order
     * in the header can vary.
     */
    private String getCookiesString(){
        String result = "";
        Iterator<Map.Entry<String, Cookie>> entry = cookieList.entrySet().iterator();
        while (entry.hasNext()) {
            Map.Entry<String, Cookie> item = entry.next();
            result += item.getValue().getName() + "=" + item.getValue().getValue() + ";";
        }
        return result;
    }

    private void addCookies(List<String> cookies){
        // Processed in reverse so that the first cookie with a given name wins
        ArrayList<String> arrayList = new ArrayList<>(cookies);
        Collections.reverse(arrayList);
        for (String cookieString: arrayList){
            Cookie cookie = ClientUtil.parseCookie(cookieString);
            cookieList.put(cookie.getName(), cookie);
        }
    }

    /**
     * The flags are only ever set, never cleared, so a ClientInfo reused after a Base64 page keeps
     * encoding; when both endpoint names appear, the last matching line wins.
     */
    private void parseLoginPage(ClientInfo clientInfo, List<String> loginPageHtmlStrings) throws IOException{
        for (String line: loginPageHtmlStrings){
            parseCSRFLoginValue(clientInfo, line);
            if (line.contains("Base64")){
                clientInfo.setNeedBaseEncoding(true);
            }
            if (line.contains("loginRequest.action")){
                clientInfo.setLoginRequestURL("ucmdb-ui/cms/loginRequest.action");
            } else if (line.contains("loginRequest.do")) {
                clientInfo.setLoginRequestURL("ucmdb-ui/cms/loginRequest.do");
            }
        }
    }

    private void parseCSRFLoginValue(ClientInfo clientInfo, String line){
        if (line.contains("name=\"CSRF-Login\"")){
            // The lazy \S*? takes the first quoted value attribute on the line, so the token must
            // sit on the same line as name="CSRF-Login"; with no match, the earlier value is kept.
            Pattern pattern = Pattern.compile("value=\"(\\S*?)\"");
            Matcher matcher = pattern.matcher(line);
            if (matcher.find()){
                clientInfo.setCSRFLoginValue(matcher.group(1));
            }
        }
    }
}
