// Stand-in for the Matisse picker library's picker (the library is not served): a plain list of the device's
// media of the chosen types from MediaStore, one CheckBox each in a grid of spanCount columns. A ticked item
// is asked of the filters and the counts; a refusal unticks it and shows why as a Toast. Confirm returns the
// ticked paths; the camera control takes a photo through the system camera and returns it.
package com.zhihu.matisse;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.zhihu.matisse.filter.Filter;
import com.zhihu.matisse.internal.entity.IncapableCause;
import com.zhihu.matisse.internal.entity.Item;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class MatisseActivity extends Activity {
    private static final int REQUEST_CAPTURE = 1;
    private final List<Item> selected = new ArrayList<>();
    private Matisse spec;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        spec = Matisse.current;
        setRequestedOrientation(spec.orientation);
        GridLayout grid = new GridLayout(this);
        grid.setId(android.R.id.list);
        grid.setColumnCount(spec.spanCount);
        try (Cursor cursor = getContentResolver().query(MediaStore.Files.getContentUri("external"), null, null, null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                Item item = new Item(cursor);
                if (spec.mimeTypes.stream().anyMatch(type -> type.toString().equals(item.mimeType))) {
                    CheckBox box = new CheckBox(this);
                    box.setText(new File(item.path).getName());
                    box.setOnClickListener(v -> tick(box, item));
                    grid.addView(box);
                }
            }
        }
        LinearLayout bar = new LinearLayout(this);
        bar.addView(button(android.R.id.button1, "确定", v -> finishWithSelected()));
        if (spec.capture) {
            bar.addView(button(android.R.id.button2, "拍照",
                    v -> startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CAPTURE)));
        }
        ScrollView scroll = new ScrollView(this);
        scroll.addView(grid);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(bar);
        root.addView(scroll);
        setContentView(root);
    }

    private Button button(int id, String text, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setId(id);
        button.setText(text);
        button.setOnClickListener(listener);
        return button;
    }

    private void tick(CheckBox box, Item item) {
        if (!box.isChecked()) {
            selected.remove(item);
            return;
        }
        String refusal = refusal(item);
        if (refusal != null) {
            box.setChecked(false);
            // Refusals always show as a Toast in this stub, whereas Matisse's IncapableCause can
            // also ask for a dialog or for nothing.
            Toast.makeText(this, refusal, Toast.LENGTH_SHORT).show();
            return;
        }
        selected.add(item);
        if (spec.autoFinish && (perType() && !spec.mediaTypeExclusive
                ? count(true) >= max(true) && count(false) >= max(false) : count(item.isImage()) >= max(item.isImage()))) {
            finishWithSelected();
        }
    }

    private String refusal(Item item) {
        for (Filter filter : spec.filters) {
            IncapableCause cause = filter.filter(this, item);
            if (cause != null) {
                return cause.getMessage();
            }
        }
        if (spec.mediaTypeExclusive && !selected.isEmpty() && selected.get(0).isImage() != item.isImage()) {
            return "不能同时选择图片和视频";
        }
        int max = max(item.isImage());
        return count(item.isImage()) >= max ? "最多只能选择" + max + "个" : null;
    }

    private boolean perType() {
        return spec.maxImageSelectable > 0 || spec.maxVideoSelectable > 0;
    }

    /** The maximum for items of this type. */
    private int max(boolean image) {
        if (perType()) {
            return image ? spec.maxImageSelectable : spec.maxVideoSelectable;
        }
        return spec.maxSelectable;
    }

    /** The picked items that count against max(image). */
    private int count(boolean image) {
        if (perType()) {
            return (int) selected.stream().filter(item -> item.isImage() == image).count();
        }
        return selected.size();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CAPTURE || resultCode != RESULT_OK || data == null) {
            return;
        }
        // This stub saves the small bitmap from the data extra, unlike Matisse, which gives the
        // camera an output file through its CaptureStrategy and returns that full-size photo.
        File photo = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "IMG_" + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            ((Bitmap) data.getParcelableExtra("data")).compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            Toast.makeText(this, "照片保存失败", Toast.LENGTH_SHORT).show();
            return;
        }
        finishWith(List.of(photo.getPath()));
    }

    private void finishWithSelected() {
        finishWith(selected.stream().map(item -> item.path).collect(Collectors.toList()));
    }

    private void finishWith(List<String> paths) {
        setResult(RESULT_OK, new Intent().putStringArrayListExtra(Matisse.EXTRA_RESULT_SELECTION_PATH, new ArrayList<>(paths)));
        finish();
    }
}
