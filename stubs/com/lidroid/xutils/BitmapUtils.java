/*
 * Stands in for BitmapUtils of xUtils (com.lidroid.xutils), which no registry this build reaches
 * serves. Only the settings that util.BitmapHelp makes are here; nothing in the app loads an
 * image through it.
 */
package com.lidroid.xutils;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Holds the image-loading settings of one loader.
 */
public class BitmapUtils {
	private int defaultLoadFailedImage;
	private Bitmap.Config defaultBitmapConfig = Bitmap.Config.ARGB_8888;
	private int threadPoolSize = 1;
	private boolean diskCacheEnabled;

	public BitmapUtils(Context context) {
	}

	/** The drawable shown when an image cannot be loaded. */
	public BitmapUtils configDefaultLoadFailedImage(int resId) {
		defaultLoadFailedImage = resId;
		return this;
	}

	/** The pixel format of decoded images. */
	public BitmapUtils configDefaultBitmapConfig(Bitmap.Config config) {
		defaultBitmapConfig = config;
		return this;
	}

	/** How many images load at the same time. */
	public BitmapUtils configThreadPoolSize(int size) {
		threadPoolSize = size;
		return this;
	}

	/** Whether loaded images are also kept on disk. */
	public BitmapUtils configDiskCacheEnabled(boolean enabled) {
		diskCacheEnabled = enabled;
		return this;
	}
}
