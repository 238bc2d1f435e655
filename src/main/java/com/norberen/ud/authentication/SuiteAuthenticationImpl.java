/*
 * Logs a user in to the suite and the UCMDB UI through a chain of HTTP requests, choosing between
 * a JSON login against the IDM API and a SAML form login. loginAuthentication follows the
 * login-page redirects, works out the tenant and the user type, and then hands off to one of two
 * helpers. Each helper leaves its final response map and cookies in a shared ResponseResults. The
 * UCMDB UI is then opened with the collected cookies. The helpers also share one request-header
 * map, and most of them clear and refill it before each request. Responses are maps keyed
 * "Location", "Cookies", "ResponseCode" and "htmlString", and small regex helpers pull URLs, input
 * names, ids and values out of the returned HTML text.
 */
package com.norberen.ud.authentication;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.norberen.ud.ClientInfo;
import com.norberen.ud.ClientUtil;
import com.norberen.ud.HttpUtil;
import com.norberen.ud.LocalClient;
import com.norberen.ud.model.ResponseResults;
import com.norberen.ud.security.CustomeException;
import com.norberen.ud.security.SecurityUtil;
import com.norberen.ud.security.TaskBeforeConnect;
import com.norberen.ud.util.RequestUrlUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds no per-login state: everything a login needs lives in locals and in the ResponseResults
 * passed between the private methods.
 */
public class SuiteAuthenticationImpl implements LoginAuthentication{
	private static Logger logger = LogManager.getLogger(SuiteAuthenticationImpl.class);
	
	/**
	 * Matched as an exact substring of the SAML login response body to spot rejected credentials,
	 * so it must match the page's wording character for character.
	 */
	private static final String AUTHENTICATION_FAIL_FOR_SAML_USER_ID_PW_INCORRECT = "Incorrect user ID or password. Type the correct user ID and password, and try again.";
	private static final String AUTHENTICATION_FAIL_FOR_SAML_PW_EXPIRED = "Your password has expired. Type your updated password and try again.";
	private static final String COOKIE = "Cookie";
	private static final String USERNAME = "username";
	private static final String PW = "password";

	/**
	 * Charset name passed to URLEncoder.encode for every form field built here.
	 */
	private static final String UTF_8 = "utf-8";

