package com.lzy.okgo.callback;

import com.lzy.okgo.model.Response;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for OkGo's StringCallback (see com.lzy.okgo.OkGo): the body as text in the charset of
 * its Content-Type (UTF-8 when none is named).
 */
public abstract class StringCallback implements Callback<String> {

    @Override
    public String convertResponse(byte[] body, String contentType) {
        Charset charset = StandardCharsets.UTF_8;
        if (contentType != null) {
            for (String part : contentType.split(";")) {
                part = part.trim();
                if (part.toLowerCase().startsWith("charset=")) {
                    charset = Charset.forName(part.substring("charset=".length()).replace("\"", ""));
                }
            }
        }
        return new String(body, charset);
    }

    @Override
    public void onError(Response<String> response) {
    }
}
