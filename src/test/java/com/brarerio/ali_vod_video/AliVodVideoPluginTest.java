package com.brarerio.ali_vod_video;

import static com.brarerio.FlutterHostExample.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.brarerio.FlutterHostExample;
import com.brarerio.ali_vod_video.alivideo.base.BaseCallBack;
import com.brarerio.ali_vod_video.alivideo.bean.VideoInfoBean;
import com.brarerio.ali_vod_video.alivideo.domain.AliVideoModelImpl;
import com.google.gson.Gson;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor.Reply;
import io.flutter.plugin.common.MethodCall;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import vodbackend.VodBackend;

@RunWith(RobolectricTestRunner.class)
public class AliVodVideoPluginTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private VodBackend backend;
    private Activity activity;
    private FlutterEngine engine;

    @Before
    public void setUp() throws Exception {
        backend = FlutterHostExample.backend();
        backend.authLifetimeMs = 60_000;
        backend.partDelayMs = 0;
        backend.notReadyPolls = 1;
        backend.videos.clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        engine = FlutterHostExample.engine(activity);
    }

    private Reply call(String method, Object... keysAndValues) {
        return engine.getDartExecutor().invoke("ali_vod_video", method, FlutterHostExample.args(keysAndValues));
    }

    private Reply upload(String path, String id, boolean needProgress) {
        return call("uploadVideo", "filePath", path, "id", id, "needProgress", needProgress);
    }

    private Reply answered(Reply reply) throws InterruptedException {
        assertTrue("no answer", waitFor(() -> reply.kind != null, 20_000));
        return reply;
    }

    private File video(int bytes) throws Exception {
        byte[] data = new byte[bytes];
        new Random(bytes).nextBytes(data);
        File file = tmp.newFile();
        Files.write(file.toPath(), data);
        return file;
    }

    private VodBackend.Video onlyVideo() {
        assertEquals(1, backend.videos.size());
        return backend.videos.values().iterator().next();
    }

    private static byte[] stored(VodBackend.Video video) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < video.parts.size(); i++) {
            out.writeBytes(video.parts.get(i));
        }
        return out.toByteArray();
    }

    private List<Object> events(String method, String key) {
        return engine.getDartExecutor().events.stream().filter(e -> e.method.equals(method))
                .map(e -> e.<Object>argument(key)).collect(Collectors.toList());
    }

    @Test
    public void getPlatformVersionAnswersTheRelease() {
        assertEquals("Android 15", call("getPlatformVersion").value);
    }

    @Test
    public void uploadWithProgressSendsProgressAndAnswersTheObjectUrl() throws Exception {
        File file = video(2_500_000);
        Reply reply = answered(upload(file.getPath(), "7", true));
        Map<?, ?> answer = (Map<?, ?>) reply.value;
        String videoId = backend.videos.keySet().iterator().next();
        assertEquals(videoId, answer.get("videoId"));
        assertEquals(AliVideoModelImpl.RESULT_URL + videoId + ".mp4", answer.get("url"));
        assertArrayEquals(Files.readAllBytes(file.toPath()), stored(onlyVideo()));
        List<Object> progress = events("onUploadProgressChange", "progress");
        assertEquals(0f, progress.get(0));
        assertEquals(99f, progress.get(progress.size() - 1));
        assertEquals(List.of("7"), events("onUploadProgressChange", "id").stream().distinct().collect(Collectors.toList()));
    }

    @Test
    public void secondUploadOfTheIdBeforeTheFirstCredentialLeavesBothWhole() throws Exception {
        File[] files = {video(1_500_000), video(1_500_001)};
        Reply[] replies = {upload(files[0].getPath(), "t", true), upload(files[1].getPath(), "t", true)};
        for (int i = 0; i < 2; i++) {
            Object videoId = ((Map<?, ?>) answered(replies[i]).value).get("videoId");
            assertArrayEquals(Files.readAllBytes(files[i].toPath()), stored(backend.videos.get(videoId)));
        }
    }

    @Test
    public void uploadWithoutProgressPollsThePlayInfoUntilReady() throws Exception {
        File file = video(1_500_000);
        Map<?, ?> answer = (Map<?, ?>) answered(call("uploadVideo", "filePath", file.getPath(), "id", "8",
                "needProgress", false, "definition", "HD,SD")).value;
        String videoId = backend.videos.keySet().iterator().next();
        assertEquals(videoId, answer.get("videoId"));
        assertTrue(answer.get("url").toString().endsWith("/play/" + videoId + "/HD.mp4"));
        assertTrue(answer.get("sdVideo").toString().endsWith("/play/" + videoId + "/SD.mp4"));
        assertEquals("1500000", answer.get("fileSize"));
        assertEquals("1500000", answer.get("sdStorage"));
        assertTrue(answer.get("coverUrl").toString().endsWith("/cover/" + videoId + ".jpg"));
        assertEquals(2, onlyVideo().polls);
    }

    @Test
    public void expiredAuthIsRefreshedAndTheUploadResumes() throws Exception {
        backend.authLifetimeMs = 200;
        backend.partDelayMs = 300;
        File file = video(1_500_000);
        assertEquals("success", answered(upload(file.getPath(), "9", true)).kind);
        assertTrue(onlyVideo().refreshes >= 1);
        assertArrayEquals(Files.readAllBytes(file.toPath()), stored(onlyVideo()));
    }

    @Test
    public void refusedCredentialOrUnreadableFileEndsInAnErrorAndAToast() throws Exception {
        Reply refused = answered(call("uploadVideo", "filePath", video(10).getPath(), "id", "1", "needProgress", true,
                "cateId", "abc"));
        assertEquals("error", refused.kind);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("cateId is not a number"));

        Reply unreadable = answered(upload(tmp.getRoot() + "/missing.mp4", "2", true));
        assertEquals("error", unreadable.kind);
        assertTrue(unreadable.value.toString().contains("UploadFailed"));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("missing.mp4"));
    }

    @Test
    public void cancelStopsThatUploadAndSendsTheEvent() throws Exception {
        backend.partDelayMs = 300;
        File file = video(2_500_000);
        Reply reply = upload(file.getPath(), "5", true);
        assertTrue(waitFor(() -> !backend.videos.isEmpty() && !onlyVideo().parts.isEmpty(), 10_000));
        assertEquals("success", call("cancelUploadVideo", "filePath", file.getPath(), "id", "6").kind);
        assertTrue(events("onUploadCancel", "id").isEmpty());
        assertEquals("success", call("cancelUploadVideo", "filePath", file.getPath(), "id", "5").kind);
        assertEquals(List.of("5"), events("onUploadCancel", "id"));
        assertEquals(List.of(file.getPath()), events("onUploadCancel", "filePath"));
        waitFor(() -> false, 1500);
        assertNull(reply.kind);
        assertFalse(onlyVideo().complete);
    }

    @Test
    public void cancelAllStopsEveryUpload() throws Exception {
        backend.partDelayMs = 300;
        Reply first = upload(video(2_500_000).getPath(), "a", true);
        Reply second = upload(video(2_500_001).getPath(), "b", true);
        assertTrue(waitFor(() -> backend.videos.size() == 2
                && backend.videos.values().stream().noneMatch(v -> v.parts.isEmpty()), 10_000));
        assertEquals("success", call("cancelUploadVideoAll").kind);
        waitFor(() -> false, 1500);
        assertNull(first.kind);
        assertNull(second.kind);
        assertTrue(backend.videos.values().stream().noneMatch(v -> v.complete));
    }

    @Test
    public void upLoadVideoWithCompassUploadsTheFileOnce() throws Exception {
        AtomicReference<Map<String, String>> answer = new AtomicReference<>();
        new AliVideoModelImpl().upLoadVideoWithCompass(activity, "2165", null, null, video(100_000).getPath(), null, true,
                new BaseCallBack<Map<String, String>>() {
                    @Override
                    public void onSuccess(Map<String, String> data) {
                        answer.set(data);
                    }

                    @Override
                    public void onFail(String msg) {
                    }

                    @Override
                    public void onProgress(float p) {
                    }
                });
        assertTrue(waitFor(() -> answer.get() != null, 20_000));
        assertEquals(onlyVideo(), backend.videos.get(answer.get().get("videoId")));
    }

    @Test
    public void registerWithServesTheSameCalls() throws Exception {
        engine = new FlutterEngine(activity);
        AliVodVideoPlugin.registerWith(engine.registrarFor("ali_vod_video"));
        assertEquals("success", answered(upload(video(1000).getPath(), "r", true)).kind);
        assertEquals(99f, events("onUploadProgressChange", "progress").get(1));
    }

    @Test
    public void otherMethodsAreNotImplementedAndCompassIsLeftUnanswered() {
        assertEquals("notImplemented", call("upload").kind);
        Reply compass = call("uploadVideoWithCompass");
        assertNull(compass.kind);
    }

    @Test
    public void playInfoPicksTheAskedDefinitionElseTheFirst() {
        VideoInfoBean info = new Gson().fromJson("{'code':'200','data':{'playInfoList':["
                + "{'definition':'SD','playURL':'sd','size':5},{'definition':'HD','playURL':'hd','size':9}]}}", VideoInfoBean.class);
        assertTrue(info.isSucceed());
        assertEquals("hd", info.getPlayUrlByDefinition("HD"));
        assertEquals("9", info.getFileSizeByDefinition("HD"));
        assertEquals("sd", info.getPlayUrlByDefinition("FD"));
        assertEquals("5", info.getFileSizeByDefinition("FD"));
        VideoInfoBean empty = new Gson().fromJson("{'success':false,'data':{'playInfoList':[]}}", VideoInfoBean.class);
        assertFalse(empty.isSucceed());
        assertEquals("", empty.getPlayUrlByDefinition("SD"));
        assertEquals("0", empty.getFileSizeByDefinition("SD"));
    }
}
