/*
 * Shows local photos and videos in a RecyclerView grid and reports taps on them. The constructor
 * copies the item list, takes the Context as the click listener and builds one bitmap request
 * builder that every bind reuses. onBindViewHolder stores each item's path on its holder, marks
 * videos with a play icon and loads a thumbnail through Glide, hiding the loading spinner when the
 * load ends. onCreateViewHolder wires the thumbnail tap, which reads that stored path back. For an
 * mp4 it first checks for a readable, positive duration, and only then passes the path to the
 * listener.
 */
package com.peltenix.challa.neon.album;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.peltenix.challa.challa_neon_iap.R;
import com.peltenix.challa.neon.glide.ChallaRequestBuilder;
import com.peltenix.challa.neon.glide.GlideRequests;
import com.peltenix.challa.neon.util.Logger;

import java.util.ArrayList;

public class AlbumAdapter extends RecyclerView.Adapter<AlbumAdapter.AlbumViewHolder> {
    private ArrayList<AlbumItem> items;
    private AlbumItemClickListener listener;
    private Context context;

    /**
     * Copies items into a fresh list, so later changes to the caller's list don't reach the
     * adapter; null gives an empty adapter.
     */
    public AlbumAdapter(Context context, ArrayList<AlbumItem> items) {
        this.context = context;
        this.items = new ArrayList<>();
        if(items != null)
            this.items.addAll(items);

        // If the Context doesn't implement AlbumItemClickListener, the cast fails, the exception
        // is logged and listener stays null, so taps then do nothing.
        try {
            listener = (AlbumItemClickListener) context;
        } catch (ClassCastException e) {
            Logger.logException("AlbumAdapter Must implement the CallbackInterface in the Activity", e);
        }
        glideRequests = GlideRequests.withApplication(this.context).asBitmap();
    }

    @Override
    public int getItemCount() {
        if(items != null)
            return items.size();
        return 0;
    }
    ChallaRequestBuilder glideRequests;

    @Override
    public void onBindViewHolder(final AlbumViewHolder holder, int position) {
        final String path = items.get(position).getPath();
        long durationInSeconds = items.get(position).getId();

        // An item without a path gets a blank thumbnail and no Glide request, but the holder's
        // path is still reset to null, so a recycled holder doesn't keep the previous item's path.
        if(path == null) {
            holder.playIcon.setVisibility(View.INVISIBLE);
            holder.thumbnail.setImageBitmap(null);
            holder.setPath(path);
            holder.setDuration(durationInSeconds);
        } else {
            // The video check uses the last three characters, so "clip.mp4" matches but "clip.MP4"
            // does not; a path shorter than three characters makes substring throw.
            String ext = path.substring(path.length() - 3);
            if(ext.equals("mp4")) {
                holder.playIcon.setVisibility(View.VISIBLE);
            } else {
                holder.playIcon.setVisibility(View.INVISIBLE);
            }
            holder.setPath(path);
            holder.setDuration(durationInSeconds);
            holder.loadingIndicator.setVisibility(View.VISIBLE);

                // Both callbacks return false, so Glide still delivers the bitmap or the failure
                // to the ImageView; they only hide the spinner. Loading into the same ImageView
                // replaces any earlier request for that view, which matters when holders are
                // recycled.
                glideRequests.load(path).addListener(new RequestListener<Bitmap>() {
                    @Override
                    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target,
                                     DataSource dataSource, boolean isFirstResource) {
                        holder.loadingIndicator.setVisibility(View.GONE);
                        return false;
                    }

                    @SuppressLint("CheckResult")
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                        holder.loadingIndicator.setVisibility(View.GONE);
                        return false;
                    }

                }).into(holder.thumbnail);
        }
    }

    public void setItems(ArrayList<AlbumItem> items) {
        this.items.clear();
        if(items != null)
            this.items.addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public AlbumViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_album, parent, false);
        final AlbumViewHolder holder = new AlbumViewHolder(itemView);
        holder.thumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null) {
                    String path = holder.getPath();
                    // Here the extension is everything after the last dot, unlike the
                    // three-character check in binding; "a.jpeg" gives "jpeg".
                    int i = path.lastIndexOf(".");
                    String ext = path.substring(i + 1);
                    if (ext.equals("mp4")) {
                        long duration = 0;
                        boolean acceptFlag = false;
                        // METADATA_KEY_DURATION is in milliseconds. Any failure, including a
                        // missing duration that makes Long.parseLong throw, leaves acceptFlag
                        // false.
                        try {
                            MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
                            metaRetriever.setDataSource(path);
                            String metaDuration = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                            metaRetriever.release();
                            long timeInmillisec = Long.parseLong(metaDuration);
                            acceptFlag = true;
                            duration = timeInmillisec;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // An unreadable or zero-length video shows a toast and is not passed on;
                        // images skip this check.
                        if(acceptFlag == false || duration <= 0) {
                            Toast.makeText(context, R.string.msg_file_cant_accept, Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                    listener.onItemClick(holder.getPath());
                }
            }
        });
        return holder;
    }

    public class AlbumViewHolder extends RecyclerView.ViewHolder {
        public ImageView thumbnail;
        public ImageView playIcon;
        public ImageView loadingIndicator;

        private String path;

        public AlbumViewHolder(View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.album_iv);
            playIcon = itemView.findViewById(R.id.play_icon_image_view);
            loadingIndicator = itemView.findViewById(R.id.album_image_loading);
        }

        public String getPath() {
            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }

        public void setDuration(long seconds)
        {
        }
    }


    /**
     * Implemented by the Context passed to the constructor; receives the tapped item's file path.
     */
    public interface AlbumItemClickListener {
        void onItemClick(String path);
    }
}
