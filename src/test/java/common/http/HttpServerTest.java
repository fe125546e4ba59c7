/*
 * Runs three request/response exchanges over one HttpServer. For each, the client call starts
 * asynchronously before listen(), then the test calls receive(), send() and closeSocket(). close()
 * in finally frees the listening socket.
 */
package common.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CompletableFuture;

import org.junit.Test;

public class HttpServerTest {

	@Test
	public void answersAGetTargetAndAPostBodyWithItsLength() throws Exception {
		HttpServer server = new HttpServer();
		server.create();
		try {
			// The client starts first, so listen() has a connection to accept.
			CompletableFuture<String> get = CompletableFuture.supplyAsync(() -> call(
					"GET /w_prs_event_add?stype=1 HTTP/1.1\r\nHost: x\r\n\r\n"));
			server.listen();
			// For a GET, receive returns the request target with its query.
			assertEquals("/w_prs_event_add?stype=1", server.receive());
			server.send("ok");
			server.closeSocket();
			// send adds Content-Length and Content-Type: "ok" gives a length of 2.
			assertTrue(get.get().endsWith("\r\nContent-Length: 2\r\nContent-Type: text/html\r\n\r\nok"));
			// Finds stype even though "substype" earlier in the query contains the same letters.
			assertEquals("1", new HttpPacket().getURLValue("/w_prs_event_add?substype=2&stype=1", "stype"));

			CompletableFuture<String> post = CompletableFuture.supplyAsync(() -> call(
					"POST /x HTTP/1.1\r\nContent-Length: 5\r\n\r\nhello"));
			server.listen();
			// For a POST, receive returns the body of Content-Length bytes.
			assertEquals("hello", server.receive());
			server.send("hello, world");
			server.closeSocket();
			assertTrue(post.get().endsWith("\r\nContent-Length: 12\r\nContent-Type: text/html\r\n\r\nhello, world"));

			CompletableFuture<String> lowerCase = CompletableFuture.supplyAsync(() -> call(
					"POST /x HTTP/1.1\r\ncontent-length: 2\r\n\r\nhi"));
			server.listen();
			assertEquals("hi", server.receive());
			server.send("ok");
			server.closeSocket();
			assertTrue(lowerCase.get().endsWith("\r\n\r\nok"));
		} finally {
			server.close();
		}
	}

	private static String call(String request) {
		try {
			return HttpServerExample.request(request);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
