/*
 * Collects the parts of one HTTP request through chained calls, then turns them into an Apache
 * HttpClient request and hands it to the owning requester. execute() substitutes named
 * {placeholders} into the relative path, joins it to the configured URL prefix with the query
 * parameters, attaches a body only for PATCH, POST and PUT, runs the auth provider, copies the
 * stored headers and sets Accept from the chosen serializer. Builder state stays in place after
 * execute, so a second execute builds the same request again, plus any changes made in between.
 */
package com.renrilin.rest.requester;

import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.net.BasicAuthUtils;
import com.renrilin.net.EndpointLoginAuthenticator;
import com.renrilin.rest.requester.IRestRequester.HttpMethod;
import com.renrilin.user.IRestRequestIdentity;
import com.renrilin.user.IUsernamed;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.Multimap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.charset.UnsupportedCharsetException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.ws.rs.core.Cookie;
import javax.ws.rs.core.MediaType;

import org.apache.commons.lang3.StringUtils;
import org.apache.hc.client5.http.classic.methods.HttpDelete;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.classic.methods.HttpHead;
import org.apache.hc.client5.http.classic.methods.HttpOptions;
import org.apache.hc.client5.http.classic.methods.HttpPatch;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.classic.methods.HttpPut;
import org.apache.hc.client5.http.classic.methods.HttpUriRequestBase;
import org.apache.hc.client5.http.entity.mime.ContentBody;
import org.apache.hc.client5.http.entity.mime.FileBody;
import org.apache.hc.client5.http.entity.mime.InputStreamBody;
import org.apache.hc.client5.http.entity.mime.MultipartEntityBuilder;
import org.apache.hc.client5.http.entity.mime.StringBody;
import org.apache.hc.core5.http.ClassicHttpRequest;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.apache.hc.core5.net.URIBuilder;

public class RestRequestBuilder implements IRequestContext
{
	private static final Logger log = LoggerFactory.getLogger(RestRequestBuilder.class);

	/**
	 * Only these methods pass the constructor check; HEAD is not among them.
	 */
	private final static List<HttpMethod> supportedMethods = ImmutableList.of(
			HttpMethod.GET,
			HttpMethod.PUT,
			HttpMethod.PATCH,
			HttpMethod.POST,
			HttpMethod.DELETE,
			HttpMethod.OPTIONS);

	private final HttpMethod requestMethod;
	private String relativeUrl;
	/**
	 * Keeps insertion order and allows repeated keys, so queryParameter("tag","a") then
	 * ("tag","b") yields tag=a&tag=b.
	 */
	private final Multimap<String, String> queryParameters = LinkedListMultimap.create();
	/**
	 * One value per name: a later header() call with the same name replaces the earlier value.
	 */
	private final Map<String, String> headers = new HashMap<>();
	private Object body = null;
	private MultipartEntityBuilder multipartBuilder = null;
	private RequestAuthProvider authProvider;
	private boolean allowRedirects = false;
	private final IRestRequesterConfig config;
	private final IRestRequester restRequester;
	private String downloadFilePath;
	private final Map<String, String> pathParameterMap = new HashMap<>();

	/**
	 * The auth default comes from the config, either basic auth resolved from the config's default
	 * credentials or the config's own provider. A blank download path is left null, so execute()
	 * then uses the config's serializer rather than the download one.
	 */
	RestRequestBuilder(HttpMethod requestMethod, String queryUrl, IRestRequester restRequester,
			String downloadFilePath)
	{
		Preconditions.checkArgument(supportedMethods.contains(requestMethod),
				"Unsupported request method %s - go add it to %s!", requestMethod, RestRequester.class.getSimpleName());
		this.requestMethod = requestMethod;
		this.relativeUrl = queryUrl;
		this.config = restRequester.getConfig();
		this.restRequester = restRequester;

		if (config.isDefaultToBasicAuth())
		{
			basicAuth(null, null);
		}
		else
		{
			authProvider = config.getRequestAuthProvider();
		}
		if (StringUtils.isNotBlank(config.getUserAgent()))
		{
			headers.put("User-Agent", config.getUserAgent());
		}

		if (StringUtils.isNotBlank(downloadFilePath))
		{
			this.downloadFilePath = downloadFilePath;
		}
	}

	/**
	 * Appends a raw segment, e.g. relative URL "/users" with "42" becomes "/users/42"; no encoding
	 * happens here.
	 */
	public RestRequestBuilder pathParameter(String pathParameter)
	{
		this.relativeUrl += "/" + pathParameter;
		return this;
	}

