/*
 * Checks the parsing and utility calls that the logins depend on, calling them directly with no
 * window or server. Page lines go through ConditionStrings to give login states, customer and LDAP
 * lists and masthead text. Cookie strings go through ClientUtil, RequestUrlUtil, LoginUtil and the
 * cookie managers. Tests that change JVM-wide state, meaning system properties and
 * Consts.programDataPath, put it back in a finally block.
 */
package com.norberen.ud;

import static org.junit.jupiter.api.Assertions.*;

import com.norberen.ud.cookie.CustomizedCookieManager;
import com.norberen.ud.security.Cookie;
import com.norberen.ud.security.EncryptUtil;
import com.norberen.ud.util.LoginUtil;
import com.norberen.ud.util.RequestUrlUtil;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sun.plugin2.main.client.PluginCookieSelector;

/** The rules the logins rest on, and the small public calls (EncryptUtil, ClientInfo store and load, ClientStatus). */
class RulesTest {

    /**
     * Feeds the lines to parseHtml as the lines of a login page, and checkLicense decides whether
     * the licenseStatus variable is weighed.
     */
    static LoginStates state(boolean checkLicense, String... lines) {
        return ConditionStrings.parseHtml(Arrays.asList(lines), checkLicense).getStates();
    }

    @Test
    void pageStates() {
        assertEquals(LoginStates.STATE_SUCCESS, state(true, "var licenseStatus = \"well\"", "function checkLWSSO()"));
        assertEquals(LoginStates.STATE_LICENSE_EXPIRED, state(true, "var licenseStatus = \"expired\""));
        // The same expired status gives success when checkLicense is false, so the license is
        // ignored unless it is asked for.
        assertEquals(LoginStates.STATE_SUCCESS, state(false, "var licenseStatus = \"expired\""));
        assertEquals(LoginStates.STATE_LOGIN_RESTRICTED_BY_LICENSES, state(true, "var licenseStatus = \"restricted\""));
        assertEquals(LoginStates.STATE_OUT_OF_COMPLIANCE, state(true, "var licenseStatus = \"notCompliant\""));
        // An unknown status yields system not ready rather than success.
        assertEquals(LoginStates.STATE_SYSTEMNOTREADY, state(true, "var licenseStatus = \"unknown\""));
        assertEquals(LoginStates.STATE_SUCCESS, state(true, "The x CMDB license will expire in fewer than 3 days."),
                "the warning sentence counts only after the warning status");
        assertEquals(LoginStates.STATE_LICENSE_WARNING, state(true, "var licenseStatus = \"warning\"", "The x CMDB license will expire in fewer than 3 days."));
        // getMessage returns the sentence parsed on the line above, so the parse stores page text
        // in the shared enum constant and this check depends on that order.
        assertEquals("The x CMDB license will expire in fewer than 3 days.", LoginStates.STATE_LICENSE_WARNING.getMessage());
        assertEquals(LoginStates.STATE_MASTER_KEY_NOT_SET, state(false, "var masterKeySet = \"false\""));
        assertEquals(LoginStates.STATE_CHANGE_PASS, state(false, "Default or expired password detected. Please change your password."));
        assertEquals(LoginStates.STATE_LOGIN_FAILS, state(false, "x = \"Authentication failed.\".length"));
        assertEquals(LoginStates.STATE_LOCKED, state(false, "\"This user is locked out for another 7 minutes due to several failed attempts.\".length"));
        // The locked state likewise keeps the lockout sentence, minutes included, from the line
        // parsed just above.
        assertEquals("This user is locked out for another 7 minutes due to several failed attempts.", LoginStates.STATE_LOCKED.getMessage());
        // A changeState line counts only when the if before it is not plainly false: if(true) and
        // if(x) keep it, while if(false) and a comparison of two equal literals drop it.
        assertEquals(LoginStates.STATE_SYSTEMNOTREADY, state(false, "if(true)", "changeState(STATE_SYSTEMNOTREADY)"));
        assertEquals(LoginStates.STATE_SUCCESS, state(false, "if(false)", "changeState(STATE_SYSTEMNOTREADY)"));
        assertEquals(LoginStates.STATE_UI_SERVER_NOT_STARTED, state(false, "if(x)", "changeState(STATE_UI_SERVER_NOT_STARTED)"));
        assertEquals(LoginStates.STATE_SUCCESS, state(false, "if(\"UP\"!=\"UP\")", "changeState(STATE_UI_SERVER_NOT_STARTED)"));
    }

