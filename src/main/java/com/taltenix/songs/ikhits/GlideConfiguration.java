package com.taltenix.songs.ikhits;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a
{
	@Override
	public final void a(GlideBuilder builder)
	{
		// Decodes images as ARGB_8888 instead of the lower-quality default format.
		builder.g = DecodeFormat.PREFER_ARGB_8888;
	}
}
