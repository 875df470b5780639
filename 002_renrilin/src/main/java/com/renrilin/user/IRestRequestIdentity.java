/*
 * Supplies the complete Authorization header value for a request identity.
 */
package com.renrilin.user;

public interface IRestRequestIdentity {

    /**
     * @return the whole value of the Authorization header for this identity
     */
    String httpAuthorizationHeader();
}
