/*
 * Holds the settings for one client target along with session data gathered while connecting. The
 * non-transient fields are the persistent part. getStore writes them by reflection as one
 * brace-wrapped line of name:encoded-value pairs. load splits such a line into a map, and the map
 * constructor assigns it back to fields by name, converting int and boolean values by field type.
 * The password is kept only in the encrypted form that setPassword produces and decryptedPassword
 * reverses. getColumns and getRow supply a table view whose Label cell is the object itself, shown
 * through toString.
 */
package com.norberen.ud;

import com.norberen.ud.security.EncryptUtil;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ClientInfo implements Cloneable, Serializable {

    /**
     * Each non-transient field's name is a key in the line that getStore writes and the map
     * constructor reads, so renaming or retyping one changes the stored format. These fields are
     * all String, int or boolean, the only types the constructor handles.
     */
    private String host;
    private int port;
    private String currentCustomerId;
    private boolean useHTTPs;
    private String hostLabel;
    private String language;
    private transient boolean basicAuthenticationEnabled = false;
    private String UCMDBType;
    private boolean isCACMode = false;
    private String configurationGroup;
    private String orgID;
    private boolean isDBUserAuthForClassicCMS = false;
    private String protocolType;

    private transient String tenant = "";
    private transient String disclaimerText = "";
    private transient String username;
    private transient String bausername;
    /**
     * Holds the output of encryptWithEncode, not plain text; clone copies it as is, and
     * decryptedPassword recovers the original.
     */
    private transient String password;
    private transient char[] bapassword;
    private transient String keyStorePassword;
    private transient String trustStorePassword;
    private transient int idmPort = 0;
    private int debugPort;
    private int minMemory;
    private int maxMemory;

    private transient String addition;
    private transient String javaExecutePath;
    private transient boolean isFavorite;
    private String context;
    private transient String url;
    private transient String cookie;
    private transient boolean needBaseEncoding = false;
    /**
     * A relative path with no leading slash; a fresh instance, including one made by clone, starts
     * from this default.
     */
    private transient String loginRequestURL = "ucmdb-ui/cms/loginRequest.do";
    private transient boolean enableCustomSplashScreen;
    private transient Map<String, String> customerIds;
	private transient Map<String, String> LDAPServerIds;
    /**
     * Created non-null here and returned directly by getExtraData, so callers fill this same map;
     * clone gives its copy a new, empty map.
     */
    private transient Map<String, Object> extraData = new HashMap<>();

    private transient String cookies;
    private transient String CSRFLoginValue;
    private transient boolean isWithIdm = false;
	private boolean isClassicCMSWithSAML = false;

    private String selectedCertAlias;
    private String selectedCertIssuerTo;


    public ClientInfo() {
    }

    /**
     * Rebuilds an object from decoded string values keyed by field name, as load produces them. A
     * key with no matching field prints a stack trace and the loop goes on. Keys that name
     * transient fields are skipped, so session data and the password never come from this map. For
     * example, {port=8443, useHTTPs=true, host=h} sets port 8443, useHTTPs true and host "h". A
     * non-numeric value for an int field throws NumberFormatException out of the constructor.
     */
    public ClientInfo(Map<String, String> map) {
        Set<String> keys = map.keySet();
        for (String key : keys) {
            try {
                Field field = getClass().getDeclaredField(key);
                if (Modifier.isTransient(field.getModifiers())) {
                    continue;
                }
                String value = map.get(key);
                Class fClass = field.getType();
                if (fClass == int.class) {
                    field.set(this, Integer.parseInt(value));
                } else if (fClass == boolean.class) {
                    // Boolean.parseBoolean gives true only for "true" in any letter case; any
                    // other text, null included, gives false.
                    field.set(this, Boolean.parseBoolean(value));
                } else {
                    // Every remaining persistent field is a String, so the text is assigned
                    // unchanged; a field of another type would need its own branch.
                    field.set(this, value);
                }
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }

    }

    public String getCookies() {
        return cookies;
    }

    public void setCookies(String cookies) {
        this.cookies = cookies;
    }

    public boolean isBasicAuthenticationEnabled() {
        return basicAuthenticationEnabled;
    }

    public void setBasicAuthenticationEnabled(boolean basicAuthenticationEnabled) {
        this.basicAuthenticationEnabled = basicAuthenticationEnabled;
    }

    @Override
    public Object clone() {
        // Builds a fresh instance rather than calling super.clone, so only the fields listed here
        // carry over. Cookies, tenant, IDM port, customer maps, store passwords and other session
        // data stay at their defaults. The password is copied field to field, not through
        // setPassword, so the already encrypted value is not encrypted a second time.
        ClientInfo clientInfo = new ClientInfo();
        clientInfo.host = this.host;
        clientInfo.hostLabel = this.hostLabel;
        clientInfo.port = this.port;
        clientInfo.useHTTPs = this.useHTTPs;
        clientInfo.username = this.username;
        clientInfo.password = this.password;
        clientInfo.minMemory = this.minMemory;
        clientInfo.maxMemory = this.maxMemory;
        clientInfo.debugPort = this.debugPort;
        clientInfo.language = this.language;
        clientInfo.addition = this.addition;
        clientInfo.context = this.context;
        clientInfo.UCMDBType = this.UCMDBType;
        clientInfo.currentCustomerId = this.currentCustomerId;
        clientInfo.configurationGroup = this.configurationGroup;

        clientInfo.selectedCertAlias = this.selectedCertAlias;
        clientInfo.selectedCertIssuerTo = this.selectedCertIssuerTo;
        clientInfo.isDBUserAuthForClassicCMS = this.isDBUserAuthForClassicCMS;
		clientInfo.isClassicCMSWithSAML = this.isClassicCMSWithSAML;
        clientInfo.orgID = this.orgID;
        clientInfo.protocolType = this.protocolType;
        clientInfo.isCACMode = this.isCACMode;
        return clientInfo;
    }


    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }


    public String getPassword() {
        return password;
    }

    /**
     * Returns null when no password was set; otherwise reverses the encryption that setPassword
     * applied.
     */
    public String decryptedPassword() {
        if (password != null) {
            return EncryptUtil.getInstance().decryptWithDecode(password);
        }
        return null;
    }

    /**
     * Encrypts on every call, so passing in the value of getPassword would store a twice-encrypted
     * string.
     */
    public void setPassword(String password) {
        this.password = EncryptUtil.getInstance().encryptWithEncode(password);
    }


    public boolean getIsCACMode() {
        return isCACMode;
    }

    public void setIsCACMode(boolean CACMode) {
        isCACMode = CACMode;
    }

    public String getProtocolType() {
        return protocolType;
    }

    public void setProtocolType(String protocolType) {
        this.protocolType = protocolType;
    }

    public String getHost() {
        return host;
    }

    /**
     * Depends only on useHTTPs; the protocolType field plays no part here or in getUrl.
     */
    public String getProtocol() {
        return isUseHTTPs() ? "https" : "http";
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public boolean isUseHTTPs() {
        return useHTTPs;
    }

    public void setUseHTTPs(boolean useHTTPs) {
        this.useHTTPs = useHTTPs;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public int getDebugPort() {
        return debugPort;
    }

    public void setDebugPort(int debugPort) {
        this.debugPort = debugPort;
    }

    public int getMinMemory() {
        return minMemory;
    }

    public void setMinMemory(int minMemory) {
        this.minMemory = minMemory;
    }

    public int getMaxMemory() {
        return maxMemory;
    }

    public void setMaxMemory(int maxMemory) {
        this.maxMemory = maxMemory;
    }

    /**
     * Any parse failure sets the port to 0 instead of throwing. null, "abc" and " 8080" (parseInt
     * does not trim) all give 0, while "8080" gives 8080.
     */
    public void setPort(String port) {
        try {
            this.port = Integer.parseInt(port);
        } catch (Exception e) {
            this.port = 0;
        }
    }

    public void setKeyStorePassword(String keyStorePassword) {
        this.keyStorePassword = keyStorePassword;
    }

    public String getKeyStorePassword() {
        return keyStorePassword;
    }

    public void setTrustStorePassword(String trustStorePassword) {
        this.trustStorePassword = trustStorePassword;
    }

    public String getTrustStorePassword() {
        return trustStorePassword;
    }

    /**
     * getRow puts the object itself in the Label column, so a table shows hostLabel there.
     */
    @Override
    public String toString() {
        return hostLabel;
    }

    public String getHostLabel() {
        return hostLabel;
    }

    public void setHostLabel(String hostLabel) {
        this.hostLabel = hostLabel;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getUCMDBType() {
        return UCMDBType;
    }

    public void setUCMDBType(String UCMDBType) {
        this.UCMDBType = UCMDBType;
    }

    public String getAddition() {
        return addition;
    }

    public String getContext() {
        return context;
    }

    /**
     * The same test getUrl uses to decide whether to append the context path.
     */
    public boolean isContextExist() {
        return null != context && !context.isEmpty();
    }

    public void setAddition(String addition) {
        this.addition = addition;
    }

    public void setContext(String context) {
        this.context = context;
    }

    public String getJavaExecutePath() {
        return javaExecutePath;
    }

    public void setJavaExecutePath(String javaExecutePath) {
        this.javaExecutePath = javaExecutePath;
    }

    public Map<String, Object> getExtraData() {
        return extraData;
    }

    public boolean isFavorite() {
        return isFavorite;
    }

    public void setFavorite(boolean favorite) {
        isFavorite = favorite;
    }

    /**
     * Reads the declared fields by reflection, in whatever order getDeclaredFields gives them. It
     * skips transient fields and any whose value is null or an empty string. Ints and booleans are
     * always written, since "0" and "false" are not empty. Each kept value goes through encode and
     * is followed by a comma, so host "h" and port 80 give {host:E1,port:E2,}, where E1 and E2 are
     * the encoded texts. load splits on ',' and ':', so encoded values must contain neither.
     */
    public String getStore() {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        Field[] fields = this.getClass().getDeclaredFields();
        for (Field field : fields) {
            if (Modifier.isTransient(field.getModifiers())) {
                continue;
            }
            try {
                Object o = field.get(this);
                if (o != null && !(o.toString().isEmpty())) {
                    sb.append(field.getName() + ":" + EncryptUtil.getInstance().encode(o.toString())).append(",");
                }
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }

        }
        sb.append("}");
        return sb.toString();
    }


    /**
     * Reverses getStore. It drops the first and last characters, which must be the braces, splits
     * the rest into name:value pairs and decodes each value with decodeAsString. A pair without
     * ':' makes ss[1] throw ArrayIndexOutOfBoundsException, and a line shorter than two characters
     * fails in substring.
     */
    public static ClientInfo load(String line) {
        line = line.substring(1, line.length() - 1);
        String[] split = line.split(",");
        Map<String, String> map = new HashMap<>();
        for (String pair : split) {
            // Skips blanks such as the single empty string that "{}" leaves; String.split already
            // drops the empty piece after getStore's final comma.
            if (pair == null || pair.isEmpty()) {
                continue;
            }
            String[] ss = pair.split(":");
            map.put(ss[0], EncryptUtil.getInstance().decodeAsString(ss[1]));
        }
        // "{}" gives null rather than an object with default settings.
        if (!map.isEmpty()) {
            return new ClientInfo(map);
        } else {
            return null;
        }

    }


    /**
     * The order must match the array that getRow returns.
     */
    public static String[] getColumns() {
        return new String[]{"Label", "Host", "Port", "Customer ID", "Protocol", "Target Env."};
    }

    /**
     * Fills a missing customer ID as a lasting side effect: the field itself is set, and because
     * it is non-transient, getStore then writes it. With type "CMS" the ID becomes "1". With any
     * other type, null included, it becomes "N/A", while a null type shows "CMS(Default)" in the
     * last cell.
     */
    public Object[] getRow() {

        if (currentCustomerId == null) {
            currentCustomerId = "CMS".equals(getUCMDBType()) ? "1" : "N/A";
        }
        return new Object[]{this, this.getHost(), port, currentCustomerId, isUseHTTPs() ? "HTTPS" : "HTTP", getUCMDBType() == null ? "CMS(Default)" : getUCMDBType()};

    }


    /**
     * Parses both values as ints, treating non-numeric text as 0, and returns the second minus the
     * first, which puts larger numbers first. For example, compare("5", "12") gives 7. A null
     * argument throws from toString.
     */
    private int compare(Object o1, Object o2) {
        int thatBuildNumber = 0;
        try {
            thatBuildNumber = Integer.parseInt(o1.toString());
        } catch (NumberFormatException e) {
            // ignore
        }

        int thisBuildNumber = 0;
        try {
            thisBuildNumber = Integer.parseInt(o2.toString());
        } catch (NumberFormatException e) {
            // ignore
        }
        return thisBuildNumber - thatBuildNumber;
    }

    public String getUrl() {
        return null != context && !context.isEmpty() ? getProtocol() + "://" + getHost() + ":" + port + "/" + context : getProtocol() + "://" + getHost() + ":" + port;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getCookie() {
        return cookie;
    }

    public void setCookie(String cookie) {
        this.cookie = cookie;
    }


    public boolean isEnableCustomSplashScreen() {
        return enableCustomSplashScreen;
    }

    public void setEnableCustomSplashScreen(boolean enableCustomSplashScreen) {
        this.enableCustomSplashScreen = enableCustomSplashScreen;
    }


    public String getCurrentCustomerId() {
        return currentCustomerId;
    }

    public void setCurrentCustomerId(String currentCustomerId) {
        this.currentCustomerId = currentCustomerId;
    }


    public Map<String, String> getCustomerIds() {
        return customerIds;
    }

    public void setCustomerIds(Map<String, String> customerIds) {
        this.customerIds = customerIds;
    }

    public Map<String, String> getLDAPServerIds() {
        return LDAPServerIds;
    }

	public void setLDAPServerIds(Map<String, String> LDAPServerIds) {
        this.LDAPServerIds = LDAPServerIds;
    }

    public boolean getNeedBaseEncoding() {
        return needBaseEncoding;
    }

    public void setNeedBaseEncoding(boolean needBaseEncoding) {
        this.needBaseEncoding = needBaseEncoding;
    }

    public String getLoginRequestURL() {
        return loginRequestURL;
    }

    public void setLoginRequestURL(String loginRequestURL) {
        this.loginRequestURL = loginRequestURL;
    }

    public String getBausername() {
        return bausername;
    }

    public void setBausername(String bausername) {
        this.bausername = bausername;
    }

    public char[] getBapassword() {
        return bapassword;
    }

    public void setBapassword(char[] bapassword) {
        this.bapassword = bapassword;
    }

    public String getCSRFLoginValue() {
        return CSRFLoginValue;
    }

    public void setCSRFLoginValue(String CSRFLoginValue) {
        this.CSRFLoginValue = CSRFLoginValue;
    }

    public boolean isWithIdm() {
        return isWithIdm;
    }

    public void setWithIdm(boolean withIdm) {
        isWithIdm = withIdm;
    }

    public String getConfigurationGroup() {
        return configurationGroup;
    }

    public void setConfigurationGroup(String configurationGroup) {
        this.configurationGroup = configurationGroup;
    }

    public String getTenant() {
        return tenant;
    }

    public void setTenant(String tenant) {
        this.tenant = tenant;
    }

    public String getDisclaimerText() {
        return disclaimerText;
    }

    public void setDisclaimerText(String disclaimerText) {
        this.disclaimerText = disclaimerText;
    }

    public int getIdmPort() {
        return idmPort;
    }

    public void setIdmPort(int idmPort) {
        this.idmPort = idmPort;
    }

    public String getSelectedCertAlias() {
        return selectedCertAlias;
    }

    public void setSelectedCertAlias(String selectedCertAlias) {
        this.selectedCertAlias = selectedCertAlias;
    }

    public String getSelectedCertIssuerTo() {
        return selectedCertIssuerTo;
    }

    public void setSelectedCertIssuerTo(String selectedCertIssuerTo) {
        this.selectedCertIssuerTo = selectedCertIssuerTo;
    }

    public boolean isDBUserAuthForClassicCMS() {
        return isDBUserAuthForClassicCMS;
    }

    public void setDBUserAuthForClassicCMS(boolean DBUserAuthForClassicCMS) {
        isDBUserAuthForClassicCMS = DBUserAuthForClassicCMS;
    }

	public boolean isClassicCMSWithSAML() {
        return isClassicCMSWithSAML;
    }

	public void setClassicCMSWithSAML(boolean classicCMSWithSAML) {
        isClassicCMSWithSAML = classicCMSWithSAML;
    }

    public String getOrgID() {
        return orgID;
    }

    public void setOrgID(String orgID) {
        this.orgID = orgID;
    }

	/**
	 * Builds a one-line text of connection and mode settings; none of the user names, passwords,
	 * store passwords or cookies appear in it.
	 */
	public String getClientMetaData() {
		return "ClientInfo{"
				+ ", host='" + host + '\''
				+ ", port=" + port
				+ ", currentCustomerId='" + currentCustomerId + '\''
				+ ", useHTTPs=" + useHTTPs
				+ ", hostLabel='" + hostLabel + '\''
				+ ", language='" + language + '\''
				+ ", context='" + context + '\''
				+ ", needBaseEncoding=" + needBaseEncoding
				+ ", loginRequestURL='" + loginRequestURL + '\''
				+ ", enableCustomSplashScreen=" + enableCustomSplashScreen
				+ ", basicAuthenticationEnabled=" + basicAuthenticationEnabled
				+ ", UCMDBType='" + UCMDBType + '\''
				+ ", isCACMode=" + isCACMode
				+ ", protocolType='" + protocolType + '\''
				+ ", CSRFLoginValue='" + CSRFLoginValue + '\''
				+ ", isWithIdm=" + isWithIdm
				+ ", configurationGroup='" + configurationGroup + '\''
				+ ", isClassicCMSWithSAML=" + isClassicCMSWithSAML
				+ ", isDBUserAuthForClassicCMS=" + isDBUserAuthForClassicCMS
				+ ", tenant='" + tenant + '\''
				+ ", disclaimerText='" + disclaimerText + '\''
				+ ", idmPort=" + idmPort
				+ '}';
	}
}