	@Override
	public String loginAuthentication(String userName, String password, ClientInfo clientInfo) throws IOException, CustomeException {
		String suiteCookies;
		boolean isSAML = false;
		// A "CMS" type selects the platform path, which affects the login page URL and where the
		// final UCMDB URL comes from.
		boolean isITOMPlatform = "CMS".equals(clientInfo.getUCMDBType());
		// Accepts every cookie; it is only fed the final UCMDB response headers.
		CookieManager cm = new CookieManager();
		cm.setCookiePolicy(CookiePolicy.ACCEPT_ALL);

		//Get suite login request URL
		URL url = RequestUrlUtil.getSuiteLoginPageUrl(clientInfo, isITOMPlatform);

		//Send first request to suite login URL
		Map<String, List<String>> results = HttpUtil.sendRequest(url, "GET", new HashMap<>(), false, null);


		// One header map reused by every request below; helpers clear and refill it, so its
		// contents depend on which request ran last.
		Map<String, String> requestPropertys = new HashMap<>();
		ResponseResults responseResults = new ResponseResults();

		//If the first response redirects to the splash screen, accept the splash screen and request again.
		String splashScreenCookie = "";
		// The first response must carry a Location header, because get(0) is read without a check.
		if (results.get("Location").get(0).contains("splashScreen")) {
			splashScreenCookie = LocalClient.SPLASH_SCREEN_COOKIE;
			// Cookies from the first response are joined with the splash-screen cookie, and the
			// repeated request replaces results.
			requestPropertys.put(COOKIE, ClientUtil.cookielistToString(results.get("Cookies")) + splashScreenCookie);
			results = HttpUtil.sendRequest(url, "GET", requestPropertys, false, null);
		}

		//Get second URL from response Location to obtain the tenant name
		String location = results.get("Location").get(0);

		URL locationUrl = new URL(location);
		// The tenant name is read from the query string of the redirect target, and it is later
		// sent in the IDM JSON bodies.
		String tenantName = LocalClient.getTenantName(locationUrl.getQuery());

		//Send request to redirect URL to get saml request
		requestPropertys.clear();
		// Clearing drops the splash cookie here, so only cookies from the latest response go to
		// the redirect target.
		requestPropertys.put(COOKIE, ClientUtil.cookielistToString(results.get("Cookies")));

		results = HttpUtil.sendRequest(locationUrl, "GET", requestPropertys, false, null);
		// Seeds suiteCookies; cookies from a further 302 hop are appended to it below.
		suiteCookies = ClientUtil.cookielistToString(results.get("Cookies"));

		if ("302".equals(String.valueOf(results.get("ResponseCode").get(0)))) {
			location = results.get("Location").get(0);
			
			// A redirect target that contains "saml" marks the login as SAML unless the tryLocal
			// check below decides otherwise.
			if(null != location && location.contains("saml")){
				isSAML = true;
			}
			
			// sendCommonRequest keeps the Cookie header set above and adds the cookies from this
			// 302 response.
			results = sendCommonRequest(results, requestPropertys, location, "GET");

			suiteCookies += ClientUtil.cookielistToString(results.get("Cookies"));
		}

		// The helpers read the cookies and location URL from here, and they overwrite both with
		// their own results.
		responseResults.setSuiteCookies(suiteCookies);
		responseResults.setLocationUrl(locationUrl);

		//Judge SAML user
		if (location != null && location.contains("tryLocal=true")) {
			//Send request to determine user type through API
			results = sendPostRequestToJudgeUserTypes(userName, clientInfo, requestPropertys, location, tenantName, suiteCookies);

			//Analyze whether it is a SAML user
			isSAML = results.containsKey("htmlString") && results.get("htmlString") != null && results.get("htmlString").get(0).contains("saml");

			if (isSAML) {
				//Parse and get the redirected URL
				String determineUserTypeApiResponse = results.get("htmlString").get(0);
				// The API response must be JSON with returnUri.return_uri; if either is missing,
				// an exception is thrown before any login is attempted.
				JsonObject obj = new Gson().fromJson(determineUserTypeApiResponse, JsonObject.class);
				String redirectPath = obj.get("returnUri").getAsJsonObject().get("return_uri").getAsString();

				//Get saml log-in page URL
				locationUrl = new URL(redirectPath);
				// The headers still hold the Cookie and JSON Content-Type left by
				// sendPostRequestToJudgeUserTypes.
				results = HttpUtil.sendRequest(locationUrl, "GET", requestPropertys, false, null);
				//Parse the html content to obtain the location of the new request and get the html content for form authentication
				getSAMLLoginPageHTMLContent(results, requestPropertys, responseResults);

				doSAMLAuthenticationViaIDM(userName, password, requestPropertys, responseResults);
			} else {
				doAuthenticationViaIDMApi(userName, password, clientInfo, requestPropertys, responseResults, tenantName);
			}
		} else if(isSAML){
			getSAMLLoginPageHTMLContent(results, requestPropertys, responseResults);
			doSAMLAuthenticationViaIDM(userName, password, requestPropertys, responseResults);
		}else {
			//Send authentication request to IDM by call IDM Api
			doAuthenticationViaIDMApi(userName, password, clientInfo, requestPropertys, responseResults, tenantName);
		}

		// Whichever branch ran has stored its final response and cookies in responseResults.
		results = responseResults.getResults();
		logger.info("Response result is : " + results.get("htmlString"));
		suiteCookies = responseResults.getSuiteCookies();

		// On the platform, the UCMDB URL comes from the SAML Location header or from the return
		// URL in the HTML; otherwise a fixed login_page.jsp on the client host is used, together
		// with the splash cookie.
		if(isITOMPlatform)
			url = getUCMDBLoginUrl(results, isSAML);
		else {
			url = new URL(String.format("%s://%s:%d/ucmdb-ui/login_page.jsp", clientInfo.getProtocol(),
					clientInfo.getHost(), clientInfo.getPort()));
			splashScreenCookie = LocalClient.SPLASH_SCREEN_COOKIE;
		}
		// Copied into a final local so that the anonymous callback below can capture it.
		String finalCookies = suiteCookies + splashScreenCookie;
		try {
			// The callback sets headers on the connection before it connects; Accept-Language
			// turns a locale like "en_US" into "en-US", and the connect timeout is 5000 ms.
			HttpURLConnection connection = (HttpURLConnection) SecurityUtil.openURLConnection(url, new TaskBeforeConnect() {
				@Override
				public void connectionSet(URLConnection conn) {
					conn.setRequestProperty("Cookie", finalCookies);
					conn.setRequestProperty("Accept-Language", clientInfo.getLanguage().replace("_", "-"));
					conn.setConnectTimeout(5000);
				}
			}, clientInfo.getTrustStorePassword());
			connection.connect();
			// Records the UCMDB response headers in the local cookie manager.
			cm.put(url.toURI(), connection.getHeaderFields());
		} catch (Exception e) {
			logger.error("Error occurred while open the UCMDB UI with session cookies.");
			logger.error("Error occurred while open the UCMDB UI with url : " + url);
			logger.error("Error occurred while open the UCMDB UI due to : ", e);
			throw new CustomeException("Authentication failed.");
		}
		// splashScreenCookie is still empty here unless the splash screen appeared or the
		// non-platform branch ran.
		return HttpUtil.getCookiesAsString() + splashScreenCookie;
	}

