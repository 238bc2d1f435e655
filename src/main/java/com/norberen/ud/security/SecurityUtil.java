/*
 * Opens URL connections and, for HTTPS, decides whether to accept the server's certificate chain
 * before handing the connection back. openURLConnection checks a per-host cache of approved leaf
 * public keys, then calls checkCertificateWithUI, which runs checkCertificate (expiry, PKIX
 * validation against a trust store, host name match) and asks the user through Swing dialogs when
 * trust or host checks fail. A full-validation flag, read once at class load from an SSL
 * properties file, adds key-usage and CRL revocation checks and turns those failures into hard
 * errors. The properties, JDK trust store, CRLs and approved keys are cached in static fields
 * shared by all callers.
 */
package com.norberen.ud.security;

import com.norberen.ud.Consts;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.cert.CRL;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXParameters;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.security.auth.x500.X500Principal;
import javax.swing.JOptionPane;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import sun.security.util.HostnameChecker;

public class SecurityUtil {
	private static Logger logger = LogManager.getLogger(SecurityUtil.class);
	/**
	 * Request header that carries the locale passed to openURLConnection.
	 */
	final static String ACCEPT_LANGUAGE = "Accept-Language";


	/**
	 * When true, trust and host failures become hard errors, and PKIX validation also requires key
	 * usage and checks revocation.
	 */
	private static boolean isFullValidation = false;
	/**
	 * Object identifier for the server-authentication extended key usage, required of the target
	 * certificate under full validation.
	 */
	private static final String  EXTENDED_KEY_SERVER_AUTHENTICATION = "1.3.6.1.5.5.7.3.1";
	/**
	 * Filled by loadCRL on its first successful call and reused after that.
	 */
	private static Collection<CRL> crls = null;
	/**
	 * Cached SSL properties; stays null if loading failed, so each later call retries the read.
	 */
	private static Properties sslProperties = null;
	public static final String IS_FULL_VALIDATION_PROP = "javax.net.ssl.isFullValidation";
	/**
	 * Key whose value lists CRL file paths separated by semicolons.
	 */
	public static final String CRL_FILE_PATH = "java.security.cert.CRL";
	
	/**
	 * JDK cacerts store, loaded on first need and then reused.
	 */
	private static KeyStore trustStore = null;

	
	private static Set<PublicKey> approvedPubKeys = new HashSet<>();

	/**
	 * Leaf public keys approved for each host, either because they passed the checks or because
	 * the user chose to continue; kept only for the life of the process.
	 */
	private static Map<String, Set<PublicKey>> approvedPubKeysByHost = new HashMap<>();

	static {
		initIsFullValidation();
	}

    /**
     * Copies the array into a list because CertificateFactory builds a CertPath only from a List;
     * order is kept, with the server's own certificate first.
     */
    private static void validateCertificateChainAgainstTrustStore(Certificate[] certChain, String trustStorePass) throws CertificateException {
        List<Certificate> certList = new ArrayList<>();
        for (Certificate cert : certChain) {
            certList.add(cert);
        }
        validateCertificateChainAgainstTrustStore(certList, trustStorePass);
    }
    private static void validateCertificateChainAgainstTrustStore(List<Certificate> certList, String trustStorePass) throws CertificateException {
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        CertPath certPath = cf.generateCertPath(certList);
        validateCertPathAgainstTrustStore(certPath, trustStorePass);
    }

    /**
     * Uses the default CertPathValidator type (PKIX); any failure, including trust store or CRL
     * loading errors, is rethrown as a CertificateException carrying the original cause.
     */
    private static void validateCertPathAgainstTrustStore(CertPath certPath, String trustStorePass) throws CertificateException {
		try {
			PKIXParameters params;
			if (isFullValidation){
				X509CertSelector x509CertSelector = new X509CertSelector();
				// Key usage bits follow X.509 order (digitalSignature, nonRepudiation,
				// keyEncipherment), so index 2 requires keyEncipherment on the target certificate.
				x509CertSelector.setKeyUsage(new boolean[]{false, false, true});
				HashSet extendedKeyUsage = new HashSet();
				extendedKeyUsage.add(EXTENDED_KEY_SERVER_AUTHENTICATION);
				x509CertSelector.setExtendedKeyUsage(extendedKeyUsage);

				params = new PKIXBuilderParameters(getTrustStore(trustStorePass), x509CertSelector);
				// Supplies the locally configured CRLs so revocation checking can find them.
				params.addCertStore(
                        CertStore.getInstance("Collection", new CollectionCertStoreParameters(loadCRL())));
				params.setRevocationEnabled(true);
			}else{
                params = new PKIXParameters(getTrustStore(trustStorePass));
				// Here only the chain and its anchor in the trust store are checked, not
				// revocation.
				params.setRevocationEnabled(false);
			}

			CertPathValidator cpv = CertPathValidator.getInstance(CertPathValidator.getDefaultType());
			cpv.validate(certPath, params);
		} catch (Exception ex) {
			throw new CertificateException(ex.getMessage(),ex);
		}
	}
	
