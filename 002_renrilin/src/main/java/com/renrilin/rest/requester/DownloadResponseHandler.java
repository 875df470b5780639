/*
 * Saves the body of a successful HTTP response to a file path fixed at construction, and wraps the
 * response as a RestResponse with the wildcard-media-type deserializer. The body is first streamed
 * to a temporary file, checked against the declared Content-Length, then moved over the
 * destination, so a short or failed transfer leaves any existing destination file unchanged.
 */
package com.renrilin.rest.requester;

import com.renrilin.io.FileUtilityService;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.ws.rs.core.Response;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.io.HttpClientResponseHandler;

public class DownloadResponseHandler implements HttpClientResponseHandler<RestResponse>
{
	private static final Logger log = LoggerFactory.getLogger(DownloadResponseHandler.class);
	private final String destinationPath;

	protected FileUtilityService fileUtilityService = new FileUtilityService();

	public DownloadResponseHandler(String path)
	{
		this.destinationPath = path;
	}

	@Override
	public RestResponse handleResponse(ClassicHttpResponse response) throws IOException
	{
		if (StringUtils.isBlank(this.destinationPath))
		{
			throw new IOException("No destination path provided");
		}
		int statusCode = response.getCode();
		// Non-2xx responses keep their entity and are returned without writing anything to disk.
		if (!Response.Status.Family.SUCCESSFUL.equals(Response.Status.Family.familyOf(statusCode)))
		{
			return new RestResponse(response, new DownloadSerializerDeserializer());
		}
		if (response.getEntity() == null)
		{
			throw new IOException("Download response has no body");
		}

		File outputFile = fileUtilityService.newFile(this.destinationPath);
		File parent = outputFile.getParentFile();
		if (parent != null)
		{
			parent.mkdirs();
		}
		File tempFile = File.createTempFile("cpg-", ".dl");
		try
		{
			// Content-Length is negative when the length is unknown, so the check below never
			// trips then; e.g. 500 bytes received against a declared 1000 throws.
			long contentLength = response.getEntity().getContentLength();
			FileUtils.copyInputStreamToFile(response.getEntity().getContent(), tempFile);

			long fileLength = tempFile.length();
			if (fileLength < contentLength)
			{
				log.error("Incomplete file download, downloaded {} bytes, when content-length was {}", fileLength, contentLength);
				throw new IOException("Incomplete file download");
			}
			Files.move(tempFile.toPath(), outputFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
			response.setEntity(null);
			return new RestResponse(response, new DownloadSerializerDeserializer());

		}
		finally
		{
			// Removes a partial download on failure; after a successful move the temporary file is
			// already gone.
			tempFile.delete();
		}

	}
}
