/*
 * Callback that lets callers configure a connection before it connects.
 */
package com.norberen.ud.security;

import java.net.URLConnection;

public interface TaskBeforeConnect {
	public abstract void connectionSet(URLConnection urlConn);
}
