/*
 * Runs API calls and file downloads on a shared pool of four background threads using
 * HttpURLConnection. A request is configured through chained setters, and execute() freezes that
 * configuration into a Call. The Call is a Runnable that builds the URL or body, sends it, reads
 * the whole reply as UTF-8 and parses it with Gson into a BaseBean. The request remembers only its
 * latest Call, which cancel() marks and disconnects so that no callback follows. Form fields go
 * into the query for GET-like methods, into a url-encoded body for POST and PUT, or into multipart
 * parts when files were added.
 */
package im.weshine.stickers.network;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import im.weshine.stickers.bean.BaseBean;

/**
 * One API call over HttpURLConnection on a background thread. The reply is a BaseBean<T> JSON,
 * parsed with the response type (a TypeToken of BaseBean<X>), and handed to the callback as
 * onSuccess(bean.data, bean.pagination). A non-2xx status, an IO error or unparsable JSON goes to
 * onFailure. Callbacks run on the background thread.
 * <p>
 * The object can be executed again (e.g. after setUrl); cancel() stops the call in flight and
 * suppresses its callback.
 */
public class HttpRequest<T> {

    /**
     * Receives a call's outcome on the pool thread that ran it, not on the main thread; at most
     * one of the two methods is called per executed request, and none once it was cancelled.
     */
    public interface HttpCallback<T> {
        void onFailure(Exception e);

        void onSuccess(T data, BaseBean.Pagination pagination);
    }

    /**
     * Shared by every request and download in the process: at most four run at once and the rest
     * wait in the queue.
     */
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(4);
    private static final Gson GSON = new Gson();
    /**
     * Milliseconds, used for both the connect and the read timeout, so a stalled server fails a
     * call after 15 s at either stage.
     */
    private static final int TIMEOUT = 15000;

    private String url;
    private Type responseType;
    private HttpCallback<T> callback;
    private String method = "GET";
    private String contentType;
    /**
     * Kept in insertion order so the encoded query or body lists fields as they were added;
     * putting the same key again replaces its value but keeps its first position.
     */
    private final Map<String, String> params = new LinkedHashMap<>();
    /**
     * Pairs of field name and file path; a list rather than a map, so several files can share one
     * field name.
     */
    private final List<Map.Entry<String, String>> files = new ArrayList<>();
    /**
     * The Call most recently started by execute(); cancel() reaches only this one.
     */
    private Call<T> current;

    public HttpRequest<T> setUrl(String url) {
        this.url = url;
        return this;
    }

    public HttpRequest<T> setResponseType(Type type) {
        this.responseType = type;
        return this;
    }

    public HttpRequest<T> setCallback(HttpCallback<T> callback) {
        this.callback = callback;
        return this;
    }

    public HttpRequest<T> setMethod(String method) {
        // Upper-cased so call() can compare against POST and PUT; e.g. "put" becomes "PUT" and
        // then gets a request body.
        this.method = method == null ? "GET" : method.toUpperCase();
        return this;
    }

    /**
     * A file sent as a multipart part named field; the request then goes out as
     * multipart/form-data.
     */
    public HttpRequest<T> addFile(String field, String path) {
        // Only the path is stored; the file is opened when the call runs, so it must still exist
        // then.
        files.add(new AbstractMap.SimpleEntry<>(field, path));
        return this;
    }

    public HttpRequest<T> setContentType(String contentType) {
        this.contentType = contentType;
        return this;
    }

    /**
     * A form field: in the body of a POST, appended to the query of a GET.
     */
    public HttpRequest<T> param(String key, String value) {
        // Null keys or values are dropped here, so encodeParams never meets a null.
        if (key != null && value != null) {
            params.put(key, value);
        }
        return this;
    }

    public synchronized void execute() {
        // Copies of params and files are handed over, so setters used after execute() affect only
        // later executions, not this queued call.
        final Call<T> call = new Call<>(url, method, contentType, responseType, callback,
                new LinkedHashMap<>(params), new ArrayList<>(files));
        current = call;
        EXECUTOR.execute(call);
    }

