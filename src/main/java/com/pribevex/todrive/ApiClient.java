package com.pribevex.todrive;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.BufferedSink;
import okio.Okio;

import org.json.JSONObject;

/**
 * JSON over HTTP to the ToDrive backend. Requests run on OkHttp's threads, and every callback is
 * delivered on the main thread, since callers touch views in them.
 */
public final class ApiClient {
    public interface Callback {
        void ok(JSONObject body);
        void fail(String error, int code);
    }

    private static final OkHttpClient HTTP = new OkHttpClient();
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private final SessionManager session;
    private final Handler main = new Handler(Looper.getMainLooper());

    public ApiClient(Context context) { session = new SessionManager(context); }

    /**
     * The server's address, read from the todrive.api system property so that a run can point the
     * app, and RealtimeClient's socket, at another server.
     */
    public static String baseUrl() { return System.getProperty("todrive.api", "https://rides.example"); }

    public void get(String path, Callback callback) { send(request(baseUrl() + path, true).get(), callback); }

    public void post(String path, JSONObject body, Callback callback) { send(request(baseUrl() + path, true).post(json(body)), callback); }

    public void patch(String path, JSONObject body, Callback callback) { send(request(baseUrl() + path, true).patch(json(body)), callback); }

    /** A full URL, such as the route service's: no base URL and no token. */
    public void getAbsolute(String url, Callback callback) { send(request(url, false).get(), callback); }

    /**
     * Posts one file as multipart/form-data. Its bytes are read through the ContentResolver while
     * the request is written, so off the main thread.
     */
    public void uploadDocument(Activity activity, String path, Uri file, String documentType, String userId, Callback callback) {
        ContentResolver resolver = activity.getContentResolver();
        String type = resolver.getType(file);
        MediaType mediaType = MediaType.parse(type == null ? "application/octet-stream" : type);
        RequestBody content = new RequestBody() {
            @Override public MediaType contentType() { return mediaType; }
            @Override public void writeTo(BufferedSink sink) throws IOException {
                try (InputStream in = resolver.openInputStream(file)) {
                    if (in == null) throw new FileNotFoundException(file.toString());
                    sink.writeAll(Okio.source(in));
                }
            }
        };
        MultipartBody.Builder form = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("document_type", documentType)
                .addFormDataPart("file", displayName(resolver, file), content);
        if (userId != null && !userId.isEmpty()) form.addFormDataPart("user_id", userId);
        send(request(baseUrl() + path, true).post(form.build()), callback);
    }

    private String displayName(ContentResolver resolver, Uri file) {
        try (Cursor cursor = resolver.query(file, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) return cursor.getString(0);
        } catch (Exception ignored) {}
        String last = file.getLastPathSegment();
        return last == null ? "document" : last;
    }

    private Request.Builder request(String url, boolean withToken) {
        Request.Builder builder = new Request.Builder().url(url).header("Accept", "application/json");
        String token = session.token();
        if (withToken && !token.isEmpty()) builder.header("Authorization", "Bearer " + token);
        return builder;
    }

    private RequestBody json(JSONObject body) {
        return RequestBody.create(JSON, (body == null ? new JSONObject() : body).toString());
    }

    /**
     * A 2xx answer is parsed as a JSON object (an empty body gives an empty one). Any other answer
     * fails with its "error" field, or "http_<code>", and a network failure with code 0.
     */
    private void send(Request.Builder builder, Callback callback) {
        HTTP.newCall(builder.build()).enqueue(new okhttp3.Callback() {
            @Override public void onFailure(Call call, IOException e) {
                main.post(() -> callback.fail(e.getMessage() == null ? "network_error" : e.getMessage(), 0));
            }
            @Override public void onResponse(Call call, Response response) {
                int code = response.code();
                String text;
                try { text = response.body() == null ? "" : response.body().string(); } catch (IOException e) { text = ""; } finally { response.close(); }
                JSONObject body = parse(text);
                if (response.isSuccessful() && body != null) main.post(() -> callback.ok(body));
                else {
                    String error = body != null && !body.optString("error", "").isEmpty() ? body.optString("error") : (response.isSuccessful() ? "bad_response" : "http_" + code);
                    main.post(() -> callback.fail(error, code));
                }
            }
        });
    }

    /** An empty body reads as an empty object; anything that isn't a JSON object as null. */
    private static JSONObject parse(String text) {
        try { return text.trim().isEmpty() ? new JSONObject() : new JSONObject(text); } catch (Exception e) { return null; }
    }
}