	private void getSAMLLoginPageHTMLContent(Map<String, List<String>> results, Map<String, String> requestPropertys, ResponseResults responseResults) throws IOException {
		if ("200".equals(String.valueOf(results.get("ResponseCode").get(0)))) {
			// The markup must contain this exact form opening tag, because index [1] throws when
			// the split finds no match.
			String[] formContent = String.join("",results.get("htmlString")).split("<form action=\"")[1].split("\" method=\"post\">");

			//Get location of the request content
			String location = formContent[0];

			//Get redirect URL
			URL locationUrl = new URL(location);

			String[] inputHiddenString = formContent[1].split("<input type=\"hidden\" name=\"")[1].split("\" value=\"");
			String inputName = inputHiddenString[0];
			// The value ends at this exact trailer, whitespace runs included, so a change in the
			// page's markup breaks the parse.
			String value = inputHiddenString[1].split("\"/>            </div>            <noscript>")[0];

			String body = inputName + "=" + URLEncoder.encode(value, "UTF-8");

			//Call send request to idm sso service
			requestPropertys.clear();
			requestPropertys.put(COOKIE, ClientUtil.cookielistToString(results.get("Cookies")));
			requestPropertys.put("Content-Type", "application/x-www-form-urlencoded");

			results = HttpUtil.sendRequest(locationUrl, "POST", requestPropertys, false, body);

			responseResults.setResults(results);
			responseResults.setLocationUrl(locationUrl);
		}
		else if ("302".equals(String.valueOf(results.get("ResponseCode").get(0)))) {
			URL locationUrl = new URL(results.get("Location").get(0));
			requestPropertys.clear();
			// This branch sends no Cookie header, only a form Content-Type on a GET.
			requestPropertys.put("Content-Type", "application/x-www-form-urlencoded");

			results = HttpUtil.sendRequest(locationUrl, "GET", requestPropertys, false, null);
			responseResults.setResults(results);
			responseResults.setLocationUrl(locationUrl);
		}
	}

