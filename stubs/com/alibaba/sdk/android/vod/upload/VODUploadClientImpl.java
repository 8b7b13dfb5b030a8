// Stand-in for the Aliyun VOD upload SDK's client (the SDK is not served). On its own thread it uploads each
// added file in parts of the part size, with PUT address?part=N&of=M and the auth as Authorization. A part
// refused with 403 calls onUploadTokenExpired and waits for resumeWithAuth; stop halts it. Template group,
// region and progress recording are accepted and not used.
package com.alibaba.sdk.android.vod.upload;

import android.content.Context;

import com.alibaba.sdk.android.vod.upload.model.UploadFileInfo;
import com.alibaba.sdk.android.vod.upload.model.VodInfo;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class VODUploadClientImpl implements VODUploadClient {
    private static final OkHttpClient http = new OkHttpClient();
    private final List<UploadFileInfo> files = new CopyOnWriteArrayList<>();
    private VODUploadCallback callback;
    private long partSize = 1024 * 1024;
    private String auth;
    private volatile boolean stopped;

    public VODUploadClientImpl(Context context) {
    }

    @Override
    public void init(VODUploadCallback callback) {
        this.callback = callback;
    }

    @Override
    public void addFile(String filePath, VodInfo vodInfo) {
        files.add(new UploadFileInfo(filePath, vodInfo));
    }

    @Override
    public void clearFiles() {
        files.clear();
    }

    @Override
    public void setTemplateGroupId(String templateGroupId) {
    }

    @Override
    public void setRegion(String region) {
    }

    @Override
    public void setPartSize(long partSize) {
        this.partSize = partSize;
    }

    @Override
    public void setRecordUploadProgressEnabled(boolean enabled) {
    }

    @Override
    public synchronized void setUploadAuthAndAddress(UploadFileInfo info, String uploadAuth, String uploadAddress) {
        auth = uploadAuth;
        info.setAddress(uploadAddress);
    }

    @Override
    public void start() {
        stopped = false;
        new Thread(() -> {
            for (UploadFileInfo info : files) {
                if (stopped) {
                    return;
                }
                info.setStatus("UPLOADING");
                callback.onUploadStarted(info);
                try {
                    upload(info);
                } catch (IOException | InterruptedException e) {
                    info.setStatus("FAILURE");
                    callback.onUploadFailed(info, "UploadFailed", String.valueOf(e));
                }
            }
        }, "vod-upload").start();
    }

    private void upload(UploadFileInfo info) throws IOException, InterruptedException {
        String address = info.getEndpoint() + "/" + info.getBucket() + "/" + info.getObject();
        try (RandomAccessFile in = new RandomAccessFile(info.getFilePath(), "r")) {
            long total = in.length();
            long parts = Math.max(1, (total + partSize - 1) / partSize);
            for (long part = 0; part < parts && !stopped; ) {
                byte[] bytes = new byte[(int) Math.min(partSize, total - part * partSize)];
                in.seek(part * partSize);
                in.readFully(bytes);
                String usedAuth;
                synchronized (this) {
                    usedAuth = auth;
                }
                Request request = new Request.Builder().url(address + "?part=" + part + "&of=" + parts)
                        .header("Authorization", usedAuth).put(RequestBody.create(bytes, null)).build();
                try (Response response = http.newCall(request).execute()) {
                    if (response.code() == 403) {
                        callback.onUploadTokenExpired();
                        synchronized (this) {
                            while (usedAuth.equals(auth) && !stopped) {
                                wait();
                            }
                        }
                        continue;
                    }
                    if (!response.isSuccessful()) {
                        info.setStatus("FAILURE");
                        callback.onUploadFailed(info, "HTTP" + response.code(), response.body().string());
                        return;
                    }
                }
                part++;
                callback.onUploadProgress(info, Math.min(total, part * partSize), total);
            }
        }
        if (stopped) {
            info.setStatus("CANCELED");
        } else {
            info.setStatus("SUCCESS");
            callback.onUploadSucceed(info);
        }
    }

    @Override
    public synchronized void stop() {
        stopped = true;
        notifyAll();
    }

    @Override
    public synchronized void resumeWithAuth(String uploadAuth) {
        auth = uploadAuth;
        notifyAll();
    }
}