	/**
	 * Stored for {name} replacement in execute(); a null value becomes an empty string, so
	 * "/users/{id}" turns into "/users/", and repeating a name keeps only the last value.
	 */
	public RestRequestBuilder pathParameter(String name, Object value)
	{
		pathParameterMap.put(
			Objects.requireNonNull(name, "Path parameter name must not be null"),
			value == null ? "" : String.valueOf(value)
		);
		return this;
	}

	public RestRequestBuilder pathParameter(Object pathParameter)
	{
		return pathParameter(pathParameter.toString());
	}

	/**
	 * A body and multipart parts are mutually exclusive; only GET is rejected here, and execute()
	 * attaches the body only for PATCH, POST and PUT.
	 */
	public RestRequestBuilder body(Object body)
	{
		if (requestMethod == HttpMethod.GET)
		{
			throw new IllegalStateException("GET requests don't have bodies.");
		}
		if (multipartBuilder != null)
		{
			throw new IllegalStateException("Attempted to combine JSON/XML/ETC body with multipart body");
		}
		this.body = body;
		return this;
	}

	private RestRequestBuilder multipartPart(String name, ContentBody contentBody)
	{
		if (requestMethod == HttpMethod.GET)
		{
			throw new IllegalStateException("GET requests don't have bodies.");
		}
		if (body != null)
		{
			throw new IllegalStateException("Attempted to combine JSON/XML/ETC body with multipart body");
		}

		// The multipart builder is created on the first part, and its non-null state is what
		// blocks body() and what setEntity() checks.
		if (multipartBuilder == null)
		{
			multipartBuilder = MultipartEntityBuilder.create();
		}

		multipartBuilder.addPart(name, contentBody);
		return this;
	}

	public RestRequestBuilder multipartPart(String name, InputStream contentBody, String fileName)
	{
		return multipartPart(name, new InputStreamBody(contentBody, fileName));
	}

	public RestRequestBuilder multipartPart(String name, String value)
	{
		return multipartPart(name, new StringBody(value, ContentType.TEXT_PLAIN));
	}

	public RestRequestBuilder multipartPart(String name, File file)
	{
		return multipartPart(name, new FileBody(file));
	}

	public RestRequestBuilder queryParameter(String key, String value)
	{
		this.queryParameters.put(key, value);
		return this;
	}

	public RestRequestBuilder queryParameter(String key, Object value)
	{
		return queryParameter(key, String.valueOf(value));
	}

	/**
	 * Remove all query parameters with the given name and then add the given value.
	 * @param key
	 * @param value
	 * @return
	 */
	public RestRequestBuilder resetQueryParameter(String key, Object value)
	{
		// E.g. with page=1 and page=2 stored, resetQueryParameter("page", 3) leaves just page=3.
		this.queryParameters.removeAll(key);
		return this.queryParameter(key, value);
	}

	public RestRequestBuilder header(String key, String value)
	{
		this.headers.put(key, value);
		return this;
	}

	public RestRequestBuilder cookie(Cookie cookie)
	{
		// Headers are keyed by name, so each call adds its cookie to the one Cookie header.
		String headerValue = cookie.getName() + "=" + cookie.getValue();
		// E.g. cookies a=1 then b=2 give the header "a=1; b=2".
		this.header("Cookie", headers.containsKey("Cookie") ? headers.get("Cookie") + "; " + headerValue : headerValue);
		return this;
	}

	public RestRequestBuilder authProvider(RequestAuthProvider provider)
	{
		// Null is rejected; noAuthentication() is the way to send no credentials.
		this.authProvider = Objects.requireNonNull(provider);
		return this;
	}

	public RestRequestBuilder noAuthentication()
	{
		// An empty provider, distinct from null, so the config's provider or basic-auth default is
		// overridden and no Authorization header is added.
		this.authProvider = (builder, request) -> {
		};
		return this;
	}

	public RestRequestBuilder basicAuth(String username, String password)
	{
		// The lambda reads the config defaults when execute() runs, not when basicAuth is called;
		// a null username means both defaults are used and the given password is ignored.
		this.authProvider = (builder, request) -> {
			String effectiveUserName, effectivePassword;
			if (username == null)
			{
				effectiveUserName = config.getDefaultUsername();
				effectivePassword = config.getDefaultPassword();
			}
			else
			{
				effectiveUserName = username;

				// When we provide a username, we can provide an empty password if we wish
				effectivePassword = password == null ? "" : password;
			}
			request.addHeader("Authorization",
					BasicAuthUtils.toAuthorizationHeader(effectiveUserName, effectivePassword));
		};
		return this;
	}