	/**
	 * Posts the credentials to the SAML identity provider's login form, follows the result to the
	 * page that carries the SAML response, and relays that page's inputs to the suite, replacing
	 * both results and suiteCookies in responseResults.
	 */
	private void doSAMLAuthenticationViaIDM(String userName, String password, Map<String, String> requestPropertys,
											ResponseResults responseResults) throws IOException, CustomeException {
		StringBuilder body = new StringBuilder();
		boolean isMFSAMLIDP = false;
		URL locationUrl = responseResults.getLocationUrl();
		Map<String, List<String>> results = responseResults.getResults();

		String htmlContent = String.join("",results.get("htmlString"));
		String samlFormActionUrl = getSAMLFormActionUrl(htmlContent);
		// The form action is taken as a path on the login page's protocol and host, and any port
		// in locationUrl is not carried over.
		String postURI = locationUrl.getProtocol() + "://" + locationUrl.getHost() + samlFormActionUrl;

		//some MF SAML IDP does not have username, password in first request.
		if(!htmlContent.contains(USERNAME) && !htmlContent.contains(PW)) {
			isMFSAMLIDP = true;
			requestPropertys.clear();
			requestPropertys.put("Content-Type", "text/html;charset=UTF-8");
			requestPropertys.put("Connection", "keep-alive");
			requestPropertys.put(COOKIE, ClientUtil.cookielistToString(results.get("Cookies")));

			results = sendCommonRequest(results, requestPropertys, postURI, "POST");
			htmlContent = String.join("",results.get("htmlString"));
			samlFormActionUrl = getSAMLFormActionUrl(htmlContent);
			postURI = samlFormActionUrl;
		}

		getLoginInRequestBody(userName, password, body, results);

		locationUrl = new URL(postURI);
		// On the extra-request path, the Cookie header built by sendCommonRequest is kept for the
		// credential POST.
		if(!isMFSAMLIDP) {
			requestPropertys.clear();
			requestPropertys.put(COOKIE, ClientUtil.cookielistToString(results.get("Cookies")));
		}

		requestPropertys.put("Content-Type", "application/x-www-form-urlencoded");
		requestPropertys.put("Connection", "keep-alive");

		results = HttpUtil.sendRequest(locationUrl, "POST", requestPropertys, false, body.toString());

		// Both failures are detected only from the response text, and both raise the same generic
		// exception after logging the specific message.
		if(null != results.get("htmlString") && String.join("",results.get("htmlString")).contains(AUTHENTICATION_FAIL_FOR_SAML_USER_ID_PW_INCORRECT)) {
			logger.info(AUTHENTICATION_FAIL_FOR_SAML_USER_ID_PW_INCORRECT);
			throw new CustomeException("Authentication failed.");
		}
		if(null != results.get("htmlString") && String.join("",results.get("htmlString")).contains(AUTHENTICATION_FAIL_FOR_SAML_PW_EXPIRED)) {
			logger.info(AUTHENTICATION_FAIL_FOR_SAML_PW_EXPIRED);
			throw new CustomeException("Authentication failed.");
		}

		// This kind of provider redirects through a script assignment in the page, while the
		// others use the Location header.
		String location = isMFSAMLIDP ? getWindowLocationHref(String.join("",results.get("htmlString"))) :results.get("Location").get(0);
		results = sendCommonRequest(results, requestPropertys, location, "GET");

		StringBuilder samlRequestData = new StringBuilder();

		String samlURI = getSAMLFormActionUrl(String.join("",results.get("htmlString")));
		locationUrl = new URL(samlURI);

		// Each line containing "<input" adds name=value, joined by "&"; for example, lines with
		// name="SAMLA" value="x" and name="SAMLB" value="y" give "SAMLA=x&SAMLB=y". A line with no
		// value attribute throws from requireNonNull.
		for (String htmlLine : results.get("htmlString")) {
			if (htmlLine.contains("<input")) {
				samlRequestData.append(samlRequestData.length() == 0 ? "" : "&");
				samlRequestData.append(getSAMLResponseInputName(htmlLine)).append("=").append(URLEncoder.encode(Objects.requireNonNull(getInputValue(htmlLine)), UTF_8));
			}
		}

		requestPropertys.clear();
		// The relay POST carries the suite cookies collected before the IdP login, not the IdP's
		// cookies.
		requestPropertys.put(COOKIE, responseResults.getSuiteCookies());
		requestPropertys.put("Connection", "keep-alive");
		requestPropertys.put("Content-Type", "application/x-www-form-urlencoded");

		results = HttpUtil.sendRequest(locationUrl, "POST", requestPropertys, false, samlRequestData.toString());

		// Replaces the stored suite cookies with only the cookies from this final response.
		String suiteCookies = ClientUtil.cookielistToString(results.get("Cookies"));

		responseResults.setResults(results);
		responseResults.setSuiteCookies(suiteCookies);
	}

