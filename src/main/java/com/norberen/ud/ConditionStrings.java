/*
 * Reads the lines of a login or applet HTML page and turns them into a login outcome or extracted
 * values. parseHtml runs checkSystem on each line in turn and stops at the first line that yields
 * a state other than STATE_SUCCESS. checkSystem tries, in order: master key, password change,
 * license status, system readiness, UI server and authentication messages. The license check keeps
 * the static licenseWarning flag between lines, and parseHtml clears it at the end. The other
 * public methods locate a marker line and read values from it or from lines at fixed offsets after
 * it, returning maps or a ParseResult.
 */
package com.norberen.ud;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ConditionStrings {

	// login error
	public static final String MASTER_KEY_NOT_SET = "var masterKeySet = \"false\"";
	/**
	 * Each marker ends with .length, so it matches only where the message text is followed by that
	 * property access in the page script.
	 */
	public static final String LOGIN_FAILS = "\"Authentication failed.\".length";
	public static final String LOGIN_FAILS_2 = "\"Authentication failed, wrong username or password\".length";
	public static final String EXECCEED_MAX_NUMBER_OF_SESSIONS = "has exceeded the maximum number of login sessions.\".length";
	public static final String NOT_AUTHORIZED_TO_INTERFACE = "You are not authorized to access the UCMDB user interface.\".length";
	public static final String NOT_AUTHORIZED_TO_ANY_MODULES = "You are not authorized to access any of the UCMDB user interface modules.\".length";
	public static final String LOCKED = "minutes due to several failed attempts.\".length";
	public static final String SYSTEMNOTREADY = "changeState(STATE_SYSTEMNOTREADY)";
	public static final String IFTRUE = "if(true)";
	public static final String UI_SERVER_NOT_STARTED = "changeState(STATE_UI_SERVER_NOT_STARTED)";
	public static final String UISERVERUP = "if(\"UP\"!=\"UP\")";
	
	//licenses
	public static final String LICENSE = "var licenseStatus == ";
	public static final String LICENSEWELL = "var licenseStatus = \"well\"";
	public static final String LICENSEEXPIRE = "var licenseStatus = \"expired\"";
	public static final String LICENSERESTRICTED = "var licenseStatus = \"restricted\"";
	public static final String LICENSEWARNINGSTATUS = "var licenseStatus = \"warning\"";
	public static final String LICENSEWARNING = "CMDB license will expire in fewer than";
	public static final String LICENSESOMEEXPIRING = "var licenseStatus = \"someExpiring\"";
	public static final String LICENSERISK = "var licenseStatus = \"risk\"";
	public static final String LICENSENOTCOMPLIANT = "var licenseStatus = \"notCompliant\"";
	public static final String LICENSEUNKNOWN = "var licenseStatus = \"unknown\"";
    
    // customer ids
    public static final String CUSTOMERID = "option id=\"customer";
    public static final String OPTION = "</option>";
    
    public static final String LDAPSERVERID = "option id=\"ldapServer";
    /**
     * Group 1 captures the digits right after ldapServer, for example "3" from <option
     * id="ldapServer3"; it may capture nothing.
     */
    public static final String LDAPPATTERN1 = "<option id=\"ldapServer(\\d*?)\"";
	public static final String LDAPPATTERN2 = "value=\"(\\S*?)\">";
    
    /**
     * Set when a line declares the warning license status, so that a later line carrying the
     * expiry sentence returns STATE_LICENSE_WARNING; the status line must come before the sentence
     * line.
     */
    public static boolean licenseWarning = false;
	public static List<String> licenseStrings = Arrays.asList(LICENSEWELL,
															  LICENSEEXPIRE, 
															  LICENSERESTRICTED,
															  LICENSESOMEEXPIRING,
															  LICENSERISK,
															  LICENSENOTCOMPLIANT,
															  LICENSEUNKNOWN,
															  LICENSEWARNINGSTATUS);
	public static Map<List<String>, LoginStates> map = new HashMap<>();
	private static Logger logger = LogManager.getLogger(ConditionStrings.class);

	public static ParseResult parseHtml(List<String> html) {
		return ConditionStrings.parseHtml(html, true);
	}

	/**
	 * When checkLicense is false, the mapping from license status to error states is skipped, but
	 * a line with the LICENSE text that is not in licenseStrings still gives STATE_LICENSE_ERROR.
	 */
	public static ParseResult parseHtml(List<String> html, boolean checkLicense) {
		logger.info("Start parsing html: ");
		logger.info(html.toString());
		ParseResult result = new ParseResult();
		LoginStates states = LoginStates.STATE_SUCCESS;
		// The neighbour checks look lines up in this copy by value, so a repeated line resolves to
		// its first occurrence.
		List<String> htmlcopy = new LinkedList<>(html);
		for (String line : html) {
			if (LoginStates.STATE_SUCCESS != (states = ConditionStrings.checkSystem(line, states, htmlcopy, checkLicense))) {
				break;
			}
		}
		
		result.setStates(states);
		licenseWarning = false;
		return result;
	}
	
	/**
	 * The incoming states value is not read; it is overwritten by the license and authentication
	 * checks, and the first failing check decides the result.
	 */
	public static LoginStates checkSystem(String line, LoginStates states, List<String> htmlcopy, boolean checkLicense) {
		if (!checkMasterkey(line)) {
			return LoginStates.STATE_MASTER_KEY_NOT_SET;
		}
		
		Pattern ChangePass = Pattern.compile("Default or expired password detected. Please change your password.");
		Matcher m  = ChangePass.matcher(line);
		if (m.find( )) {
			return LoginStates.STATE_CHANGE_PASS;
		}
		
		if (!checkMasterkey(line)) {
			return LoginStates.STATE_MASTER_KEY_NOT_SET;
		}
		
		if (line.contains(LICENSE)) {
			// This is whole-line equality, so a line containing the LICENSE text counts as an
			// error unless it is exactly one of the listed status declarations.
			if (!licenseStrings.contains(line)) {
				return LoginStates.STATE_LICENSE_ERROR;
			}
		}
		
		if (checkLicense && LoginStates.STATE_SUCCESS != (states = checkLicense(line))) {
			return states;
		}
		
		if (!checkSystemReady(line, htmlcopy)) {
			return LoginStates.STATE_SYSTEMNOTREADY;
		}
		
		if (!checkUIServer(line, htmlcopy)) {
			return LoginStates.STATE_UI_SERVER_NOT_STARTED;
		}
		
		if (LoginStates.STATE_SUCCESS != (states = checkPreAuthentication(line))) {
			return states;
		}
		return states;
	}

	public static boolean checkMasterkey(String line) {
		if (line.contains(MASTER_KEY_NOT_SET)) {
			return false;
		}
		return true;
	}
	
	/**
	 * Returns false only when the line with the not-ready state change comes directly after a line
	 * containing if(true).
	 */
	public static boolean checkSystemReady(String line, List<String> htmlcopy) {
		if (line.contains(SYSTEMNOTREADY)) {
			int pos = htmlcopy.indexOf(line);
			if (-1 != pos) {
				if (htmlcopy.get(pos - 1).contains(IFTRUE)) {
					return false;
				}
			}
		}
		return true;
	}
	
	/**
	 * The reverse of checkSystemReady: the state change counts as failure unless the line before
	 * it holds the UP comparison.
	 */
	public static boolean checkUIServer(String line, List<String> htmlcopy) {
		if (line.contains(UI_SERVER_NOT_STARTED)) {
			int pos = htmlcopy.indexOf(line);
			if (-1 != pos) {
				if (!htmlcopy.get(pos - 1).contains(UISERVERUP)) {
					return false;
				}
			}
		}
		return true;
	}
	

	private static LoginStates checkPreAuthentication(String line) {
		if (line.contains(LOGIN_FAILS) || line.contains(LOGIN_FAILS_2)) {
			return LoginStates.STATE_LOGIN_FAILS;
		}
		if (line.contains(EXECCEED_MAX_NUMBER_OF_SESSIONS)) {
			Pattern pattern = Pattern.compile("User .+ has exceeded the maximum number of login sessions.");
			Matcher matcher = pattern.matcher(line);
			if (matcher.find()) {
				// The matched sentence, such as "User x has exceeded the maximum number of login
				// sessions.", is stored through setMessage on the returned constant; if the
				// pattern misses, the later checks run.
				LoginStates.STATE_EXECCEED_MAX_NUMBER_OF_SESSIONS.setMessage(matcher.group(0));
				return LoginStates.STATE_EXECCEED_MAX_NUMBER_OF_SESSIONS;
			}
		}
		if (line.contains(NOT_AUTHORIZED_TO_INTERFACE)) {
			return LoginStates.STATE_NOT_AUTHORIZED_TO_INTERFACE;
		}
		if (line.contains(NOT_AUTHORIZED_TO_ANY_MODULES)) {
			return LoginStates.STATE_NOT_AUTHORIZED_TO_ANY_MODULES;
		}
		
		if (line.contains(LOCKED)) {
			Pattern pattern = Pattern.compile("This user is locked out for another .+ minutes due to several failed attempts.");
			Matcher matcher = pattern.matcher(line);
			if (matcher.find()) {
				LoginStates.STATE_LOCKED.setMessage(matcher.group(0));
				return LoginStates.STATE_LOCKED;
			}
		}
		return LoginStates.STATE_SUCCESS;
	}
	
	private static LoginStates checkLicense(String line) {
		if (line.contains(LICENSEEXPIRE)) {
			return LoginStates.STATE_LICENSE_EXPIRED;
		}
		if (line.contains(LICENSERESTRICTED)) {
			return LoginStates.STATE_LOGIN_RESTRICTED_BY_LICENSES;
		}
		// An unknown license status is reported as the system not being ready, not as a license
		// error.
		if (line.contains(LICENSEUNKNOWN)) {
			return LoginStates.STATE_SYSTEMNOTREADY;
		}
		if (line.contains(LICENSENOTCOMPLIANT)) {
			return LoginStates.STATE_OUT_OF_COMPLIANCE;
		}
		if (line.contains(LICENSEWARNINGSTATUS)) {
			licenseWarning = true;
		}
		if (licenseWarning && line.contains(LICENSEWARNING)) {
			Pattern pattern = Pattern.compile("The .+ CMDB license will expire in fewer than .+ days.");
			Matcher matcher = pattern.matcher(line);
			if (matcher.find()) {
				LoginStates.STATE_LICENSE_WARNING.setMessage(matcher.group(0));
			}
			// Returned even when the sentence pattern does not match; in that case setMessage is
			// not called.
			return LoginStates.STATE_LICENSE_WARNING;
		}
		return LoginStates.STATE_SUCCESS;
	}

	public static Map<String, String> getCustomerIds(List<String> htmls) {
		
		String id;
		String description;
		String idString;
		
		Map<String, String> customerIds = new LinkedHashMap<>();
		for (String line : htmls) {
			if (line.contains(CUSTOMERID)) {
				// Picks the layout by looking four lines ahead: if that line does not close the
				// option, the id is at +4 and the description at +5, otherwise they are at +2 and
				// +3.
				String line4 = htmls.get(htmls.indexOf(line) + 4);
				if (!line4.contains(OPTION)) {
					idString = line4.trim();
					// Drops the first six and the last character of the trimmed line; a
					// 10-character line yields characters 6 through 8.
					id = idString.substring(6, idString.length() - 1);
					description = htmls.get(htmls.indexOf(line) + 5).trim();
					
				} else {
					idString = htmls.get(htmls.indexOf(line) + 2).trim();
					id = idString.substring(6, idString.length() - 1);
					description = htmls.get(htmls.indexOf(line) + 3).trim();
				}
				
				// A repeated id overwrites the earlier description but keeps its first position in
				// the LinkedHashMap.
				customerIds.put(id, description);
			}		
		}
		return customerIds;

	}
	
	public static Map<String, String> getLDAPServerIds (List<String> htmls) {
		Map<String, String> LDAPServerIds = new LinkedHashMap<>();
		String id;
		String value;

		for (String line : htmls) {
			if (line.contains(LDAPSERVERID)) {
				id = null;
				value = null;
				Pattern pattern, pattern2;
				Matcher matcher, matcher2;
				
				pattern = Pattern.compile(LDAPPATTERN1);
				matcher = pattern.matcher(line);
				if (matcher.find()) {
					id = matcher.group(1);
				}
				
				// The value is read from the line right after the option line, and the entry is
				// stored only if both the id and the value are non-empty.
				String line2 = htmls.get(htmls.indexOf(line) + 1);
				pattern2 = Pattern.compile(LDAPPATTERN2);
				matcher2 = pattern2.matcher(line2);
				if (matcher2.find()) {
					value = matcher2.group(1);
				}
				
				if (null != id && null != value && !id.isEmpty() && !value.isEmpty()) {
					LDAPServerIds.put(id, value);
				}
			}	
		}
		return LDAPServerIds;
	}
	
	/**
	 * Only the first "Select LDAP Domain" block is read, because the loop breaks after handing its
	 * index to getLdapListOfAPM.
	 */
	public static Map<String, String> getLDAPServerIdsOfAPM(List<String> htmls) {
		Map<String, String> ldapServerIds = new LinkedHashMap<>();
		int idxOfLine = 0;
		for (String line : htmls) {
			if(meetLdapStartTagOfAPM(line)) {
				getLdapListOfAPM(htmls, idxOfLine, ldapServerIds);
				break;
			}
			idxOfLine++;
		}
		
		return ldapServerIds;
	}

	private static boolean meetLdapStartTagOfAPM(String line) {
		return line.contains("Select LDAP Domain");
	}

	/**
	 * Walks forward from the line after the start marker until a line containing </ul>, parsing
	 * each line that calls assignLDAP.
	 */
	private static void getLdapListOfAPM(List<String> htmls, int idxOfLine, Map<String, String> ldapServerIds) {
		String line = null;
		int currentIdx = idxOfLine + 1;
		while (null != (line = htmls.get(currentIdx))) {
			line = line.trim();
			if(meetLdapEndTagOfAPM(line)) {
				break;
			}
			else if (meetLdapOptionOfAPM(line)) {
				Matcher matcher = getLdapOptionValueRegexMatcher(line);
				parseLdapInfoOfAPM(matcher, ldapServerIds);
			}
			currentIdx++;
		}
	}

	private static void parseLdapInfoOfAPM(Matcher matcher, Map<String, String> LDAPServerIds) {
		if (matcher.find() && matcher.groupCount() > 1) {
			String key = matcher.group(1);
			String value = matcher.group(2);
			LDAPServerIds.put(key, value);
		}
	}

	private static Matcher getLdapOptionValueRegexMatcher(String line) {
		// Group 1 is the assignLDAP argument and group 2 is the link text: <li><a
		// onclick="assignLDAP('7');">corp</a></li> gives key "7" and value "corp".
		Pattern pattern = Pattern.compile("<li><a onclick\\=\"assignLDAP\\('(\\S*?)'\\);\">(\\S*?)</a></li>");
		return pattern.matcher(line);
	}

	private static boolean meetLdapOptionOfAPM(String line) {
		return line.contains("assignLDAP");
	}

	private static boolean meetLdapEndTagOfAPM(String line) {
		return line.contains("</ul>");
	}

	/**
	 * Every line goes to all four extractors, so a marker that appears more than once leaves the
	 * values from its last occurrence in parseResult.
	 */
	public static ParseResult parseAppletHtml(List<String> htmlSrc) {
		ParseResult parseResult = new ParseResult();
		for (String line : htmlSrc) {
				getProductInfo(line, htmlSrc, parseResult);
				getCustomer(line, htmlSrc, parseResult);
				getUser(line, htmlSrc, parseResult);
				getLicense(line, htmlSrc, parseResult);
	    }
	    return parseResult;
	}

	public static void getProductInfo(String line, List<String> htmlSrc, ParseResult parseResult) {
		if (line.contains("<td class=\"logo\"")) {
			int pos = htmlSrc.indexOf(line);

			int i = 1;
			String targetLine = null;

			// Stops at the first following line containing <span; if there is none, targetLine is
			// left as the last line of the page.
			while ((pos + i) < htmlSrc.size()) {
				targetLine = htmlSrc.get(pos + i);
				if (targetLine.contains("<span")) {
					break;
				}
				i = i + 1;
			}
			
			if (null == targetLine || !targetLine.contains("</span>")) {
				parseResult.setProductInfo("");
				return;
			}

			// Takes the text between the first '>' in the line and </span>, so <span
			// class="x">Name</span> gives "Name".
			int start = targetLine.indexOf(">");
			int end = targetLine.indexOf("</span>");
			targetLine = targetLine.substring(start + 1, end);
			parseResult.setProductInfo(targetLine);
			return;

		}

	}

	public static void getUser(String line, List<String> htmlSrc, ParseResult parseResult) {
		
		if (line.contains("<td class=\"user_customer\"")) {
			int pos = htmlSrc.indexOf(line);
			// The user is the line right after the user_customer cell, while getCustomer reads the
			// third line after the same cell.
			String targetLine = htmlSrc.get(pos + 1);
			targetLine = targetLine.trim();
			parseResult.setUserInfo(targetLine);
		}
	}

	public static void getCustomer(String line, List<String> htmlSrc, ParseResult parseResult) {

		if (line.contains("<td class=\"user_customer\"")) {
			int pos = htmlSrc.indexOf(line);
			String targetLine = htmlSrc.get(pos + 3);
			targetLine = targetLine.trim();
			parseResult.setCustomerInfo(targetLine);
		}
	}

	public static void getLicense(String line, List<String> htmlSrc, ParseResult parseResult) {

		if (line.contains("License status:")) {
			int pos = htmlSrc.indexOf(line);
			String targetLine = htmlSrc.get(pos + 1);
			// Keeps the text between the first '>' and </span> on the next line and prefixes it
			// with "License status: ".
			int start = targetLine.indexOf(">");
			int end = targetLine.indexOf("</span>");
			targetLine = targetLine.substring(start + 1, end);
			targetLine = "License status: " + targetLine.trim();
			parseResult.setLicenseInfo(targetLine);
		}
	}
}