    @Test
    void customerAndLdapParsing() {
        // The value attribute may sit two or four lines below the option tag. The key comes from
        // value and the name from the line after it, so this gives 1 mapped to Default Client.
        List<String> twoDown = Arrays.asList("<option id=\"customer1\"", "selected", "value=1>", "Default Client", "</option>", "x");
        assertEquals(Map.of("1", "Default Client"), ConditionStrings.getCustomerIds(twoDown));
        List<String> fourDown = Arrays.asList("<option id=\"customer2\"", "a", "b", "c", "value=22>", "Second", "</option>");
        assertEquals(Map.of("22", "Second"), ConditionStrings.getCustomerIds(fourDown));
        // An LDAP option id must carry a number after ldapServer, and that number becomes the key;
        // the bare id yields an empty map.
        assertEquals(Map.of("1", "corp"), ConditionStrings.getLDAPServerIds(Arrays.asList("<option id=\"ldapServer1\"", "  value=\"corp\">")));
        assertTrue(ConditionStrings.getLDAPServerIds(Arrays.asList("<option id=\"ldapServer\"", "value=\"corp\">")).isEmpty());
        // Only entries between the Select LDAP Domain heading and the closing list tag count, so
        // the entry with id 8 is left out.
        assertEquals(Map.of("7", "corp"), ConditionStrings.getLDAPServerIdsOfAPM(Arrays.asList(
                "Select LDAP Domain", "<li><a onclick=\"assignLDAP('7');\">corp</a></li>", "</ul>", "<li><a onclick=\"assignLDAP('8');\">x</a></li>")));

        // The masthead parse trims spaces, splits user and customer at the bar and joins the
        // license label with its span text.
        ParseResult masthead = ConditionStrings.parseAppletHtml(Arrays.asList("<td class=\"logo\">", "<span class=\"p\">Product</span>",
                "<td class=\"user_customer\">", " admin ", "|", " Client ", "License status:", "<span> Well </span>"));
        assertEquals("Product", masthead.getProductInfo());
        assertEquals("admin", masthead.getUserInfo());
        assertEquals("Client", masthead.getCustomerInfo());
        assertEquals("License status: Well", masthead.getLicenseInfo());
        // A product span that is not closed on its line yields an empty product.
        assertEquals("", ConditionStrings.parseAppletHtml(Arrays.asList("<td class=\"logo\">", "<span>Product")).getProductInfo());
    }

    @Test
    void cookieHandling() throws Exception {
        // Attributes before the name-value pair are skipped, and the value keeps everything after
        // the first equals sign. The path comes from the attribute after the pair.
        Cookie cookie = ClientUtil.parseCookie("Path=/x; CmdbSessionID=a=b; Path=/ucmdb-ui; HttpOnly");
        assertEquals("CmdbSessionID", cookie.getName());
        assertEquals("a=b", cookie.getValue());
        assertEquals("/ucmdb-ui", cookie.getPath());
        // Attributes with no name-value pair yield null.
        assertNull(ClientUtil.parseCookie("Path=/; HttpOnly"));
        assertEquals("A", ClientUtil.parseCookie("A=1; Partitioned; ").getName()); // a bare word and a trailing "; "
        // Parsing a second cookie must leave the first cookie's path unchanged.
        Cookie first = ClientUtil.parseCookie("A=1; Path=/a");
        assertEquals("/b", ClientUtil.parseCookie("B=2; Path=/b").getPath());
        assertEquals("/a", first.getPath(), "each cookie keeps its own attributes");
        // Only the name-value pair of each entry is kept, each closed by a semicolon with no space
        // between entries.
        assertEquals("A=1;B=2;", ClientUtil.cookielistToString(Arrays.asList("A=1; Path=/", "B=2")));
        // CmdbSessionID moves to the front followed by a semicolon and a space. Blank entries are
        // dropped, and the rest follow trimmed, each ending in a semicolon.
        assertEquals("CmdbSessionID=x; a=1;b=2;", RequestUrlUtil.dealWithEnvIssues(" a=1;CmdbSessionID=x; ;b=2"));
        assertEquals("k", LoginUtil.extractLwssoValue("a=1; LWSSO_COOKIE_KEY=k;b=2"));
        assertNull(LoginUtil.extractLwssoValue("a=1"));

        // a cookie the server set is sent back to it
        PluginCookieSelector selector = new PluginCookieSelector();
        URI uri = URI.create("http://cmdb.example/ucmdb-ui/applet");
        selector.put(uri, Map.of("Set-Cookie", List.of("JSESSIONID=s1; Path=/")));
        // get returns the Cookie header list for the same URI, and its first entry must hold the
        // cookie that was set.
        assertTrue(selector.get(uri, Map.of()).get("Cookie").get(0).contains("JSESSIONID=s1"));
        // a request URI without a host
        assertDoesNotThrow(() -> new CustomizedCookieManager().put(URI.create("/topaz/TopazSiteServlet"), Map.of("Set-Cookie", List.of("a=1"))));
    }

