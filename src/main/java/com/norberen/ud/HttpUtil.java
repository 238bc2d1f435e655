/*
 * Fetches URL text, sends HTTP requests and reports their headers, body and cookies, and sets up
 * the JVM-wide default HTTPS socket factory. On Windows, trustHTTP(String) calls setProvider first
 * so that BouncyCastle is registered before getKeyManagerFactory asks for a "BC" PKCS12 store.
 * getKeyManagerFactory then copies private-key entries from the Windows-MY store into that empty
 * in-memory store under the LOCAL_CLIENT password. sendRequest clears the default CookieHandler
 * before connecting and installs a fresh CookieManager after the response code is read, and
 * getCookiesAsString reads whatever that shared handler holds.
 */
package com.norberen.ud;

import com.norberen.ud.security.CustomeException;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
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
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HttpUtil {
    public final static String BC_PROVIDER = "BC";
    public final static String PKCS_12 = "PKCS12";
    public final static String LOCAL_CLIENT = "LocalClient";
    /**
     * Becomes true only after the provider is added successfully, so a failed attempt is retried
     * on the next trustHTTP call.
     */
    private static boolean isBcProviderLoaded = false;
    private static Logger logger = LogManager.getLogger(HttpUtil.class);
    /**
     * The separator is "\" on Windows, which makes this true, and "/" elsewhere, which makes it
     * false; the Windows-only key handling below depends on it.
     */
    public static final boolean IS_WIN = !File.separator.equals("/");

    static final String HTTPS_PROTOCOL = "HTTPS";
    static final String HTTP_PROTOCOL = "HTTP";

    private HttpUtil() {
    }


    /**
     * Reads the whole stream in 4096-byte chunks into memory, so the result holds the full
     * response body.
     */
    public static String getText(final String urlString) throws IOException {
        final URL url = new URL(urlString);
        BufferedInputStream is = null;
        ByteArrayOutputStream bos = null;
        try {
            is = new BufferedInputStream(url.openStream());
            final byte[] buffer = new byte[ 4096 ];
            bos = new ByteArrayOutputStream();
            int len;
            while ( ( len = is.read( buffer ) ) != -1 ) {
                bos.write( buffer, 0, len );
            }

            // The bytes are decoded with the platform default charset, not the charset the server
            // declares.
            return new String( bos.toByteArray() );
        } finally {
            IOUtils.closeQuietly( is );
            IOUtils.closeQuietly( bos );
        }
    }


    /**
     * Sets up trust from the default trust store only, with no key managers, so no client
     * certificate is offered; on failure it only logs, and the previous default factory stays in
     * place.
     */
    public static void trustHTTP() {
        setProvider();
        SSLContext ssl = null;
        try {
            ssl = SSLContext.getInstance( "TLS" );
            TrustManager[] tm = getTrustManagers();
            ssl.init( null, tm, null );
            HttpsURLConnection.setDefaultSSLSocketFactory( ssl.getSocketFactory() );
        } catch ( Exception e ) {
            logger.info( "Trust HTTPS failed, reason: ", e );
        }
    }

    public static void trustHTTP(String wantedAlias) {
        logger.info("build ssl context with cert: " + wantedAlias);
        setProvider();
        SSLContext ssl = null;
        try {
            ssl = SSLContext.getInstance("TLS");
            KeyManagerFactory kmf = null;
            // On other systems kmf stays null, and init then gets null key managers, so no client
            // certificate is presented.
            if (IS_WIN) {
                kmf = getKeyManagerFactory(wantedAlias);
            }
            /* Trust managers backed by the platform's default trust store. */
            TrustManager[] tm = getTrustManagers();

            // If getKeyManagerFactory failed it returned null, so the context is still built, just
            // without client keys.
            ssl.init(kmf == null ? null : kmf.getKeyManagers(), tm, null);

            HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
        } catch (Exception e) {
            logger.error("Init SSLContext failed, reason : ", e);
        }
    }

    private static void setProvider() {
        if (IS_WIN && !isBcProviderLoaded) {
            addBCProvider();
        }
    }


    /**
     * Returns null instead of throwing when any step fails, so callers must handle a null factory.
     */
    public static KeyManagerFactory getKeyManagerFactory(String wantedAlias) {
        KeyManagerFactory kmf = null;
        try {
            KeyStore systemKeystore = loadWindowsDefaultKeyStore();
            KeyStore ks = getKeyStore(KeyStore.getInstance(PKCS_12, BC_PROVIDER));
            copyCertificatesToNewKS(systemKeystore, ks, wantedAlias);
            kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            // This password must match the one used in copyCertificatesToNewKS for setKeyEntry, or
            // the keys cannot be recovered.
            kmf.init(ks, LOCAL_CLIENT.toCharArray());
            logger.info("Key Manager initialized");
        } catch (Exception e) {
            logger.error("Init KeyStore failed, reason : ", e);
        }
        return kmf;
    }
    private static void addBCProvider() {
        try {
            logger.info( "Adding BC provider ..." );
            final ClassLoader cl = Thread.currentThread().getContextClassLoader();
            // Loading by name through the context class loader avoids a compile-time dependency,
            // and catching Throwable also covers the class being absent from the classpath.
            final Class bcJCEClass = Class.forName( "org.bouncycastle.jce.provider.BouncyCastleProvider", true, cl );
            final Provider bProvider = (Provider)bcJCEClass.newInstance();
            Security.addProvider(bProvider);
            logger.info( "Added BC provider" );
            isBcProviderLoaded = true;
        } catch ( final Throwable t ) {
            logger.error( "Failed to add BC provider: ", t );
        }
    }

    public static void copyCertificatesToNewKS( KeyStore systemKeystore, KeyStore ks, String wantedAlias )
            throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
        final Enumeration<String> e = systemKeystore.aliases();
        while ( e.hasMoreElements() ) {
            final String alias = e.nextElement();

            final PrivateKey privateKey = (PrivateKey) systemKeystore.getKey( alias, null );
            // Choose from the list of certificates the client will present to a connecting SSL/TLS server
            if ( wantedAlias != null && !alias.equals( wantedAlias ) ) {
                continue;
            }
            if ( privateKey == null ) {
                continue;
            }
            final Certificate[] certificateChain = systemKeystore.getCertificateChain( alias );
            // drop the last certificate of the chain unless it is the only one
            final Certificate[] newCertificateChain = new Certificate[ certificateChain.length > 1 ? certificateChain.length - 1 : 1 ];
            for ( int i = 0; i < newCertificateChain.length; i++ ) {
                newCertificateChain[ i ] = certificateChain[ i ];
            }
            // Entries go in under the LOCAL_CLIENT password, and an alias already in ks is
            // overwritten.
            ks.setKeyEntry( alias, privateKey, LOCAL_CLIENT.toCharArray(), newCertificateChain );
        }
    }

    /**
     * Works for any store type; the same null-stream load is what loadWindowsDefaultKeyStore
     * relies on to open Windows-MY.
     */
    public static KeyStore getKeyStore(KeyStore instance) throws IOException, NoSuchAlgorithmException, CertificateException {
        // use null as the first argument to indicate "no stream"
        // to construct an empty KeyStore instance.
        instance.load( null, null );
        return instance;
    }

    private static TrustManager[] getTrustManagers() {
        try {
            final TrustManagerFactory tmf = TrustManagerFactory.getInstance( TrustManagerFactory.getDefaultAlgorithm() );
            // A null KeyStore makes the factory use the JVM's default trust store.
            tmf.init( (KeyStore) null );
            return tmf.getTrustManagers();
        } catch ( GeneralSecurityException e ) {
            logger.error( "Init TrustManager failed, reason : ", e );
            // null lets SSLContext.init fall back to the installed default trust managers
            return null;
        }
    }

    public static KeyStore loadWindowsDefaultKeyStore() throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException {
        return getKeyStore(KeyStore.getInstance( "Windows-MY" ));
    }

    /**
     * Joins each cookie as "name=value;", so cookies a=1 and b=2 give "a=1;b=2;"; returns "" when
     * no default handler is set.
     */
    public static String getCookiesAsString() throws CustomeException {
        final CookieHandler cookieHandler = CookieHandler.getDefault();
        if (null != cookieHandler) {
            // The default handler is cast to CookieManager, which matches the kind sendRequest
            // installs.
            final List<HttpCookie> cookiesList = ((CookieManager)CookieHandler.getDefault()).getCookieStore().getCookies();
            String cookies = "";
            for (final HttpCookie cookie : cookiesList) {
                cookies += cookie.getName() + "=" + cookie.getValue() + ";";
            }
            return cookies;
        }
        return "";
    }

    /**
     * The returned map always has "Cookies" (possibly empty) and "ResponseCode", has "Location"
     * only when that header is sent, and has "htmlString" only when the body is read;
     * requestPropertys must not be null.
     */
    public static Map<String, List<String>> sendRequest( URL url, String requestMethod, Map<String, String> requestPropertys, boolean isRedirects, String body)
            throws IOException {

        // With no default handler during the exchange, no stored cookies are added automatically,
        // and response cookies are not stored either; callers pass cookies through
        // requestPropertys.
        CookieHandler.setDefault( null );
        Map<String, List<String>> result = new HashMap<String, List<String>>();
        List<String> htmlString = new ArrayList<String>();
        BufferedReader br = null;
        InputStream in = null;

        CookieHandler.setDefault( null );
        final HttpURLConnection conn = (HttpURLConnection)url.openConnection();
        conn.setDoOutput( true );
        conn.setDoInput( true );
        conn.setInstanceFollowRedirects( isRedirects );
        conn.setRequestMethod( requestMethod );
        for ( String key : requestPropertys.keySet() ) {
            conn.setRequestProperty( key, requestPropertys.get( key ) );
        }
        // Only the connect phase is bounded, to 5000 ms; reads have no timeout set here.
        conn.setConnectTimeout( 5000 );
        // The body is written after connect; getOutputStream still works on the open connection.
        conn.connect();

        if (null != body && !body.isEmpty()) {
            // The body is encoded with the platform default charset.
            final OutputStreamWriter out = new OutputStreamWriter(
                    conn.getOutputStream() );
            out.append( body );
            out.flush();
            IOUtils.closeQuietly( out );
        }

        // The raw Set-Cookie header values are returned as they are, not parsed.
        if ( null != conn.getHeaderFields().get( "Set-Cookie" ) ) {
            result.put( "Cookies", conn.getHeaderFields().get( "Set-Cookie" ) );
        } else {
            result.put( "Cookies", new ArrayList<String>() );
        }
        if ( null != conn.getHeaderField( "Location" ) ) {
            result.put( "Location", Arrays.asList( conn.getHeaderField( "Location" ) ) );
        }

        // The status code is read before the body, so it is in the map even when the body cannot
        // be read.
        result.put( "ResponseCode", Arrays.asList( String.valueOf( conn.getResponseCode() ) ) );
        CookieManager cookieManager = new CookieManager();
        cookieManager.setCookiePolicy( CookiePolicy.ACCEPT_ALL );
        // A fresh, empty ACCEPT_ALL manager replaces any earlier one after each request, also
        // when the body below cannot be read.
        CookieHandler.setDefault( cookieManager );

        in = conn.getInputStream();
        // For an error status, getInputStream throws IOException, so the map is not returned.
        br = new BufferedReader( new InputStreamReader( in ) );
        String line;
        // readLine strips line terminators, so each list entry is one line without its newline.
        while ( ( line = br.readLine() ) != null ) {
            htmlString.add( line );
        }
        result.put( "htmlString", htmlString );
        IOUtils.closeQuietly( br );
        IOUtils.closeQuietly( in );
        return result;
    }
}
