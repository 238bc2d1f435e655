/*
 * Contract for a login strategy that takes credentials and server details and returns a session
 * string.
 */
package com.norberen.ud.authentication;

import com.norberen.ud.ClientInfo;
import com.norberen.ud.security.CustomeException;

import java.io.IOException;

public interface LoginAuthentication {

    String loginAuthentication(String userName, String password, ClientInfo clientInfo) throws IOException, CustomeException;
}
