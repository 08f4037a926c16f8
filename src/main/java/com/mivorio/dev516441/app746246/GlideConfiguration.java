/*
 * Glide module that makes decoding prefer 32-bit ARGB bitmaps and registers no extra components.
 */
package com.mivorio.dev516441.app746246;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements GlideModule {
    @Override
    public final void applyOptions(Context context, GlideBuilder glideBuilder) {
        // Prefer 32 bit bitmaps when decoding
        glideBuilder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    /**
     * Left empty, so Glide's default components are used unchanged.
     */
    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
