/*
 * Stand-in for the Tencent COS (v4) SDK's COSClient: uploads a file for real with okhttp3, as one
 * multipart request (op=upload, the file, its SHA-1 and insertOnly, the sign in the Authorization
 * header) to /files/v2/<appid>/<bucket><cosPath>. The request goes to the server the system
 * property oblarel.server names when it is set, else to the region's COS host. Progress, success
 * and failure are reported to the request's listener on the upload thread; a cancelled or paused
 * request reports nothing more.
 */
package com.tencent.cos;

import android.content.Context;

import com.tencent.cos.model.COSResult;
import com.tencent.cos.model.PutObjectRequest;
import com.tencent.cos.model.PutObjectResult;
import com.tencent.cos.task.listener.IUploadTaskListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.BufferedSink;

public class COSClient {

    private static final String SERVER_PROPERTY = "oblarel.server";
    private static final int ERROR_NO_ANSWER = -1;
    private static final MediaType OCTET_STREAM = MediaType.parse("application/octet-stream");
    private static final OkHttpClient HTTP_CLIENT = new OkHttpClient();

    private final String appId;
    private final COSClientConfig config;
    private final Map<Integer, Call> runningCalls = new ConcurrentHashMap<>();

    public COSClient(Context context, String appId, COSClientConfig config, String persistenceId) {
        this.appId = appId;
        this.config = config;
    }

    /** Starts the upload; the listener of the request hears how it goes. */
    public void putObject(final PutObjectRequest request) {
        final IUploadTaskListener listener = request.getListener();
        final File file = request.getSrcPath() == null ? null : new File(request.getSrcPath());
        if (file == null || !file.isFile()) {
            if (listener != null) {
                listener.onFailed(request, failure(ERROR_NO_ANSWER, "source file not found"));
            }
            return;
        }

        MultipartBody.Builder body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("op", "upload")
                .addFormDataPart("filecontent", file.getName(), new ProgressBody(file, request, listener));
        if (request.getSha() != null) {
            body.addFormDataPart("sha", request.getSha());
        }
        if (request.getInsertOnly() != null) {
            body.addFormDataPart("insertOnly", request.getInsertOnly());
        }
        Request.Builder httpRequest = new Request.Builder()
                .url(uploadUrl(request.getBucket(), request.getCosPath()))
                .post(body.build());
        if (request.getSign() != null) {
            httpRequest.header("Authorization", request.getSign());
        }

        final int id = request.getRequestId();
        Call call = HTTP_CLIENT.newCall(httpRequest.build());
        runningCalls.put(id, call);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (runningCalls.remove(id) == null || call.isCanceled()) {
                    return;
                }
                if (listener != null) {
                    listener.onFailed(request, failure(ERROR_NO_ANSWER, e.getMessage()));
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String text;
                try {
                    text = response.body() == null ? "" : response.body().string();
                } finally {
                    response.close();
                }
                if (runningCalls.remove(id) == null || listener == null) {
                    return;
                }
                PutObjectResult result = parseResult(text);
                if (response.isSuccessful() && result.a == 0) {
                    listener.onSuccess(request, result);
                } else {
                    listener.onFailed(request, result);
                }
            }
        });
    }

    /** Cancels the upload with the given request id. */
    public void cancelTask(int requestId) {
        Call call = runningCalls.remove(requestId);
        if (call != null) {
            call.cancel();
        }
    }

    /** Pauses the upload with the given request id; a paused upload starts over when sent again. */
    public void pauseTask(int requestId) {
        cancelTask(requestId);
    }

    private String uploadUrl(String bucket, String cosPath) {
        String server = System.getProperty(SERVER_PROPERTY);
        String base = server != null && !server.isEmpty()
                ? server.replaceAll("/+$", "")
                : "https://" + config.getEndPoint().getHost();
        String path = cosPath == null ? "/" : (cosPath.startsWith("/") ? cosPath : "/" + cosPath);
        return base + "/files/v2/" + appId + "/" + bucket + path;
    }

    /** Reads the server's answer: {"code": 0, "message": ..., "data": {"access_url": ...}}. */
    private static PutObjectResult parseResult(String text) {
        PutObjectResult result = new PutObjectResult();
        try {
            JSONObject json = new JSONObject(text);
            result.a = json.optInt("code", ERROR_NO_ANSWER);
            result.msg = json.optString("message");
            JSONObject data = json.optJSONObject("data");
            if (data != null) {
                result.m = data.optString("access_url", null);
            }
        } catch (JSONException e) {
            result.a = ERROR_NO_ANSWER;
            result.msg = text;
        }
        return result;
    }

    private static COSResult failure(int code, String message) {
        COSResult result = new COSResult();
        result.a = code;
        result.msg = message;
        return result;
    }

    /** The file as a request body that reports each written chunk to the listener. */
    private static class ProgressBody extends RequestBody {

        private final File file;
        private final PutObjectRequest request;
        private final IUploadTaskListener listener;

        ProgressBody(File file, PutObjectRequest request, IUploadTaskListener listener) {
            this.file = file;
            this.request = request;
            this.listener = listener;
        }

        @Override
        public MediaType contentType() {
            return OCTET_STREAM;
        }

        @Override
        public long contentLength() {
            return file.length();
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            long total = file.length();
            long written = 0;
            byte[] buffer = new byte[64 * 1024];
            try (InputStream in = new FileInputStream(file)) {
                int read;
                while ((read = in.read(buffer)) != -1) {
                    sink.write(buffer, 0, read);
                    written += read;
                    if (listener != null) {
                        listener.onProgress(request, written, total);
                    }
                }
            }
        }
    }
}
