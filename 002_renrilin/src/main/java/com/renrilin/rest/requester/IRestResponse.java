package com.renrilin.rest.requester;

import com.renrilin.exception.DebugRuntimeException;
import com.google.common.base.Preconditions;
import com.google.common.collect.Multimap;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.lang.reflect.Type;
import java.util.List;

import javax.ws.rs.core.Cookie;

import org.apache.hc.core5.http.HttpStatus;

/**
 * The assert methods all throw IllegalStateException on a mismatch, so they can be used directly
 * as checks.
 */
public interface IRestResponse
{
	IRestSerializerDeserializer getDeserializer();

	/**
	 * Get the http status code
	 * 
	 * @return
	 */
	int getStatus();

	/**
	 * Get the response body
	 * 
	 * @return
	 */
	String getBody();

	String contentDisposition();

	String contentLength();

	String contentType();

	/**
	 * Get the value of a specific response header
	 * 
	 * @param name - the name of the header to return the value for.
	 * @return null if no such header exists, the header value otherwise.
	 */
	String getHeader(String name);

	Multimap<String, String> getHeaders();

	Cookie getCookie(String name);

	/**
	 * Expects a JSON object body with a "data" key. A non-object body throws IllegalStateException
	 * from Gson. A JSON null "data" passes, because Gson returns JsonNull rather than null.
	 */
	default JsonElement getDataAsJsonElement()
	{
		JsonElement top = JsonParser.parseString(getBody());
		JsonElement data = top.getAsJsonObject().get("data");

		if (data == null)
		{
			throw new DebugRuntimeException("Rest resource response body has no 'data'!");
		}
		return data;
	}

	default JsonObject getDataAsJsonObject()
	{
		return getDataAsJsonElement().getAsJsonObject();
	}

	default JsonObject getBodyAsJsonObject() throws JsonParseException
	{
		return JsonParser.parseString(getBody()).getAsJsonObject();
	}

	default JsonArray getBodyAsJsonArray()
	{
		return JsonParser.parseString(getBody()).getAsJsonArray();
	}

	<T> T getBody(Class<T> type);

	<T> T getBody(Type type);

	/**
	 * Interpret the entire response data section as a class
	 * 
	 * @param type - POJO that you want to try and serialize
	 * @return an instance of the pojo you wanted to make from the JSON given, or null if {} is empty.
	 */
	<T> T getData(Class<T> type);

	/**
	 * Interpret the entire response data section as a class
	 * 
	 * @param type - POJO type that you want to try and serialize.
	 * @return an object of type {@code T} that was interpreted from the response's JSON, or null if the data section of
	 *         the json body is empty
	 */
	<T> T getData(Type type);

	/**
	 * Get the response data section as a string. This method assumes there is only one string inside the data part of
	 * the response.
	 * 
	 * @return
	 */
	default String getDataAsString()
	{
		// Strips one leading and one trailing quote from the JSON text. For example,
		// {"data":"abc"} gives abc. Escapes inside the string stay escaped, and objects or arrays
		// come back as JSON text.
		try
		{
			JsonObject body = getBodyAsJsonObject();
			return body.get("data").toString().replaceAll("^\"|\"$", "");
		}
		catch (JsonParseException | NullPointerException e)
		{
			throw new DebugRuntimeException("Rest resource response body has no 'data'!", e);
		}
	}

	List<Error> getErrors();

	/**
	 * Assert that there's only one error and return it.
	 * 
	 * @return
	 */
	default Error getError()
	{
		List<Error> errors = this.getErrors();
		// Zero or several errors throw IllegalStateException with the count.
		Preconditions.checkState(errors.size() == 1, "Expected 1 error but found %s", errors.size());
		return errors.iterator().next();
	}

	default void assertOK()
	{
		assertStatus(HttpStatus.SC_OK);
	}

	default void assertForbidden()
	{
		assertStatus(HttpStatus.SC_FORBIDDEN);
	}

	default void assertBadRequest()
	{
		assertStatus(HttpStatus.SC_BAD_REQUEST);
	}

	default void assertUnavailable()
	{
		assertStatus(HttpStatus.SC_SERVICE_UNAVAILABLE);
	}

	default void assertNotFound()
	{
		assertStatus(HttpStatus.SC_NOT_FOUND);
	}

	default void assertMethodNotAllowed()
	{
		assertStatus(HttpStatus.SC_METHOD_NOT_ALLOWED);
	}

	default void assertAccepted()
	{
		assertStatus(HttpStatus.SC_ACCEPTED);
	}

	default void assertNoContent()
	{
		assertStatus(HttpStatus.SC_NO_CONTENT);
	}

	default void assertExpectationFailed()
	{
		assertStatus(HttpStatus.SC_EXPECTATION_FAILED);
	}

	default void assertInternalServerError()
	{
		assertStatus(HttpStatus.SC_INTERNAL_SERVER_ERROR);
	}

	default void assertConflict()
	{
		assertStatus(HttpStatus.SC_CONFLICT);
	}

	default void assertNotImplemented()
	{
		assertStatus(HttpStatus.SC_NOT_IMPLEMENTED);
	}

	default void assertBadGateway()
	{
		assertStatus(HttpStatus.SC_BAD_GATEWAY);
	}

	default void assertCreated()
	{
		assertStatus(HttpStatus.SC_CREATED);
	}

	default void assertPaymentRequired()
	{
		assertStatus(HttpStatus.SC_PAYMENT_REQUIRED);
	}

	default void assertUnauthorized()
	{
		assertStatus(HttpStatus.SC_UNAUTHORIZED);
	}

	default void assertFound()
	{
		// 302, the code HttpClient names MOVED_TEMPORARILY.
		assertStatus(HttpStatus.SC_MOVED_TEMPORARILY);
	}

	default void assertStatus(int expectedHttpStatusCode)
	{
		int status = getStatus();
		if (expectedHttpStatusCode != status)
		{
			throw new IllegalStateException(String.format("Expected httpStatusCode=%d, received=%d", expectedHttpStatusCode, status));
		}
	}

	String asString();

	static class Error
	{
		public String name;
		public String description;
	}
}