    @Test
    void configLocationAndCustomConfiguration(@TempDir Path dir) {
        // Consts.programDataPath is global, so it is saved here and restored afterwards.
        String dataPath = Consts.programDataPath;
        try {
            // the variable is expanded where it stands, so the conf dir is made inside the temporary one
            System.setProperty("configlocation", dir + "/%HOME%/ucmdb-conf");
            LocalClientsManager.getConfigLocation();
            // %HOME% is replaced in place by the HOME environment variable, and getConfigLocation
            // also creates the directory.
            assertEquals(dir + "/" + System.getenv("HOME") + "/ucmdb-conf", Consts.programDataPath);
            assertTrue(Files.isDirectory(Path.of(Consts.programDataPath)));
            System.setProperty("customConfiguration", "alpha=1 beta=two");
            // The value is split at spaces into key=value pairs, each set as a system property.
            LocalClientsManager.setCustomConfiguration();
            assertEquals("two", System.getProperty("beta"));
        } finally {
            Consts.programDataPath = dataPath;
            // Clears the properties this test set or caused to be set, so later tests start
            // without them.
            for (String key : new String[] {"configlocation", "customConfiguration", "alpha", "beta"}) {
                System.clearProperty(key);
            }
        }
    }

    @Test
    void smallPublicCalls(@TempDir Path dir) {
        EncryptUtil encrypt = EncryptUtil.getInstance();
        String secret = encrypt.encryptWithEncode("p@ss:word,1");
        assertNotEquals("p@ss:word,1", secret);
        // Encryption must change the text, and decryption must restore it exactly, marks included.
        assertEquals("p@ss:word,1", encrypt.decryptWithDecode(secret));
        // about one ciphertext in 170 starts with 0x00, or 0xFF before a negative byte
        for (int i = 0; i < 2000; i++) {
            assertEquals("password" + i, encrypt.decryptWithDecode(encrypt.encryptWithEncode("password" + i)));
        }
        // the signing tool's failure is reported, for a path with a space too
        assertFalse(EncryptUtil.signJar(dir.resolve("my jar.jar").toFile()));

        ClientInfo client = new ClientInfo();
        client.setHost("h");
        client.setPort(8443);
        client.setUseHTTPs(true);
        client.setHostLabel("label, with: marks");
        client.setPassword("not stored");
        // The label, with its comma and colon, must come back unchanged through getStore and load,
        // while the password is left out of the store.
        ClientInfo back = ClientInfo.load(client.getStore());
        assertEquals("h", back.getHost());
        assertEquals(8443, back.getPort());
        assertTrue(back.isUseHTTPs());
        assertEquals("label, with: marks", back.getHostLabel());
        assertNull(back.getPassword());
        // An empty JSON object loads as null rather than as a blank client.
        assertNull(ClientInfo.load("{}"));

        // toString wraps the status name in HTML with a colour chosen per status.
        assertEquals("<html><font color='green'>Up</font></html>", ClientStatus.Up.toString());
        assertEquals("<html><font color='black'>Checking</font></html>", ClientStatus.Checking.toString());
    }
}
