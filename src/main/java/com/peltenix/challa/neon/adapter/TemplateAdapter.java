/*
 * Shows template thumbnails with lock and tag badges and one selected row, taken from all of
 * TemplateStore or from a given id list. Binding loads each thumbnail with Glide from the
 * template's file path. If that load fails, the file is copied from assets or downloaded, and the
 * row for that template is then rebound so the load runs again. selectedPosition starts at -1 for
 * no selection and is shared by binding, the tap handler, setSelectedTemplate and
 * getSelectedPosition. A tap that moves the selection calls onTemplateSelected, and a tap on the
 * row already selected calls onTemplateClicked.
 */
package com.peltenix.challa.neon.adapter;

import android.accounts.NetworkErrorException;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.peltenix.challa.challa_neon_iap.R;
import com.peltenix.challa.neon.filter.TemplateStore;
import com.peltenix.challa.neon.glide.GlideRequests;
import com.peltenix.challa.neon.layout.LayoutTemplate;
import com.peltenix.challa.neon.layout.TemplateDownloader;
import com.peltenix.challa.neon.util.AppUtils;
import com.peltenix.challa.neon.util.Logger;

import java.util.ArrayList;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class TemplateAdapter extends RecyclerView.Adapter<TemplateAdapter.TemplateViewHolder> {

    private Context context;

    /**
     * -1 means no row is selected, so no row shows the selected frame until one is tapped or set.
     */
    private int selectedPosition = -1;

    private OnTemplateSelectedListener selectListener;

    /**
     * When null, rows come from TemplateStore; when set, only these ids are shown, in list order.
     */
    private ArrayList<String> ids;

    public TemplateAdapter(Context context) {

        this.context = context;
    }

    /**
     * Rows for only the given template ids, to look at (a tap picks nothing); a null list gives
     * no rows.
     */
    public TemplateAdapter(Context context, ArrayList<String> ids) {

        this(context);
        this.ids = ids != null ? ids : new ArrayList<>();
        this.selectListener = new OnTemplateSelectedListener() {
            @Override
            public void onTemplateSelected(int orgSelected, int newSelected, String templateId) {
            }

            @Override
            public void onTemplateClicked(int orgSelected, int newSelected, String templateId) {
            }
        };
    }

    @Override
    public int getItemCount() {

        // For example, an ids list of 3 gives 3 rows whatever the store holds.
        return ids != null ? ids.size() : TemplateStore.templateCount();
    }

    @Override
    public void onBindViewHolder(TemplateAdapter.TemplateViewHolder holder, final int position) {

        // The id comes from the same source as getItemCount, so positions match the row count.
        String templateId = ids != null ? ids.get(position) : TemplateStore.getTemplateId(position);
        TemplateStore.getTemplateRevision(templateId);
        int lockDrawable = TemplateStore.getLockDrawable(templateId);
        // The lock shows only when the template has a lock drawable, no purchase is recorded, and
        // isDefaultAdmobState is false for it; otherwise it is hidden, which also clears it on
        // recycled holders.
        if (lockDrawable != 0 && !TemplateStore.hasAnyPurchase() && !TemplateStore.isDefaultAdmobState(context, templateId)) {
            holder.lockImage.setVisibility(View.VISIBLE);
            holder.lockImage.setImageResource(lockDrawable);
        }
        else {
            holder.lockImage.setVisibility(View.GONE);
        }
        int tagIcon = TemplateStore.getTagIcon(templateId);
        // A tag icon id of 0 means the template has no tag, so the badge is hidden.
        if (tagIcon != 0) {
            holder.tagImage.setVisibility(View.VISIBLE);
            holder.tagImage.setImageResource(tagIcon);
        }
        else {
            holder.tagImage.setVisibility(View.GONE);
        }

        String language = AppUtils.getAppLanguage(context);
        // Clears the recycled image first so an old thumbnail does not show while the new one
        // loads.
        holder.thumbImage.setImageDrawable(null);

        // Only the last path segment of the id is used as the file name; for example, an id a/b/c
        // gives c.
        String[] paths = templateId.split("/");
        String fileName = paths[paths.length - 1];
        String downloadPath = TemplateDownloader.getTemplatePath(context, language, fileName);
        // Loads the file as a Bitmap through the LayoutTemplate decoder and keeps the source data
        // in the disk cache; the listener below handles a failed load.
        GlideRequests.withApplication(context)
                .as(Bitmap.class)
                .load(downloadPath)
                .decode(LayoutTemplate.class)
                .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.DATA))
                .addListener(new RequestListener<Bitmap>() {
                    @Override
                    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                        // Returning false lets Glide put the bitmap into the target itself.
                        return false;
                    }

                    @SuppressLint("CheckResult")
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {

                        // When the file is not on disk but isTemplateCached holds, it is copied from
                        // assets. On success, the index of templateId is passed to notifyItemChanged.
                        if (TemplateDownloader.isTemplateCached(context, language, fileName)) {
                            // The copy runs on an io thread, and its result is handled on the main
                            // thread, where the adapter is notified.
                            Observable.fromCallable(() -> TemplateDownloader.copyFromAssets(context, language, fileName))
                                    .subscribeOn(Schedulers.io())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(result -> {

                                        if (result) {

                                            // The index is looked up by id when the copy finishes,
                                            // so it names the row that holds templateId at that
                                            // time rather than the position captured at bind time.
                                            int pos = ids != null ? ids.indexOf(templateId) : TemplateStore.indexOfTemplate(templateId);
                                            notifyItemChanged(pos);

                                        }
                                    });
                            // Returning false leaves failure handling to Glide; the row is shown
                            // again only through notifyItemChanged after the copy.
                            return false;
                        }

                        Logger.log("Template " + templateId + " start download ....");
                        // Not cached: the template is downloaded, and onSuccess rebinds the row
                        // for the returned name so that Glide loads the file again.
                        TemplateDownloader.downloadTemplate(context, templateId, language, new TemplateDownloader.Callback<String>() {
                            @Override
                            public void onSuccess(String name) {


                                int pos = ids != null ? ids.indexOf(name) : TemplateStore.indexOfTemplate(name);
                                notifyItemChanged(pos);
                            }

                            @Override
                            public void onFailure(String name, Exception cause) {

                                String msg;
                                if (cause instanceof NetworkErrorException) {

                                    msg = "Template check network connection " + name;
                                }
                                else {

                                    msg = "Template download failed " + name + "\n" + cause.getMessage();
                                }
                            }
                        });

                        return false;
                    }
                })
                .into(holder.thumbImage);

        // The name text is hidden on every row.
        holder.nameText.setVisibility(View.INVISIBLE);

        // Recycled holders may still show an old selection, so the frame is set on every bind.
        if (position == selectedPosition) {
            holder.selectedFrame.setVisibility(View.VISIBLE);
            holder.selectedBackground.setAlpha(0.7f);
        }
        else {
            holder.selectedFrame.setVisibility(View.GONE);
        }
        holder.rootLayout.setOnClickListener(view -> {

            // A tap on a new row moves the selection and rebinds both rows; a tap on the selected
            // row changes nothing and reports the same index twice.
            if (selectedPosition != position) {
                int orgSelected = selectedPosition;

                selectedPosition = position;
                notifyItemChanged(orgSelected);
                notifyItemChanged(position);

                selectListener.onTemplateSelected(orgSelected, selectedPosition, TemplateStore.getTemplateId(position));
            }
            else {
                selectListener.onTemplateClicked(selectedPosition, selectedPosition, TemplateStore.getTemplateId(position));
            }
        });
    }

    public void setSelectListener(OnTemplateSelectedListener listener) {

        this.selectListener = listener;
    }

    /**
     * Selects by id from code using the TemplateStore index; no listener is called.
     */
    public void setSelectedTemplate(String templateId) {

        int position = TemplateStore.indexOfTemplate(templateId);

        if (selectedPosition == position) {

            return;
        }

        int org = selectedPosition;
        selectedPosition = position;

        // An org of -1 means nothing was selected before, so there is no old row to rebind.
        if (org >= 0) {
            notifyItemChanged(org);
        }
        notifyItemChanged(position);
    }

    @Override
    public TemplateAdapter.TemplateViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View itemView = LayoutInflater.from(context)
                .inflate(R.layout.item_template, parent, false);

        TemplateViewHolder holder = new TemplateViewHolder(itemView);
        holder.thumbImage = (ImageView) itemView.findViewById(R.id.template_thumb_image);
        holder.lockImage = (ImageView) itemView.findViewById(R.id.template_lock_image);
        holder.tagImage = (ImageView) itemView.findViewById(R.id.template_tag_image);
        holder.nameText = (TextView) itemView.findViewById(R.id.template_thumb_name);
        holder.rootLayout = (LinearLayout) itemView.findViewById(R.id.template_root);
        holder.selectedFrame = (FrameLayout) itemView.findViewById(R.id.template_thumb_selected);
        holder.selectedBackground = itemView.findViewById(R.id.template_thumb_selected_bg);

        return holder;
    }

    /**
     * Passes the index of the named template to notifyItemChanged, e.g. after a download.
     */
    public void refreshTemplate(String name) {

        int pos = TemplateStore.indexOfTemplate(name);
        notifyItemChanged(pos);
    }

    public int getSelectedPosition() {

        return selectedPosition;
    }

    class TemplateViewHolder extends RecyclerView.ViewHolder {

        ImageView thumbImage;
        ImageView lockImage;
        ImageView tagImage;
        TextView nameText;
        LinearLayout rootLayout;
        FrameLayout selectedFrame;
        View selectedBackground;

        TemplateViewHolder(View itemView) {

            super(itemView);
        }
    }

    /**
     * onTemplateSelected follows a change of selection, and onTemplateClicked follows a tap on the
     * row that is already selected.
     */
    public interface OnTemplateSelectedListener {

        void onTemplateSelected(int orgSelected, int newSelected, String templateId);
        void onTemplateClicked(int orgSelected, int newSelected, String templateId);
    }
}
