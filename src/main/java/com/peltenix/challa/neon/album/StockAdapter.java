/*
 * Shows stock images and videos held in Firebase Storage as a grid and hands a tapped item to the
 * listener as a local file. Binding loads a thumbnail from stock/thumb/ named after the item's
 * last path segment, with videos shown by a jpg of the same base name. It also marks videos and
 * negative-order items. A tap looks for the full-size file in stock/original under the app's
 * external cache; if it is there, the listener gets it at once. Otherwise it is downloaded from
 * stock/original/ in storage, and the listener is called when the download succeeds.
 */
package com.peltenix.challa.neon.album;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.StorageReference;
import com.peltenix.challa.challa_neon_iap.R;
import com.peltenix.challa.neon.glide.ChallaRequestBuilder;
import com.peltenix.challa.neon.glide.GlideRequests;
import com.peltenix.challa.neon.util.AppUtils;
import com.peltenix.challa.neon.util.Logger;
import com.peltenix.challa.neon.util.UriPathUtils;

import java.io.File;
import java.util.ArrayList;

public class StockAdapter extends RecyclerView.Adapter<StockAdapter.StockViewHolder> {
    /**
     * Shared root reference for thumbnail and original downloads; it also serves as the lock in
     * the click handler.
     */
    FirebaseStorage firebaseStorage = FirebaseStorage.getInstance();
    StorageReference storageReference = firebaseStorage.getReference();

    private ArrayList<StockItem> items = new ArrayList<>();
    private StockItemClickListener listener;
    private Context context;
    ChallaRequestBuilder glideRequests;

    /**
     * Copies the given items into the adapter's own list, so null gives an empty adapter and later
     * changes to the caller's list don't show.
     */
    public StockAdapter(Context context, ArrayList<StockItem> items) {
        this.context = context;
        this.items.clear();
        if(items != null)
            this.items.addAll(items);
        // Without the interface on the Context, the cast fails, the failure is logged and listener
        // stays null; taps still download files but call nobody.
        try {
            listener = (StockItemClickListener) context;
        } catch (ClassCastException e) {
            Logger.logException("StockAdapter Must implement the CallbackInterface in the Activity", e);
        }
        glideRequests = GlideRequests.withApplication(this.context).asBitmap();
    }

    @Override
    public int getItemCount() {
        if(items != null)
            return items.size();
        return 0;
    }

