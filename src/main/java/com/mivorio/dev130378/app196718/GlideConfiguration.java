package com.mivorio.dev130378.app196718;

import android.content.Context;
import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

/**
 * Sets one app-wide decoding option on the GlideBuilder it is given; nothing else changes.
 */
public class GlideConfiguration implements GlideModule {

    // Apply options specific to this application.
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        // Set ARGB_8888 decoding to prefer higher quality over memory consumption.
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
