/*
 * Shows symbol strings drawn in one typeface that is loaded by font name through FontManager. Row
 * 0 is drawn as a none choice, and the other rows show their symbol on a circle. selectedPosition
 * is shared by binding, the tap handler and setSelectedPosition. A tap on another row moves it,
 * rebinds both rows and passes the new index to the listener.
 */
package com.peltenix.challa.neon.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.peltenix.challa.challa_neon_iap.R;
import com.peltenix.challa.neon.fonts.FontManager;

public class SymbolAdapter extends RecyclerView.Adapter<SymbolAdapter.SymbolViewHolder> {

    private Context context;
    private String[] symbols;
    private Typeface typeface;

    private int selectedPosition = 0;

    private OnSymbolSelectedListener selectListener;


    public SymbolAdapter(Context context, String fontName, String[] symbols) {

        this.symbols = symbols;
        this.context = context;

        // The typeface is fetched once here and reused for every bound row.
        typeface = FontManager.getInstance().getTypeface(context, fontName);
    }

    @Override
    public int getItemCount() { return symbols == null ? 0 : symbols.length; }

    @Override
    public void onBindViewHolder(SymbolAdapter.SymbolViewHolder holder, final int position) {

        // Row 0 shows symbol_none and empty text whatever symbols[0] holds; each row above 0 shows
        // symbol_circle with its symbol.
        holder.thumbImage.setImageResource(position > 0 ? R.drawable.symbol_circle : R.drawable.symbol_none);
        holder.nameText.setText(position == 0 ? "" : symbols[position]);
        holder.nameText.setTypeface(typeface);

        // Both branches are needed because a recycled holder may still show the frame from a
        // former selected row.
        if (position == selectedPosition) {

            holder.selectedFrame.setVisibility(View.VISIBLE);
            holder.selectedBackground.setAlpha(0.7f);
        }
        else {

            holder.selectedFrame.setVisibility(View.GONE);
        }

        holder.rootFrame.setOnClickListener(view -> {

            if (selectedPosition == position) return;

            // The old position is saved first so that both the old and the new row are passed to
            // notifyItemChanged.
            int orgSelected = selectedPosition;

            selectedPosition = position;
            notifyItemChanged(orgSelected);
            notifyItemChanged(position);

            // Only the new index reaches the listener; for example, tapping row 4 while row 1 is
            // selected passes 4.
            selectListener.onSymbolSelected(selectedPosition);


        });

    }

    public void setSelectListener(OnSymbolSelectedListener listener) {

        this.selectListener = listener;
    }

    @Override
    public SymbolAdapter.SymbolViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View itemView = LayoutInflater.from(context)
                .inflate(R.layout.item_symbol, parent, false);

        SymbolViewHolder holder = new SymbolViewHolder(itemView);
        holder.thumbImage = (ImageView) itemView.findViewById(R.id.symbol_thumb_image);
        holder.nameText = (TextView) itemView.findViewById(R.id.symbol_thumb_name);
        holder.rootFrame = (FrameLayout) itemView.findViewById(R.id.symbol_root);
        holder.selectedFrame = (FrameLayout) itemView.findViewById(R.id.symbol_thumb_selected);
        holder.selectedBackground = itemView.findViewById(R.id.symbol_thumb_selected_bg);

        return holder;
    }

    /**
     * Same rebinding as a tap, but no listener call.
     */
    public void setSelectedPosition(int position) {

        if (selectedPosition == position) return;

        int org = selectedPosition;
        selectedPosition = position;

        notifyItemChanged(org);
        notifyItemChanged(position);
    }

    class SymbolViewHolder extends RecyclerView.ViewHolder {

        ImageView thumbImage;
        TextView nameText;
        FrameLayout rootFrame;
        FrameLayout selectedFrame;
        View selectedBackground;

        SymbolViewHolder(View itemView) {

            super(itemView);
        }
    }

    public interface OnSymbolSelectedListener {

        void onSymbolSelected(int position);
    }
}
