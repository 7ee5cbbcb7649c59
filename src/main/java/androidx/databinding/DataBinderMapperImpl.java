/*
 * Maps a root view's tag to a layout id and that id to a binding. getLayoutId turns the tag into
 * the id, and getDataBinder builds a VideoTrimmerBindingImpl for that id only. Every other tag or
 * id gets 0 or null.
 */
package androidx.databinding;

import android.view.View;

import com.peltenix.challa.challa_neon_iap.R;
import com.peltenix.challa.neon.trimmer.ui.VideoTrimmerBindingImpl;

/**
 * The app's binding mapper, found by DataBindingUtil under this name (the class the data binding
 * compiler would generate). The app has one bound layout, activity_video_cut.
 */
public class DataBinderMapperImpl extends DataBinderMapper {

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        if (layoutId == R.layout.activity_video_cut) {
            return new VideoTrimmerBindingImpl(component, view);
        }
        return null;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
        // Layouts with several root views are never bound here; callers always get null.
        return null;
    }

    @Override
    public int getLayoutId(String tag) {
        // Only the tag of the layout's first root view, suffix _0, is recognised.
        if ("layout/activity_video_cut_0".equals(tag)) {
            return R.layout.activity_video_cut;
        }
        return 0;
    }

    @Override
    public String convertBrIdToString(int id) {
        // No BR ids are known, so every id maps to null.
        return null;
    }
}
