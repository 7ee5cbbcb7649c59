/*
 * Lists the given FilterType values as thumbnails and marks one row as selected. Each row's image
 * and name-strip color are resource ids mapped from its filter by FilterResources.
 * selectedPosition is shared by binding, the tap handler, setSelectedPosition and
 * getSelectedPosition. A tap on an unselected row stores the new index, rebinds the old and new
 * rows, then passes both indexes and the tapped FilterType to the listener.
 */
package com.peltenix.challa.neon.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.peltenix.challa.challa_neon_iap.R;
import com.peltenix.challa.neon.filter.FilterResources;
import com.peltenix.challa.neon.effects.FilterType;

public class FilterAdapter extends RecyclerView.Adapter<FilterAdapter.FilterViewHolder> {

    private Context context;
    /**
     * Backs the rows as given; a null array gives zero rows.
     */
    private FilterType[] filters;

    /**
     * Starts at 0, so the first filter shows as selected until changed.
     */
    private int selectedPosition = 0;

    private OnFilterSelectedListener selectListener;


    public FilterAdapter(Context context, FilterType[] filters) {

        this.filters = filters;
        this.context = context;
    }

    @Override
    public int getItemCount() { return filters == null ? 0 : filters.length; }

    @Override
    public void onBindViewHolder(FilterAdapter.FilterViewHolder holder, final int position) {

        int drawable = FilterResources.getFilterDrawable(filters[position]);
        holder.thumbImage.setImageResource(drawable);
        // getFilterColor yields a color resource id, and ContextCompat.getColor turns it into the
        // color value the strip needs.
        holder.nameText.setBackgroundColor(ContextCompat.getColor(context, FilterResources.getFilterColor(filters[position])));

        if (position == selectedPosition) {

            holder.selectedFrame.setVisibility(View.VISIBLE);
            // Row 0 gets its own selection icon, select_filter_none, and every other row gets
            // select_filter.
            holder.selectedIcon.setImageResource(position == 0 ? R.drawable.select_filter_none : R.drawable.select_filter);
        }
        else {

            // Recycled holders may still show an earlier selection, so every unselected row hides
            // the frame.
            holder.selectedFrame.setVisibility(View.GONE);
        }

        holder.rootFrame.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Re-tapping the selected row is ignored, so no rebind or callback happens.
                if (selectedPosition == position) return;

                // The previous position is saved before the field changes, because both the old
                // and the new row go to notifyItemChanged.
                int orgSelected = selectedPosition;

                selectedPosition = position;
                notifyItemChanged(orgSelected);
                notifyItemChanged(position);

                // The listener gets the tapped filter itself; for example, moving from row 2 to
                // row 5 passes (2, 5, filters[5]).
                selectListener.onFilterSelected(orgSelected, selectedPosition, filters[position]);

            }
        });

    }

    public void setSelectListener(OnFilterSelectedListener listener) {

        this.selectListener = listener;
    }

    @Override
    public FilterAdapter.FilterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View itemView = LayoutInflater.from(context)
                .inflate(R.layout.item_filter, parent, false);

        FilterViewHolder holder = new FilterViewHolder(itemView);
        holder.thumbImage = (ImageView) itemView.findViewById(R.id.filter_thumb_image);
        holder.nameText = (TextView) itemView.findViewById(R.id.filter_thumb_name);
        holder.rootFrame = (FrameLayout) itemView.findViewById(R.id.filter_root);
        holder.selectedFrame = (FrameLayout) itemView.findViewById(R.id.filter_thumb_selected);
        holder.selectedBackground = itemView.findViewById(R.id.filter_thumb_selected_bg);
        holder.selectedIcon = (ImageView) itemView.findViewById(R.id.filter_thumb_selected_icon);

        return holder;
    }

    /**
     * Moves the selection from code and rebinds both rows, but unlike a tap it does not call the
     * listener.
     */
    public void setSelectedPosition(int position) {

        if (selectedPosition == position) return;

        int org = selectedPosition;
        selectedPosition = position;

        notifyItemChanged(org);
        notifyItemChanged(position);
    }

    public int getSelectedPosition() {

        return selectedPosition;
    }

    class FilterViewHolder extends RecyclerView.ViewHolder {

        ImageView thumbImage;
        TextView nameText;
        FrameLayout rootFrame;
        FrameLayout selectedFrame;
        View selectedBackground;
        ImageView selectedIcon;

        public FilterViewHolder(View itemView) {

            super(itemView);
        }
    }

    public interface OnFilterSelectedListener {

        void onFilterSelected(int orgSelected, int newSelected, FilterType filter);
    }
}
