/*
 * A Glide module that makes Glide prefer full 32-bit ARGB_8888 bitmaps and registers no extra
 * components.
 */
package com.mivorio.dev381207.app648057;

import android.content.Context;

import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements GlideModule{
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        // Uses the higher-quality pixel format instead of the lower-memory default.
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
