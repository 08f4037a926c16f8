package com.mivorio.dev516441.app746246;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
    @Override
    public final void a(GlideBuilder glideBuilder) {
        // Prefer 32 bit bitmaps when decoding
        glideBuilder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
