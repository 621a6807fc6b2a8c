/*
 * Renders a BannerItem as a single image row in a multi-type list. The MultiType library calls
 * onCreateViewHolder to inflate item_banner and onBindViewHolder to bind an item. Both hand off to
 * protected helpers that subclasses can override. The image is loaded through the base binder's
 * shared loadImage.
 */
package com.valletix.appteacher.adapter2;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.valletix.appteacher.R;
import com.valletix.appteacher.adapter.entity.BannerItem;
import com.jalrorix.commonlib.activity.AbsFunctionActivity;

public class BannerBinder extends BaseItemBinder {

    @Override
    protected void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, @NonNull Object item) {
        // The raw base type forces these casts, so an item or holder of another type fails with
        // ClassCastException.
        bindBanner((BannerViewHolder) holder, (BannerItem) item);
    }

    @NonNull
    @Override
    protected RecyclerView.ViewHolder onCreateViewHolder(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
        return createBannerHolder(inflater, parent);
    }

    public BannerBinder(AbsFunctionActivity activity) {
        super(activity);
    }


    @NonNull
    protected BannerViewHolder createBannerHolder(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
        View itemView = inflater.inflate(R.layout.item_banner, parent, false);
        return new BannerViewHolder(itemView);
    }

    /**
     * A null or empty URL skips loading, so a recycled holder keeps whatever image it last showed.
     */
    protected void bindBanner(@NonNull BannerViewHolder holder, @NonNull BannerItem item) {
        if (!TextUtils.isEmpty(item.imageUrl)) {
            loadImage(holder.bannerImage, item.imageUrl);
        }
    }

    static class BannerViewHolder extends RecyclerView.ViewHolder {
        ImageView bannerImage;

        public BannerViewHolder(View itemView) {
            super(itemView);
            // The ImageView is looked up once per holder, not on every bind.
            bannerImage = itemView.findViewById(R.id.iv_banner);
        }
    }
}
