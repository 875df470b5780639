/*
 * Converts objects to text and back, from a String or Reader, by class or generic Type;
 * RestRequestBuilder sends its media type as Accept, and the config's instance's as body
 * Content-Type.
 */
package com.renrilin.rest.requester;

import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Type;

import javax.ws.rs.core.MediaType;

public interface IRestSerializerDeserializer
{
	MediaType getMediaType();

	<T> String serialize(T obj) throws IOException;

	<T> T deserialize(String input, Class<T> clazz) throws DeserializationException, IOException;

	<T> T deserialize(String input, Type type) throws DeserializationException, IOException;

	<T> T deserialize(Reader reader, Class<T> clazz) throws DeserializationException, IOException;

	<T> T deserialize(Reader reader, Type type) throws DeserializationException, IOException;
}
