/*
 * Shows the color slots of one color type as a list with one row marked as selected. Row count and
 * row colors come from TemplateStore by colorType. selectedPosition is the one piece of state that
 * binding, the tap handler and setSelectedPosition share. A tap on another row moves it, rebinds
 * the old and new rows through notifyItemChanged, then tells the listener; setSelectedPosition
 * rebinds the same way but calls no listener.
 */
package com.peltenix.challa.neon.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.peltenix.challa.challa_neon_iap.R;
import com.peltenix.challa.neon.filter.TemplateStore;
import com.peltenix.challa.neon.view.base.ColorBarView;

public class ColorPickerAdapter  extends RecyclerView.Adapter<ColorPickerAdapter.ColorViewHolder> {

    private Context context;
    /**
     * Starts at 0, so the first slot shows as selected until something changes it.
     */
    private int selectedPosition = 0;
    /**
     * Key passed to TemplateStore for both the row count and each row's colors.
     */
    private int colorType;

    private OnColorSelectedListener selectListener;



    public ColorPickerAdapter(Context context, int colorType) {
        this(context, colorType, null);
    }

    public ColorPickerAdapter(Context context, int colorType, int[] fixedData) {

        this.context = context;
        this.colorType = colorType;
    }

    @Override
    public int getItemCount() {

        // Read from the store on each call, so the row count follows TemplateStore for this
        // colorType.
        return TemplateStore.colorSlotCount(colorType);
    }

    @Override
    public void onBindViewHolder(ColorPickerAdapter.ColorViewHolder holder, final int position) {

        holder.colorThumb.setColors(TemplateStore.getColorSlot(colorType, position));
        // Holders are recycled, so the else branch is needed to hide a frame left visible by an
        // earlier selected row.
        if (position == selectedPosition) {
            holder.selectedFrame.setVisibility(View.VISIBLE);
            holder.selectedBackground.setAlpha(0.7f);
        }
        else {
            holder.selectedFrame.setVisibility(View.GONE);
        }
        holder.rootFrame.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // A tap on the row already selected does nothing, so the listener hears only real
                // changes.
                if (selectedPosition == position) return;

                // The old position is kept before it is overwritten so that both rows reach
                // notifyItemChanged and the listener.
                int orgSelected = selectedPosition;

                selectedPosition = position;
                notifyItemChanged(orgSelected);
                notifyItemChanged(position);

                // Runs after both rows are queued for rebinding; for example, moving from row 0 to
                // row 3 passes (0, 3).
                selectListener.onColorSelected(orgSelected, selectedPosition);

            }
        });

    }

    public void setSelectListener(OnColorSelectedListener listener) {

        this.selectListener = listener;
    }

    @Override
    public ColorPickerAdapter.ColorViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View itemView = LayoutInflater.from(context)
                .inflate(R.layout.item_color, parent, false);

        ColorViewHolder holder = new ColorViewHolder(itemView);
        holder.colorThumb = (ColorBarView) itemView.findViewById(R.id.color_thumb_image);
        holder.nameText = (TextView) itemView.findViewById(R.id.color_thumb_name);
        holder.rootFrame = (FrameLayout) itemView.findViewById(R.id.color_list_root);
        holder.selectedFrame = (FrameLayout) itemView.findViewById(R.id.color_thumb_selected);
        holder.selectedBackground = itemView.findViewById(R.id.color_thumb_selected_bg);

        return holder;
    }

    public void setSelectedPosition(int position) {

        if (selectedPosition == position) return;

        int org = selectedPosition;
        selectedPosition = position;

        notifyItemChanged(org);
        notifyItemChanged(position);
    }

    class ColorViewHolder extends RecyclerView.ViewHolder {

        ColorBarView colorThumb;
        TextView nameText;
        FrameLayout rootFrame;
        FrameLayout selectedFrame;
        View selectedBackground;

        public ColorViewHolder(View itemView) {

            super(itemView);
        }
    }

    public interface OnColorSelectedListener {

        void onColorSelected(int orgSelected, int newSelected);
    }
}
