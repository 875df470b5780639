/*
 * Drives RestRequester end to end against a JDK HttpServer on a free loopback port. One handler
 * records each request's method, URI, headers and body into last, then runs the current responder,
 * which tests replace to shape status, headers and body. Assertions inspect last for what was sent
 * and the returned IRestResponse for how it was read.
 */
package com.renrilin.rest.requester;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.user.IRestRequestIdentity;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.ws.rs.core.Cookie;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RestRequesterTest
{
	record Recorded(String method, URI uri, Headers headers, String body) {}

	interface Responder
	{
		void respond(HttpExchange exchange) throws IOException;
	}

	public static class Item
	{
		public String name;
		public int size;
	}

	private HttpServer server;
	private TestConfig config;
	private RestRequester requester;
	/**
	 * These are volatile because the server's handler thread writes them and the test thread reads
	 * them after execute returns.
	 */
	private volatile Recorded last;
	private volatile Responder responder = exchange -> send(exchange, 200, "{\"data\":{}}");

	@TempDir
	Path tempDir;

	@BeforeEach
	void startServer() throws IOException
	{
		// Port 0 asks for any free port, and a backlog of 0 lets the system choose its default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			last = new Recorded(exchange.getRequestMethod(), exchange.getRequestURI(), exchange.getRequestHeaders(),
					new String(exchange.getRequestBody().readAllBytes(), UTF_8));
			responder.respond(exchange);
			// Closing the exchange ends the response; a body shorter than its declared length is
			// cut off here, which the last download case relies on.
			exchange.close();
		});
		server.start();
		// The base URL ends in /api/, and paths such as /items are expected to land under it as
		// /api/items.
		config = new TestConfig("http://127.0.0.1:" + server.getAddress().getPort() + "/api/");
		requester = new RestRequester(config);
	}

	@AfterEach
	void stopServer()
	{
		server.stop(0);
	}

	private static void send(HttpExchange exchange, int status, String body) throws IOException
	{
		byte[] bytes = body.getBytes(UTF_8);
		// The declared length is the UTF-8 byte count; a length of 0, as for an empty body, makes
		// HttpServer use chunked encoding instead.
		exchange.sendResponseHeaders(status, bytes.length);
		exchange.getResponseBody().write(bytes);
	}

	private String authorization(RestRequestBuilder builder)
	{
		builder.execute();
		return last.headers().getFirst("Authorization");
	}

	private static String decodeBasic(String header)
	{
		assertTrue(header.startsWith("Basic "), header);
		return new String(Base64.getDecoder().decode(header.substring(6)), UTF_8);
	}

	@Test
	void sendsPathQueryHeadersAndCookie()
	{
		// pathParameter with a name fills the {id} placeholder, while the one-argument form
		// appends a segment, giving /items/42/details.
		requester.get("/items/{id}").pathParameter("id", 42).pathParameter("details")
				.queryParameter("tag", "a").queryParameter("tag", "b")
				.queryParameter("page", 1).resetQueryParameter("page", 2)
				.header("X-Trace", "t1").cookie(new Cookie("session", "s1")).cookie(new Cookie("theme", "dark"))
				.execute().assertOK();

		assertEquals("GET", last.method());
		assertEquals("/api/items/42/details", last.uri().getPath());
		// Repeated queryParameter calls keep both tag values, while resetQueryParameter replaces
		// page=1 with page=2.
		assertEquals("tag=a&tag=b&page=2", last.uri().getQuery());
		assertEquals("t1", last.headers().getFirst("X-Trace"));
		assertEquals("session=s1; theme=dark", last.headers().getFirst("Cookie"));
		// User-Agent comes from TestConfig; a JSON request asks for application/json and, with no
		// auth configured, sends no Authorization.
		assertEquals("renrilin-test", last.headers().getFirst("User-Agent"));
		assertEquals("application/json", last.headers().getFirst("Accept"));
		assertNull(last.headers().getFirst("Authorization"));

		// A body on a GET is rejected as soon as it is set, before execute.
		assertThrows(IllegalStateException.class, () -> requester.get("/items").body("x"));
		// A question mark inside the path is refused, with URISyntaxException as the cause, so
		// queries must go through queryParameter.
		RuntimeException questionMark = assertThrows(RuntimeException.class, () -> requester.get("/items?x=1").execute());
		assertInstanceOf(URISyntaxException.class, questionMark.getCause());
	}

	@Test
	void sendsJsonAndMultipartBodies() throws IOException
	{
		// The same JSON body goes out by PUT, POST and PATCH; the loop ends with PATCH, which is
		// checked after it.
		for (RestRequestBuilder builder : new RestRequestBuilder[] { requester.put("/items"), requester.post("/items"),
				requester.patch("/items") })
		{
			builder.body(Map.of("name", "box")).execute();
			assertEquals("{\"name\":\"box\"}", last.body());
			assertEquals("application/json", last.headers().getFirst("Content-Type"));
		}
		assertEquals("PATCH", last.method());

		File file = Files.writeString(tempDir.resolve("notes.txt"), "file-content").toFile();
		requester.post("/upload")
				.multipartPart("title", "hello")
				.multipartPart("stream", new ByteArrayInputStream("stream-content".getBytes(UTF_8)), "s.bin")
				.multipartPart("file", file)
				.execute();
		// The multipart Content-Type must carry a boundary; the pattern allows other parameters
		// before it.
		assertTrue(last.headers().getFirst("Content-Type").matches("multipart/form-data;.* boundary=.+"));
		assertTrue(last.body().contains("name=\"title\""));
		assertTrue(last.body().contains("hello"));
		assertTrue(last.body().contains("filename=\"s.bin\""));
		assertTrue(last.body().contains("stream-content"));
		assertTrue(last.body().contains("filename=\"notes.txt\""));
		assertTrue(last.body().contains("file-content"));
		// Setting a plain body after multipart parts is rejected with IllegalStateException.
		assertThrows(IllegalStateException.class, () -> requester.post("/x").multipartPart("a", "b").body("c"));
	}

	@Test
	void authenticates() throws Exception
	{
		assertEquals("user:secret", decodeBasic(authorization(requester.get("/a").basicAuth("user", "secret"))));
		// username alone sends Basic with an empty password, which decodes as solo:.
		assertEquals("solo:", decodeBasic(authorization(requester.get("/a").username("solo"))));
		assertEquals("Bearer tok", authorization(requester.get("/a").bearerAuth("tok")));
		assertEquals("Identity 7", authorization(requester.get("/a").as((IRestRequestIdentity) () -> "Identity 7")));

		// With defaultToBasicAuth set, a request that names no auth gets TestConfig's default
		// credentials; noAuthentication then suppresses them.
		config.defaultToBasicAuth = true;
		assertEquals("default-user:default-password", decodeBasic(authorization(requester.get("/a"))));
		assertNull(authorization(requester.get("/a").noAuthentication()));

		// The server checks the endpoint token's signature with the login key.
		String header = authorization(requester.get("/a").endpointAuth(1234L, "login-key", 1700000000000L));
		assertTrue(header.startsWith("Endpoint "), header);
		// The decoded token splits on colons into GUID, date and hex signature, none of which can
		// contain a colon.
		String[] token = new String(Base64.getDecoder().decode(header.substring(9)), UTF_8).split(":");
		assertEquals("1234", token[0]);
		assertEquals("1700000000000", token[1]);
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec("login-key".getBytes(UTF_8), "HmacSHA256"));
		byte[] signature = mac.doFinal(("1234:1700000000000").getBytes(UTF_8));
		assertEquals(java.util.HexFormat.of().formatHex(signature), token[2]);

		// Without a date the token carries the current time.
		long before = System.currentTimeMillis();
		String now = authorization(requester.get("/a").endpointAuth(1L, "k", null));
		long date = Long.parseLong(new String(Base64.getDecoder().decode(now.substring(9)), UTF_8).split(":")[1]);
		assertTrue(date >= before && date <= System.currentTimeMillis());
	}

	@Test
	void readsResponse()
	{
		// Two Set-Cookie headers and a body holding both data and error members feed the reads
		// below.
		responder = exchange -> {
			exchange.getResponseHeaders().add("X-Request-Id", "r-9");
			exchange.getResponseHeaders().add("Content-Type", "application/json");
			exchange.getResponseHeaders().add("Set-Cookie", "other=1");
			exchange.getResponseHeaders().add("Set-Cookie", "session=abc; Path=/");
			send(exchange, 201, "{\"data\":{\"name\":\"box\",\"size\":3},\"error\":[{\"name\":\"E1\",\"description\":\"bad\"}]}");
		};
		IRestResponse response = requester.get("/items").execute();
		response.assertCreated();
		IllegalStateException mismatch = assertThrows(IllegalStateException.class, response::assertOK);
		assertEquals("Expected httpStatusCode=200, received=201", mismatch.getMessage());
		// Header lookup ignores case, so x-request-id finds X-Request-Id.
		assertEquals("r-9", response.getHeader("x-request-id"));
		assertNull(response.getHeader("X-Missing"));
		assertEquals("application/json", response.contentType());
		// 76 is the UTF-8 byte length of the body sent above, as declared by send.
		assertEquals("76", response.contentLength());
		// getCookie skips other=1 and returns the value of session, leaving its Path attribute
		// aside.
		assertEquals("abc", response.getCookie("session").getValue());
		assertNull(response.getCookie("missing"));
		// Binding to Map keeps the whole envelope; Jackson reads the small number as Integer,
		// which equals 3.
		assertEquals(3, ((Map<?, ?>) response.getBody(Map.class).get("data")).get("size"));
		Item item = response.getData(Item.class);
		assertEquals("box", item.name);
		assertEquals(3, item.size);
		JsonObject data = response.getDataAsJsonObject();
		assertEquals("box", data.get("name").getAsString());
		assertEquals("E1", response.getError().name);
		assertEquals("bad", response.getError().description);
		assertTrue(response.asString().contains("201"));

		// A string under data is read by getDataAsString, and a body with no error member gives an
		// empty list.
		responder = exchange -> send(exchange, 200, "{\"data\":\"plain\"}");
		response = requester.get("/items").execute();
		assertEquals("plain", response.getDataAsString());
		assertTrue(response.getErrors().isEmpty());
		assertThrows(IllegalStateException.class, response::getError);

		responder = exchange -> send(exchange, 200, "{\"data\":{}}");
		// An empty data object yields null instead of an Item with default fields.
		assertNull(requester.get("/items").execute().getData(Item.class));

		responder = exchange -> send(exchange, 200, "{\"other\":1}");
		IRestResponse noData = requester.get("/items").execute();
		// A body with no data member makes getData throw DebugRuntimeException.
		assertThrows(DebugRuntimeException.class, () -> noData.getData(Item.class));
	}

	@Test
	void followsRedirectsOnlyWhenAllowed()
	{
		responder = exchange -> {
			if (exchange.getRequestURI().getPath().endsWith("/moved"))
			{
				exchange.getResponseHeaders().add("Location", "/api/target");
				send(exchange, 302, "");
			}
			else
			{
				send(exchange, 200, "{\"data\":\"target\"}");
			}
		};
		// By default redirects are not followed, so the 302 itself comes back with its Location.
		IRestResponse found = requester.get("/moved").execute();
		found.assertFound();
		assertEquals("/api/target", found.getHeader("Location"));

		IRestResponse followed = requester.get("/moved").allowRedirects(true).execute();
		followed.assertOK();
		assertEquals("/api/target", last.uri().getPath());
	}

	@Test
	void downloadsToFile() throws IOException
	{
		responder = exchange -> send(exchange, 200, "downloaded bytes");
		// The nested directories do not exist yet; the download is expected to create them.
		Path target = tempDir.resolve("nested/dir/file.bin");
		IRestResponse response = requester.download("/files/1", target.toString()).execute();
		response.assertOK();
		assertEquals("downloaded bytes", Files.readString(target));
		// After a download the response body is empty, and the request asked for any media type.
		assertEquals("", response.getBody());
		assertEquals("*/*", last.headers().getFirst("Accept"));

		// A failed response leaves the existing file untouched and keeps its error body.
		responder = exchange -> send(exchange, 404, "{\"error\":[{\"name\":\"NOT_FOUND\"}]}");
		// A 404 keeps the error body readable and leaves the earlier file content in place.
		IRestResponse notFound = requester.download("/files/2", target.toString()).execute();
		notFound.assertNotFound();
		assertEquals("NOT_FOUND", notFound.getError().name);
		assertEquals("downloaded bytes", Files.readString(target));

		// A body shorter than its Content-Length fails and leaves no file.
		responder = exchange -> {
			// Declaring 100 bytes but writing nine makes the client see a truncated body when the
			// exchange closes.
			exchange.sendResponseHeaders(200, 100);
			exchange.getResponseBody().write("only part".getBytes(UTF_8));
		};
		Path partial = tempDir.resolve("partial.bin");
		assertThrows(RequestFailedException.class, () -> requester.download("/files/3", partial.toString()).execute());
		assertFalse(Files.exists(partial));
	}
}