	/**
	 * Returns true after logging a warning when the chain fails validation; under full validation
	 * the failure is logged and rethrown with a fixed message.
	 */
	private static boolean isCertificateNotTrusted(Certificate[] certChain, String trustStorePass) throws CertificateException {
		try {
			validateCertificateChainAgainstTrustStore(certChain, trustStorePass);
            return false;
		} catch (CertificateException ex) {
			if (isFullValidation){
				logger.error(ex.getMessage());
				throw new CertificateException("The certificate does not comply with the Common Criteria (CC) standards.");
			}
			logger.warn(ex.getMessage());
			return true;
		}
	}
	
	
	/**
	 * Only X.509 certificates are checked against the current time, and other types count as in
	 * date; both expired and not-yet-valid give true.
	 */
	private static boolean isCertificateOutOfDate(Certificate cert){
		if (cert instanceof X509Certificate) {
			X509Certificate x509Cert = (X509Certificate)cert;
			try {
				x509Cert.checkValidity();
				return false;
			} catch (CertificateExpiredException cex) {
				return true;
			} catch (CertificateNotYetValidException cnex) {
				return true;
			}

		} else {
			return false;
		}
	}

	
	/**
	 * Matches host against the certificate under TLS name rules; a mismatch returns true, or
	 * throws under full validation. Non-X.509 certificates are never reported as mismatched.
	 */
	private static boolean isCertificateAddressMismatched (Certificate cert, String host) throws CertificateException{
		if (cert instanceof X509Certificate) {
		    try {
			    X509Certificate x509Cert = (X509Certificate)cert;
				HostnameChecker hostnameChecker = HostnameChecker.getInstance(HostnameChecker.TYPE_TLS);
			    hostnameChecker.match(host, x509Cert); 
			    return false;
		    } catch (CertificateException e){
				if (isFullValidation){
					logger.error(e.getMessage());
					throw new CertificateException("The certificate does not comply with the Common Criteria (CC) standards.");
				}
		    	logger.warn(e.getMessage());
		    	return true;
		    }
		} 
		return false;
	}
	
	private static String getHostName(X500Principal principal) {
	    String hostName = "";
	    String name = principal.getName();
	    if (name != null) {
	        int start = name.toUpperCase().indexOf("CN=");
	        if (start != -1) {
	            int end = name.indexOf(",", start);
	            if (end != -1) {
	                hostName = name.substring(start + 3, end);
	            } else {
	                hostName = name.substring(start + 3);
	            }
	        }
	    }
	    return hostName;
	}

    /**
     * When a password is given and the client trust store file exists in the program data folder,
     * that file is opened as a BCFKS store through the BCFIPS provider on every call, without
     * caching. Otherwise the JDK cacerts store is loaded once and reused.
     */
    private static KeyStore getTrustStore(String trustStorePass) throws FileNotFoundException, KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException, NoSuchProviderException {
		File clientTrustStore = new File(Consts.programDataPath, Consts.TRUSTSTORE_FILE);
		if (null != trustStorePass && clientTrustStore.exists()) {
			try (InputStream in = new FileInputStream(clientTrustStore)) {
				KeyStore ks = KeyStore.getInstance("BCFKS", "BCFIPS");
				ks.load(in, trustStorePass.toCharArray());
				return ks;
			}
		}
        if (null == trustStore) {
            trustStore = loadTrustStore(trustStorePass);
        }
        return trustStore;
    }

	private static KeyStore loadTrustStore(String trustStorePass) throws FileNotFoundException, KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException, NoSuchProviderException {
		String javahome = System.getProperty("java.home");
		System.out.println("javahome = " + javahome);
		InputStream fin = null;
		try {
			fin = new FileInputStream(javahome + File.separator +
			        "lib" + File.separator +  "security" + File.separator + "cacerts");
			KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
			ks.load(fin, null);
			return ks;
		} finally {
			SecurityUtil.closeQuietly(fin);
		}
	}
	
	private static boolean isApprovedPubKey(PublicKey pubKey){
	    return approvedPubKeys.contains(pubKey);
	}
	
	private static void addApprovedPubKey(PublicKey pubKey) {
	    approvedPubKeys.add(pubKey);
	}

	private static boolean isApprovedPubKey(String host, PublicKey pubKey) {
	    Set<PublicKey> keys = approvedPubKeysByHost.get(host);
	    return keys != null && keys.contains(pubKey);
	}

