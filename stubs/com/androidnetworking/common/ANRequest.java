// Stand-in for Fast Android Networking's request and its builders, which no registry serves: a GET
// or a download done by okhttp3. Synchronous calls run on the calling thread. Asynchronous ones run
// in the background and, as in the original, report success on the main thread (or on the executor
// given) and errors on the main thread.
package com.androidnetworking.common;

import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.DownloadListener;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.androidnetworking.interfaces.StringRequestListener;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executor;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okio.BufferedSink;
import okio.Okio;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One GET request, made by {@link GetRequestBuilder} or {@link DownloadBuilder}.
 */
public class ANRequest {

    private static final OkHttpClient CLIENT = new OkHttpClient();
    private static final int TEXT = 0;
    private static final int JSON_OBJECT = 1;
    private static final int JSON_ARRAY = 2;
    private static final int DOWNLOAD = 3;

    private String url;
    private final File file;
    private final Map<String, String> queryParameters = new LinkedHashMap<>();
    private final Request.Builder okHttpRequest = new Request.Builder();
    private Executor executor;

    private ANRequest(String url, File file) {
        this.url = url;
        this.file = file;
    }

    /**
     * Cancels the running calls whose tag equals this one.
     */
    public static void cancel(Object tag) {
        for (Call call : CLIENT.dispatcher().runningCalls()) {
            if (tag.equals(call.request().tag())) {
                call.cancel();
            }
        }
    }

    public ANResponse executeForJSONObject() {
        return fetch(JSON_OBJECT);
    }

    public ANResponse executeForJSONArray() {
        return fetch(JSON_ARRAY);
    }

    /**
     * Writes the body to the file, creating its folder; a status outside 2xx writes nothing.
     */
    public ANResponse executeForDownload() {
        return fetch(DOWNLOAD);
    }

    public void getAsString(final StringRequestListener listener) {
        CLIENT.dispatcher().executorService().execute(() -> {
            final ANResponse<Object> response = fetch(TEXT);
            if (response.isSuccess()) {
                deliver(() -> listener.onResponse((String) response.getResult()));
            } else {
                onMainThread(() -> listener.onError(response.getError()));
            }
        });
    }

    public void getAsJSONObject(final JSONObjectRequestListener listener) {
        CLIENT.dispatcher().executorService().execute(() -> {
            final ANResponse<Object> response = fetch(JSON_OBJECT);
            if (response.isSuccess()) {
                deliver(() -> listener.onResponse((JSONObject) response.getResult()));
            } else {
                onMainThread(() -> listener.onError(response.getError()));
            }
        });
    }

    /**
     * Downloads in the background like {@link #executeForDownload()}.
     */
    public void startDownload(final DownloadListener listener) {
        CLIENT.dispatcher().executorService().execute(() -> {
            final ANResponse<Object> response = fetch(DOWNLOAD);
            if (response.isSuccess()) {
                deliver(listener::onDownloadComplete);
            } else {
                onMainThread(() -> listener.onError(response.getError()));
            }
        });
    }

    /**
     * Runs the request on this thread and reads a 2xx body as the kind asks.
     */
    private ANResponse<Object> fetch(int kind) {
        Response response = null;
        try {
            HttpUrl.Builder httpUrl = HttpUrl.get(url).newBuilder();
            for (Map.Entry<String, String> parameter : queryParameters.entrySet()) {
                httpUrl.addQueryParameter(parameter.getKey(), parameter.getValue());
            }
            response = CLIENT.newCall(okHttpRequest.url(httpUrl.build()).build()).execute();
            if (!response.isSuccessful()) {
                return new ANResponse<>(null, new ANError("responseFromServerError", null), response);
            }
            return new ANResponse<>(read(response, kind), null, response);
        } catch (IOException | IllegalArgumentException e) {
            return new ANResponse<>(null, new ANError("connectionError", e), response);
        } catch (JSONException e) {
            return new ANResponse<>(null, new ANError("parseError", e), response);
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }

    private Object read(Response response, int kind) throws IOException, JSONException {
        if (kind == DOWNLOAD) {
            file.getParentFile().mkdirs();
            try (BufferedSink sink = Okio.buffer(Okio.sink(file))) {
                sink.writeAll(response.body().source());
            } catch (IOException e) {
                file.delete();
                throw e;
            }
            return null;
        }
        String body = response.body().string();
        if (kind == JSON_OBJECT) {
            return new JSONObject(body);
        }
        return kind == JSON_ARRAY ? new JSONArray(body) : body;
    }

    private void deliver(Runnable success) {
        if (executor != null) {
            executor.execute(success);
        } else {
            onMainThread(success);
        }
    }

    private static void onMainThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * Builds a GET request; addPathParameter fills a {key} placeholder in the URL.
     */
    public static class GetRequestBuilder {

        private final ANRequest request;

        public GetRequestBuilder(String url) {
            request = new ANRequest(url, null);
        }

        public GetRequestBuilder addHeaders(String name, String value) {
            request.okHttpRequest.addHeader(name, value);
            return this;
        }

        public GetRequestBuilder addPathParameter(String key, String value) {
            request.url = request.url.replace("{" + key + "}", value);
            return this;
        }

        public GetRequestBuilder addQueryParameter(String key, String value) {
            request.queryParameters.put(key, value);
            return this;
        }

        /**
         * Nothing is cached, so every answer comes from the network.
         */
        public GetRequestBuilder getResponseOnlyFromNetwork() {
            return this;
        }

        /**
         * The executor that receives a successful answer instead of the main thread.
         */
        public GetRequestBuilder setExecutor(Executor executor) {
            request.executor = executor;
            return this;
        }

        public GetRequestBuilder setPriority(Priority priority) {
            return this;
        }

        public GetRequestBuilder setTag(Object tag) {
            request.okHttpRequest.tag(tag);
            return this;
        }

        public ANRequest build() {
            return request;
        }
    }

    /**
     * Builds a download of a URL into dirPath/fileName.
     */
    public static class DownloadBuilder {

        private final ANRequest request;

        public DownloadBuilder(String url, String dirPath, String fileName) {
            request = new ANRequest(url, new File(dirPath, fileName));
        }

        public DownloadBuilder addHeaders(String name, String value) {
            request.okHttpRequest.addHeader(name, value);
            return this;
        }

        public DownloadBuilder setPriority(Priority priority) {
            return this;
        }

        public DownloadBuilder setTag(Object tag) {
            request.okHttpRequest.tag(tag);
            return this;
        }

        public ANRequest build() {
            return request;
        }
    }
}
