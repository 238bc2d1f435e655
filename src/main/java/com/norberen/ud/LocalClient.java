package com.norberen.ud;

import com.norberen.ud.authentication.ApmSaasLoginAuthenticaionImpl;
import com.norberen.ud.authentication.CMSClassicAuthenticationImpl;
import com.norberen.ud.authentication.LoginAuthentication;
import com.norberen.ud.authentication.SuiteAuthenticationImpl;
import com.norberen.ud.security.CustomeException;
import com.norberen.ud.security.SecurityUtil;
import com.norberen.ud.util.LoginUtil;
import com.norberen.ud.util.RequestUrlUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingWorker;
import javax.swing.plaf.basic.BasicComboBoxRenderer;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LocalClient extends JDialog {
    private LocalAppletShell localAppletShell;
    private static final String UCMDB_LOGIN_URL_TPL_WITHOUT_CONTEXT = "%s://%s:%d/%s;?customerID=%s&isEncoded=false&userName=%s&password=%s&ldapServerName=%s&forwardURL=/applet/applet.jsp%s";
    private static final String UCMDB_LOGIN_URL_TPL = "%s://%s:%d/%s/%s;?customerID=%s&isEncoded=false&userName=%s&password=%s&ldapServerName=%s&forwardURL=/applet/applet.jsp%s";

    public static final String SUITE_AUTHENTICATE_URL_TPL = "%s://%s:%d/idm-service/idm/v0/api/public/authenticate";
    public static final String SUITE_AUTHENTICATE_URL_TO_DISTINGUISH_IF_LOCAL_USER = "%s://%s:%d/idm-service/idm/v0/api/public/authenticate/localUser";
    public static final String SUITE_LOGIN_URL_TPL = "%s://%s:%d/ucmdb-ui";
    public static final String SUITE_LOGIN_PAGE_URL_TPL = "%s://%s:%d/ucmdb-ui/login_page.jsp";
    public static final String SUITE_LOGIN_PAGE_URL_TPL_WITH_CUSTOMER = "%s://%s:%d/ucmdb-ui/login_page.jsp?customerID=%s";
    private static final String SUITE_SMA_AUTH_URL = "%s://%s/sma-auth";
    public static final String SPLASH_SCREEN_COOKIE = "forwarURlForSplashScreen=/ucmdb-ui/login_page.jsp?null; customSplashScreenDisplayed=true";


    private static final String APM_LOGIN_URL = "%s://%s:%d%s/topaz/login.jsp";
    private static final String APM_LOGIN_VALIDATION_URL = "%s://%s:%d%s/topaz/LoginValidation.jsp";
    private static final String APM_SERVLET_URL = "%s://%s:%d/topaz/JavaScriptServlet";
    private static final String APM_AUTHENTICATE_URL = "%s://%s:%d%s/topaz/TopazSiteServlet";

    private static final String OPSB_LOGIN = "%s://%s:%d%s/topaz/login.jsp";
    private static final String OPSB_LOGIN_VALIDATION = "%s://%s:%d%s/topaz/LoginValidation.jsp";
    private static final String OPSB_AUTHENTICATE = "%s://%s:%d%s/opr-web/rest";

    private static final String OPSB_WITH_IDM_TOKEN = "%s://%s:%d%s/suiteInstaller/urest/v1.1/tokens/request";
    private static final String OPSB_WITH_IDM_AUTHENTICATE = "%s://%s:%d%s/idm-service/idm/v0/login?tenant=Provider&token=%s";


    private static final String CAC_LOGIN_URL = "%s://%s:%d%s/ucmdb-ui/login_page.jsp";

    public static final String CONTENT_TYPE = "Content-Type";
    public static final String CONTENT_TYPE_X_WWW_FORM_URLENCODED = "application/x-www-form-urlencoded";
    public static final String CONTENT_TYPE_JSON_AND_TEXT = "application/json, text/plain, */*";
    public static final String CONTENT_TYPE_TEXT_AND_CHARSET_UTF8 = "text/html;charset=UTF-8";
    public static final String CONNECTION = "Connection";
    public static final String KEEP_ALIVE = "keep-alive";
    public static final String ACCEPT_LANGUAGE = "Accept-Language";
    private static String path;
    static {
        HttpUtil.trustHTTP();
    }

    private List<String> loginHtmlStrings;
    private List<String> loginPageHtmlStrings;

    private ClientInfo clientInfo;

    private Map<String, String> customerIds;
    private Map<String, String> LDAPServerIds;
    private Frame frame;

    private String NEWLICENSEFULL = "UCMDB UCMDB_REPLACE license key migrated from your previous versions.\n\n"+
                                    "If you have not yet migrated your licenses, " +
                                    "contact Software Sales Assist at licensing@vendor.example and request a migrated license key.\n\n"+
                                    "If UCMDB_VERSION_REPLACE license is not applied, you will be provided a limited time trial license. " +
                                    "Production usage of UCMDB with this trial license is not allowed.";
    private String NEWLICENSEMESSAGE = "UCMDB UCMDB_REPLACE license key migrated from your previous UCMDB 10.x versions.";

    private String V2NEWLICENSEFULL = "UCMDB requires a unit-based license key (V2) exchanged from your previous licenses.\n\n"+
                                    "If you have not yet exchanged your licenses, " +
                                    "contact Software Sales Assist at licensing@vendor.example and request a license exchange.\n\n"+
                                    "Warning: If the unit-based V2 license is not applied, you will be provided a limited time trial license. " +
                                    "Production usage of UCMDB with this trial license is not allowed.";
    private String V2NEWLICENSEFMESSAGE = "UCMDB requires a unit-based license key (V2) exchanged from your previous licenses. ";

    private String FINALFULLMESSAGE;

    private int HEIGHT = 190;

    public static final String INVALID_CUSTOMER_ID_MESSAGE = "Invalid customer id.";
    public static final String AUTHENTICATION_FAILED_MESSAGE = "Authentication failed.";

    private static Logger logger = LogManager.getLogger(LocalClient.class);
    private JTextField textFieldUsername;
    private JPasswordField passwordFieldPassword;
    private JButton cancelButton;
    private JButton loginButton;
    private JPanel contentPane;
    private JTextArea warningTextArea;
    private JTextArea newLicenseArea;
    private JComboBox LDAPServerIDcomboBox;
    private JLabel LDAPServerID;
    private JTextField textFieldCustomerId;
    private JLabel labelCustomerID;

    private String cookies;

    private JDialog messageDialog;

    public LocalClient(Frame f, ClientInfo clientInfo, String warningMessage, String version){
        this();
        this.frame = f;
        this.clientInfo = clientInfo;

        int heightStep = 35;
        if(warningMessage != null && !warningMessage.isEmpty()){
            HEIGHT = HEIGHT+heightStep;
            warningTextArea.setText(warningMessage);
        }else{
            contentPane.remove(warningTextArea);
        }

        if(version != null && !version.isEmpty()){
            HEIGHT = HEIGHT+heightStep;
            newLicenseArea.setForeground(Color.decode("#0073e7"));
            if(!version.equals("license key(V2)")){
                NEWLICENSEFULL = NEWLICENSEFULL.replaceAll("UCMDB_REPLACE",version);
                NEWLICENSEMESSAGE = NEWLICENSEMESSAGE.replaceAll("UCMDB_REPLACE",version);
                String ver;
                if (version.contains("unit-based")) {
                    ver = "unit-based";
                } else {
                    ver = version.split(" ")[0];
                }
                NEWLICENSEFULL = NEWLICENSEFULL.replaceAll("UCMDB_VERSION_REPLACE",ver);
                newLicenseArea.setText(NEWLICENSEMESSAGE);
                FINALFULLMESSAGE = NEWLICENSEFULL;
            }else{
                newLicenseArea.setText(V2NEWLICENSEFMESSAGE);
                FINALFULLMESSAGE = V2NEWLICENSEFULL;
            }

        }else{
            contentPane.remove(newLicenseArea);
        }


        LDAPServerIds = clientInfo.getLDAPServerIds();
        if (null == LDAPServerIds || LDAPServerIds.size() == 0) {
            contentPane.remove(LDAPServerID);
            contentPane.remove(LDAPServerIDcomboBox);
        } else {
            LDAPServerIDcomboBox.setModel(new DefaultComboBoxModel<>(getItems(LDAPServerIds)));
            LDAPServerIDcomboBox.setRenderer(new ItemRenderer());
            HEIGHT = HEIGHT + heightStep;
        }
        String currentCustomerId = clientInfo.getCurrentCustomerId();
        textFieldCustomerId.setText(currentCustomerId);
        textFieldCustomerId.setEditable(false);
        if("CMS".equals(clientInfo.getUCMDBType())||"APM".equals(clientInfo.getUCMDBType())){
            HEIGHT = HEIGHT+heightStep;
        }else{
            contentPane.remove(labelCustomerID);
            contentPane.remove(textFieldCustomerId);
        }

        this.setTitle(Consts.LOGINTITLE + clientInfo.getUrl());
        this.setLocationRelativeTo(f);

        setIcon();

        this.setModal(true);
        this.setPreferredSize(new Dimension(430, HEIGHT));
        this.pack();
        this.textFieldUsername.grabFocus();

        if(clientInfo.isBasicAuthenticationEnabled() || clientInfo.getIsCACMode())
            loginButton.doClick();
        else
            this.setVisible(true);
    }

    private Vector getItems(Map<String, String> customerIds) {
        Vector items = new Vector();
        for (Map.Entry<String, String> entry : customerIds.entrySet()) {
            items.addElement(new Item(entry.getKey(), entry.getValue()));
        }
        return items;
    }

    private void setIcon() {
        InputStream smallPngStream = null;
        Image image=null;
        try {
            smallPngStream = getClass().getResourceAsStream("/cms_icon.png");
            image = Toolkit.getDefaultToolkit().createImage(IOUtils.toByteArray(smallPngStream));
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            IOUtils.closeQuietly(smallPngStream);
        }
        if(image != null)
            this.setIconImage(image);
    }


    private boolean validation(){
        String username = textFieldUsername.getText();
        String password = String.valueOf(passwordFieldPassword.getPassword());
        if(null ==username ||  username.isEmpty()){
            JOptionPane.showMessageDialog(this, "User Name can not be empty.", "Warning", JOptionPane.WARNING_MESSAGE);
            return false;
        } else {
            if(null ==password || password.isEmpty()){
                JOptionPane.showMessageDialog(this, "Password can not be empty.", "Warning", JOptionPane.WARNING_MESSAGE);
                return false;
            } else {
                return true;
            }
        }
    }

    public LocalClient() {
        $$$setupUI$$$();
        loginHtmlStrings = new LinkedList<String>();
        loginPageHtmlStrings = new LinkedList<String>();
        setContentPane(contentPane);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        getRootPane().setDefaultButton(loginButton);
        messageDialog = new JDialog();
        messageDialog.setAlwaysOnTop(true);
        messageDialog.setLocationRelativeTo(null);
        messageDialog.setUndecorated(true);
        messageDialog.pack();

        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                try {
                    quit();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        });

        newLicenseArea.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                JOptionPane.showMessageDialog(contentPane,FINALFULLMESSAGE,"Warning",JOptionPane.WARNING_MESSAGE);
            }

            @Override
            public void mouseEntered(MouseEvent e) {
                setCursor( new Cursor(Cursor.HAND_CURSOR));
            }
            @Override
            public void mouseExited(MouseEvent e) {
                setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
            }
        });

        loginButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                if(clientInfo.isBasicAuthenticationEnabled() || clientInfo.getIsCACMode() || validation()){
                    loginButton.setText("Login...");
                    loginButton.setEnabled(false);
                    messageDialog.setVisible(true);
                    SwingWorker sw = new SwingWorker<Boolean, Void>() {
                        Map<String, String> parameters;
                        String host = clientInfo.getHost();
                        String protocol = clientInfo.getProtocol();
                        String context = clientInfo.getContext();
                        String username = textFieldUsername.getText();
                        String password = String.valueOf(passwordFieldPassword.getPassword());
                        String UCMDBType = clientInfo.getUCMDBType();
                        int port = clientInfo.getPort();
                        @Override
                        protected Boolean doInBackground() {
                            BufferedReader br = null;
                            InputStream inputStream = null;
                            try {
                                String ldapServerIdStr = null;
                                if (null != LDAPServerIds && LDAPServerIds.size() > 0) {
                                    ldapServerIdStr = ((Item) LDAPServerIDcomboBox.getSelectedItem()).getDescription();
                                }
                                URL url = RequestUrlUtil.getAppletUrlByEnv(clientInfo);

                                String cookies="";
                                if(!clientInfo.isBasicAuthenticationEnabled()){
                                    if(UCMDBType.equals("SMA")||
                                            (UCMDBType.equals("CMS") && clientInfo.isWithIdm())) {
                                        cookies = suiteAuthenticate();
                                    } else if (UCMDBType.equals("APM")) {
                                        cookies = detectAPM(ldapServerIdStr);
                                    } else if(clientInfo.getIsCACMode() && UCMDBType.equals("CMS")){
                                        cookies = clientInfo.getCookie();
                                    } else if(clientInfo.getIsCACMode() && UCMDBType.equals("OpsB")) {
                                        cookies = opsbWithCACAuthenticate();
                                    } else if (UCMDBType.equals("OpsB")) {
                                        cookies = OPSBAuthenticate();
                                    } else {
                                        LoginAuthentication classicAuthentication = new CMSClassicAuthenticationImpl(ldapServerIdStr);
                                        cookies = classicAuthentication.loginAuthentication(username, password, clientInfo);
                                    }

                                }

                                logger.info("Begin to connect to server:"+ host+" by "+url);
                                LoginUtil loginUtil = LoginUtil.getInstance();
                                parameters = loginUtil.getParameters(cookies, url.toString(), clientInfo);
                                loginHtmlStrings = loginUtil.getLoginHtmlStrings();

                                if (parameters == null || parameters.isEmpty()) {
                                    StringBuilder sb = new StringBuilder();
                                    for (String line : loginHtmlStrings)
                                        sb.append(line).append("\r\n");
                                    logger.error("Missing applet parameters in html content, could not start UI: " + sb.toString());
                                    String errorMsg = "Login failed.";
                                    deletePasswordInfo();
                                    LoginStates state;
                                    if (LoginStates.STATE_SUCCESS == (state = ConditionStrings.parseHtml(loginHtmlStrings, false).getStates())) {
                                        throw new IllegalStateException("Please check environment settings and logs.");
                                    } else if (LoginStates.STATE_CHANGE_PASS == state) {
                                        logger.info("User need to change the password");
                                        setVisible(false);
                                        new ChangePassPanel(frame, clientInfo, cookies, LocalClient.this);
                                    } else if (LoginStates.STATE_LICENSE_WARNING == state) {
                                        return true;
                                    } else {
                                        errorMsg = state.getMessage();
                                        JOptionPane.showMessageDialog(contentPane, errorMsg, "Warning",
                                                JOptionPane.WARNING_MESSAGE);
                                    }
                                    return false;
                                }

                            } catch (Exception e) {
                                logger.error(e.getMessage(), e);
                                if(INVALID_CUSTOMER_ID_MESSAGE.equals(e.getMessage())) {
                                    JOptionPane.showMessageDialog(contentPane,
                                            AUTHENTICATION_FAILED_MESSAGE, "Warning", JOptionPane.WARNING_MESSAGE);
                                    deletePasswordInfo();
                                } else {
                                    JOptionPane.showMessageDialog(contentPane,
                                            "Login Failed. " + trimErrorMessage(String.valueOf(e.getMessage())), "Warning", JOptionPane.WARNING_MESSAGE);
                                }
                                return false;
                            } finally {
                                IOUtils.closeQuietly(br);
                                IOUtils.closeQuietly(inputStream);
                            }
                            return true;
                        }


                        @Override
                        protected void done() {
                            messageDialog.setVisible(false);
                            try {
                                if(get()){
                                    dispose();
                                    LoginUtil loginUtil = LoginUtil.getInstance();
                                    loginUtil.initApplet(parameters, clientInfo);
                                }else{
                                    loginButton.setText("Login");
                                    loginButton.setEnabled(true);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                loginButton.setText("Login");
                                loginButton.setEnabled(true);
                                JOptionPane.showMessageDialog(contentPane, "Login Failed. " + e.getMessage(), "Warning", JOptionPane.WARNING_MESSAGE);
                            }
                        }
                    };
                    sw.execute();
                }
            }
        });
    }

    private void fillInMiscInfo(List<String> commands){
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
        commands.add("-Dmicrofocus.product.info=" + productInfo);
        commands.add("-Dmicrofocus.customer.info=" + customerInfo);
        commands.add("-Dmicrofocus.user.info=" + userInfo);

        commands.add("-Dmicrofocus.license.info=" + licenseInfo);

    }

    private void deletePasswordInfo(){
        clientInfo.setPassword("");
        clientInfo.setUsername("");
        textFieldUsername.setText("");
        passwordFieldPassword.setText("");
    }

    private Map<String,String> getParameters(BufferedReader br) throws IOException{
        Map<String,String> params = new HashMap<String,String>();
        Pattern p = Pattern.compile("<(param|PARAM) name=\"(.*?)\" value=\"(.*)\">");
        String line;
        loginHtmlStrings.clear();
        while((line = br.readLine()) != null)
        {
            loginHtmlStrings.add(line);
            Matcher m = p.matcher(line);
            if(m.find())
            {
                logger.info(m.group(2) + "=" + m.group(3));
                params.put(m.group(2), m.group(3));
            }
        }
        return params;
    }

    private void parseLoginPageHtml(String host, String protocol, String port, String context){
        getLoginPageHtml(host, protocol, port, context);
        getCustomerIds();
    }

    private Map<String, String> getCustomerIds() {
        try {
            customerIds = ConditionStrings.getCustomerIds(loginPageHtmlStrings);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        return customerIds;
    }

    private void getLoginPageHtml(String host, String protocol, String port, String context){
        InputStream inputStream = null;
        URL url = null;
        try {
            String urlString = null;
            if (context != null && !context.equals("")){
                urlString = String.format("%s://%s:%s/%s/ucmdb-ui/login_page.jsp", protocol, host, port, context);
            } else{
                urlString = String.format("%s://%s:%s/ucmdb-ui/login_page.jsp", protocol, host, port);
            }
            if (clientInfo.isEnableCustomSplashScreen()) {
                url = new URL(urlString + "?null");
            } else {
                url = new URL(urlString);
            }
            inputStream = url.openStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
            String line;
            while ((line = br.readLine()) != null) {
                loginPageHtmlStrings.add(line);
            }
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
        } finally {
            IOUtils.closeQuietly(inputStream);
        }

    }

    public String suiteAuthenticate() throws CustomeException{
        try {
            SuiteAuthenticationImpl suiteAuthenticationImpl = new SuiteAuthenticationImpl();
            return suiteAuthenticationImpl.loginAuthentication(textFieldUsername.getText(), String.valueOf(passwordFieldPassword.getPassword()), clientInfo);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw new CustomeException(AUTHENTICATION_FAILED_MESSAGE);
        }
    }


    private String detectAPM(String ldapServerId) throws CustomeException{
        try {
            URL url = RequestUrlUtil.getAPMLoginPageUrl(clientInfo);
            Map<String, List<String>> results = HttpUtil.sendRequest(url, "GET", new HashMap<String, String>(), false, null);
            if(results.get("ResponseCode").get(0).equals("302") && (results.get("Location").get(0).contains("vendor.example"))) {
                ApmSaasLoginAuthenticaionImpl apmAwsLoginAuthenticaion = new ApmSaasLoginAuthenticaionImpl();
                return apmAwsLoginAuthenticaion.loginAuthentication(textFieldUsername.getText(), String.valueOf(passwordFieldPassword.getPassword()), clientInfo);
            }
            return APMAuthenticate(ldapServerId);
        } catch(Exception e){
            throw new CustomeException(e.getMessage());
        }
    }


    private String APMAuthenticate(String ldapServerId) throws Exception{
        BufferedReader br = null;
        InputStream in = null;
        CookieManager cm = new CookieManager();
        cm.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
        URL url = new URL(String.format(APM_LOGIN_VALIDATION_URL, clientInfo.getProtocol(),
                clientInfo.getHost(), clientInfo.getPort(), clientInfo.isContextExist() ? "/" + clientInfo.getContext() : ""));
        HttpURLConnection connection = (HttpURLConnection) SecurityUtil.openURLConnection(url, null, clientInfo.getTrustStorePassword());
        connection.setConnectTimeout(5000);
        connection.connect();
        cm.put(url.toURI(), connection.getHeaderFields());
        String cookies = "";

        List<HttpCookie> hcs = cm.getCookieStore().getCookies();
        for (HttpCookie cookie : hcs) {
            cookies += cookie.getName() + "=" + cookie.getValue() + ";";
        }
        in = connection.getInputStream();
        br = new BufferedReader(new InputStreamReader(in));
        String loginKey = getAPMLoginKey(br);
        IOUtils.closeQuietly(br);
        IOUtils.closeQuietly(in);

        url = new URL(String.format(APM_AUTHENTICATE_URL, clientInfo.getProtocol(),
                clientInfo.getHost(), clientInfo.getPort(), clientInfo.isContextExist() ? "/" + clientInfo.getContext() : ""));
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        String body = "autologin=yes&requestType=login&validationKey="+loginKey+"&ldapLoginDomain=&userloginvalue="+ URLEncoder.encode(textFieldUsername.getText(), StandardCharsets.UTF_8) +"&";
        if(StringUtils.isEmpty(ldapServerId))
            body +="strategyName=Topaz&userlogin="+ URLEncoder.encode(textFieldUsername.getText(), StandardCharsets.UTF_8)+"&";
        else
            body +="strategyName=LDAP&userlogin="+ ldapServerId +"%2F"+ URLEncoder.encode(textFieldUsername.getText(), StandardCharsets.UTF_8)+"&";

        body += "userpassword="+ URLEncoder.encode(String.valueOf(passwordFieldPassword.getPassword()), StandardCharsets.UTF_8);
        conn.setDoOutput(true);
        conn.setDoInput(true);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Accept", "application/json, text/plain, */*");
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        conn.setRequestProperty("Connection", "keep-alive");
        conn.setRequestProperty("Cache-Control", "no-cache");
        conn.setRequestProperty("Cookie", cookies);
        conn.setConnectTimeout(5000);
        conn.connect();
        OutputStreamWriter out = new OutputStreamWriter(conn.getOutputStream());
        out.append(body);
        out.flush();
        IOUtils.closeQuietly(out);
        cm = new CookieManager();
        cm.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
        cm.put(url.toURI(), conn.getHeaderFields());

        hcs = cm.getCookieStore().getCookies();
        cookies = "";
        for (HttpCookie cookie : hcs) {
            if (cookie.getName().equals("LWSSO_COOKIE_KEY")) continue;
            cookies += cookie.getName() + "=" + cookie.getValue() + ";";
        }
        for(String coo:conn.getHeaderFields().getOrDefault("Set-Cookie", Collections.emptyList())){
            if(coo.startsWith("LWSSO_COOKIE_KEY")){
                cookies+=coo;
                break;
            }
        }
        in = conn.getInputStream();
        IOUtils.closeQuietly(in);
        if(cookies.contains("LWSSO_COOKIE_KEY")){
            return cookies;
        }else {
            throw new CustomeException(AUTHENTICATION_FAILED_MESSAGE);
        }
    }

    private String appendCookie(HttpURLConnection conn, String cookies, String cmdbSessionID) {
        for (String coo : conn.getHeaderFields().get("Set-Cookie")) {
            if (coo.startsWith(cmdbSessionID)) {
                cookies += coo + ";";
                break;
            }
        }
        for (String coo : conn.getHeaderFields().get("Set-Cookie")) {
            if (!coo.startsWith(cmdbSessionID)) {
                cookies += coo + ";";
            }
        }
        return cookies;
    }

    private String OPSBAuthenticate() throws Exception{
        String cookies = "";
        BufferedReader br = null;
        InputStream in = null;
        CookieManager cm = new CookieManager();
        cm.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
        CookieHandler.setDefault(null);
        URL url = new URL(String.format(OPSB_AUTHENTICATE, clientInfo.getProtocol(),
                clientInfo.getHost(), clientInfo.getPort(), clientInfo.isContextExist() ? "/" + clientInfo.getContext() : ""));
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        String encoded =  Base64.getEncoder().encodeToString((textFieldUsername.getText()+":"+String.valueOf(passwordFieldPassword.getPassword())).getBytes(StandardCharsets.UTF_8));
        conn.setRequestProperty("Authorization", "Basic "+encoded);

        conn.setDoOutput(true);
        conn.setDoInput(true);
        conn.setInstanceFollowRedirects(true);
        conn.setRequestMethod("GET");
        conn.setRequestProperty("Accept", "application/json, text/plain, */*");
        conn.setRequestProperty("Connection", "keep-alive");
        conn.setRequestProperty("Cache-Control", "no-cache");
        conn.setRequestProperty("Cookie", cookies);
        conn.setConnectTimeout(5000);
        conn.connect();
        cookies = "";
        for(String coo:conn.getHeaderFields().getOrDefault("Set-Cookie", Collections.emptyList())){
            if(coo.startsWith("LWSSO_COOKIE_KEY")){
                cookies+=coo+";";break;
            }
        }
        for(String coo:conn.getHeaderFields().getOrDefault("Set-Cookie", Collections.emptyList())){
            if(!coo.startsWith("LWSSO_COOKIE_KEY")){
                cookies+=coo+";";
            }
        }
        CookieManager cookieManager = new CookieManager();
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
        CookieHandler.setDefault(cookieManager);
        in = conn.getInputStream();
        IOUtils.closeQuietly(in);
        return cookies;
    }

    private String opsbWithCACAuthenticate() throws IOException,CustomeException{
        return opsbWithIdmAuthenticate();
    }

    private String opsbWithIdmAuthenticate() throws IOException,CustomeException{
        String cookies = "";
        BufferedReader br = null;
        InputStream in = null;
        URL url = new URL(String.format(OPSB_WITH_IDM_TOKEN, clientInfo.getProtocol(), clientInfo.getHost(),
                5443, clientInfo.isContextExist() ? "/" + clientInfo.getContext() : ""));
        String body = "{\"returnUri\":\"https://suite-portal.example:5443/mngPortal\",\"tenant\":\"Provider\"}";
        Map<String,String> requestPropertys = new HashMap<>();
        requestPropertys.put("Content-Type","application/json");
        Map<String, List<String>> result = HttpUtil.sendRequest(url, "POST", requestPropertys, false, body);
        cookies = ClientUtil.cookielistToString(result.get("Cookies"));
        String token = getIdmToken(result.get("htmlString"));
        token = URLEncoder.encode(token);
        url = new URL(String.format(OPSB_WITH_IDM_AUTHENTICATE, clientInfo.getProtocol(), clientInfo.getHost(),
                5444, clientInfo.isContextExist() ? "/" + clientInfo.getContext() : "", token));

        requestPropertys.clear();
        requestPropertys.put("Cookie",cookies);
        result = HttpUtil.sendRequest(url, "GET", requestPropertys, false, null);
        cookies = ClientUtil.cookielistToString(result.get("Cookies"));
        if(!cookies.contains("LWSSO_COOKIE_KEY")){
            throw new CustomeException(AUTHENTICATION_FAILED_MESSAGE);
        }
        return cookies;
    }

    private String getIdmToken(List<String> htmlString) throws CustomeException{
        String token = null;
        Pattern p = Pattern.compile("\"id\":\"(.*)\",\"tenant\"");
        for (String lineString : htmlString) {
            Matcher m = p.matcher(lineString);
            if (m.find()) {
                token = m.group(1);
            }
        }
        if(null == token){
            throw new CustomeException("Cannot get token.");
        }
        return token;
    }


    public static String getReturnUrl(List<String> htmlString) {
        String url = null;
        Pattern p = Pattern.compile("\\{\"return_uri\":\"(.*)\"},");
        for (String lineString : htmlString) {
            Matcher m = p.matcher(lineString);
            if (m.find()) {
                url = m.group(1);
            }
        }
        return url;
    }


    public static String getTenantName(String query) throws CustomeException{
        String tenantName = null;
        Pattern p = Pattern.compile("tenant=(.*?)&");
        Matcher m = p.matcher(query);
        if (m.find()) {
            tenantName = m.group(1);
        }
        if(null == tenantName){
            throw new CustomeException("Cannot get tenant Name.");
        }
        return tenantName;
    }

    private String CACAuthenticate() throws Exception{
        URL url = new URL(String.format(CAC_LOGIN_URL, clientInfo.getProtocol(),
                clientInfo.getHost(), clientInfo.getPort(), clientInfo.isContextExist() ? "/" + clientInfo.getContext() : ""));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setDoInput(true);
        connection.connect();
        String cookies = "";
        CookieManager cm = new CookieManager();
        cm.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
        cm.put(url.toURI(), connection.getHeaderFields());

        List<HttpCookie> hcs = cm.getCookieStore().getCookies();

        for (HttpCookie cookie : hcs) {
            cookies += cookie.getName() + "=" + cookie.getValue() + ";";
        }
        connection.disconnect();
        return cookies;
    }

    private String getAPMLoginKey(BufferedReader br)throws Exception{
        String key = "";
        String line;
        Pattern p = Pattern.compile("var key = \"(.*)\"");
        while (((line = br.readLine()) != null)) {
            Matcher m = p.matcher(line);
            if (m.find()) {
                key= m.group(1);
            }
        }
        if(key.isEmpty()){
            throw new Exception("APM login authentication failed");
        }
        return key;
    }

    private String getOPSBLoginKey(BufferedReader br) throws Exception {
        String key = "";
        String line;
        while( ((line = br.readLine()) != null)){
            if(line.length()>1){
                key = line;
                break;
            }
        }
        if(key.isEmpty()){
            throw new Exception("OpsB login authentication failed");
        }
        return key;
    }

    public void quit() throws Exception {
        dispatchEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
    }

    private class Item {
        private String customerId;
        private String description;

        public Item(String customerId, String description) {
            this.customerId = customerId;
            this.description = description;
        }

        public String getCustomerId() {
            return customerId;
        }

        public void setCustomerId(String customerId) {
            this.customerId = customerId;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        // Make sure you override this toString method and choose which value you want to show to the user
        @Override
        public String toString() {
            return description;
        }
    }

    public String trimErrorMessage(String message) {
        String result = message;
        if (message.length() > 200) {
            result = message.substring(0,199);
        }
        return result;
    }

    /**
     * Method generated by IntelliJ IDEA GUI Designer
     * >>> IMPORTANT!! <<<
     * DO NOT edit this method OR call it in your code!
     *
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        contentPane = new JPanel();
        contentPane.setLayout(new GridBagLayout());
        contentPane.setPreferredSize(new Dimension(800, 400));
        final JLabel label1 = new JLabel();
        label1.setText("User Login:");
        GridBagConstraints gbc;
        gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets = new Insets(15, 6, 6, 6);
        contentPane.add(label1, gbc);
        final JLabel label2 = new JLabel();
        label2.setText("User Password:");
        gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 1;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets = new Insets(6, 6, 6, 6);
        contentPane.add(label2, gbc);
        final JPasswordField passwordField1 = new JPasswordField();
        passwordFieldPassword = passwordField1;
        passwordField1.setText("");
        gbc = new GridBagConstraints();
        gbc.gridx = 1;
        gbc.gridy = 1;
        gbc.gridwidth = 2;
        gbc.weightx = 9.5;
        gbc.weighty = 0.2;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = new Insets(6, 6, 6, 6);
        contentPane.add(passwordField1, gbc);
        final JButton button1 = new JButton();
        loginButton = button1;
        button1.setText("Login");
        gbc = new GridBagConstraints();
        gbc.gridx = 1;
        gbc.gridy = 4;
        gbc.weightx = 1.0;
        gbc.weighty = 0.2;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = new Insets(6, 6, 6, 6);
        contentPane.add(button1, gbc);
        final JButton button2 = new JButton();
        cancelButton = button2;
        button2.setText("Exit");
        gbc = new GridBagConstraints();
        gbc.gridx = 2;
        gbc.gridy = 4;
        gbc.weightx = 1.0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = new Insets(6, 6, 6, 6);
        contentPane.add(button2, gbc);
        final JTextField textField1 = new JTextField();
        textFieldUsername = textField1;
        textField1.setText("");
        gbc = new GridBagConstraints();
        gbc.gridx = 1;
        gbc.gridy = 0;
        gbc.gridwidth = 2;
        gbc.weightx = 9.5;
        gbc.weighty = 0.2;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = new Insets(15, 6, 6, 6);
        contentPane.add(textField1, gbc);
        final JTextArea textArea1 = new JTextArea();
        warningTextArea = textArea1;
        textArea1.setRows(3);
        textArea1.setPreferredSize(new Dimension(-1, 57));
        textArea1.setLineWrap(true);
        textArea1.setEditable(false);
        textArea1.setOpaque(false);
        textArea1.setText("");
        textArea1.setWrapStyleWord(true);
        gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 5;
        gbc.gridwidth = 3;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = new Insets(6, 6, 6, 6);
        contentPane.add(textArea1, gbc);
        final JTextArea textArea2 = new JTextArea();
        newLicenseArea = textArea2;
        textArea2.setRows(1);
        textArea2.setLineWrap(true);
        textArea2.setEditable(false);
        textArea2.setOpaque(false);
        textArea2.setWrapStyleWord(true);
        gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 6;
        gbc.gridwidth = 3;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.insets = new Insets(0, 6, 6, 6);
        contentPane.add(textArea2, gbc);
        final JComboBox comboBox1 = new JComboBox();
        LDAPServerIDcomboBox = comboBox1;
        gbc = new GridBagConstraints();
        gbc.gridx = 1;
        gbc.gridy = 3;
        gbc.gridwidth = 2;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = new Insets(6, 6, 6, 6);
        contentPane.add(comboBox1, gbc);
        final JLabel label3 = new JLabel();
        LDAPServerID = label3;
        label3.setMinimumSize(new Dimension(116, 16));
        label3.setMaximumSize(new Dimension(116, 16));
        label3.setText("LDAP Domain:");
        gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 3;
        gbc.weightx = 1.0;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets = new Insets(6, 6, 6, 0);
        contentPane.add(label3, gbc);
        final JLabel label4 = new JLabel();
        labelCustomerID = label4;
        label4.setText("Customer ID:");
        gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 2;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets = new Insets(6, 6, 6, 6);
        contentPane.add(label4, gbc);
        final JTextField textField2 = new JTextField();
        textFieldCustomerId = textField2;
        textField2.setText("");
        gbc = new GridBagConstraints();
        gbc.gridx = 1;
        gbc.gridy = 2;
        gbc.gridwidth = 2;
        gbc.weightx = 9.5;
        gbc.weighty = 0.2;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = new Insets(6, 6, 6, 6);
        contentPane.add(textField2, gbc);
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return contentPane;
    }

    private class ItemRenderer extends BasicComboBoxRenderer {
        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

            if (value != null) {
                LocalClient.Item item = (LocalClient.Item) value;
                setText(item.getDescription());
            }

            if (index == -1) {
                LocalClient.Item item = (LocalClient.Item) value;
                setText(item.getDescription());
            }

            return this;
        }
    }
}
