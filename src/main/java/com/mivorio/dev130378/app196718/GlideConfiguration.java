package com.mivorio.dev130378.app196718;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Sets one app-wide decoding option on the GlideBuilder it is given; nothing else changes.
 */
public class GlideConfiguration implements a {

    // Apply options specific to this application.
    @Override
    public final void a(GlideBuilder builder) {
        // Set ARGB_8888 decoding to prefer higher quality over memory consumption.
        builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
    }
}