    public synchronized void cancel() {
        if (current != null) {
            // Clearing current makes a second cancel() do nothing; the Call itself keeps its
            // cancelled flag.
            current.cancel();
            current = null;
        }
    }

    /**
     * Streams url into file (parent directories created) on a background thread; onSuccess(file,
     * null) when complete, onFailure otherwise (a partial file is removed).
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void download(final String url, final File file, final HttpCallback callback) {
        // Runs on the same pool as API calls, so downloads and calls compete for the four threads.
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    connection = open(url, "GET");
                    int code = connection.getResponseCode();
                    // Any status outside 200 to 299, such as 304 or 404, becomes an IOException
                    // and so takes the failure path below.
                    if (code < 200 || code >= 300) {
                        throw new IOException("HTTP " + code + " for " + url);
                    }
                    File parent = file.getParentFile();
                    // Creating the parent folder only fails the download when mkdirs() fails and
                    // the folder still does not exist; an existing folder is used as it is.
                    if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                        throw new IOException("cannot create " + parent);
                    }
                    InputStream in = connection.getInputStream();
                    OutputStream out = new FileOutputStream(file);
                    try {
                        copy(in, out);
                    } finally {
                        in.close();
                        out.close();
                    }
                } catch (Exception e) {
                    // Removes whatever was written, so a failed download does not leave a
                    // truncated file at the target path; the return skips the success callback.
                    file.delete();
                    if (callback != null) {
                        callback.onFailure(e);
                    }
                    return;
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                // Reached only after the file was fully written and the connection closed.
                if (callback != null) {
                    callback.onSuccess(file, null);
                }
            }
        });
    }

    private static HttpURLConnection open(String url, String method) throws IOException {
        // A null URL fails as an IOException, so callers get onFailure instead of an unchecked
        // exception.
        if (url == null) {
            throw new IOException("no url");
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        connection.setInstanceFollowRedirects(true);
        return connection;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Copies in 8 KB chunks until end of stream; neither stream is closed here, callers close
        // them.
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    /**
     * A snapshot of one execution; only the cancelled flag and the open connection change, and
     * both are volatile because cancel() comes from another thread.
     */
    private static class Call<T> implements Runnable {
        private final String url;
        private final String method;
        private final String contentType;
        private final Type responseType;
        private final HttpCallback<T> callback;
        private final Map<String, String> params;
        private final List<Map.Entry<String, String>> files;
        private volatile boolean cancelled;
        private volatile HttpURLConnection connection;

        Call(String url, String method, String contentType, Type responseType, HttpCallback<T> callback,
             Map<String, String> params, List<Map.Entry<String, String>> files) {
            this.url = url;
            this.method = method;
            this.contentType = contentType;
            this.responseType = responseType;
            this.callback = callback;
            this.params = params;
            this.files = files;
        }

        void cancel() {
            cancelled = true;
            // Reads connection once into a local so a concurrent assignment cannot slip in between
            // the null check and disconnect(); disconnecting makes a blocked read or write on the
            // pool thread fail.
            HttpURLConnection conn = connection;
            if (conn != null) {
                conn.disconnect();
            }
        }

        @Override
        public void run() {
            BaseBean<T> bean;
            try {
                bean = call();
            } catch (Exception e) {
                // An error caused by cancelling is swallowed here because the flag is checked
                // before reporting.
                if (!cancelled && callback != null) {
                    callback.onFailure(e);
                }
                return;
            }
            // data or pagination can be null when the JSON lacks them; callbacks receive them as
            // they are.
            if (!cancelled && callback != null) {
                callback.onSuccess(bean.data, bean.pagination);
            }
        }

