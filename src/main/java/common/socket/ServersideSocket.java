/*
 * Wraps one ServerSocket and the client it accepted last. Calls must run in order: create binds
 * the port, listen blocks until a client connects and sets up the reader and writer, receive and
 * send then talk to that client, closeSocket drops it, and close releases the port. Every
 * IOException is logged and rethrown as MyException with a fixed text.
 */
package common.socket;

import common.exception.MyException;
import common.log.Log;
import common.xml.Jdom;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Properties;

/**
 * 服务端socket：端口读自 conf/socket.xml 的 Port，每次 listen 接受一个客户端
 */
public class ServersideSocket {
	// One byte per char, so receiveChar(n) reads n bytes.
	public static final Charset CHARSET = StandardCharsets.ISO_8859_1;

	private ServerSocket serverSocket = null;
	private Socket socket = null;
	private BufferedReader in = null;
	private Writer out = null;

	public ServersideSocket() {
	}

	public void create() throws MyException {
		int port;
		try {
			ArrayList nodes = new ArrayList();
			nodes.add("Port");
			Properties config = Jdom.getElementValue("conf/socket.xml", nodes);
			// A missing or non-numeric Port fails here and is reported as a config error.
			port = Integer.parseInt((String) config.get("Port"));
		} catch (Exception e) {
			Log.error(e);
			throw new MyException("Read socket config error!");
		}
		try {
			serverSocket = new ServerSocket(port);
		} catch (IOException e) {
			Log.error(e);
			throw new MyException("Create socket error!");
		}
	}

	public void listen() throws MyException {
		try {
			// Blocks until a client connects. The streams built here replace any from an earlier
			// client.
			socket = serverSocket.accept();
			in = new BufferedReader(new InputStreamReader(socket.getInputStream(), CHARSET));
			out = new OutputStreamWriter(socket.getOutputStream(), CHARSET);
		} catch (IOException e) {
			Log.error(e);
			throw new MyException("Socket listen error!");
		}
	}

	public String receiveLine() throws MyException {
		try {
			// Returns null once the client has closed its side.
			return in.readLine();
		} catch (IOException e) {
			Log.error(e);
			throw new MyException("Socket receive error!");
		}
	}

	/**
	 * Reads until n chars arrive or the stream ends, so a shorter string means the client closed
	 * early. n = 0 gives "".
	 */
	public String receiveChar(int n) throws MyException {
		char[] buf = new char[n];
		int len = 0;
		try {
			while (len < n) {
				// read may return fewer chars than asked for, hence the loop. It shares the
				// buffered reader with receiveLine, so the two can be mixed on one stream.
				int r = in.read(buf, len, n - len);
				if (r == -1) {
					break;
				}
				len += r;
			}
		} catch (IOException e) {
			Log.error(e);
			throw new MyException("Socket receive error!");
		}
		return new String(buf, 0, len);
	}

	public void send(String s) throws MyException {
		try {
			out.write(s);
			// flush pushes the text out at once instead of leaving it in the writer's buffer.
			out.flush();
		} catch (IOException e) {
			Log.error(e);
			throw new MyException("Socket send error!");
		}
	}

	public void closeSocket() throws MyException {
		try {
			if (socket != null) {
				socket.close();
				// Nulling the field makes a second call a no-op. The server socket stays open for
				// the next listen.
				socket = null;
			}
		} catch (IOException e) {
			Log.error(e);
			throw new MyException("Socket close error!");
		}
	}

	public void close() throws MyException {
		try {
			if (serverSocket != null) {
				serverSocket.close();
				// This leaves an accepted client untouched; call closeSocket first to drop it.
				serverSocket = null;
			}
		} catch (IOException e) {
			Log.error(e);
			throw new MyException("Socket close error!");
		}
	}
}
