/*
 * Builds a Basic Authorization value from the Base64 of the UTF-8 text username:password, so solo
 * with an empty password becomes solo:.
 */
package com.renrilin.net;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class BasicAuthUtils {

    public static String toAuthorizationHeader(String username, String password) {
        String credentials = username + ":" + password;
        return "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
    }
}
