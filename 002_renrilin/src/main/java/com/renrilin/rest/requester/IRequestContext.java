/*
 * Exposes the parts of a request being built, such as parameters, headers, body, auth and download
 * path; RestRequestBuilder implements it and passes itself to auth providers and the requester.
 */
package com.renrilin.rest.requester;

import com.google.common.collect.Multimap;

import java.util.Map;

import org.apache.hc.client5.http.entity.mime.MultipartEntityBuilder;

public interface IRequestContext
{
	Multimap<String, String> getQueryParameters();

	/**
	 * Mutable map of headers to add to the HTTP request.
	 * @return
	 */
	Map<String, String> getHeaders();

	Object getBody();

	MultipartEntityBuilder getMultipartBuilder();

	RequestAuthProvider getAuthProvider();

	boolean isAllowRedirects();

	IRestRequesterConfig getConfig();

	String getDownloadFilePath();

	Map<String, String> getPathParameterMap();
}
