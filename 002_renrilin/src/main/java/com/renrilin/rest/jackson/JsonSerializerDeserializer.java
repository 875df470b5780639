/*
 * Implements IRestSerializerDeserializer with one default ObjectMapper shared by all calls, and
 * declares JSON as its media type. The four deserialize overloads all narrow to the
 * Reader-and-Type form, which turns the reflective Type into a Jackson JavaType so that generic
 * targets keep their type arguments.
 */
package com.renrilin.rest.jackson;

import com.renrilin.rest.requester.DeserializationException;
import com.renrilin.rest.requester.IRestSerializerDeserializer;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.lang.reflect.Type;

import javax.ws.rs.core.MediaType;

/**
 * Reads and writes JSON with Jackson. A malformed or mismatched input is a DeserializationException.
 */
public class JsonSerializerDeserializer implements IRestSerializerDeserializer {
    private final ObjectMapper mapper = new ObjectMapper();

    @Override
    public MediaType getMediaType() {
        return MediaType.APPLICATION_JSON_TYPE;
    }

    @Override
    public <T> String serialize(T obj) throws IOException {
        return mapper.writeValueAsString(obj);
    }

    @Override
    public <T> T deserialize(String input, Class<T> clazz) throws DeserializationException, IOException {
        // The cast selects the Type overload; without it this call would resolve to this same
        // method again.
        return deserialize(input, (Type) clazz);
    }

    @Override
    public <T> T deserialize(String input, Type type) throws DeserializationException, IOException {
        return deserialize(new StringReader(input), type);
    }

    @Override
    public <T> T deserialize(Reader reader, Class<T> clazz) throws DeserializationException, IOException {
        return deserialize(reader, (Type) clazz);
    }

    @Override
    public <T> T deserialize(Reader reader, Type type) throws DeserializationException, IOException {
        try {
            return mapper.readValue(reader, javaType(type));
        } catch (JsonProcessingException e) {
            throw new DeserializationException("Unable to deserialize JSON as " + type.getTypeName(), e);
        }
    }

    private JavaType javaType(Type type) {
        // constructType keeps type arguments, so a ParameterizedType such as List<Item> yields
        // Item elements rather than maps.
        return mapper.getTypeFactory().constructType(type);
    }
}