	private static void addApprovedPubKey(String host, PublicKey pubKey) {
	    approvedPubKeysByHost.computeIfAbsent(host, k -> new HashSet<>()).add(pubKey);
	}

	/**
	 * Lets task configure the connection, sends the locale as Accept-Language, then connects.
	 * Plain HTTP returns at once. For HTTPS, a leaf key already approved for this host skips all
	 * checks; otherwise an accepted chain has its key remembered, so later calls to the same host
	 * skip the checks and dialogs.
	 */
	public static synchronized URLConnection openURLConnection(URL url, TaskBeforeConnect task, String locale, String Type,
			String trustStorePass) throws CertificateException, IOException, SSLPeerUnverifiedException {
		HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
		if (task != null) {
			task.connectionSet(urlConn);
		}
		// Turns a tag such as en_US into the en-US form used in the header.
		if (null != locale && !"".equals(locale)) {
			locale = locale.replace("_", "-");
			urlConn.setRequestProperty(ACCEPT_LANGUAGE, locale);
		}
		// Connecting first is required, since getServerCertificates throws until the handshake has
		// happened.
		urlConn.connect();

		if (!(urlConn instanceof HttpsURLConnection)) {
			return urlConn;
		}

		Certificate[] certChain = ((HttpsURLConnection) urlConn).getServerCertificates();

		// An HTTPS server that sends no certificates is rejected outright.
		if (certChain != null && certChain.length != 0) {
			// Approval is tracked by the leaf's public key, so a renewed certificate with the same
			// key stays approved for that host.
			Certificate cert = certChain[0];
			if (isApprovedPubKey(url.getHost(), cert.getPublicKey())){
				return urlConn;
			}
			
			if (checkCertificateWithUI(certChain, url.getHost(), trustStorePass)) {
				addApprovedPubKey(url.getHost(), cert.getPublicKey());
				return urlConn;
			}else{
                throw new CertificateException("Certificate validate failed!");
            }
		} else {
			throw new CertificateException("This Https site: "+url.getHost() +" doesn't provide certificate");
		}		
	}

	/**
	 * Passes a null locale, so no Accept-Language header is set.
	 */
	public static synchronized URLConnection openURLConnection(URL url, TaskBeforeConnect task,String trustStorePass)
			throws CertificateException, IOException, SSLPeerUnverifiedException {
		return openURLConnection(url, task, null, "", trustStorePass);
	}

	/**
	 * Returns true when every check passed or the user chose Continue; a hard failure shows an
	 * error dialog and returns false. The modal dialogs block the calling thread.
	 */
	private static boolean checkCertificateWithUI(Certificate[] certChain, final String host, String trustStorePass)
			 {
		logger.info("Validate certificate...");
        String message = null;
        try {
            message = checkCertificate(certChain, host, trustStorePass);
        } catch (CertificateException cex) {
            logger.error(cex.getMessage());
            JOptionPane.showMessageDialog(null, cex.getMessage(),
                    "Error",
                    JOptionPane.ERROR_MESSAGE);
            return false;
        }
        
		if (message != null) {
			Object[] options = { "Continue", "Cancel" };
			message = message + "\nDo you want to continue?";

			int answer = JOptionPane.showOptionDialog(null, message, "Warning", JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE, null, 
					options, options[1]);
			// Index 0 is Continue; choosing Cancel, or closing the dialog (which returns -1),
			// refuses the certificate.
			if (answer != 0) {
				return false;
			}
			System.out.println("User approved the certificates.");
		} else {
			System.out.println("Validate certificates success.");
		}
		return true;
	}

	/**
	 * Returns null when the chain is trusted and matches host, or warning text naming each failed
	 * check. It throws when the leaf is out of date, or under full validation when either check
	 * fails. Expiry is tested first, so an expired certificate never reaches the Continue prompt.
	 */
	private static String checkCertificate(Certificate[] certChain, final String host, String trustStorePass)
			 throws CertificateException {
        Certificate cert = certChain[0];
        boolean outofDate = isCertificateOutOfDate(cert);

        if (outofDate) {
        	throw new CertificateException("The security certificate presented by this website is out of date and cannot be used!");
        } 
   
        // Both checks run even when the first fails, so one message can report both problems.
        boolean notTrusted = isCertificateNotTrusted(certChain, trustStorePass);       
        boolean addressMismatched = isCertificateAddressMismatched(cert, host);

		if (notTrusted || addressMismatched) {
			// For a self-signed certificate issued for another name, both lines are added, and the
			// caller then appends the Continue question.
			String message = "";
			if (notTrusted) {
				message += "The security certificate presented by this website was not issued by a trusted certificate authority.\n";
			}
			if (addressMismatched) {
				message += "The security certificate presented by this website was issued for a different website's address.\n";
			}
			return message;
		}
		return null;
	}
	   
