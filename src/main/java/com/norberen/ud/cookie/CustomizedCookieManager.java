/*
 * Extends the standard cookie manager so that responses from the TopazSiteServlet path get a
 * second, hand-made cookie pass after the normal one. put first stores cookies the default way.
 * For matching URIs it then reaches the JDK's private acceptance check by reflection and walks
 * every Set-Cookie and Set-Cookie2 header. Each value is parsed, and missing path, domain and port
 * details are filled in from the request URI. Cookies the check accepts are added straight to this
 * manager's store. Reflection failures are logged, and the cookies from the default pass stay in
 * place.
 */
package com.norberen.ud.cookie;

import com.norberen.ud.LocalClientsManager;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CustomizedCookieManager extends CookieManager {
    private static final String TOPAZ_TOPAZ_SITE_SERVLET = "/topaz/TopazSiteServlet";
    private static final String LWSSO_COOKIE_KEY = "LWSSO_COOKIE_KEY";
    private static Logger logger = LogManager.getLogger(LocalClientsManager.class);

    /**
     * Stores the response cookies as the default CookieManager does and, for TopazSiteServlet responses,
     * additionally parses the Set-Cookie headers and adds the accepted cookies to the cookie store directly.
     *
     * @param uri     cookie URI
     * @param headers HTTP Headers
     * @throws IOException in case io open error
     */
    @Override
    public void put(URI uri, Map<String, List<String>> headers) throws IOException {
        // Runs first so the default handling always happens, even when the reflective pass below
        // fails or the URI does not match.
        super.put(uri, headers);
        try {
            if (uri.toString().contains(TOPAZ_TOPAZ_SITE_SERVLET)) {
                Class cls = Class.forName("java.net.CookieManager");
                // shouldAcceptInternal is a private JDK method, so it must be looked up by
                // reflection and made accessible before it can be invoked.
                Method shouldAcceptInternal = cls.getDeclaredMethod("shouldAcceptInternal", URI.class, HttpCookie.class);
                shouldAcceptInternal.setAccessible(true);
                loopHeaderAndSetCookieToCM(uri, headers, shouldAcceptInternal);
            }
        } catch (ClassNotFoundException | InvocationTargetException | NoSuchMethodException | IllegalAccessException e) {
            // Swallowed on purpose: put still completes normally, with only the cookies the
            // superclass stored.
            logger.warn("Occur exception in the customized logic reason : ", e);
        }
    }

    private void loopHeaderAndSetCookieToCM(URI uri, Map<String, List<String>> headers, Method shouldAcceptInternal) throws IllegalAccessException, InvocationTargetException {
        for (Map.Entry<String, List<String>> headerEntry : headers.entrySet()) {
            String headerKey = headerEntry.getKey();
            if (skipNonSetCookieKey(headerKey)) {
                continue;
            }
            if (headers.get(headerKey) == null || headers.get(headerKey).isEmpty()) {
                for (String headerValue : headers.get(headerKey)) {
                    parseCookieFromString(uri, shouldAcceptInternal, headerValue);
                }
            } else {
                // Non-empty header value lists are handed on here, one list per matching header
                // key.
                dealListTypeCookies(uri, headers, shouldAcceptInternal, headerKey);
            }
        }
    }

    /**
     * Parses each value in order and stops right after the first one that contains
     * LWSSO_COOKIE_KEY, so values after it get no extra pass; for example, with values A,
     * LWSSO_COOKIE_KEY=x and B, B is skipped here but was already handled by super.put.
     */
    private void dealListTypeCookies(URI uri, Map<String, List<String>> headers, Method shouldAcceptInternal, String headerKey) throws IllegalAccessException, InvocationTargetException {
        List cookies = headers.get(headerKey);
        for (Object cookie : cookies) {
            parseCookieFromString(uri, shouldAcceptInternal, cookie.toString());
            if (cookie.toString().contains(LWSSO_COOKIE_KEY)) {
                break;
            }
        }
    }

    private boolean skipNonSetCookieKey(String headerKey) {
        // A null key is skipped, as well as any key other than the two Set-Cookie names, which are
        // compared without regard to case.
        return headerKey == null || !headerKey.equalsIgnoreCase("Set-Cookie2") && !headerKey.equalsIgnoreCase("Set-Cookie");
    }

    /**
     * An IllegalArgumentException or InstantiationException ends the work on this header value
     * silently, so cookies later in the same value are not stored by this pass.
     */
    private void parseCookieFromString(URI uri, Method shouldAcceptInternal, String headerValue) throws IllegalAccessException, InvocationTargetException {
        try {
            List<HttpCookie> cookies = getHttpCookies(uri, headerValue);
            for (HttpCookie cookie : cookies) {
                setPathInfoForCookie(uri, cookie);
                setHostInfoForCookie(uri, cookie);
                String ports = cookie.getPortlist();
                setPortInfoForCookie(uri, shouldAcceptInternal, cookie, ports);
            }
        } catch (IllegalArgumentException | InstantiationException e) {
            // ignore the error
        }
    }


    /**
     * Only fills in a path when the cookie has none; for example, a request path of
     * /topaz/TopazSiteServlet gives /topaz/, and /x gives /.
     */
    private void setPathInfoForCookie(URI uri, HttpCookie cookie) { // Path check
        if (cookie.getPath() == null) {
            // Default path is the directory part of the request URI path
            String path = uri.getPath();
            if (!path.endsWith("/")) {
                int i = path.lastIndexOf('/');
                if (i > 0) {
                    path = path.substring(0, i + 1);
                } else {
                    path = "/";
                }
            }
            cookie.setPath(path);
        }
    }

    /**
     * A null port list means no port restriction, so the cookie goes straight to the acceptance
     * check. When the URI has no explicit port (-1), 443 is used for https and 80 for any other
     * scheme.
     */
    private void setPortInfoForCookie(URI uri, Method shouldAcceptInternal, HttpCookie cookie, String ports) throws IllegalAccessException, InvocationTargetException, InstantiationException {
        if (ports != null) { // Port check
            int port = uri.getPort();
            if (port == -1) {
                port = "https".equals(uri.getScheme()) ? 443 : 80;
            }
            if (ports.isEmpty()) {
                // Empty port list means this should be restricted
                // to the incoming URI port
                cookie.setPortlist("" + port);
                addCookieToCookieManager(uri, shouldAcceptInternal, cookie);
            } else {
                // Only store cookies with a port list
                // IF the URI port is in that list
                setCookiePortInListToCookieManager(uri, shouldAcceptInternal, cookie, ports, port);
            }
        } else {
            addCookieToCookieManager(uri, shouldAcceptInternal, cookie);
        }
    }

    /**
     * Both conditions must hold: the request port is in the cookie's list, and the acceptance
     * check passes.
     */
    private void setCookiePortInListToCookieManager(URI uri, Method shouldAcceptInternal, HttpCookie cookie, String ports, int port) throws IllegalAccessException, InvocationTargetException, InstantiationException {
        // The check runs on a newly created default CookieManager, so it uses that instance's
        // policy rather than any policy set on this one.
        if (isInPortList(ports, port) && (Boolean) shouldAcceptInternal.invoke(CookieManager.class.newInstance(), uri, cookie)) {
            super.getCookieStore().add(uri, cookie);
        }
    }

    private void addCookieToCookieManager(URI uri, Method shouldAcceptInternal, HttpCookie cookie) throws IllegalAccessException, InvocationTargetException, InstantiationException {
        if ((Boolean) shouldAcceptInternal.invoke(CookieManager.class.newInstance(), uri, cookie)) {
            super.getCookieStore().add(uri, cookie);
        }
    }

    /**
     * Only fills in a domain when the cookie has none and the URI has a host; a host without a
     * dot, such as myserver, becomes myserver.local, while a.b.com is used as it is.
     */
    private void setHostInfoForCookie(URI uri, HttpCookie cookie) { // Host check
        if (cookie.getDomain() == null && uri.getHost() != null) {
            String host = uri.getHost();
            StringBuilder hostSB = new StringBuilder(host);
            if (host != null && !host.contains(".")) {
                hostSB.append(".local");
            }
            cookie.setDomain(hostSB.toString());
        }
    }

    /**
     * Never returns null: a header that HttpCookie.parse rejects gives an empty list and a warning
     * log.
     */
    private List<HttpCookie> getHttpCookies(URI uri, String headerValue) {
        List<HttpCookie> cookies;
        try {
            cookies = HttpCookie.parse(headerValue);
        } catch (IllegalArgumentException e) {
            // Bogus header, make an empty list and log the error
            cookies = Collections.emptyList();
            logger.warn("Invalid cookie for " + uri + ": " + headerValue);
        }
        return cookies;
    }


    /*
     * Parses a comma separated list of port numbers
     */
    private static boolean isInPortList(String lst, int port) {
        // Worked example with "80,443" and port 443: "80" does not match, the rest is "443" with
        // no comma left, so the tail parse matches and returns true. If the list begins with a
        // comma, the loop never runs, and the whole string is parsed as one number.
        int i = lst.indexOf(',');
        int val = -1;
        while (i > 0) {
            try {
                val = Integer.parseInt(lst.substring(0, i));
                if (val == port) {
                    return true;
                }
            } catch (NumberFormatException numberFormatException) {
                // If any of the port numbers isn't parseable,
                // we will ignore them
            }
            lst = lst.substring(i + 1);
            i = lst.indexOf(',');
        }
        if (!lst.isEmpty()) {
            try {
                val = Integer.parseInt(lst);
                if (val == port) {
                    return true;
                }
            } catch (NumberFormatException numberFormatException) {
                // An unparseable last entry gives false, while unparseable earlier entries are
                // only skipped.
                return false;
            }
        }
        return false;
    }

}
