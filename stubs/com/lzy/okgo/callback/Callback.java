package com.lzy.okgo.callback;

import com.lzy.okgo.model.Response;

/**
 * Stand-in for OkGo's callback (see com.lzy.okgo.OkGo): converts the reply body, then hears the
 * success or the error on the main thread.
 */
public interface Callback<T> {

    /**
     * This stub's convertResponse takes the body bytes and Content-Type, while OkGo's takes the
     * OkHttp response; OkGo's callback also has start, finish, cache and progress hooks, which
     * this stub leaves out.
     */
    T convertResponse(byte[] body, String contentType) throws Exception;

    void onSuccess(Response<T> response);

    void onError(Response<T> response);
}
