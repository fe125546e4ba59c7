package common.fileupload;

import common.exception.MyException;
import common.log.Log;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

/**
 * Example: stands in for the servlet that subclasses Upload; builds a multipart POST request of one
 * file and hands it to doUpload, which stores the file under UploadPath of conf/upload.xml.
 */
public class UploadExample extends Upload {

	public void execute(String fileName) throws MyException {
		Log.info("upload " + fileName);
	}

	/** A multipart/form-data POST request carrying one file field. */
	public static HttpServletRequest multipart(String fileName, String content) {
		String boundary = "----UploadExample";
		byte[] body = ("--" + boundary + "\r\n"
				+ "Content-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"\r\n"
				+ "Content-Type: text/plain\r\n\r\n" + content + "\r\n--" + boundary + "--\r\n")
				.getBytes(StandardCharsets.UTF_8);
		ByteArrayInputStream in = new ByteArrayInputStream(body);
		ServletInputStream stream = new ServletInputStream() {
			public int read() {
				return in.read();
			}
			public boolean isFinished() {
				return in.available() == 0;
			}
			public boolean isReady() {
				return true;
			}
			// The listener is ignored in this stub, while a container's ServletInputStream
			// registers it and calls it back as data becomes available.
			public void setReadListener(ReadListener listener) {
			}
		};
		return (HttpServletRequest) Proxy.newProxyInstance(UploadExample.class.getClassLoader(),
				new Class[] {HttpServletRequest.class}, (proxy, method, args) -> {
					switch (method.getName()) {
					case "getMethod":
						return "POST";
					case "getContentType":
						return "multipart/form-data; boundary=" + boundary;
					case "getContentLength":
						return body.length;
					case "getInputStream":
						return stream;
					// Every other request method gives null in this stub, while a container's
					// request answers from the real HTTP request.
					default:
						return null;
					}
				});
	}

	public static void main(String[] args) throws Exception {
		new UploadExample().doUpload(multipart("upload-example.txt", "uploaded by UploadExample"));
		String path = UploadConfig.getInstance().getUploadPath() + "upload-example.txt";
		System.out.println(path + ": " + new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
	}
}
