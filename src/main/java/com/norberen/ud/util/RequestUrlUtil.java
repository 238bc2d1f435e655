/*
 * Builds the login, applet and redirect URLs the client opens for each server type (APM, CMS, SMA,
 * OpsB or the default UCMDB), decides from a page URL and load state whether a login has finished,
 * and picks which cookies to keep. Most methods read protocol, host, port, optional context and
 * the type string from a ClientInfo and fill one of the format templates, branching on the basic
 * authentication, IdM and CAC flags. Settings parsed once from the customConfiguration system
 * property feed isBrowserModeSupported and setUserAgent. isRequiredToDetectAuthTypeForClassicCMS
 * sends a GET request and writes the outcome into ClientInfo, which getClassicLoginPageUrl reads
 * afterwards, so it must run first for the SAML page to be chosen.
 */
package com.norberen.ud.util;

import com.norberen.ud.ClientInfo;
import com.norberen.ud.HttpUtil;
import com.norberen.ud.RuntimeForm;
import com.norberen.ud.cookie.CustomizedCookieManager;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.concurrent.Worker;
import javafx.scene.web.WebEngine;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RequestUrlUtil {

    /**
     * The class holds only static members and is never instantiated.
     */
    private RequestUrlUtil() {
    }

    /**
     * Read once when the class loads; when the property is unset it is null and the static block
     * below changes nothing.
     */
    private static final String CUSTOM_CONFIGURATION = System.getProperty("customConfiguration");
    /**
     * Stays false unless the configuration gives browserMode=true; read only by
     * isBrowserModeSupported.
     */
    private static boolean customBrowserMode = false;
    public static boolean isMacOS=false;
    /**
     * setUserAgent acts only on "chrome" or "java"; any other configured value leaves the engine's
     * own agent in place.
     */
    public static String userAgent="chrome";

    /**
     * Reads the isMacOS, browserMode and userAgent settings from the "customConfiguration" system property,
     * e.g. -DcustomConfiguration='isMacOS=true'. The presence of isMacOS= alone turns the flag on.
     */
    static {
        if (CUSTOM_CONFIGURATION != null && !CUSTOM_CONFIGURATION.trim().isEmpty()) {
            // The \S* on both sides stretch the match over the whole whitespace-free token, so a
            // token such as "x;isMacOS=false" still matches.
            Matcher macOSSelectionMatcher = Pattern.compile("\\S*isMacOS=\\S*").matcher(CUSTOM_CONFIGURATION);
            if (macOSSelectionMatcher.find()) {
                isMacOS = true;
            }
            Matcher customBrowserModeMatcher = Pattern.compile("\\S*browserMode=\\S*").matcher(CUSTOM_CONFIGURATION);
            if (customBrowserModeMatcher.find()) {
                // Example: the token "browserMode=TRUE" splits into "browserMode" and "TRUE", and
                // parseBoolean gives true; any value other than "true", ignoring case, gives
                // false.
                customBrowserMode = Boolean.parseBoolean(customBrowserModeMatcher.group(0).split("=")[1]);
            }
            Matcher userAgentMatcher = Pattern.compile("\\S*userAgent=\\S*").matcher(CUSTOM_CONFIGURATION);
            if (userAgentMatcher.find()) {
                // Example: "userAgent=java" yields "java", which setUserAgent then applies.
                userAgent = userAgentMatcher.group(0).split("=")[1];
            }

        }
    }

    public static final String TOPAZ_APP_INDEX_JSP = "/topaz/appIndex.jsp";
    private static final String SUITE_LOGIN_PAGE_URL_TPL_WITH_CUSTOMER = "%s://%s:%d/ucmdb-ui/login_page.jsp?customerID=%s";
    private static final String APM_LOGIN_URL = "%s://%s:%d%s/topaz/login.jsp";
    private static final String UCMDB_LOGIN_PAGE_URL_TPL = "%s://%s:%d%s/ucmdb-ui/login_page.jsp?customerID=%s";
    private static final String UCMDB_SAML_LOGIN_PAGE_URL = "%s://%s:%d%s/ucmdb-ui/login_page.jsp?forwarURlForLoginPageParam=/ucmdb-ui/samlLogin";
    private static final String UCMDB_SAML_LOGIN_PAGE_ORIGINAL_URL = "%s://%s:%d%s/ucmdb-ui/samlLogin";
    private static final String UCMDB_APPLET_URL_TPL = "%s://%s:%d%s/ucmdb-ui/applet/applet.jsp";
    private static final String SUITE_JSP_URL = "%s://%s:%d/ucmdb-ui/applet/applet.jsp";
    private static final String APM_JSP_URL = "%s://%s:%d%s/ucmdb-ui/applet/applet.jsp";
    private static final String OPSB_JSP_URL = "%s://%s:%d%s/ucmdb-ui/applet/applet.jsp";
    private static final String CAC_JSP_URL = "%s://%s:%d%s/ucmdb-ui/applet/applet.jsp";
    private static final String OPSB_REDIRECT_SERVLET_URL = "%s://%s:%d%s/topaz/TopazSiteServlet";
    private static final String OPSB_LOGIN = "%s://%s:%d%s/topaz/login.jsp";
    /**
     * Matched as a substring of page URLs, also in URL-encoded form, to detect that the applet
     * page has loaded.
     */
    private static final String UCMDB_UI_APPLET_APPLET_JSP = "ucmdb-ui/applet/applet.jsp";
    private static final String TOPAZ_TOPAZ_SITE_SERVLET = "/topaz/TopazSiteServlet";
    /**
     * A URL still carrying this parameter is treated as a login page, not as a finished login.
     */
    private static final String FORWAR_URL_FOR_LOGIN_PAGE_PARAM = "forwarURlForLoginPageParam";
    /**
     * Type strings are compared case-sensitively with ClientInfo.getUCMDBType.
     */
    private static final String OPS_B = "OpsB";
    private static final String CMS = "CMS";
    private static final String APM = "APM";
    private static final String SMA = "SMA";
    private static final String OPR_WEB_FRAMEWORK_APP = "/opr-web/framework/app";
    /**
     * Fills only protocol, host and port; the tenant id is fixed in the template.
     */
    private static final String FORWAR_URL_FOR_LOGIN_IDM = "%s://%s:%d/idm-service/idm/v0/api/public/tenant?id=CMS";
    private static final String UCMDB_SERVER = "%s://%s:%d";
    private static final Logger logger = LogManager.getLogger(RequestUrlUtil.class
    );

    /**
     * With basic authentication the default applet template is used for every server type;
     * otherwise the choice depends on type and flags.
     */
    public static URL getAppletUrlByEnv(ClientInfo clientInfo) throws MalformedURLException {
        String ucmdbType = clientInfo.getUCMDBType();
        String protocol = clientInfo.getProtocol();
        String host = clientInfo.getHost();
        int port = clientInfo.getPort();
        URL url;
        if (!clientInfo.isBasicAuthenticationEnabled()) {
            url = getUrlForNonBAType(clientInfo, ucmdbType, protocol, host, port);
        } else {
            url = new URL(String.format(UCMDB_APPLET_URL_TPL,
                    protocol, host, port, getContext(clientInfo)));
        }
        return url;
    }

    /**
     * Checks run in order: SMA, or CMS with IdM, takes the suite template without context; APM,
     * CMS with CAC and OpsB all give the same applet path with context; anything else, e.g. CMS
     * without IdM or CAC, uses the default template.
     */
    private static URL getUrlForNonBAType(ClientInfo clientInfo, String ucmdbType, String protocol, String host, int port) throws MalformedURLException {
        URL url;
        if (isSMAOrCMSWithIdm(clientInfo, ucmdbType)) {
            url = new URL(String.format(SUITE_JSP_URL,
                    protocol, host, port));
        } else if (ucmdbType.equals(APM)) {
            url = new URL(String.format(APM_JSP_URL, protocol, host, port,
                    getContext(clientInfo)));
        } else if (isCMSWithCAC(clientInfo, ucmdbType)) {
            url = new URL(String.format(CAC_JSP_URL, protocol, host,
                    port, getContext(clientInfo)));
        } else if (isOpsBWithCAC(clientInfo, ucmdbType)) {
            url = new URL(String.format(OPSB_JSP_URL, protocol, host,
                    port, getContext(clientInfo)));
        } else if (isOpsB(ucmdbType)) {
            url = new URL(String.format(OPSB_JSP_URL, protocol, host,
                    port, getContext(clientInfo)));
        } else {
            url = new URL(String.format(UCMDB_APPLET_URL_TPL, protocol, host,
                    port, getContext(clientInfo)));
        }
        return url;
    }

    /**
     * Calls equals on the argument, so a null type throws NullPointerException, unlike the
     * ClientInfo overload further down.
     */
    public static boolean isOpsB(String ucmdbType) {
        return ucmdbType.equals(OPS_B);
    }

    private static String getContext(ClientInfo clientInfo) {
        // Example: context "ucmdb" gives "/ucmdb"; without a context the empty string puts the
        // path straight after the port.
        return clientInfo.isContextExist() ? "/" + clientInfo.getContext() : "";
    }

    private static boolean isCMSWithCAC(ClientInfo clientInfo, String ucmdbType) {
        return clientInfo.getIsCACMode() && ucmdbType.equals(CMS);
    }

    private static boolean isOpsBWithCAC(ClientInfo clientInfo, String ucmdbType) {
        return clientInfo.getIsCACMode() && isOpsB(ucmdbType);
    }

    private static boolean isSMAOrCMSWithIdm(ClientInfo clientInfo, String ucmdbType) {
        // && binds tighter than ||, so SMA qualifies whatever its IdM flag is, while CMS qualifies
        // only with IdM.
        return ucmdbType.equals(SMA) || ucmdbType.equals(CMS) && clientInfo.isWithIdm();
    }

    private static boolean isSMAOrCMS(String ucmdbType) {
        return ucmdbType.equals(SMA) || ucmdbType.equals(CMS);
    }

    /**
     * Returns null when basic authentication is on or the type matches no branch, e.g. the default
     * UCMDB type.
     */
    public static String getLoginUrl(ClientInfo clientInfo) throws MalformedURLException {
        String url = null;
        String ucmdbType = clientInfo.getUCMDBType();
        // True only for CMS, so SMA gets the bare /ucmdb-ui address from getSuiteLoginPageUrl.
        boolean isITOMPlatform = CMS.equals(clientInfo.getUCMDBType());
        /**
         * this will not get url for applet directly, no need to check CAC mode
         */
        if (!clientInfo.isBasicAuthenticationEnabled()) {
            if (isSMAOrCMSWithIdm(clientInfo, ucmdbType)) {
                url = getSuiteLoginPageUrl(clientInfo, isITOMPlatform).toString();
            } else if (ucmdbType.equals(APM)) {
                url = getAPMLoginPageUrl(clientInfo).toString();
            } else if (!clientInfo.isWithIdm() && ucmdbType.equals(CMS)) {
                url = getClassicLoginPageUrl(clientInfo).toString();
            } else if (isOpsB(ucmdbType)) {
                url = getOPSBLoginPageUrl(clientInfo).toString();
            }
        }
        return url;
    }


    /**
     * Only SMA, CMS and OpsB can report success, and only once the page load has reached
     * SUCCEEDED; every other type gives false.
     */
    public static boolean isLoginSuccessfully(ClientInfo selectedClientInfo,String url,Worker.State state) throws UnsupportedEncodingException {
        boolean isLoginSuccessfully = false;
        if (isSMAOrCMS(selectedClientInfo.getUCMDBType())) {
            isLoginSuccessfully = isLoginSuccessfullyForCMS(url) && state == Worker.State.SUCCEEDED;
        } else if (OPS_B.equals(selectedClientInfo.getUCMDBType())) {
            isLoginSuccessfully = (url.contains(OPR_WEB_FRAMEWORK_APP) || url.contains(TOPAZ_TOPAZ_SITE_SERVLET) ||
                    url.contains(TOPAZ_APP_INDEX_JSP)) && state == Worker.State.SUCCEEDED;
        }
        return isLoginSuccessfully;
    }
    
    /**
     * Example: ".../ucmdb-ui/applet/applet.jsp" passes, while a login URL whose forward parameter
     * holds "ucmdb-ui%2Fapplet%2Fapplet.jsp" is rejected by the first test.
     */
    public static boolean isLoginSuccessfullyForCMS(String url) throws UnsupportedEncodingException {
        return !url.contains(FORWAR_URL_FOR_LOGIN_PAGE_PARAM) && 
                (url.contains(UCMDB_UI_APPLET_APPLET_JSP) || url.contains(URLEncoder.encode(UCMDB_UI_APPLET_APPLET_JSP, "UTF-8")));
    }

    public static URL getSuiteLoginPageUrl(ClientInfo clientInfo, boolean isITOMPlatform) throws MalformedURLException {
        URL url;
        if (isITOMPlatform) {
            boolean enableSwitchAuthType = RuntimeForm.enableSwitchAuthType;
            // The optional parameters are concatenated into the pattern itself before formatting,
            // which is why the helpers double each % so that a value "a%b" comes out of
            // String.format as "a%b".
            String formatURLString = SUITE_LOGIN_PAGE_URL_TPL_WITH_CUSTOMER +
                    (enableSwitchAuthType ? getAuthParamViaConfig(clientInfo) : "") +
                    (StringUtils.isNotBlank(clientInfo.getOrgID()) ? getOrgIDParamViaConfig(clientInfo) : "");
            url = new URL(String.format(formatURLString,
                    clientInfo.getProtocol(), clientInfo.getHost(), clientInfo.getPort(),
                    clientInfo.getCurrentCustomerId()));
        } else {
            // Reached from getLoginUrl only for SMA, since CMS always sets isITOMPlatform.
            url = new URL(String.format("%s://%s:%d/ucmdb-ui",
                    clientInfo.getProtocol(), clientInfo.getHost(),
                    clientInfo.getPort()));
        }
        return url;
    }

    private static String getAuthParamViaConfig(ClientInfo clientInfo) {
        // Starts with "&" because it follows the customerID query parameter; empty when the group
        // is null or blank.
        return clientInfo.getConfigurationGroup() != null && !clientInfo.getConfigurationGroup().trim().isEmpty() ? "&auth=" + clientInfo.getConfigurationGroup().replace("%", "%%") : "";
    }

    private static String getOrgIDParamViaConfig(ClientInfo clientInfo) {
        return clientInfo.getOrgID() != null && !clientInfo.getOrgID().trim().isEmpty() ? "&orgID=" + clientInfo.getOrgID().replace("%", "%%") : "";
    }
    
    private static String getAuthParamViaConfigForOpsB(ClientInfo clientInfo) {
        // Starts with "?" because the OpsB login URL has no query; no % doubling, since
        // getOPSBLoginPageUrl appends it after formatting.
        return clientInfo.getConfigurationGroup() != null && !clientInfo.getConfigurationGroup().trim().isEmpty() ? "?auth=" + clientInfo.getConfigurationGroup() : "" ;
    }

    public static URL getAPMLoginPageUrl(ClientInfo clientInfo) throws MalformedURLException {
        return new URL(String.format(APM_LOGIN_URL, clientInfo.getProtocol(),
                clientInfo.getHost(), clientInfo.getPort(), clientInfo.isContextExist() ? "/"
                        + clientInfo.getContext() : ""));
    }
    public static URL getClassicLoginPageUrl(ClientInfo clientInfo) throws MalformedURLException {
        // The SAML page is used only after detection set the classic SAML flag and DB user
        // authentication is not selected.
        if (clientInfo.isClassicCMSWithSAML() && !clientInfo.isDBUserAuthForClassicCMS()) {
            return new URL(String.format(UCMDB_SAML_LOGIN_PAGE_ORIGINAL_URL,clientInfo.getProtocol(),
                    clientInfo.getHost(), clientInfo.getPort(), getContext(clientInfo), clientInfo.getCurrentCustomerId()));
        }
        return new URL(String.format(UCMDB_LOGIN_PAGE_URL_TPL,clientInfo.getProtocol(),
                clientInfo.getHost(), clientInfo.getPort(), getContext(clientInfo), clientInfo.getCurrentCustomerId()));
    }
    
    /**
     * The auth parameter is added only when RuntimeForm.enableSwitchAuthType is on, and after
     * String.format has run.
     */
    public static URL getOPSBLoginPageUrl(ClientInfo clientInfo) throws MalformedURLException {
        return new URL(String.format(OPSB_LOGIN, clientInfo.getProtocol(),
                clientInfo.getHost(), clientInfo.getPort(), clientInfo.isContextExist() ? "/"
                        + clientInfo.getContext() : "") + 
                        (RuntimeForm.enableSwitchAuthType? getAuthParamViaConfigForOpsB(clientInfo) : ""));
    }

    /**
     * Ignores the context and points at the same IdM tenant endpoint as getIDMRedirectUrl.
     */
    public static URL getOPSBServletRedirectUrl(ClientInfo clientInfo) throws MalformedURLException {
return new URL(String.format(FORWAR_URL_FOR_LOGIN_IDM, clientInfo.getProtocol(),
        clientInfo.getHost(), clientInfo.getPort()));
    }

    public static String getUCMDBServerUrl(ClientInfo clientInfo) {
        return String.format(UCMDB_SERVER, clientInfo.getProtocol(),
                clientInfo.getHost(),
                clientInfo.getPort());
    }

    public static URL getIDMRedirectUrl(ClientInfo clientInfo)
            throws MalformedURLException {

        return new URL(String.format(FORWAR_URL_FOR_LOGIN_IDM,
                clientInfo.getProtocol(), clientInfo.getHost(),
                clientInfo.getPort(), clientInfo.isContextExist() ? "/"
                        + clientInfo.getContext() : ""));
    }

    /**
     * Example: browserMode=true with no isMacOS token and type CMS gives true; APM never
     * qualifies.
     */
    public static boolean isBrowserModeSupported(ClientInfo clientInfo) {
        return !isMacOS && !APM.equals(clientInfo.getUCMDBType()) && customBrowserMode;
    }

    /**
     * Only OpsB without IdM gets the CustomizedCookieManager; both kinds accept every cookie.
     */
    public static CookieManager getCookieManagerViaEnv(ClientInfo clientInfo) {
        CookieManager cookieManager = null;
        if (OPS_B.equals(clientInfo.getUCMDBType()) && !clientInfo.isWithIdm()) {
            cookieManager = new CustomizedCookieManager();
        } else {
            cookieManager = new CookieManager();
        }
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
        return cookieManager;
    }

    /**
     * With any other userAgent value the engine keeps its own agent and nothing is logged.
     */
    public static void setUserAgent(WebEngine webEngine,ClientInfo clientInfo) {
        if ("chrome".equals(userAgent)) {
            webEngine.setUserAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Safari/537.36");
            logger.info("userAgent is chrome");
        } else if ("java".equals(userAgent)) {
            webEngine.setUserAgent("java");
            logger.info("userAgent is java");
        }
    }

    /**
     * Asks for the login page that forwards to samlLogin; a 302 whose Location lies outside
     * ucmdb-ui counts as SAML, and any other answer or error gives false.
     */
    public static boolean isSAMLEnabledInClassicCMS(ClientInfo clientInfo) {
        boolean withSAMLAuth = false;
        URL url = null;
        Map<String, List<String>> results = new HashMap<String, List<String>>();
        try {
            url = new URL(String.format(UCMDB_SAML_LOGIN_PAGE_URL,clientInfo.getProtocol(),
                    clientInfo.getHost(), clientInfo.getPort(), getContext(clientInfo)));
            logger.info("Sending request for detecting classic SAML auth type");
            // The result map is read by the keys "ResponseCode" and "Location"; a missing key
            // returns null.
            results = HttpUtil.sendRequest(url, "GET", new HashMap<String, String>(), false, null);
            if ((results.get("ResponseCode").get(0).equals("302") && !results.get("Location").get(0).contains("ucmdb-ui"))) {
                withSAMLAuth = true;
            }
        } catch (NullPointerException | IOException e) {
            logger.warn("Detecting classic SAML auth type with error : ", e);
        }
        logger.info("Detecting classic SAML auth type result: {}", withSAMLAuth);
        return withSAMLAuth;
    }

    public static boolean isRequiredToDetectAuthTypeForClassicCMS(ClientInfo clientInfo) {
        // Short-circuiting means the server is probed only for CMS without IdM.
        boolean isRequiredToDetectAuthTypeForClassicCMS = clientInfo.getUCMDBType().equals(CMS) && !clientInfo.isWithIdm() && isSAMLEnabledInClassicCMS(clientInfo);
        // Writes the outcome into ClientInfo: true sets the classic SAML flag, false clears DB
        // user authentication, and getClassicLoginPageUrl reads both.
        if (isRequiredToDetectAuthTypeForClassicCMS) {
            clientInfo.setClassicCMSWithSAML(true);
        } else {
            clientInfo.setDBUserAuthForClassicCMS(false);
        }
        return isRequiredToDetectAuthTypeForClassicCMS;
    }

    public static boolean isCMS(ClientInfo selectedClientInfo) {
        return CMS.equals(selectedClientInfo.getUCMDBType());
    }

    public static boolean isOpsB(ClientInfo selectedClientInfo) {
        return OPS_B.equals(selectedClientInfo.getUCMDBType());
    }

    /**
     * All entries are lowercase because isRequiredCookieForOpsB lowercases the name before looking
     * it up.
     */
    private static final List<String> blackListForOpsBCookies = Arrays.asList("access_token", "estsauthlight", "estsauth", "estsauthpersistent",
            "lsid", "buid", "signinstatecookie", "esctx", "stsservicecookie", "aadsso", "wlidperf", "x-ms-gateway-slice",
            "securemodifytoken", "aadsso", "msprequ", "uaid", "ccstate", "brcap", "cktst", "msisloopdetectioncookie", "msisauthenticated",
            "samlsession", "msisauth", "jsessionid");

    public static boolean isRequiredCookieForOpsB(HttpCookie cookie) {
        String cookieName = cookie.getName().toLowerCase(Locale.ROOT);
        // Example: "JSESSIONID" lowercases to "jsessionid" and is dropped; CMSROUTE is dropped
        // only at path "/" and is matched with its original case.
        return !(blackListForOpsBCookies.contains(cookieName) || ("/".equals(cookie.getPath()) && "CMSROUTE".equals(cookie.getName())));

    }

    /**
     * True means the cookie should be discarded; SMA and other types outside CMS and OpsB keep
     * every cookie.
     */
    public static boolean isUselessCookie(HttpCookie cookie, ClientInfo selectedClientInfo) {
        if (isCMS(selectedClientInfo)) {
            return !isValidCookieForCMS(cookie, selectedClientInfo);
        } else if (isOpsB(selectedClientInfo)) {
            return !isRequiredCookieForOpsB(cookie);
        } else {
            return false;
        }
    }

    private static boolean isValidCookieForCMS(HttpCookie cookie, ClientInfo selectedClientInfo) {
         // Keeps cookies on path /ucmdb-ui, or on "/" except CMSROUTE; any other path, including a
         // null path, counts as useless.
         return  ("/ucmdb-ui".equals(cookie.getPath())) || ("/".equals(cookie.getPath()) 
                 && !"CMSROUTE".equals(cookie.getName()));
    }

    /**
     * Drops empty entries, moves the CmdbSessionID cookie to the first place and makes the result end with ";".
     */
    public static String dealWithEnvIssues(String originalCookies){
        String cmdbSessionID="";
        try {
            if (StringUtils.isBlank(originalCookies)) {
                // Null or blank input is returned unchanged.
                return originalCookies;
            }
            // A LinkedList copy is needed because the Arrays.asList view cannot remove elements;
            // entries keep their leading spaces.
            List<String> cookies = new LinkedList<>(Arrays.asList(originalCookies.split(";")));
            ListIterator<String> iter= cookies.listIterator();
            while (iter.hasNext()){
                String cookie=iter.next();

                //avoid the chances that the CmdbSessionID doesn't appear at the first place of the cookies:
                if(cookie.contains("CmdbSessionID")){
                    //with multiple CmdbSessionID entries only the last one is kept and put to the first place.
                    cmdbSessionID=cookie;
                    // A CmdbSessionID entry is never blank, so the check below cannot call remove
                    // twice on one element, which would throw IllegalStateException.
                    iter.remove();
                }
                if (cookie.trim().length() ==0 ) {
                    iter.remove();
                }
            }
            // Example: " a=1; CmdbSessionID=x;; b=2" leaves " a=1" and " b=2" after the loop, then
            // becomes " CmdbSessionID=x; a=1; b=2;".
            if (cmdbSessionID.trim().length() != 0){
                cookies.add(0,cmdbSessionID);

            }
            // Input such as ";;" splits into no entries, since split drops trailing empty strings,
            // and returns just ";".
            return String.join(";",cookies)+";";
        }catch (Exception e){

            logger.error("Error occurred while removing the invalid cookies: {}",e.getMessage());
            // Any failure returns the input unchanged.
            return originalCookies;
        }
    }
}