    @Override
    public void onBindViewHolder(final StockViewHolder holder, int position) {
        String filePath = items.get(position).getPath();
        int order = items.get(position).getOrder();
        // A pathless item gets a blank image and no storage request; its holder path is reset to
        // null so a recycled holder forgets the previous item.
        if(filePath == null) {
            holder.stockImage.setImageBitmap(null);
            holder.playIcon.setVisibility(View.GONE);
            holder.freeTag.setVisibility(View.GONE);
            holder.setPath(null);
        } else {
            // Checks the last three characters, so "a.mp4" gets a play icon and "a.MP4" does not.
            String ext = filePath.substring(filePath.length() - 3);
            if(ext.equals("mp4")) {
                holder.playIcon.setVisibility(View.VISIBLE);
            } else {
                holder.playIcon.setVisibility(View.GONE);
            }
            // A negative order shows the free tag; an order of 0 or above hides it.
            holder.freeTag.setVisibility(order < 0 ? View.VISIBLE : View.GONE);
            holder.setPath(filePath);
            holder.setSortOrder(order);

            // Only the last segment names the thumbnail: "stock/x/clip.mp4" becomes "clip.mp4",
            // then, when its extension is mp4, "clip.jpg", fetched from stock/thumb/clip.jpg.
            String[] segments = filePath.split("/");
            if(segments != null) {
                filePath = segments[segments.length - 1];
                ext = UriPathUtils.getFileExtension(filePath);
                // Videos are shown by their jpg thumbnail
                if (ext.equals("mp4")) {
                    filePath = filePath.substring(0, filePath.length() - 3) + "jpg";
                }

                holder.loadingIndicator.setVisibility(View.VISIBLE);
                StorageReference imageReference = storageReference.child("stock/thumb/" + filePath);

                // DiskCacheStrategy.DATA keeps the fetched bytes on disk, so rebinding a thumbnail
                // need not fetch it from storage again. Both listeners return false, so Glide
                // still sets the bitmap or handles the failure itself; they only hide the spinner.
                glideRequests.load(imageReference)
                        .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.DATA))
                        .addListener(new RequestListener<Bitmap>() {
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

                }).into(holder.stockImage);
            }
        }
    }

    public void setItems(ArrayList<StockItem> items) {
        this.items.clear();
        if(items != null)
            this.items.addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public StockViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_stock, parent, false);
        final StockViewHolder holder = new StockViewHolder(itemView);
        holder.stockImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any exception, such as the NullPointerException that new File throws for a
                // holder with no path, is caught and printed, and the tap is then ignored.
                synchronized (storageReference) {
                    try {
                        final String saveDirectoryPath = context.getExternalCacheDir() + "/stock/original";
                        final File saveDirectory = new File(saveDirectoryPath);
                        // The holder's full stored path, not just its last segment, names both the
                        // cached file and the object under stock/original/.
                        File saveFile = new File(saveDirectory, holder.getPath());
                        // If the directory neither exists nor can be created, the tap does nothing
                        // and shows no message.
                        if (saveDirectory.exists() || saveDirectory.mkdirs()) {
                            final String filepath = saveDirectoryPath + "/" + holder.getPath();
                            final int order = holder.getSortOrder();
                            // Already downloaded: hand out the cached copy
                            if (saveFile.exists()) {
                                if (listener != null) {
                                    listener.onItemClick(filepath, order);
                                }
                                return;
                            }

                            // When AppUtils reports no connection, a toast asks the user to check
                            // the network and nothing is downloaded.
                            if (AppUtils.isNetworkConnected(context)) {
                                StorageReference imageReference = storageReference.child("stock/original/" + holder.getPath());
                                // The task writes into the cache file itself, so a later tap finds
                                // it there and skips the download.
                                final FileDownloadTask task = imageReference.getFile(saveFile);
                                task.addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                                    @Override
                                    public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                                        if (listener != null) {
                                            listener.onItemClick(filepath, order);
                                        }
                                    }
                                });
                                task.addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(Exception e) {
                                        // Deletes whatever partial file the failed download left,
                                        // so the cache check above won't hand it out on the next
                                        // tap.
                                        saveFile.delete();
                                        Toast.makeText(context, R.string.msg_check_network_connection, Toast.LENGTH_SHORT).show();
                                    }
                                });
                                task.addOnProgressListener(new OnProgressListener<FileDownloadTask.TaskSnapshot>() {
                                    @Override
                                    public void onProgress(FileDownloadTask.TaskSnapshot taskSnapshot) {
                                        // Multiplying by 100L first keeps long math from
                                        // truncating to 0: if getBytesTransferred() is 512
                                        // and getTotalByteCount() is 2048, the result is 25.
                                        // A getTotalByteCount() of 0 throws
                                        // ArithmeticException.
                                        long progress = taskSnapshot.getBytesTransferred() * 100L / taskSnapshot.getTotalByteCount();
                                    }
                                });
                            } else {
                                Toast.makeText(context, R.string.msg_check_network_connection, Toast.LENGTH_SHORT).show();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        return holder;
    }

    public class StockViewHolder extends RecyclerView.ViewHolder {
        public ImageView stockImage;
        public ImageView freeTag;
        public ImageView playIcon;
        public ImageView loadingIndicator;
        private String path;
        /**
         * Copied from the item at bind time and passed unchanged to the listener.
         */
        private int sortOrder;

        public StockViewHolder(View itemView) {
            super(itemView);
            stockImage = itemView.findViewById(R.id.stock_image_view);
            freeTag = itemView.findViewById(R.id.free_tag_image_view);
            playIcon = itemView.findViewById(R.id.play_icon_image_view);
            loadingIndicator = itemView.findViewById(R.id.stock_image_loading);
        }

        public String getPath() {
            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }

        public int getSortOrder() {
            return sortOrder;
        }

        public void setSortOrder(int sortOrder) {
            this.sortOrder = sortOrder;
        }
    }


    /**
     * Implemented by the Context given to the constructor; receives the local file path and the
     * item's order.
     */
    public interface StockItemClickListener {
        void onItemClick(String path, int order);
    }
}