        @SuppressWarnings("unchecked")
        private BaseBean<T> call() throws IOException {
            // Only POST and PUT carry a body; every other method, DELETE included, sends its
            // fields in the query.
            boolean post = "POST".equals(method) || "PUT".equals(method);
            String target = url;
            // Appends with & when the URL already has a query: .../ad?a=1 with {k: v} becomes
            // .../ad?a=1&k=v, while .../ad becomes .../ad?k=v.
            if (!post && !params.isEmpty()) {
                target = url + (url != null && url.contains("?") ? "&" : "?")
                        + ApiRequest.encodeParams(params);
            }
            HttpURLConnection conn = open(target, method);
            // Published before any IO so cancel() can disconnect a call that is connecting,
            // writing or reading.
            connection = conn;
            try {
                if (post) {
                    conn.setDoOutput(true);
                    // Any added file switches the whole body to multipart, text fields included.
                    if (!files.isEmpty()) {
                        writeMultipart(conn);
                    } else {
                        byte[] body = ApiRequest.encodeParams(params).getBytes("UTF-8");
                        // A multipart content type would not match the url-encoded body, so it is
                        // replaced; e.g. a post with text but no media goes out as
                        // application/x-www-form-urlencoded.
                        conn.setRequestProperty("Content-Type", contentType != null
                                && !contentType.startsWith("multipart/") ? contentType
                                : "application/x-www-form-urlencoded; charset=UTF-8");
                        // The body length is known up front, so it is sent with a Content-Length
                        // instead of in chunks.
                        conn.setFixedLengthStreamingMode(body.length);
                        OutputStream out = conn.getOutputStream();
                        out.write(body);
                        out.close();
                    }
                }
                int code = conn.getResponseCode();
                if (code < 200 || code >= 300) {
                    throw new IOException("HTTP " + code + " for " + url);
                }
                InputStream in = conn.getInputStream();
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                try {
                    copy(in, buffer);
                } finally {
                    in.close();
                }
                // The reply is decoded as UTF-8 whatever charset the server declares.
                String json = buffer.toString("UTF-8");
                BaseBean<T> bean;
                try {
                    // Without a response type the raw BaseBean class is used, so data is not
                    // converted to T.
                    bean = GSON.fromJson(json, responseType != null ? responseType : BaseBean.class);
                } catch (JsonParseException e) {
                    throw new IOException("bad response from " + url, e);
                }
                // Gson returns null for an empty body; this reports that as a failure instead of a
                // null dereference in run().
                if (bean == null) {
                    throw new IOException("empty response from " + url);
                }
                return bean;
            } finally {
                // Runs on every exit from the try, so the connection is closed on success, error
                // or cancellation.
                conn.disconnect();
            }
        }

        private void writeMultipart(HttpURLConnection conn) throws IOException {
            // A random boundary without hyphens, behind four dashes, so it is unlikely to occur
            // inside a file's bytes.
            String boundary = "----" + UUID.randomUUID().toString().replace("-", "");
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            // Chunked because the total size would require summing every part and file length
            // first.
            conn.setChunkedStreamingMode(8192);
            DataOutputStream out = new DataOutputStream(conn.getOutputStream());
            // Text fields come before files; each part opens with --boundary and ends with CRLF.
            for (Map.Entry<String, String> entry : params.entrySet()) {
                out.write(("--" + boundary + "\r\n"
                        + "Content-Disposition: form-data; name=\"" + entry.getKey() + "\"\r\n"
                        + "Content-Type: text/plain; charset=UTF-8\r\n\r\n").getBytes("UTF-8"));
                out.write(entry.getValue().getBytes("UTF-8"));
                out.write("\r\n".getBytes("UTF-8"));
            }
            // Each file is streamed from disk under its field name with its base name as filename;
            // a missing file throws and fails the whole call.
            for (Map.Entry<String, String> entry : files) {
                File file = new File(entry.getValue());
                out.write(("--" + boundary + "\r\n"
                        + "Content-Disposition: form-data; name=\"" + entry.getKey()
                        + "\"; filename=\"" + file.getName() + "\"\r\n"
                        + "Content-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
                InputStream in = new FileInputStream(file);
                try {
                    copy(in, out);
                } finally {
                    in.close();
                }
                out.write("\r\n".getBytes("UTF-8"));
            }
            // The closing delimiter --boundary-- ends the body, and closing the stream finishes
            // the chunked upload.
            out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
            out.close();
        }
    }
}
