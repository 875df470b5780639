/*
 * Gives the requester fixed test settings: only the URL prefix, set by the constructor, and
 * defaultToBasicAuth vary, while every other getter returns a constant, an empty list or null.
 */
package com.renrilin.rest.requester;

import com.renrilin.http.HttpClientFactory;
import com.renrilin.net.proxy.ProxyAddressOrDirect;
import com.renrilin.net.proxy.pac.ProxyAutoConfigEvaluator;
import com.renrilin.rest.jackson.JsonSerializerDeserializer;
import com.renrilin.ssl.ITrustManagerProvider;

import java.nio.file.Path;
import java.util.List;

/**
 * The caller's side of IRestRequesterConfig, as a library user implements it.
 */
class TestConfig implements IRestRequesterConfig
{
	final String urlPrefix;
	/**
	 * False until a test assigns it; package-private so tests in this package can set it directly.
	 */
	boolean defaultToBasicAuth;

	TestConfig(String urlPrefix)
	{
		this.urlPrefix = urlPrefix;
	}

	public String getUrlPrefix() { return urlPrefix; }
	public String getApiPrefix() { return ""; }
	public List<ProxyAddressOrDirect> getProxyAddresses() { return List.of(); }
	public Path getProxyAutoConfigFile() { return null; }
	public boolean isDefaultToBasicAuth() { return defaultToBasicAuth; }
	public String getDefaultUsername() { return "default-user"; }
	public String getDefaultPassword() { return "default-password"; }
	/**
	 * Socket and connect timeouts are both 5000 ms.
	 */
	public long getSocketTimeoutMs() { return 5000; }
	public long getConnectTimeoutMs() { return 5000; }
	public boolean isVerifySsl() { return true; }
	public boolean isUseInProduction() { return false; }
	public String getUserAgent() { return "renrilin-test"; }
	public List<ITrustManagerProvider> getTrustManagerProviders() { return List.of(); }
	/**
	 * Null here, as are the PAC file, evaluator and factory, so only code that copes with their
	 * absence can run with this config.
	 */
	public RequestAuthProvider getRequestAuthProvider() { return null; }
	/**
	 * A new instance on each call, so callers never share one serializer or client factory.
	 */
	public IRestSerializerDeserializer getSerializerDeserializer() { return new JsonSerializerDeserializer(); }
	public HttpClientFactory getHttpClientFactory() { return new HttpClientFactory(); }
	public ProxyAutoConfigEvaluator getProxyAutoConfigEvaluator() { return null; }
	public IRestRequesterFactory getRestRequesterFactory() { return null; }
}
