/*
 * Fetches an applet HTML page from a server, pulls the name and value of each param tag out of it,
 * and gathers the cookies the server sent back, then launches a separate JVM running AppletRunner
 * with those values. A caller first calls getParameters or fetchComplexRedirectParams, which
 * refill the shared page lines and cookie string; initApplet then reads both, writes the
 * parameters to a JSON file, and starts the child. Each started process is kept in PROCESSES under
 * a copy of its ClientInfo.
 */
package com.norberen.ud.util;

import com.google.gson.Gson;
import com.norberen.ud.ClientInfo;
import com.norberen.ud.ConditionStrings;
import com.norberen.ud.Consts;
import com.norberen.ud.ParseResult;
import com.norberen.ud.security.SecurityUtil;
import com.norberen.ud.security.TaskBeforeConnect;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Writer;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.CookieStore;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LoginUtil {

    public static final String LWSSO_COOKIE_KEY = "LWSSO_COOKIE_KEY";
    /**
     * Cookie text that starts with this prefix carries the LWSSO value right after it.
     */
    public static final String LWSSO_COOKIE_PREFIX = LWSSO_COOKIE_KEY + "=";
    private static LoginUtil instance;
    /** The applet shells this manager started; ProcessMonitor removes ended ones while iterating. */
    public static final Map<ClientInfo, Process> PROCESSES = new ConcurrentHashMap<>();

    public LoginUtil() {
    }

    public static LoginUtil getInstance() {
        if (instance == null) {
            instance = new LoginUtil();
        }
        return instance;
    }

    /**
     * Lines of the last page read, replaced on each fetch and parsed again by fillInMiscInfo when
     * the applet starts.
     */
    private List<String> loginHtmlStrings = new LinkedList<>();
    private static Logger logger = LogManager.getLogger(LoginUtil.class);
    /**
     * Cookie string from the last fetch that found parameters; initApplet passes it to the child
     * as norberen.cookies.
     */
    private String cookies = "";

    /**
     * Opens the URL through SecurityUtil with the caller's cookies and a 5-second connect timeout,
     * and returns the param tags of the page.
     */
    public Map<String, String> getParameters(final String requestCookies, final String url, final ClientInfo selectedClientInfo) throws IOException, CertificateException {
        URL requestUrl = new URL(url);
        CookieManager cookieManager = new CookieManager();
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
        // Installs a fresh accept-all CookieManager as the JVM-wide default, so the cookie store
        // read below holds only cookies from this request.
        CookieHandler.setDefault(cookieManager);
        HttpURLConnection con = (HttpURLConnection) SecurityUtil.openURLConnection(requestUrl,
                new TaskBeforeConnect() {
                    @Override
                    public void connectionSet(URLConnection conn) {
                        conn.setRequestProperty("Cookie", requestCookies);
                        conn.setConnectTimeout(5000);
                    }
                }, selectedClientInfo.getLanguage(), selectedClientInfo.getUCMDBType(), selectedClientInfo.getTrustStorePassword());
        logger.info("Get connection");
        logger.info("Begin getting input stream");
        con.setConnectTimeout(5000);
        InputStream inputStream = con.getInputStream();
        logger.info("Got input stream");
        BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
        Map<String, String> parameters = getParameters(br);
        // The stored cookies change only when the page held parameters; otherwise the earlier
        // cookie string stays in place.
        if (!parameters.isEmpty()) {
            // Builds the cookie string as the caller's cookies followed by name=value; for each
            // received cookie, e.g. "a=1;" plus a received cookie b with value 2 gives "a=1;b=2;".
            StringBuilder cookiesSB = new StringBuilder(requestCookies);
            List<HttpCookie> hcs = ((CookieManager) CookieHandler.getDefault()).getCookieStore().getCookies();
            for (HttpCookie cookie : hcs) {
                // For OpsB clients a received LWSSO cookie is left out of the built string.
                if (RequestUrlUtil.isOpsB(selectedClientInfo) && LWSSO_COOKIE_KEY.equalsIgnoreCase(cookie.getName())) {
                    continue;
                }
                cookiesSB.append(cookie.getName()).append("=")
                        .append(cookie.getValue()).append(";");
            }
            this.cookies = cookiesSB.toString();
            logger.info("cookies from applet page: {}", cookies);
        }
        con.disconnect();
        return parameters;
    }
    
    /**
     * Fetches the page with Apache HttpClient, which follows redirects while carrying the LWSSO
     * cookie taken from the caller's cookies, and then parses the param tags and gathers the
     * cookies as getParameters does.
     */
    public Map<String, String> fetchComplexRedirectParams(
            final String requestCookies,
            final String url,
            final ClientInfo selectedClientInfo) throws IOException, NoSuchAlgorithmException, KeyStoreException, KeyManagementException {
        
        // The JVM's own trust store checks the server's certificate chain, as for every other request
        SSLContext sslContext = SSLContext.getDefault();

        // Seeding the store with the LWSSO cookie for the host and path "/" makes the client send
        // it on the first request and on any redirect back to that host.
        CookieStore cookieStore = new BasicCookieStore();
        BasicClientCookie lwssCookie = new BasicClientCookie(LWSSO_COOKIE_KEY,
                extractLwssoValue(requestCookies));
        lwssCookie.setDomain(selectedClientInfo.getHost());
        lwssCookie.setPath("/");
        cookieStore.addCookie(lwssCookie);
        
        // With redirects enabled, the body read below is the page at the end of the redirect
        // chain.
        RequestConfig requestConfig = RequestConfig.custom()
                .setRedirectsEnabled(true)
                .build();
        
        // The try block closes the client; when the response has no body, the method falls through
        // and returns an empty map.
        try (CloseableHttpClient httpClient = HttpClients.custom()
                .setDefaultCookieStore(cookieStore)
                .setDefaultRequestConfig(requestConfig)
                .setSSLContext(sslContext)
                .build()) {

            HttpGet request = new HttpGet(url);
            request.setHeader("User-Agent", "Mozilla/5.0");

            HttpResponse response = httpClient.execute(request);
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                BufferedReader br = new BufferedReader(new InputStreamReader(entity.getContent(), "UTF-8"));
                Map<String, String> parameters = getParameters(br);
                if (!parameters.isEmpty()) {
                    StringBuilder cookiesSB = new StringBuilder(requestCookies);
                    // This store holds the seeded LWSSO cookie as well as any cookie set along the
                    // redirects.
                    List<Cookie> hcs = cookieStore.getCookies();
                    for (Cookie cookie : hcs) {
                        if (RequestUrlUtil.isOpsB(selectedClientInfo) &&
                                LWSSO_COOKIE_KEY.equalsIgnoreCase(cookie.getName())) {
                            continue;
                        }
                        cookiesSB.append(cookie.getName()).append("=")
                                .append(cookie.getValue()).append(";");
                    }
                    this.cookies = cookiesSB.toString();
                    logger.info("cookies from applet page: {}", cookies);
                }
                return parameters;
            }
        }
        return new HashMap<>();
    }
    
    /**
     * Returns the value after "LWSSO_COOKIE_KEY=" in a semicolon-separated cookie string, e.g.
     * "a=1; LWSSO_COOKIE_KEY=xyz; b=2" gives "xyz"; returns null for null input or when no part
     * carries the key.
     */
    public static String extractLwssoValue(String cookie) {
        if (cookie == null) {
            return null;
        }
        String[] parts = cookie.split(";");
        for (String part : parts) {
            part = part.trim();
            if (part.startsWith(LWSSO_COOKIE_PREFIX)) {
                return part.substring(LWSSO_COOKIE_PREFIX.length());
            }
        }
        if (cookie.startsWith(LWSSO_COOKIE_PREFIX)) {
            return cookie.substring(LWSSO_COOKIE_PREFIX.length());
        }
        return null;
    }

    private Map<String, String> getParameters(BufferedReader br) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        // Group 2 is the name and group 3 the value, matched greedily up to the last quote and
        // bracket on the line; e.g. <param name="a" value="b"> gives a=b. Only the first tag on
        // each line is taken, and a repeated name keeps its last value.
        Pattern p = Pattern.compile("<(param|PARAM) name=\"(.*?)\" value=\"(.*)\">");
        // Clearing first makes the stored lines belong to this page alone, which fillInMiscInfo
        // relies on.
        loginHtmlStrings.clear();
        String line;
        while ((line = br.readLine()) != null) {
            loginHtmlStrings.add(line);
            Matcher m = p.matcher(line);
            if (m.find()) {
                logger.info(m.group(2) + "=" + m.group(3));
                params.put(m.group(2), m.group(3));
            }
        }
        return params;
    }

    public List<String> getLoginHtmlStrings() {
        return loginHtmlStrings;
    }

    /**
     * Builds the command line for the child JVM from the client settings, the cookies and the page
     * lines stored by the last fetch, then starts it.
     */
    public void initApplet(Map<String, String> parameters, ClientInfo selectedClientInfo) throws IOException {
        List<String> commands = new ArrayList<>();
        // The jre.path property overrides java.home; on macOS the path is taken to be a bundle
        // with the java binary under Contents/Home/bin.
        String jrePath = System.getProperty("jre.path");
        if (null == jrePath) {
            jrePath = System.getProperty("java.home");
        }
        logger.info("RequestUrlUtil.isMacOS: " + RequestUrlUtil.isMacOS);
        logger.info("LoginUtil jrePath: " + jrePath);
        // Windows and other non-Mac OS
        if (!RequestUrlUtil.isMacOS) {
            commands.add(jrePath + File.separator + "bin" + File.separator + "java");
        } else { // Mac OS
            commands.add(jrePath + File.separator + "Contents" + File.separator + "Home" + File.separator + "bin" + File.separator + "java");
        }

        // Memory flags are added only for positive values, e.g. a minimum of 512 gives -Xms512m,
        // and zero leaves the JVM default.
        if (selectedClientInfo.getMinMemory() > 0) {
            commands.add("-Xms" + selectedClientInfo.getMinMemory() + "m");
        }

        if (selectedClientInfo.getMaxMemory() > 0) {
            commands.add("-Xmx" + selectedClientInfo.getMaxMemory() + "m");
        }
        
        commands.add("--add-opens");
        commands.add("java.desktop/com.sun.java.swing.plaf.windows=ALL-UNNAMED");
        commands.add("--add-opens");
        commands.add("java.desktop/javax.swing=ALL-UNNAMED");
        commands.add("--add-opens");
        commands.add("java.desktop/sun.awt=ALL-UNNAMED");
        commands.add("--add-opens");
        commands.add("java.xml/com.sun.org.apache.xml.internal.serialize=ALL-UNNAMED");
        commands.add("--add-opens");
        commands.add("java.base/sun.net.util=ALL-UNNAMED");
        commands.add("--add-opens");
        commands.add("java.base/java.net=ALL-UNNAMED");
        commands.add("--add-opens");
        commands.add("java.xml/com.sun.xml.internal.stream=ALL-UNNAMED");
        
        // pass the current uiScale on to the applet runner, defaulting to 1
        final String uiScale = System.getProperty("sun.java2d.uiScale");
        if (uiScale != null) {
            commands.add("-Dsun.java2d.uiScale=" + uiScale);
        } else {
            commands.add("-Dsun.java2d.uiScale=1");
        }

        String userDirPath = System.getProperty("user.dir");
        // A positive debug port starts the child with a JDWP socket listening on that port on
        // every interface, without waiting for a debugger to attach.
        if (selectedClientInfo.getDebugPort() > 0) {
            commands.add("-Xdebug");
            commands.add(
                    "-agentlib:jdwp=transport=dt_socket,"
                    + "server=y,"
                    + "suspend=n,"
                    + "address=*:" + selectedClientInfo.getDebugPort());
        }

        commands.add("-Dorg.bouncycastle.fips.approved_only=true");

        commands.add("-Dnorberen.baenabled=" + selectedClientInfo.isBasicAuthenticationEnabled());
        if (selectedClientInfo.isBasicAuthenticationEnabled()) {
            commands.add("-Dnorberen.bausername=" + selectedClientInfo.getBausername());
        }
        commands.add("-Dnorberen.host=" + selectedClientInfo.getHost());
        commands.add("-Dnorberen.port=" + selectedClientInfo.getPort());
        commands.add("-Dnorberen.protocol=" + selectedClientInfo.getProtocol());
        commands.add("-Dnorberen.context=" + selectedClientInfo.getContext());
        commands.add("-Dnorberen.cookies=" + cookies);
        // The parameters go to a JSON file in the program data folder, which the child gets as
        // norberen.conflocation; if writing fails, the error is logged and the launch still goes
        // on.
        try (Writer writer = new FileWriter(Consts.programDataPath + File.separator + Consts.PARAMETERS_FILE)) {
            Gson gson = new Gson();
            gson.toJson(parameters, writer);
        } catch (IOException e) {
            logger.error("Save parameters json file failed, reason", e);
        }

        commands.add("-Dnorberen.locale=" + selectedClientInfo.getLanguage());
        commands.add("-Dnorberen.title=" + selectedClientInfo.getUrl());
        commands.add("-Dnorberen.conflocation=" + Consts.programDataPath);
        commands.add("-Dnorberen.logpath=" + userDirPath);
        commands.add("-Duse.async.logging=false");

        fillInMiscInfo(commands);

        // A slash file separator means a Unix-style system, where class path entries are joined
        // with ':'; otherwise ';' is used.
        String separator = File.separator.equals("/") ? ":" : ";";
        
        String customConfiguration = System.getProperty("customConfiguration"); 
        if ((customConfiguration != null) && (!customConfiguration.isEmpty())) {
            commands.add("-DcustomConfiguration=" + customConfiguration);
        }
        
        if (selectedClientInfo.getIsCACMode()) { 
            commands.add("-Dnorberen.wantedCertAlias=" + selectedClientInfo.getSelectedCertAlias()); 
        }
        
        commands.add("-cp");
        // The child reuses this JVM's class path, so AppletRunner must be on it.
        commands.add(System.getProperty("java.class.path") + separator);
        commands.add("com.norberen.ud.AppletRunner");

        // mask the basic authentication password before logging
        List<String> loggedCommands = new ArrayList<>(commands);
        loggedCommands.replaceAll(command -> command.startsWith("-Dnorberen.bapassword=")
                ? "-Dnorberen.bapassword=****" : command);
        logger.info("commands to launch applet runner: " + loggedCommands);

        // Clears the username and password in the passed ClientInfo after the command is built, so
        // the copy stored in PROCESSES below has them cleared too.
        deletePasswordInfo(selectedClientInfo);

        final ProcessBuilder pb = new ProcessBuilder(commands);
        if (selectedClientInfo.isBasicAuthenticationEnabled()) {
            // the child's environment, unlike its arguments, is not readable by other local users
            pb.environment().put("NORBEREN_BAPASSWORD", new String(selectedClientInfo.getBapassword()));
        }
        // The child writes its output and errors straight to this process's streams, so nothing
        // here needs to drain them.
        pb.redirectError(ProcessBuilder.Redirect.INHERIT);
        pb.redirectOutput(ProcessBuilder.Redirect.INHERIT);
        // a copy per start, so a second shell of the same client does not replace the first
        PROCESSES.put((ClientInfo) selectedClientInfo.clone(), pb.start());
    }

    /**
     * Sets both fields to empty strings rather than null.
     */
    private void deletePasswordInfo(ClientInfo selectedClientInfo) {
        selectedClientInfo.setPassword("");
        selectedClientInfo.setUsername("");
    }

    /**
     * Adds four properties holding the product, customer, user and license text parsed from the
     * stored page lines, each Base64-encoded from UTF-8, so a property value holds only Base64
     * characters whatever the parsed text contains; e.g. "ab" becomes "YWI=", and a missing value
     * becomes an empty string.
     */
    private void fillInMiscInfo(List<String> commands) {
        ParseResult parseResult = ConditionStrings.parseAppletHtml(loginHtmlStrings);
        String productInfo = parseResult.getProductInfo();
        if (null != productInfo) {
            productInfo = Base64.getEncoder().encodeToString(productInfo.getBytes(StandardCharsets.UTF_8));
        } else {
            productInfo = "";
        }
        String customerInfo = parseResult.getCustomerInfo();
        if (null != customerInfo) {
            customerInfo = Base64.getEncoder().encodeToString(customerInfo.getBytes(StandardCharsets.UTF_8));
        } else {
            customerInfo = "";
        }
        String userInfo = parseResult.getUserInfo();
        if (null != userInfo) {
            userInfo = Base64.getEncoder().encodeToString(userInfo.getBytes(StandardCharsets.UTF_8));
        } else {
            userInfo = "";
        }
        String licenseInfo = parseResult.getLicenseInfo();
        if (null != licenseInfo) {
            licenseInfo = Base64.getEncoder().encodeToString(licenseInfo.getBytes(StandardCharsets.UTF_8));
        } else {
            licenseInfo = "";
        }

        commands.add("-Dnorberen.product.info=" + productInfo);
        commands.add("-Dnorberen.customer.info=" + customerInfo);
        commands.add("-Dnorberen.user.info=" + userInfo);
        commands.add("-Dnorberen.license.info=" + licenseInfo);
    }
}
