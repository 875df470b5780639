/*
 * Each verb method gives a RestRequestBuilder a reference to this requester, and the builder later
 * calls back into makeRequest with the built Apache request and its context. makeRequest is where
 * requests reach the network: it sets redirect handling, executes with a fresh client, and picks
 * the response handler by whether the context carries a download path.
 */
package com.renrilin.rest.requester;

import com.renrilin.rest.requester.IRestRequester.HttpMethod;

import java.io.IOException;

import org.apache.hc.client5.http.classic.methods.HttpUriRequestBase;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;

/**
 * Creates the request builders and executes what they build with a client from the config's
 * HttpClientFactory.
 */
public class RestRequester implements IRestRequester
{
	private final IRestRequesterConfig config;

	public RestRequester(IRestRequesterConfig config)
	{
		this.config = config;
	}

	public RestRequestBuilder get(String url)
	{
		// null as the last argument means the response is read into memory, not written to a file.
		return new RestRequestBuilder(HttpMethod.GET, url, this, null);
	}

	public RestRequestBuilder put(String url)
	{
		return new RestRequestBuilder(HttpMethod.PUT, url, this, null);
	}

	public RestRequestBuilder patch(String url)
	{
		return new RestRequestBuilder(HttpMethod.PATCH, url, this, null);
	}

	public RestRequestBuilder post(String url)
	{
		return new RestRequestBuilder(HttpMethod.POST, url, this, null);
	}

	public RestRequestBuilder delete(String url)
	{
		return new RestRequestBuilder(HttpMethod.DELETE, url, this, null);
	}

	public RestRequestBuilder options(String url)
	{
		return new RestRequestBuilder(HttpMethod.OPTIONS, url, this, null);
	}

	/**
	 * A GET whose body is written to destinationPath.
	 */
	public RestRequestBuilder download(String url, String destinationPath)
	{
		return new RestRequestBuilder(HttpMethod.GET, url, this, destinationPath);
	}

	@Override
	public IRestRequesterConfig getConfig()
	{
		return config;
	}

	@Override
	public IRestResponse makeRequest(IRequestContext context, HttpUriRequestBase request,
			IRestSerializerDeserializer serializerDeserializer)
	{
		// This replaces any request config already on the request, so redirects are followed only
		// when the context allows them.
		request.setConfig(RequestConfig.custom().setRedirectsEnabled(context.isAllowRedirects()).build());
		// The client serves only this request and is closed after the handler has run, so a
		// handler must finish reading before it returns.
		try (CloseableHttpClient client = config.getHttpClientFactory().createHttpClient(config))
		{
			if (context.getDownloadFilePath() != null)
			{
				return client.execute(request, new DownloadResponseHandler(context.getDownloadFilePath()));
			}
			return client.execute(request, response -> new RestResponse(response, serializerDeserializer));
		}
		catch (IOException e)
		{
			// Any I/O failure, a truncated download body included, becomes an unchecked
			// RequestFailedException that names the method and URI.
			throw new RequestFailedException("Request failed: " + request.getMethod() + " " + request.getRequestUri(), e);
		}
	}
}
