package com.lzy.okgo.request;

import android.os.Handler;
import android.os.Looper;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.Callback;
import com.lzy.okgo.model.Response;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for OkGo's POST request (see com.lzy.okgo.OkGo): form parameters sent url-encoded, or as
 * multipart/form-data after isMultipart(true), over HttpURLConnection on a worker thread; the
 * callback runs on the main thread. A reply other than 2xx, or none, goes to onError.
 */
public class PostRequest<T> {

    private final String url;
    private final Map<String, String> params = new LinkedHashMap<String, String>();
    private boolean multipart;

    public PostRequest(String url) {
        this.url = url;
    }

    public PostRequest<T> isMultipart(boolean isMultipart) {
        multipart = isMultipart;
        return this;
    }

    public PostRequest<T> params(String key, String value) {
        params.put(key, value);
        return this;
    }

    public void execute(final Callback<T> callback) {
        OkGo.getInstance().getContext();
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Response<T> response = send(callback);
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (response.isSuccessful()) {
                            callback.onSuccess(response);
                        } else {
                            callback.onError(response);
                        }
                    }
                });
            }
        }).start();
    }

    private Response<T> send(Callback<T> callback) {
        HttpURLConnection conn = null;
        try {
            byte[] body;
            String contentType;
            if (multipart) {
                String boundary = UUID.randomUUID().toString();
                StringBuilder sb = new StringBuilder();
                for (Map.Entry<String, String> p : params.entrySet()) {
                    sb.append("--").append(boundary).append("\r\n")
                            .append("Content-Disposition: form-data; name=\"").append(p.getKey()).append("\"\r\n")
                            .append("Content-Type: text/plain; charset=utf-8\r\n\r\n")
                            .append(p.getValue()).append("\r\n");
                }
                sb.append("--").append(boundary).append("--\r\n");
                body = sb.toString().getBytes("UTF-8");
                contentType = "multipart/form-data; boundary=" + boundary;
            } else {
                StringBuilder sb = new StringBuilder();
                for (Map.Entry<String, String> p : params.entrySet()) {
                    if (sb.length() > 0) {
                        sb.append('&');
                    }
                    sb.append(URLEncoder.encode(p.getKey(), "UTF-8")).append('=')
                            .append(URLEncoder.encode(p.getValue(), "UTF-8"));
                }
                body = sb.toString().getBytes("UTF-8");
                contentType = "application/x-www-form-urlencoded";
            }
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(60000);
            conn.setReadTimeout(60000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", contentType);
            OutputStream out = conn.getOutputStream();
            out.write(body);
            out.close();
            int code = conn.getResponseCode();
            InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) != -1) {
                    reply.write(buf, 0, n);
                }
                in.close();
            }
            // Every status outside 200 to 299 goes to onError in this stub, while OkGo sends only
            // 404 and 5xx replies there and converts the others for onSuccess.
            if (code < 200 || code >= 300) {
                return new Response<T>(null, code, conn.getResponseMessage(), new Exception("http " + code));
            }
            return new Response<T>(callback.convertResponse(reply.toByteArray(), conn.getContentType()),
                    code, conn.getResponseMessage(), null);
        } catch (Exception e) {
            return new Response<T>(null, -1, e.getMessage(), e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
