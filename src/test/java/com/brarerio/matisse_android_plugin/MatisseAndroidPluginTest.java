/*
 * Drives the plugin end to end under Robolectric: each test invokes a method on the plugin's
 * channel through a FlutterEngine bound to a plain host Activity, then plays the user's part in
 * whatever activity the host was asked to start for a result. The Media provider, registered at
 * the MediaStore authority, answers every query with the rows of the static media table, so the
 * picker's checkbox order follows that table. The helpers must run in order: call, then started to
 * take and build the requested activity, then tick, then finish to forward the result to the
 * engine, after which the picker methods' Reply holds the answer.
 */
package com.brarerio.matisse_android_plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.MediaStore.MediaColumns;
import android.provider.Settings;
import android.widget.CheckBox;
import android.widget.GridLayout;

import com.brarerio.FlutterHostExample;
import com.brarerio.matisse_android_plugin.clip.TailorImageActivity;
import com.zhihu.matisse.MatisseActivity;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor.Reply;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MatisseAndroidPluginTest {
    /**
     * Sizes in the media rows are counted in this unit, so a memory limit of 2 refuses b.png at 3
     * MB and passes a.jpg at 1 MB.
     */
    private static final long MB = 1024 * 1024;
    /** The device's media: path, type, bytes, milliseconds, width, height. */
    private static final Object[][] MEDIA = {
            {"/sdcard/a.jpg", "image/jpeg", MB, 0, 400, 300},
            {"/sdcard/b.png", "image/png", 3 * MB, 0, 100, 400},
            {"/sdcard/c.mp4", "video/mp4", 2 * MB, 5000, 640, 360},
            {"/sdcard/d.mp4", "video/mp4", 20 * MB, 60000, 640, 360}};
    /**
     * The rows that the provider serves; static because Robolectric creates the provider itself,
     * so a test can swap the table, and setUp puts MEDIA back before each test.
     */
    private static Object[][] media = MEDIA;
    /**
     * Texts passed as msg; the tests expect index 0 for refused images and index 1 for refused
     * videos, and also find them behind -1 in the requestLocation and takePhoto answers.
     */
    private static final List<String> MSG = List.of("image refused", "video refused");

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Activity host;
    private FlutterEngine engine;

    /** MediaStore as the test's small provider. */
    public static class Media extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Ignores the uri, projection, selection and sort order and returns every row of media
            // in table order, so the picker always sees the whole table and narrows it by type on
            // its own side.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaColumns.DATA, MediaColumns.MIME_TYPE,
                    MediaColumns.SIZE, MediaColumns.DURATION, MediaColumns.WIDTH, MediaColumns.HEIGHT});
            for (Object[] row : media) {
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() throws Exception {
        FlutterHostExample.backend();
        // Reset here because clipOneImageCropsTheLargestFrameOfTheRatio replaces the table with a
        // temporary image, and a static field outlives the test that set it.
        media = MEDIA;
        // The stub picker queries MediaStore.Files under this authority, so its queries reach
        // Media.
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        host = Robolectric.buildActivity(Activity.class).setup().get();
        engine = FlutterHostExample.engine(host);
    }

    /**
     * Arguments go as alternating keys and values; the pickers answer only after finish forwards
     * their result, while requestLocation, addTerminal and the error cases have a value at once.
     */
    private Reply call(String method, Object... keysAndValues) {
        return engine.getDartExecutor().invoke(MatisseAndroidPlugin.METHOD_CHANNEL, method, FlutterHostExample.args(keysAndValues));
    }

    /** The activity that the host was asked to start for this request code, running. */
    private <T extends Activity> T started(Class<T> type, int requestCode) {
        // Takes the oldest pending start from the host's shadow, so each call of started consumes
        // one request and a later call sees the next.
        IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        assertEquals(type.getName(), started.intent.getComponent().getClassName());
        // Builds the activity from the very intent the plugin sent, running onCreate so the picker
        // lists its items.
        return Robolectric.buildActivity(type, started.intent).setup().get();
    }

    /** Ticks the picker's items by index; returns whether each stayed ticked. */
    private static boolean[] tick(Activity picker, int... items) {
        GridLayout list = picker.findViewById(android.R.id.list);
        boolean[] ticked = new boolean[items.length];
        for (int i = 0; i < items.length; i++) {
            // The grid's children are the picker's checkboxes in listing order, so an index counts
            // only items of the requested types.
            CheckBox box = (CheckBox) list.getChildAt(items[i]);
            box.performClick();
            // The stub unticks a refused item during the click, so false here means refused.
            ticked[i] = box.isChecked();
        }
        return ticked;
    }

    /** Confirms, if still open, and hands the activity's result back to the host. */
    private void finish(Activity started, int requestCode) {
        // A picker that finished itself or was cancelled must not be confirmed again; a cancelled
        // one keeps RESULT_CANCELED and a null intent.
        if (!started.isFinishing()) {
            started.findViewById(android.R.id.button1).performClick();
        }
        // Robolectric does not hand the result to the host by itself, so it is forwarded to the
        // engine here, where the plugin answers the pending Reply.
        engine.onActivityResult(requestCode, shadowOf(started).getResultCode(), shadowOf(started).getResultIntent());
    }

    private Object pick(String method, int[] items, Object... args) {
        Reply reply = call(method, args);
        // Request code 10 is the one the plain picks use; clipOneImage uses 30 for its picker.
        MatisseActivity picker = started(MatisseActivity.class, 10);
        tick(picker, items);
        finish(picker, 10);
        return reply.value;
    }

    @Test
    public void selectAllAnswersImagesAndVideosUpToEachCount() {
        Reply reply = call("selectAll", "maxImageSize", 1, "maxVideoSize", 1, "isCanMixSelect", true);
        MatisseActivity picker = started(MatisseActivity.class, 10);
        assertEquals(4, ((GridLayout) picker.findViewById(android.R.id.list)).getChildCount());
        // With one image and one video allowed: a.jpg ticks, b.png is refused as a second image,
        // c.mp4 ticks and d.mp4 is refused as a second video.
        assertEquals("[true, false, true, false]", Arrays.toString(tick(picker, 0, 1, 2, 3)));
        finish(picker, 10);
        assertEquals(List.of("/sdcard/a.jpg", "/sdcard/c.mp4"), reply.value);
    }

    @Test
    public void selectPhotoAnswersTheTickedImages() {
        assertEquals(List.of("/sdcard/a.jpg", "/sdcard/b.png"), pick("selectPhoto", new int[]{0, 1}, "maxSize", 2));
        for (boolean cancel : new boolean[]{true, false}) { // cancelled, or confirmed with nothing ticked
            Reply nothing = call("selectPhoto");
            MatisseActivity picker = started(MatisseActivity.class, 10);
            if (cancel) {
                picker.finish();
            }
            finish(picker, 10);
            // Either way the call answers success rather than an error.
            assertEquals("success", nothing.kind);
        }
    }

    @Test
    public void selectVideoListsVideosOnly() {
        // The picker lists only c.mp4 and d.mp4, so index 1 is d.mp4.
        assertEquals(List.of("/sdcard/d.mp4"), pick("selectVideo", new int[]{1}, "maxSize", 1));
    }

    @Test
    public void selectFromAlbumAppliesImageLimitsWithTheDefaultText() {
        // imageMemoryLimit 2 refuses b.png at 3 MB, so only a.jpg comes back; no msg is passed, so
        // the toast carries the plugin's default text.
        assertEquals(List.of("/sdcard/a.jpg"), pick("selectFromAlbum", new int[]{0, 1}, "maxSize", 2, "imageMemoryLimit", 2));
        assertEquals("图片不符合要求", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void clipOneImageCropsTheLargestFrameOfTheRatio() throws Exception {
        int[][] cases = {{400, 400, 16, 9, 400, 225}, {400, 200, 1, 1, 200, 200}}; // image, ratio, output
        // For 400 by 400 at 16:9 the full width is kept and the height is 400 * 9 / 16 = 225; for
        // 400 by 200 at 1:1 the height of 200 limits the frame, giving 200 by 200.
        for (int[] clip : cases) {
            File input = tmp.newFile();
            try (FileOutputStream out = new FileOutputStream(input)) {
                Bitmap.createBitmap(clip[0], clip[1], Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            // The table becomes the one temporary image, so the picker lists it alone at index 0
            // with its real file size and dimensions.
            media = new Object[][]{{input.getPath(), "image/jpeg", input.length(), 0, clip[0], clip[1]}};
            Reply reply = call("clipOneImage", "scaleX", clip[2], "scaleY", clip[3]);
            // clipOneImage picks with request code 30 and then crops in TailorImageActivity with
            // request code 20, after which the Reply holds the cropped file's path.
            MatisseActivity picker = started(MatisseActivity.class, 30);
            tick(picker, 0);
            finish(picker, 30);
            finish(started(TailorImageActivity.class, 20), 20);
            Bitmap output = BitmapFactory.decodeFile((String) reply.value);
            assertEquals(clip[4], output.getWidth());
            assertEquals(clip[5], output.getHeight());
        }
    }

    @Test
    public void requestLocationAnswersTheLastKnownLocationOrTheMsgTexts() {
        // Without the location permission the answer is the first msg text behind -1.
        assertEquals("-1: image refused", call("requestLocation", "msg", MSG).value);
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // With the permission but before any location is simulated, the second msg text comes back
        // instead.
        assertEquals("-1: video refused", call("requestLocation", "msg", MSG).value);
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(22.5);
        location.setLongitude(114.1);
        shadowOf((LocationManager) host.getSystemService(Context.LOCATION_SERVICE))
                .simulateLocation(location);
        assertEquals(Map.of("latitude", 22.5, "longitude", 114.1), call("requestLocation", "msg", MSG).value);
    }

    @Test
    public void takePhotoReturnsTheCameraPhotoOrTheMsgText() {
        // No activity handles ACTION_IMAGE_CAPTURE yet, so the call is refused with the first msg
        // text.
        assertEquals("-1: image refused", call("takePhoto", "msg", MSG).value);
        Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera";
        camera.activityInfo.name = "camera.Capture";
        // Registering a handler for the capture intent gives the package manager a camera, after
        // which takePhoto opens the picker.
        shadowOf(host.getPackageManager()).addResolveInfoForIntent(capture, camera);
        Reply reply = call("takePhoto", "msg", MSG);
        MatisseActivity picker = started(MatisseActivity.class, 10);
        // button2 is the picker's camera control, which the stub adds only when capture is on.
        picker.findViewById(android.R.id.button2).performClick();
        Intent asked = shadowOf(picker).getNextStartedActivityForResult().intent;
        // The camera's answer is an 8 by 6 bitmap in the data extra; the picker saves it as a JPEG
        // and finishes with that file's path.
        shadowOf(picker).receiveResult(asked, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888)));
        finish(picker, 10);
        assertEquals(8, BitmapFactory.decodeFile(((List<?>) reply.value).get(0).toString()).getWidth());
    }

    @Test
    public void addTerminalAnswersThisDevice() {
        // A known device id lets the answer be matched exactly.
        Settings.Secure.putString(host.getContentResolver(), Settings.Secure.ANDROID_ID, "f00d");
        Map<?, ?> terminal = (Map<?, ?>) call("addTerminal").value;
        assertEquals("f00d", terminal.get("terminalId"));
        assertEquals(Build.MODEL, terminal.get("model"));
    }

    @Test
    public void eachLimitRefusesAnItemThatBreaksItWithItsMsgText() {
        Object[][] cases = { // call, limit, value, the item it refuses, the item it lets pass, msg index
                {"selectPhoto", "imageMemoryLimit", 2, 1, 0, 0}, {"selectVideo", "videoMemoryLimit", 10, 1, 0, 1},
                {"selectVideo", "videoDurationLimit", 30, 1, 0, 1}, {"selectAll", "videoDurationMinLimit", 10, 2, 3, 1},
                {"selectPhoto", "imageRadioMaxLimit", 1.0, 0, 1, 0}, {"selectPhoto", "imageRadioMinLimit", 0.5, 1, 0, 0},
                {"selectAll", "imageWidthMaxLimit", 200, 0, 1, 0}, {"selectPhoto", "imageHeightMaxLimit", 350, 1, 0, 0}};
        // For example, imageRadioMaxLimit 1.0 refuses a.jpg, whose width over height is 400 / 300
        // = 1.33, and passes b.png at 100 / 400 = 0.25; videoDurationMinLimit 10 refuses c.mp4 at
        // 5000 ms and passes d.mp4 at 60000 ms.
        for (Object[] limit : cases) {
            // Counts of two each, with mixing allowed, keep the count and mix rules from refusing,
            // so only the limit under test can.
            call((String) limit[0], "maxSize", 2, "maxImageSize", 2, "maxVideoSize", 2, "isCanMixSelect", true,
                    "msg", MSG, limit[1], limit[2]);
            MatisseActivity picker = started(MatisseActivity.class, 10);
            boolean[] ticked = tick(picker, (int) limit[3], (int) limit[4]);
            assertFalse(limit[1] + " refuses", ticked[0]);
            assertTrue(limit[1] + " lets pass", ticked[1]);
            // The latest toast is the refusal's, since the passing item shows none.
            assertEquals(MSG.get((int) limit[5]), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void countsMixRuleAutoFinishAndLayoutReachThePicker() {
        call("selectAll", "maxImageSize", 2, "maxVideoSize", 2, "isCanMixSelect", false);
        // With mixing off, c.mp4 is refused once a.jpg is ticked, even though two videos are
        // allowed.
        assertEquals("[true, false]", Arrays.toString(tick(started(MatisseActivity.class, 10), 0, 2)));
        call("selectPhoto", "maxSize", 1);
        // maxSize 1 refuses b.png as a second image.
        assertEquals("[true, false]", Arrays.toString(tick(started(MatisseActivity.class, 10), 0, 1)));

        Reply reply = call("selectPhoto", "maxSize", 1, "maxAutoFinish", true, "spanCount", 4, "screenOrientation", "landscape");
        MatisseActivity picker = started(MatisseActivity.class, 10);
        assertEquals(4, ((GridLayout) picker.findViewById(android.R.id.list)).getColumnCount());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, picker.getRequestedOrientation());
        // Ticking b.png reaches the one allowed, so the picker finishes itself and finish skips
        // the confirm click.
        tick(picker, 1);
        assertTrue(picker.isFinishing());
        finish(picker, 10);
        assertEquals(List.of("/sdcard/b.png"), reply.value);
    }

    @Test
    public void unknownMethodsAreNotImplementedWrongTypesAnErrorAndRegisterWithServes() {
        assertEquals("notImplemented", call("selectNothing").kind);
        // A string where a number is expected answers error and starts no picker.
        assertEquals("error", call("selectPhoto", "maxSize", "2").kind);
        assertNull(shadowOf(host).getNextStartedActivityForResult());

        // A fresh engine that registers the plugin through registerWith and its registrar must
        // serve the same calls; among the videos, index 0 is c.mp4.
        engine = new FlutterEngine(host);
        engine.attachToActivity(host);
        MatisseAndroidPlugin.registerWith(engine.registrarFor(MatisseAndroidPlugin.PLUGIN_KEY));
        assertEquals(List.of("/sdcard/c.mp4"), pick("selectVideo", new int[]{0}, "maxSize", 1));
    }
}
