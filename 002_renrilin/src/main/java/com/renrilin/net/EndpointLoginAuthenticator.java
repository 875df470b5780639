/*
 * Produces the full Authorization value for endpoint login: the signed token is encoded as UTF-8,
 * then Base64, and prefixed with Endpoint and a space. Only the date may be left to default; the
 * GUID and key come from the caller, and each call builds its own Mac.
 */
package com.renrilin.net;

import com.renrilin.exception.DebugRuntimeException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.HexFormat;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Builds an endpoint token that proves the login key without sending it: the token is
 * computerGuid:authDate:signature, where the signature is the lowercase hex HmacSHA256 of
 * computerGuid:authDate keyed with the login key.
 */
public class EndpointLoginAuthenticator {
    private static final String ALGORITHM = "HmacSHA256";

    /**
     * @param authDate epoch milliseconds, or null for now
     */
    public String toAuthorizationHeader(long computerGuid, String loginKey, Long authDate) {
        // For example, GUID 1234 with date 1700000000000 signs 1234:1700000000000; with a null
        // date two calls give different tokens.
        long date = authDate == null ? System.currentTimeMillis() : authDate;
        String message = computerGuid + ":" + date;
        String token = message + ":" + sign(message, loginKey);
        return "Endpoint " + Base64.getEncoder().encodeToString(token.getBytes(StandardCharsets.UTF_8));
    }

    private String sign(String message, String loginKey) {
        try {
            Mac mac = Mac.getInstance(ALGORITHM);
            mac.init(new SecretKeySpec(loginKey.getBytes(StandardCharsets.UTF_8), ALGORITHM));
            // HexFormat.of() writes two lowercase characters per byte, so the 32-byte HmacSHA256
            // result becomes 64 hex characters.
            return HexFormat.of().formatHex(mac.doFinal(message.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new DebugRuntimeException("Unable to sign the endpoint token", e);
        }
    }
}
