/*
 * Declares an empty public interface with no methods.
 */
package com.renrilin.rest.requester;

public interface IRestRequesterFactory
{
}
