package com.mivorio.dev666623.app848985;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a
{
	@Override
	public final void a(GlideBuilder builder)
	{
		// Decoded bitmaps prefer four bytes per pixel, so a 100x100 image takes 40,000 bytes.
		builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
	}
}
