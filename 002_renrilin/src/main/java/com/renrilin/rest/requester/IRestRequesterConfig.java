package com.renrilin.rest.requester;

import com.renrilin.http.HttpClientFactory;
import com.renrilin.net.proxy.ProxyAddressOrDirect;
import com.renrilin.net.proxy.pac.ProxyAutoConfigEvaluator;
import com.renrilin.ssl.ITrustManagerProvider;

import java.nio.file.Path;
import java.util.List;

public interface IRestRequesterConfig
{

	/**
	 * Specifies a string or URL prefix to prepend to queryUrl before making a request.
	 * 
	 * @return
	 */
	String getUrlPrefix();

	/**
	 * Prefix used for all API calls
	 * @return
	 */
	String getApiPrefix();

	List<ProxyAddressOrDirect> getProxyAddresses();

	Path getProxyAutoConfigFile();

	/**
	 * Whether the request builder should default to basic-auth. If you set this to true, you must implement
	 * {@link #getDefaultUsername()} and {@link #getDefaultPassword()}.
	 * 
	 * @return
	 */
	boolean isDefaultToBasicAuth();

	/**
	 * The default basic-auth username to use for requests, if {@link #isDefaultToBasicAuth()} returns true.
	 * 
	 * @return
	 */
	String getDefaultUsername();

	/**
	 * The default basic-auth password to use for requests, if {@link #isDefaultToBasicAuth()} returns true.
	 * 
	 * @return
	 */
	String getDefaultPassword();

	/**
	 * Socket timeout in milliseconds
	 * 
	 * @return
	 */
	long getSocketTimeoutMs();

	/**
	 * Connect timeout in milliseconds
	 * 
	 * @return
	 */
	long getConnectTimeoutMs();

	boolean isVerifySsl();

	boolean isUseInProduction();

	/**
	 * A blank value means no User-Agent header is added.
	 */
	String getUserAgent();

	List<ITrustManagerProvider> getTrustManagerProviders();

	RequestAuthProvider getRequestAuthProvider();

	/**
	 * Always used to serialize request bodies and set their Content-Type. It is the Accept type
	 * only when execute() gets no other serializer and the request is not a download.
	 */
	IRestSerializerDeserializer getSerializerDeserializer();

	HttpClientFactory getHttpClientFactory();

	ProxyAutoConfigEvaluator getProxyAutoConfigEvaluator();

	IRestRequesterFactory getRestRequesterFactory();
}
