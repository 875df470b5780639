/*
 * Contract for running a prepared Apache request with its context and serializer, plus the HTTP
 * methods that builders may use.
 */
package com.renrilin.rest.requester;

import org.apache.hc.client5.http.classic.methods.HttpUriRequestBase;

public interface IRestRequester
{
	enum HttpMethod
	{
		GET, PUT, PATCH, POST, DELETE, OPTIONS, HEAD
	}

	IRestRequesterConfig getConfig();

	IRestResponse makeRequest(IRequestContext context, HttpUriRequestBase request,
			IRestSerializerDeserializer serializerDeserializer);
}
