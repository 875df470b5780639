/*
 * Exposes a username; implementers need provide nothing else.
 */
package com.renrilin.user;

public interface IUsernamed {

    String getUsername();
}