	public RestRequestBuilder endpointAuth(long computerGuid, String loginKey, Long authDate)
	{
		// A new authenticator is created on every execute(), so the header is computed at send
		// time from the captured guid, key and date.
		this.authProvider = (builder, request) -> {
			EndpointLoginAuthenticator authenticator = new EndpointLoginAuthenticator();
			log.trace("Attempted to create a endpointToken.");

			request.addHeader("Authorization", authenticator.toAuthorizationHeader(computerGuid, loginKey, authDate));
		};
		return this;
	}

	public RestRequestBuilder bearerAuth(String token)
	{
		this.authProvider = (builder, request) -> {
			request.addHeader("Authorization", "Bearer " + token);
		};
		return this;
	}

	/**
	 * Makes a request using only a username.
	 * 
	 * @param username
	 * @return
	 */
	public RestRequestBuilder username(String username)
	{
		// Checked here because a null username would make basicAuth fall back to the config's
		// default credentials.
		Objects.requireNonNull(username);
		this.basicAuth(username, null);
		return this;
	}

	/**
	 * Makes a request using only a username.
	 * 
	 * @param user
	 * @return
	 */
	public RestRequestBuilder as(IUsernamed user)
	{
		return this.username(user.getUsername());
	}

	public RestRequestBuilder as(IRestRequestIdentity identity)
	{
		this.authProvider = (builder, request) -> {
			// Unlike the other providers this writes into the builder's header map; it works
			// because execute() runs the provider before copying headers, and the value stays in
			// the map for later executes.
			this.header("Authorization", identity.httpAuthorizationHeader());
		};
		return this;
	}

	/**
	 * Only stored here; the requester reads it through isAllowRedirects(), and it defaults to
	 * false.
	 */
	public RestRequestBuilder allowRedirects(boolean allowRedirects)
	{
		this.allowRedirects = allowRedirects;
		return this;
	}

	/**
	 * Execute the request and return a response. After calling this method, the caller can use the returned
	 * {@link IRestResponse} to fetch the returned body and http status code.
	 *
	 * @return
	 */
	public IRestResponse execute()
	{
		// A non-null download path selects the wildcard deserializer, so the request accepts any
		// media type.
		return execute(downloadFilePath != null ? new DownloadSerializerDeserializer() : config.getSerializerDeserializer());
	}

	public IRestResponse execute(IRestSerializerDeserializer serializerDeserializer)
	{
		String requestUrl = relativeUrl;
		// Every occurrence of "{key}" is replaced, e.g. "/a/{id}/b/{id}" with id=7 gives
		// "/a/7/b/7"; unmatched placeholders stay as they are.
		for (Map.Entry<String, String> kv : pathParameterMap.entrySet()) {
			requestUrl = requestUrl.replace("{" + kv.getKey() + "}", kv.getValue());
		}
		HttpUriRequestBase httpRequest;
		switch (requestMethod)
		{
		case DELETE:
			httpRequest = new HttpDelete(urlFromQueryParams(requestUrl, this.queryParameters));
			break;
		case GET:
			httpRequest = new HttpGet(urlFromQueryParams(requestUrl, this.queryParameters));
			break;
		case HEAD:
			httpRequest = new HttpHead(urlFromQueryParams(requestUrl, this.queryParameters));
			break;
		case PATCH:
			HttpPatch patchRequest = new HttpPatch(urlFromQueryParams(requestUrl, this.queryParameters));
			setEntity(patchRequest);
			httpRequest = patchRequest;
			break;
		case POST:
			HttpPost postRequest = new HttpPost(urlFromQueryParams(requestUrl, this.queryParameters));
			setEntity(postRequest);
			httpRequest = postRequest;
			break;
		case PUT:
			HttpPut putRequest = new HttpPut(urlFromQueryParams(requestUrl, this.queryParameters));
			setEntity(putRequest);
			httpRequest = putRequest;
			break;
		case OPTIONS:
			httpRequest = new HttpOptions(urlFromQueryParams(requestUrl, this.queryParameters));
			break;
		default:
			throw new IllegalArgumentException("Unknown request method " + requestMethod);
		}

		// Null only when the config supplied no provider and none was set; then no auth header is
		// added.
		if (authProvider != null)
		{
			authProvider.addAuthentication(this, httpRequest);
		}

		for (Map.Entry<String, String> entry : this.headers.entrySet())
		{
			httpRequest.addHeader(entry.getKey(), entry.getValue());
		}

		// setHeader replaces any Accept value copied from the header map above.
		httpRequest.setHeader("Accept", serializerDeserializer.getMediaType().toString());

		httpRequest.setAbsoluteRequestUri(true);
		return this.restRequester.makeRequest(this, httpRequest, serializerDeserializer);
	}

