/*
 * Handles one HTTP exchange at a time over a ServersideSocket; create must run before listen,
 * receive or send. receive reads header lines up to the blank line and returns either the GET
 * request target or the POST body. send wraps a body in a fixed 200 OK text/html response whose
 * Content-Length counts bytes in ServersideSocket.CHARSET.
 */
package common.http;

import java.util.Locale;

import common.exception.MyException;
import common.log.Log;
import common.socket.ServersideSocket;

public class HttpServer {
	private ServersideSocket serversideSocket = null;

	public HttpServer() {
	}

	public void create() throws MyException {
		serversideSocket = new ServersideSocket();
		serversideSocket.create();
	}

	public void listen() throws MyException {
		serversideSocket.listen();
	}

	public void closeSocket() throws MyException {
		serversideSocket.closeSocket();
	}

	public void close() throws MyException {
		serversideSocket.close();
	}

	public String receive() throws MyException {
		Log.info("wait http request...");
		return getContent(getHttpHeader());
	}

	public String getHttpHeader() throws MyException {
		String sLineString = serversideSocket.receiveLine();
		String header = sLineString;
		// Reading stops at the first blank line, which ends the HTTP header. Each later line is
		// followed by a carriage return, and getContent uses that to find where the Content-Length
		// value ends.
		while (!sLineString.trim().equals("")) {
			sLineString = serversideSocket.receiveLine();
			header += sLineString + "\r";
		}
		return header;
	}

	public void send(String strBody) throws MyException {
		strBody = "HTTP/1.1 200 OK\r\n"
				+ "Content-Length: " + strBody.getBytes(ServersideSocket.CHARSET).length + "\r\n"
				+ "Content-Type: text/html\r\n" + "\r\n" + strBody;

		serversideSocket.send(strBody);
		Log.info("reponse finish!");
	}

	private String getContent(String header) throws MyException {
		if (header == null || header.trim().equals("")) {
			return header;
		}

		String content = "";

		String[] elements = header.split(" ");
		// The request line is split on spaces, so GET /a?b=1 HTTP/1.1 returns /a?b=1.
		if (elements[0].equalsIgnoreCase("get")) {
			return elements[1];
		} else if (elements[0].equalsIgnoreCase("post")) {
			// The header name is matched case-insensitively, and one character after the colon is
			// skipped as the separating space.
			int idxOfContentLength = header.toLowerCase(Locale.ROOT).indexOf("content-length:");
			if (idxOfContentLength == -1) {
				return content;
			}
			String elementString = header
					.substring(idxOfContentLength + "Content-Length:".length()
							+ 1);

			// For a header containing Content-Length: 12 followed by \r, the value 12 is parsed
			// and passed to receiveChar to read the body.
			idxOfContentLength = elementString.indexOf("\r");
			int contentLength = (idxOfContentLength == -1) ? Integer
					.parseInt(elementString) : Integer.parseInt(elementString
					.substring(0, idxOfContentLength));

			StringBuffer temp = new StringBuffer().append(serversideSocket
					.receiveChar(contentLength));
			content = temp.toString(); 
			Log.info(content);
			return content;
		}
		// Any method other than GET or POST yields null.
		return null;

	}
}
