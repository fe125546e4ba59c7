package com.lzy.okgo;

import android.app.Application;
import android.content.Context;

import com.lzy.okgo.request.PostRequest;

/**
 * Stand-in for the OkGo HTTP library (com.lzy.okgo; not served by a registry this build uses):
 * only the members the SDCA client calls. Requests go out over HttpURLConnection on a worker
 * thread and their callbacks run on the main thread, as OkGo's do.
 */
public class OkGo {

    private static final OkGo INSTANCE = new OkGo();
    private Context context;

    public static OkGo getInstance() {
        return INSTANCE;
    }

    public OkGo init(Application app) {
        context = app;
        return this;
    }

    public Context getContext() {
        if (context == null) {
            throw new IllegalStateException("please call OkGo.getInstance().init() first in application!");
        }
        return context;
    }

    public static <T> PostRequest<T> post(String url) {
        return new PostRequest<T>(url);
    }
}