	/**
	 * Appends name=encodedValue to body for each "<input" line whose lowercased id contains
	 * "username" or "password", and stops once both have been found. For example,
	 * id="loginUsername" name="u" lowercases to "loginusername" and adds "u=<encoded user>".
	 * Inputs that lack an id or a name are skipped.
	 */
	private void getLoginInRequestBody(String userName, String password, StringBuilder body, Map<String, List<String>> results) throws UnsupportedEncodingException {
		List<String> inputParamsList = new ArrayList<>();
		List<String> htmlStringList = results.get("htmlString");
		for (String htmlLine : htmlStringList) {
			if (htmlLine.contains("<input")) {
				inputParamsList.add(htmlLine);
			}
		}

		boolean hasUserName = false;
		boolean hasPW = false;
		for (String inputLine : inputParamsList) {
			String inputName = getInputName(inputLine);
			String inputId = getInputId(inputLine);
			if (StringUtils.isNotBlank(inputId) && StringUtils.isNotBlank(inputName)) {
				if (inputId.toLowerCase(Locale.getDefault()).contains(USERNAME)) {
					// append returns the same builder, so the caller's body receives every field.
					body = body.length() == 0 ? body : body.append("&");
					body.append(inputName).append("=").append(URLEncoder.encode(userName, UTF_8));
					hasUserName = true;
				}
				if (inputId.toLowerCase(Locale.getDefault()).contains(PW)) {
					body = body.length() == 0 ? body : body.append("&");
					body.append(inputName).append("=").append(URLEncoder.encode(password, UTF_8));
					hasPW = true;
				}
			}
			if (hasPW && hasUserName) {
				break;
			}
		}
	}

	private String getSAMLFormActionUrl(String htmlContent) {
		// The lazy non-whitespace group stops at the first closing quote; only the first action in
		// the text is returned, and null when there is none.
		Pattern samlActionPattern = Pattern.compile("action=\"(\\S*?)\"");
		Matcher samlActionMatcher = samlActionPattern.matcher(htmlContent);
		if (samlActionMatcher.find()) {
			return samlActionMatcher.group(1);
		}
		return null;
	}

	private String getInputName(String inputLine) {
		Pattern inputNamePattern = Pattern.compile("name=\"(\\S*?)\"");
		Matcher inputNameMatcher = inputNamePattern.matcher(inputLine);
		if (inputNameMatcher.find()) {
			return inputNameMatcher.group(1);
		}
		return null;
	}

	private String getSAMLResponseInputName(String inputLine) {
		// Only names that start with "SAML" match, so any other input yields null here.
		Pattern inputNamePattern = Pattern.compile("name=\"(SAML\\S*?)\"");
		Matcher inputNameMatcher = inputNamePattern.matcher(inputLine);
		if (inputNameMatcher.find()) {
			return inputNameMatcher.group(1);
		}
		return null;
	}

	private String getInputValue(String inputLine) {
		Pattern inputValuePattern = Pattern.compile("value=\"(\\S*?)\"");
		Matcher inputValueMatcher = inputValuePattern.matcher(inputLine);
		if (inputValueMatcher.find()) {
			return inputValueMatcher.group(1);
		}
		return null;
	}

	private String getInputId(String inputLine) {
		Pattern inputIdPattern = Pattern.compile("id=\"(\\S*?)\"");
		Matcher inputIdMatcher = inputIdPattern.matcher(inputLine);
		if (inputIdMatcher.find()) {
			return inputIdMatcher.group(1);
		}
		return null;
	}

	private String getWindowLocationHref(String inputLine) {
		// Matches only a single-quoted href; the unescaped dots match any character.
		Pattern windowLocationHrefPattern = Pattern.compile("window.location.href='(\\S*?)'");
		Matcher windowLocationHrefMatcher = windowLocationHrefPattern.matcher(inputLine);
		if (windowLocationHrefMatcher.find()) {
			return windowLocationHrefMatcher.group(1);
		}
		return null;
	}