	/**
	 * A '?' in the path is rejected, so query values must come through the parameter multimap,
	 * where URIBuilder encodes them. The prefix loses all trailing slashes before the path is
	 * appended; a null prefix leaves the relative path alone.
	 */
	private String urlFromQueryParams(String relativeUrl, Multimap<String, String> queryParameters)
	{
		try
		{
			if (!relativeUrl.isBlank() && relativeUrl.contains("?"))
			{
				throw new URISyntaxException(relativeUrl, "Path contains a question mark.", relativeUrl.indexOf('?'));
			}
			String urlPrefix = this.config.getUrlPrefix();
			String url = (urlPrefix != null)
				? StringUtils.stripEnd(urlPrefix, "/")
				: "";

			URIBuilder uriBuilder = new URIBuilder(url, StandardCharsets.UTF_8).appendPath(relativeUrl);
			if (queryParameters != null && !queryParameters.isEmpty())
			{
				queryParameters.forEach(uriBuilder::addParameter);
			}
			return uriBuilder.toString();
		}
		catch (URISyntaxException e)
		{
			// Wrapped unchecked, so execute() declares no checked exception.
			throw new RuntimeException(e);
		}
	}

	private void setEntity(ClassicHttpRequest request)
	{
		// Multipart parts take precedence; body() cannot have been set alongside them.
		if (multipartBuilder != null)
		{
			request.setEntity(multipartBuilder.build());
			return;
		}
		addBody(request, this.body);
	}

	private void addBody(ClassicHttpRequest request, final Object t)
	{
		// Always uses the config's serializer, not the one passed to execute(), which only decides
		// Accept; a null body becomes an empty entity that still carries the Content-Type.
		String serializedBody = serializeBody(t, config.getSerializerDeserializer());
		MediaType mediaType = config.getSerializerDeserializer().getMediaType();
		try
		{
			ContentType contentType = ContentType.create(mediaType.toString(), StandardCharsets.UTF_8);
			final StringEntity stringEntity = new StringEntity(serializedBody, contentType);
			request.setEntity(stringEntity);
			request.setHeader("Content-Type", mediaType.toString());
		}
		catch (UnsupportedCharsetException e)
		{
			throw new DebugRuntimeException("Unable to wrap data string in a StringEntity object!", e);
		}
	}

	/**
	 * A null body yields "" rather than reaching the serializer.
	 */
	public static String serializeBody(final Object body, IRestSerializerDeserializer serializerDeserializer)
	{
		if (body == null)
		{
			return "";
		}
		try
		{
			return serializerDeserializer.serialize(body);
		}
		catch (IOException e)
		{
			throw new RequestFailedException("Unable to serialize body!", e);
		}
	}

	public HttpMethod getRequestMethod()
	{
		return requestMethod;
	}

	public String getRelativeUrl()
	{
		return relativeUrl;
	}

	@Override
	public Multimap<String, String> getQueryParameters()
	{
		// Returns the live multimap, so changes made through it affect the next execute().
		return queryParameters;
	}

	@Override
	public Map<String, String> getHeaders()
	{
		// Live map, as IRequestContext documents; auth providers and callers can add headers
		// before they are copied into the request.
		return headers;
	}

	@Override
	public Object getBody()
	{
		return body;
	}

	@Override
	public MultipartEntityBuilder getMultipartBuilder()
	{
		return multipartBuilder;
	}

	@Override
	public RequestAuthProvider getAuthProvider()
	{
		return authProvider;
	}

	@Override
	public boolean isAllowRedirects()
	{
		return allowRedirects;
	}

	@Override
	public IRestRequesterConfig getConfig()
	{
		return config;
	}

	@Override
	public String getDownloadFilePath()
	{
		return downloadFilePath;
	}

	@Override
	public Map<String, String> getPathParameterMap()
	{
		return pathParameterMap;
	}

	@Override
	public String toString()
	{
		// Leaves out the auth provider, config and download path.
		return "RequestBuilder [" + "requestMethod=" + requestMethod + ", relativeUrl=" + relativeUrl + ", queryParameters=" + queryParameters + ", headers=" + headers + ", body=" + body + ", multipartBuilder=" + multipartBuilder + ", allowRedirects=" + allowRedirects + "]";
	}
}
