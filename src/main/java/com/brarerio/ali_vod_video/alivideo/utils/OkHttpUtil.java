package com.brarerio.ali_vod_video.alivideo.utils;

import com.brarerio.ali_vod_video.alivideo.base.BaseCallBack;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Asynchronous POST requests. The callbacks run on OkHttp's worker thread: onSuccess gets the body
 * of a 2xx reply, onFail a message for any other reply or a failed request.
 */
public class OkHttpUtil {

    private static final OkHttpClient client = new OkHttpClient();
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    public static void postRawJson(String url, String json, BaseCallBack<String> callBack) {
        post(url, RequestBody.create(json, JSON), callBack);
    }

    public static void requestNet(String url, Map<String, String> params, BaseCallBack<String> callBack) {
        FormBody.Builder form = new FormBody.Builder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            form.add(entry.getKey(), entry.getValue());
        }
        post(url, form.build(), callBack);
    }

    private static void post(String url, RequestBody body, final BaseCallBack<String> callBack) {
        client.newCall(new Request.Builder().url(url).post(body).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callBack.onFail("网络请求失败：" + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try (Response r = response) {
                    String text = r.body().string();
                    if (r.isSuccessful()) {
                        callBack.onSuccess(text);
                    } else {
                        callBack.onFail("网络请求失败：" + r.code() + " " + text);
                    }
                }
            }
        });
    }
}
