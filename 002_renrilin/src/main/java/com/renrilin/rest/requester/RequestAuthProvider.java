/*
 * As a functional interface, providers can be lambdas that change the request or the context.
 */
package com.renrilin.rest.requester;

import org.apache.hc.core5.http.HttpRequest;

/**
 * Adds authentication to a request, either as a header on the request or in the context's headers.
 */
@FunctionalInterface
public interface RequestAuthProvider
{
	void addAuthentication(IRequestContext context, HttpRequest request);
}