	/**
	 * Posts {tenantName, passwordCredentials{username, password}} as JSON to the IDM authenticate
	 * endpoint on the host of the stored location URL, using the client's protocol and port 443
	 * when the URL gives no port. It then stores the response and its cookies.
	 */
	private void doAuthenticationViaIDMApi(String userName, String password, ClientInfo clientInfo,
											Map<String, String> requestPropertys, ResponseResults responseResults, String tenantName) throws IOException {
		//Specify host and port
		URL locationURL = responseResults.getLocationUrl();
		int authenticatePort = locationURL.getPort() == -1 ? 443 : locationURL.getPort();
		URL url = new URL(String.format("%s://%s:%d/idm-service/idm/v0/api/public/authenticate", clientInfo.getProtocol(),
				locationURL.getHost(), authenticatePort));

		//Request IDM API authentication
		JsonObject passwordCredentials = new JsonObject();
		passwordCredentials.addProperty("username", userName);
		passwordCredentials.addProperty("password", password);
		JsonObject bodyJson = new JsonObject();
		bodyJson.addProperty("tenantName", tenantName);
		bodyJson.add("passwordCredentials", passwordCredentials);
		String body = bodyJson.toString();
		requestPropertys.clear();
		requestPropertys.put(COOKIE, responseResults.getSuiteCookies());
		requestPropertys.put("Content-Type", "application/json;charset=utf-8");
		requestPropertys.put("keep-alive", "application/json, text/plain, */*");

		Map<String, List<String>> results = HttpUtil.sendRequest(url, "POST", requestPropertys, true, body);
		String suiteCookies = ClientUtil.cookielistToString(results.get("Cookies"));

		responseResults.setResults(results);
		responseResults.setSuiteCookies(suiteCookies);
	}

	/**
	 * Sends only the username, plus the redirect URL as "token", to the localUser endpoint; the
	 * caller checks the JSON in htmlString for "saml". The header map is not cleared, so headers
	 * set earlier remain.
	 */
	private Map<String, List<String>> sendPostRequestToJudgeUserTypes(String userName, ClientInfo clientInfo,
																	  Map<String, String> requestPropertys, String location, String tenantName, String suiteCookies)
			throws IOException {
		//Specify host and port
		URL locationURL = new URL(location);
		int authenticatePort = locationURL.getPort() == -1 ? 443 : locationURL.getPort();
		URL url = new URL(String.format("%s://%s:%d/idm-service/idm/v0/api/public/authenticate/localUser", clientInfo.getProtocol(),
				locationURL.getHost(), authenticatePort));

		//Send request to get user type.
		JsonObject passwordCredentials = new JsonObject();
		passwordCredentials.addProperty("username", userName);
		JsonObject bodyJson = new JsonObject();
		bodyJson.addProperty("tenantName", tenantName);
		bodyJson.addProperty("token", location);
		bodyJson.add("passwordCredentials", passwordCredentials);
		String body = bodyJson.toString();
		requestPropertys.put(COOKIE, suiteCookies);
		requestPropertys.put("Content-Type", "application/json;charset=utf-8");

		Map<String, List<String>> results = HttpUtil.sendRequest(url, "POST", requestPropertys, true, body);

		return results;
	}

	/**
	 * Builds the Cookie header as the previous Cookie header followed by the cookies of the given
	 * response, then sends a request with no body; the caller's results map is not modified.
	 */
	private Map<String, List<String>> sendCommonRequest(Map<String, List<String>> results, Map<String, String> requestPropertys, String location, String requestType) throws IOException {
		URL locationUrl = new URL(location);
		String previousCookies = requestPropertys.get(COOKIE);

		requestPropertys.clear();
		requestPropertys.put("Connection", "keep-alive");
		requestPropertys.put(COOKIE, previousCookies +
				ClientUtil.cookielistToString(results.get("Cookies")));

		results = HttpUtil.sendRequest(locationUrl, requestType, requestPropertys, false, null);
		return results;
	}

	/**
	 * For SAML the URL is the Location header of the final response; otherwise LocalClient
	 * extracts a return URL from the response HTML.
	 */
	private URL getUCMDBLoginUrl(Map<String, List<String>> results, boolean isSAML) throws MalformedURLException {
		URL url;
		if(isSAML){
			url = new URL(results.get("Location").get(0));
		}else{
			url = new URL(LocalClient.getReturnUrl(results.get("htmlString")));
		}
		return url;
	}
}
