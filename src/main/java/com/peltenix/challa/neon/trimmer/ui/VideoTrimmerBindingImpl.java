/*
 * Concrete data binding for a layout with a LinearLayout root and one VideoTrimmerView. The public
 * constructor maps the view tree into a two-slot array, with the root at index 0 and the trimmer
 * view at index 1, then hands the view to the base class. The layout declares no variables or
 * observed fields, so binding only clears a dirty flag that invalidateAll sets.
 */
package com.peltenix.challa.neon.trimmer.ui;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.peltenix.challa.challa_neon_iap.R;
import com.peltenix.challa.neon.videotrim.VideoTrimmerView;

public class VideoTrimmerBindingImpl extends VideoTrimmerBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds;

    static {
        sViewsWithIds = new SparseIntArray();
        // The trimmer view's id maps to slot 1, which the private constructor casts to
        // VideoTrimmerView.
        sViewsWithIds.put(R.id.trimmer_view, 1);
    }

    /**
     * Starting at -1 (all bits set) makes hasPendingBindings report true before the first binding.
     */
    private  long dirtyFlags = -1L ;
    // views
    private final LinearLayout rootLayout;

    public VideoTrimmerBindingImpl(DataBindingComponent bindingComponent, View root) {
        // 2 is the number of slots in the mapped array: the root plus the trimmer view.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 2, sIncludes, sViewsWithIds));
    }
    private VideoTrimmerBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(
                bindingComponent,
                root,
                0,
                (VideoTrimmerView) bindings[1]
        );
        this.rootLayout = (LinearLayout) bindings[0];
        this.rootLayout.setTag(null);
        setRootTag(root);
        // Marks the binding dirty and requests a rebind, so executeBindings runs once after
        // construction.
        invalidateAll();
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            // There is nothing to bind, so clearing the flags under the lock is the whole pass,
            // and hasPendingBindings then reports false.
            this.dirtyFlags = 0;
        }
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (dirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            dirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // The layout declares no variables.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields are bound.
        return false;
    }

}
