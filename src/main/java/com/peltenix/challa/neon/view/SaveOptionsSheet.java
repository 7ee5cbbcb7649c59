/*
 * A bottom sheet offering save as video, photo or GIF, plus cancel. Each button posts an
 * ExportChoice carrying its option to the default EventBus and then dismisses the sheet, so the
 * choice reaches whatever subscriber is registered. Views are found through an id-keyed cache that
 * fills on lookup and is cleared in onDestroyView, so a recreated view never returns references
 * from the old view hierarchy. When the fragment is destroyed, AppUtils reapplies immersive mode
 * to the host activity.
 */
package com.peltenix.challa.neon.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.peltenix.challa.challa_neon_iap.R;
import com.peltenix.challa.neon.export.model.ExportChoice;
import com.peltenix.challa.neon.util.AppUtils;

import org.greenrobot.eventbus.EventBus;

import java.util.HashMap;

public final class SaveOptionsSheet extends BottomSheetDialogFragment {
    /**
     * A raw map from boxed view id to View. It is created on the first lookup.
     */
    private HashMap findViewCache;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The cache is cleared once the old views are gone, so a later onViewCreated looks them up
        // again.
        clearViewCache();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppUtils.setImmersiveMode(this.getActivity());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Has to run in onCreate, before the dialog is built, for the theme to apply.
        this.setStyle(STYLE_NORMAL, R.style.ChallaBottomSheetDialogTheme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the dialog fragment adds the returned view itself.
        return inflater.inflate(R.layout.bottom_saving_option, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.findCachedView(R.id.save_video).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // The event is posted before the dismiss, so subscribers receive it while the
                // sheet is still shown.
                EventBus.getDefault().post(new ExportChoice(ExportChoice.ExportOption.Editor_Export_Video));
                SaveOptionsSheet.this.dismiss();
            }
        });
        this.findCachedView(R.id.save_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                EventBus.getDefault().post(new ExportChoice(ExportChoice.ExportOption.Editor_Export_Photo));
                SaveOptionsSheet.this.dismiss();
            }
        });
        this.findCachedView(R.id.save_gif).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                EventBus.getDefault().post(new ExportChoice(ExportChoice.ExportOption.Editor_Export_GIF));
                SaveOptionsSheet.this.dismiss();
            }
        });
        this.findCachedView(R.id.save_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // Cancel also posts an event, so subscribers hear about it just as they do for a
                // real choice.
                EventBus.getDefault().post(new ExportChoice(ExportChoice.ExportOption.Editor_Export_Cancel));
                SaveOptionsSheet.this.dismiss();
            }
        });
    }

    /**
     * Returns the cached view if there is one, and otherwise searches the fragment's view. If the
     * fragment has no view, it returns null and caches nothing. An id that is not found stores
     * null, and because a null is treated as a miss, the search is tried again on the next call.
     */
    public View findCachedView(int viewId) {
        if(this.findViewCache == null) {
            this.findViewCache = new HashMap();
        }

        View cachedView = (View)this.findViewCache.get(viewId);
        if(cachedView == null) {
            View rootView = this.getView();
            if(rootView == null) {
                return null;
            }

            View foundView = rootView.findViewById(viewId);
            this.findViewCache.put(viewId, foundView);
            return foundView;
        } else {
            return cachedView;
        }
    }

    /**
     * Empties the map but keeps the same map object. It does nothing if no lookup has happened
     * yet.
     */
    public void clearViewCache() {
        if(this.findViewCache != null) {
            this.findViewCache.clear();
        }

    }
}