	/**
	 * Unreadable properties leave full validation off. When the key is absent, false is written to
	 * the file and also set on the cached object, so the following read gives false.
	 */
	private static void initIsFullValidation() {

		Properties sslProperties = getSSLProperties();
		if(sslProperties == null) {
			isFullValidation =false;
		}else {
			if(sslProperties.getProperty(IS_FULL_VALIDATION_PROP) == null) {
				initSSLPropertiesFile(IS_FULL_VALIDATION_PROP, "false");
			}
			isFullValidation = getBooleanValue(sslProperties.getProperty(IS_FULL_VALIDATION_PROP),false);
		}    

	}

	/**
	 * Sets the key on the cached properties and stores all of them back to the SSL properties
	 * file; an IOException is logged as a warning and not rethrown.
	 */
	private static void initSSLPropertiesFile(String key, String value) {
		Properties sslProperties = getSSLProperties();
		sslProperties.setProperty(key, value);
		try {
			try (OutputStream fos = new FileOutputStream(Consts.programDataPath + File.separator + Consts.SSL_PROPS_FILE)) {
				sslProperties.store(fos, null);
			}
		}catch(IOException e) {
			logger.warn("init ssl.properties file failed");
		}
	}

    /**
     * Null gives defaultValue; any other text is true only if it equals true ignoring case, so yes
     * gives false.
     */
    public static boolean getBooleanValue(String value,boolean defaultValue) {
		try {
			if(value == null) return defaultValue;
			return Boolean.valueOf(value);
		}catch (MissingResourceException mre) {
			return defaultValue;
		}	
	}


	private static Properties getSSLProperties() {
		if(sslProperties == null) {
			sslProperties = getSSLPropertiesFromConfig();
		}
		return sslProperties;
	}

	/**
	 * Creates an empty file when none exists, so a first run loads no properties instead of
	 * failing; returns null on any IOException.
	 */
	private static Properties getSSLPropertiesFromConfig() {
		Properties sslProperties = new Properties();
		try {
			File sslFile = new File(Consts.programDataPath + File.separator + Consts.SSL_PROPS_FILE);
			if(!sslFile.exists()) {
				sslFile.createNewFile();
			}
			FileInputStream fis = new FileInputStream(Consts.programDataPath + File.separator  + Consts.SSL_PROPS_FILE);
			sslProperties.load(fis);
			closeQuietly(fis);
			return sslProperties;
		} catch (IOException e) {
			logger.error("failed loading ssl properties", e);
		}
		return null;
	}

	/**
	 * Synchronized so concurrent first calls do not parse the files twice. Each path from
	 * getCrlPaths is parsed as one X.509 CRL, and a read or parse error propagates to the caller.
	 * Callers get a read-only view of the cache.
	 */
	public synchronized static Collection<CRL> loadCRL() throws Exception{
		if(null == crls) {
			// cached only once every file has been read
			List<CRL> loaded = new ArrayList<>();
			List<String> crlPaths = getCrlPaths();
			for(String crlPath : crlPaths) {
				FileInputStream fis = new FileInputStream(crlPath);
				CertificateFactory cf = CertificateFactory.getInstance("X.509");
				try {
					loaded.add(cf.generateCRL(fis));
				} finally {
					closeQuietly(fis);
				}
			}
			crls = loaded;
		}

		return Collections.unmodifiableCollection(crls);
	}
	
    /**
     * Splits the configured value on semicolons, trims each entry and keeps only paths that can be
     * read. For example, a.crl; b.crl gives a.crl and b.crl when both are readable. A missing key
     * gives an empty list.
     */
    public static List<String> getCrlPaths() {
    	Properties sslProperties = getSSLProperties();
    	if(null == sslProperties) {
    		initSSLPropertiesFile(CRL_FILE_PATH, "");
    		return new ArrayList<>();
    	}
   		String crlFilePath = sslProperties.getProperty(CRL_FILE_PATH);
   		if(null == crlFilePath) {
    		return new ArrayList<>();
    	}
    		
    	List<String> paths = new LinkedList<>(); 
    	
    	for (String path : crlFilePath.split(";")) {
    		if (path != null && !path.isEmpty()) {
    			path = path.trim();
    			File f = new File(path);
    			if (f.canRead())
    				paths.add(path);
    			else
    				logger.warn("The following path will not be included in local CRLs list: " + path + " because it can't be read!");
    		}
    	}
    	return paths;
    }

    /**
     * Close errors are printed and swallowed, so cleanup does not replace an exception already
     * being thrown.
     */
    private static void closeQuietly(InputStream in) {
        if (in != null) {
        	try {
	            in.close();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
        }
    }
}
