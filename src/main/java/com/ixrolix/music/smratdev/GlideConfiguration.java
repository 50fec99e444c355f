package com.ixrolix.music.smratdev;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {

    @Override
    public final void a(GlideBuilder builder) {
        // Prefers full ARGB_8888 decoding, four bytes per pixel.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
