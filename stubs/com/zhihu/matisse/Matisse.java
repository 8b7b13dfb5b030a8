// Stand-in for the Matisse picker library (the library is not served): the selection builder, which starts
// MatisseActivity for a result, and the paths it returns.
package com.zhihu.matisse;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;

import com.zhihu.matisse.filter.Filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public final class Matisse {
    static final String EXTRA_RESULT_SELECTION_PATH = "extra_result_selection_path";
    /** The selection that the picker shows: the last one started. */
    static Matisse current;

    private final Activity activity;
    Set<MimeType> mimeTypes = MimeType.ofAll();
    boolean mediaTypeExclusive;
    int maxSelectable = 1;
    int maxImageSelectable;
    int maxVideoSelectable;
    int orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    int spanCount = 3;
    final List<Filter> filters = new ArrayList<>();
    boolean autoFinish;
    boolean capture;

    private Matisse(Activity activity) {
        this.activity = activity;
    }

    public static Matisse from(Activity activity) {
        return new Matisse(activity);
    }

    /** mediaTypeExclusive: the picked items are all images or all videos. */
    public Matisse choose(Set<MimeType> mimeTypes, boolean mediaTypeExclusive) {
        this.mimeTypes = mimeTypes;
        this.mediaTypeExclusive = mediaTypeExclusive;
        return this;
    }

    public Matisse maxSelectable(int maxSelectable) {
        this.maxSelectable = maxSelectable;
        return this;
    }

    /** Counts of each type in place of maxSelectable. */
    public Matisse maxSelectablePerMediaType(int maxImageSelectable, int maxVideoSelectable) {
        this.maxImageSelectable = maxImageSelectable;
        this.maxVideoSelectable = maxVideoSelectable;
        return this;
    }

    public Matisse restrictOrientation(int orientation) {
        this.orientation = orientation;
        return this;
    }

    public Matisse spanCount(int spanCount) {
        this.spanCount = spanCount;
        return this;
    }

    public Matisse addFilter(Filter filter) {
        filters.add(filter);
        return this;
    }

    /** The picker returns as soon as the maximum is picked. */
    public Matisse autoFinish(boolean autoFinish) {
        this.autoFinish = autoFinish;
        return this;
    }

    /** The picker can take a photo with the system camera and return it. */
    public Matisse capture(boolean capture) {
        this.capture = capture;
        return this;
    }

    public void forResult(int requestCode) {
        current = this;
        activity.startActivityForResult(new Intent(activity, MatisseActivity.class), requestCode);
    }

    public static List<String> obtainPathResult(Intent data) {
        return data.getStringArrayListExtra(EXTRA_RESULT_SELECTION_PATH);
    }
}
