/*
 * Starts the local client: sets the log directory, applies extra system properties, loads a JSON
 * map of string parameters, prepares process-wide networking, then hands the connection settings
 * and parameters to LocalAppletShell.startApp. A static block must run before main asks log4j for
 * a logger, and setCustomConfiguration must run before any later System.getProperty read so that
 * its overrides take effect. If the parameters file is missing, only an error is logged; an I/O
 * error while reading it exits with -1, and any failure after reading is logged and ends main.
 */
package com.norberen.ud;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.norberen.ud.util.BCFipsClassLoader;
import com.norberen.ud.util.FIPSClasspathFixer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.net.Authenticator;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.security.Provider;
import java.security.Security;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AppletRunner {

    private static final String DEFAULT_BASE_DIRECTORY_WINDOWS = "C:\\Temp";
    private static final String DEFAULT_BASE_DIRECTORY_OTHER_PLATFORMS = "Temp";

    static {
        try {
            String APP_HOME_PATH = new File(".").getCanonicalPath();
            String LOG_PATH = APP_HOME_PATH + "/runtime/log";

            System.setProperty("log.file.path", LOG_PATH);
        } catch (IOException e1) {
            e1.printStackTrace();
        }
    }


    public static void main(String[] args) {
        Logger logger = LogManager.getLogger(AppletRunner.class);
        // Runs first so that properties it sets, such as norberen.host or norberen.port, are seen
        // by every read below.
        setCustomConfiguration(logger);
        LocalAppletShell localAppletShell = new LocalAppletShell();
        Map<String,String> parameters = new HashMap<>();
        // An unset norberen.conflocation concatenates as the text "null", giving a relative path
        // that usually does not exist.
        String filePath = System.getProperty("norberen.conflocation") + File.separator + Consts.PARAMETERS_FILE;
        if (new File(filePath).exists()) {
            try (Reader reader = new FileReader(filePath)) {
                Gson gson = new Gson();
                parameters = gson.fromJson(reader, new TypeToken<Map<String, String>>() {}.getType());
            } catch (FileNotFoundException e) {
                logger.error(e);
                System.exit(-1);
            } catch (IOException e) {
                logger.error(e);
                System.exit(-1);
            }
            String wantedCertAlias = null;
            try {
                wantedCertAlias = System.getProperty("norberen.wantedCertAlias");
                // The provider is added only when the key is present and its value parses as true,
                // for example "-isFipsMode": "TRUE"; any other value skips it.
                if(parameters.containsKey("-isFipsMode") && Boolean.parseBoolean(parameters.get("-isFipsMode"))) {
                    addBCFipsProvider(logger);
                }
                HttpUtil.trustHTTP(wantedCertAlias);
                CookieManager cookieManager = new CookieManager();
                // The default handler applies to every HttpURLConnection in the JVM, so cookies
                // set by the server are stored and resent on later requests.
                cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
                CookieHandler.setDefault(cookieManager);
                if(Boolean.parseBoolean(System.getProperty("norberen.baenabled"))){
                    Authenticator.setDefault(new Authenticator (){
                        protected PasswordAuthentication getPasswordAuthentication(){
                            // The password is read from the environment on each challenge rather
                            // than kept in a field.
                            return new PasswordAuthentication(System.getProperty("norberen.bausername"), System.getenv("NORBEREN_BAPASSWORD").toCharArray());
                        }});
                }
                // String.valueOf turns a missing property into the text "null" instead of
                // throwing.
                String host = String.valueOf(System.getProperty("norberen.host"));
                logger.info("host:"+host);
                String protocol = String.valueOf(System.getProperty("norberen.protocol"));
                logger.info("protocol "+ protocol);
                // A missing or non-numeric port throws NumberFormatException, which the Throwable
                // catch below logs before main returns.
                int port = Integer.parseInt(System.getProperty("norberen.port"));
                logger.info("port "+ port );
                String context = System.getProperty("norberen.context");
                logger.info("context "+ context);
                String cookies = System.getProperty("norberen.cookies");
                // cookie values carry the session, so only their presence is logged
                logger.info("cookies "+ (cookies == null ? "null" : "<hidden>"));

                localAppletShell.startApp(host, protocol, port, context, cookies, parameters);
            } catch (Throwable t) {
                logger.error("AppletRunner: unhandled exception, Local client would stop: ", t);
            }
        } else {
            logger.error("Could not find " + filePath);
        }
    }

    static void addBCFipsProvider(Logger logger) {
        try {
            logger.info("Adding BC-FIPS provider ...");
            FIPSClasspathFixer cpFixer = new FIPSClasspathFixer();
            URL[] urls = new URL[0];
            // With an empty URL list, this loader can find the provider only after the fixer has
            // added the jars, which is why the class is loaded afterwards.
            BCFipsClassLoader bcCl = new BCFipsClassLoader(urls, ClassLoader.getSystemClassLoader());
            cpFixer.setBcfipsClassLoader(bcCl);
            cpFixer.addBCFipsJarsToClassPath(logger);

            // Loading through bcCl, not the system loader, lets the class resolve from the added
            // jars.
            Class bcFipsJCEClass = Class.forName("org.bouncycastle.jcajce.provider.BouncyCastleFipsProvider", true, bcCl);
            Provider bcFipsProvider = (Provider)bcFipsJCEClass.newInstance();
            Security.insertProviderAt(bcFipsProvider, 0);
            logger.info("Added BC-FIPS provider");
        } catch (Throwable t) {
            // Failures are logged and swallowed, so startup continues without the provider.
            logger.error("Failed to add BC-FIPS provider: ", t);
        }
    }

    public static void setCustomConfiguration(Logger logger){
        String customConfig = System.getProperty("customConfiguration");
        if(customConfig != null && !customConfig.isEmpty()){
            // Entries are separated by single spaces and the value is split at the first "=" only;
            // "a=b c d=e=f" sets a to "b" and d to "e=f", and skips "c".
            String[] customConfigArray = customConfig.split(" ");
            for (String s : customConfigArray) {
                if (!s.contains("=")) {
                    continue;
                }
                String key = s.split("=", 2)[0];
                String value = s.split("=", 2)[1];
                System.setProperty(key,value);
                logger.info("set custom configuration:" + key + "=" + value);
            }
        }
    }
}
