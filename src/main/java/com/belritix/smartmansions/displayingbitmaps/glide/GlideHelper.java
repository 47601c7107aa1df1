package com.belritix.smartmansions.displayingbitmaps.glide;

import android.content.Context;
import android.widget.ImageView;

import com.belritix.smartmansions.app.SmartMansion;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;

import java.io.File;

/**
 * Loads pictures of the downloaded tour content (paths relative to the content storage) with Glide.
 */
public class GlideHelper {
    private final Context mContext;

    public GlideHelper(Context context) {
        mContext = context;
    }

    /**
     * The placeholder shows while loading and stays when the picture is missing.
     */
    @SuppressWarnings("unchecked")
    public void loadLocalThumbnailBitmap(String path, ImageView imageView, int width, int height,
            int placeholderRes, RequestListener listener) {
        Glide.with(mContext)
                .load(new File(SmartMansion.getContentStoragePath(), path))
                .override(width, height)
                .placeholder(placeholderRes)
                .error(placeholderRes)
                .listener(listener)
                .into(imageView);
    }

    public void clear(ImageView imageView) {
        if (imageView != null) {
            Glide.clear(imageView);
        }
    }
}
