package common.http;

import common.socket.ServersideSocket;
import common.xml.Jdom;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Properties;

/**
 * Example: stands in for the HTTP client of the responder HttpServer (no main of its own); sends a
 * GET and a POST to the port in conf/socket.xml; the server answers the GET's URL and parameter and
 * echoes the POST body.
 */
public class HttpServerExample {

	/** Sends one request to the responder on this machine and returns the whole answer. */
	public static String request(String request) throws Exception {
		ArrayList names = new ArrayList();
		names.add("Port");
		Properties config = Jdom.getElementValue("conf/socket.xml", names);
		try (Socket socket = new Socket(InetAddress.getLoopbackAddress(),
				Integer.parseInt(config.getProperty("Port")))) {
			OutputStream out = socket.getOutputStream();
			out.write(request.getBytes(ServersideSocket.CHARSET));
			out.flush();
			return new String(socket.getInputStream().readAllBytes(), ServersideSocket.CHARSET);
		}
	}

	public static void main(String[] args) throws Exception {
		HttpServer server = new HttpServer();
		server.create();
		Thread client = new Thread(() -> {
			try {
				System.out.println(request("GET /w_prs_event_add?stype=1 HTTP/1.1\r\nHost: localhost\r\n\r\n"));
				System.out.println(request("POST /w_prs_event_add HTTP/1.1\r\nContent-Length: 5\r\n\r\nhello"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		client.start();
		HttpPacket packet = new HttpPacket();
		for (int i = 0; i < 2; i++) {
			server.listen();
			String received = server.receive();
			if (i == 0) {
				server.send("URL=" + packet.disperse(received).getProperty("URL")
						+ " stype=" + packet.getURLValue(received, "stype"));
			} else {
				server.send(received);
			}
			server.closeSocket();
		}
		client.join();
		server.close();
	}
}
