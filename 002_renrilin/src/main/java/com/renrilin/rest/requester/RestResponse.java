/*
 * Typed body reads go through the supplied IRestSerializerDeserializer, the error list is read
 * with Gson's tree model, and the data member is inspected as a JsonElement before binding.
 * Binding failures surface as unchecked DebugRuntimeException, so callers of the getters need no
 * checked handling.
 */
package com.renrilin.rest.requester;

import com.renrilin.exception.DebugRuntimeException;
import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.Multimap;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javax.ws.rs.core.Cookie;
import javax.ws.rs.core.NewCookie;

import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.io.entity.EntityUtils;

/**
 * Reads status, headers and body when made, so it stays usable after the connection is released.
 * After a download the entity is null and the body is empty.
 */
public class RestResponse implements IRestResponse
{
	/**
	 * The anonymous TypeToken subclass keeps the generic List<Error>, so Gson builds Error objects
	 * instead of maps.
	 */
	private static final Type ERROR_LIST_TYPE = new TypeToken<List<Error>>()
	{
	}.getType();

	private final IRestSerializerDeserializer deserializer;
	private final int status;
	/**
	 * LinkedListMultimap keeps duplicate names and the overall arrival order, so two Set-Cookie
	 * headers stay separate and in sequence.
	 */
	private final Multimap<String, String> headers = LinkedListMultimap.create();
	private final String body;

	public RestResponse(ClassicHttpResponse response, IRestSerializerDeserializer deserializer) throws IOException
	{
		this.deserializer = deserializer;
		this.status = response.getCode();
		for (Header header : response.getHeaders())
		{
			headers.put(header.getName(), header.getValue());
		}
		HttpEntity entity = response.getEntity();
		// toByteArray reads the whole entity, and the bytes are decoded as UTF-8 whatever charset
		// Content-Type declares.
		this.body = entity == null ? "" : new String(EntityUtils.toByteArray(entity), StandardCharsets.UTF_8);
	}

	@Override
	public IRestSerializerDeserializer getDeserializer()
	{
		return deserializer;
	}

	@Override
	public int getStatus()
	{
		return status;
	}

	@Override
	public String getBody()
	{
		return body;
	}

	@Override
	public String contentDisposition()
	{
		return getHeader("Content-Disposition");
	}

	@Override
	public String contentLength()
	{
		return getHeader("Content-Length");
	}

	@Override
	public String contentType()
	{
		return getHeader("Content-Type");
	}

	@Override
	public String getHeader(String name)
	{
		// Returns the first match in arrival order, or null when the header is absent.
		return headerValues(name).findFirst().orElse(null);
	}

	/**
	 * The values of every header of that name, matched case-insensitively, in response order.
	 */
	private Stream<String> headerValues(String name)
	{
		// Every entry is scanned because the multimap's own keys match by exact case; for example,
		// x-request-id finds X-Request-Id.
		return headers.entries().stream()
				.filter(header -> header.getKey().equalsIgnoreCase(name))
				.map(Map.Entry::getValue);
	}

	@Override
	public Multimap<String, String> getHeaders()
	{
		return headers;
	}

	@Override
	public Cookie getCookie(String name)
	{
		// Each Set-Cookie value is parsed with NewCookie.valueOf and its name compared exactly;
		// with other=1 followed by session=abc; Path=/, asking for session returns the second.
		return headerValues("Set-Cookie")
				.map(NewCookie::valueOf)
				.filter(cookie -> cookie.getName().equals(name))
				.findFirst()
				.orElse(null);
	}

	@Override
	public <T> T getBody(Class<T> type)
	{
		// The cast selects the Type overload instead of resolving to this method again.
		return getBody((Type) type);
	}

	@Override
	public <T> T getBody(Type type)
	{
		return deserialize(body, type);
	}

	@Override
	public <T> T getData(Class<T> type)
	{
		return getData((Type) type);
	}

	@Override
	public <T> T getData(Type type)
	{
		JsonElement data = getDataAsJsonElement();
		// JSON null or an empty object counts as no data, so {"data":{}} gives null rather than an
		// instance with default fields.
		if (data.isJsonNull() || (data.isJsonObject() && data.getAsJsonObject().size() == 0))
		{
			return null;
		}
		// The element is written back to JSON text so that the configured deserializer, not Gson,
		// does the binding.
		return deserialize(data.toString(), type);
	}

	private <T> T deserialize(String input, Type type)
	{
		try
		{
			return deserializer.deserialize(input, type);
		}
		catch (DeserializationException | IOException e)
		{
			throw new DebugRuntimeException("Unable to deserialize response as " + type.getTypeName(), e);
		}
	}

	/**
	 * The body's top-level "error" array of {name, description}; empty when there is none.
	 */
	@Override
	public List<Error> getErrors()
	{
		// The body is parsed again on every call; nothing is cached.
		JsonElement top = JsonParser.parseString(body);
		if (!top.isJsonObject() || !top.getAsJsonObject().has("error"))
		{
			return Collections.emptyList();
		}
		return new Gson().fromJson(top.getAsJsonObject().getAsJsonArray("error"), ERROR_LIST_TYPE);
	}

	@Override
	public String asString()
	{
		return "RestResponse [status=" + status + ", body=" + body + "]";
	}
}
