package com.renrilin.rest.requester;

import com.renrilin.rest.jackson.JsonSerializerDeserializer;

import javax.ws.rs.core.MediaType;

/**
 * Identical to {@link JsonSerializerDeserializer} but identifies itself as serving all media types, rather than only
 * json.  This is needed, in particular, when making the actual file download request.
 */
public class DownloadSerializerDeserializer extends JsonSerializerDeserializer
{
	@Override
	public MediaType getMediaType()
	{
		return MediaType.WILDCARD_TYPE;
	}
}
