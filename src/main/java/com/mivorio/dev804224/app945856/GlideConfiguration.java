package com.mivorio.dev804224.app945856;

import com.bumptech.glide.d.a;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
	@Override
	public final void a(GlideBuilder builder) {
		// ARGB_8888 uses four bytes per pixel, trading memory for full colour and alpha.
		builder.g = DecodeFormat.PREFER_ARGB_8888;
	}
}
