/*
 * Builds HTTP request cookie headers by joining a browser-supplied value with cookies saved from
 * earlier server responses. put hands response headers to the internal CookieManager, and get
 * later reads what it stored for the same URI, so cookies appear in get only after a matching put.
 * The protected browser hooks print to standard output and can be overridden.
 */
package sun.plugin2.main.client;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.URI;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PluginCookieSelector extends CookieHandler {
	CookieManager cm = new CookieManager();

	@Override
	public Map<String, List<String>> get(URI uri,
			Map<String, List<String>> requestHeaders) throws IOException {
		Map<String, List<String>> map = new HashMap<>();
		String cookieFromBrowser = getCookieFromBrowser(uri.toURL());
		// with the cookies the server set through put
		for (String stored : cm.get(uri, requestHeaders).getOrDefault("Cookie", Collections.emptyList())) {
			// Joins with the cookie header separator: one stored cookie "a=1" turns the browser
			// value v into "v; a=1".
			cookieFromBrowser += "; " + stored;
		}
		map.put("Cookie", Collections.singletonList(cookieFromBrowser));
		// Both header names carry the same combined string.
		map.put("Cookie2", Collections.singletonList(cookieFromBrowser));
		return map;
	}

	@Override
	public void put(URI uri, Map<String, List<String>> responseHeaders)
			throws IOException {
		cm.put(uri, responseHeaders);
	}

	protected void setCookieInBrowser(URL url, String cookie) {
		System.out.println(url + "," + cookie);
	}

	// Returns a fixed cookie value rather than querying a browser.
	protected String getCookieFromBrowser(URL url) {
		System.out.println("Get cookie");
		return "CmdbSessionID=XXXXXX";
	}
}
