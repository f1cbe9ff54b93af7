/*
 * Lazily builds one shared xUtils BitmapUtils for contact photos and returns that same instance to
 * every caller, so its memory and disk caches are reused across loads.
 */
package com.belletor.dialer.util;

import android.content.Context;
import android.graphics.Bitmap;

import com.belletor.dialer.R;
import com.lidroid.xutils.BitmapUtils;

/**
 * 联系人长期图片管理类：加载一次，图片存入缓存中，多次使用
 * 
 */
public class BitmapHelp {
	private static BitmapUtils photoBitmapUtils;

	// 禁止实例化该类
	private BitmapHelp() {
	}

	public static BitmapUtils getPhotoBitmapUtils(Context context) {
		// Only the first call's context is used; later calls skip setup and ignore theirs.
		if (photoBitmapUtils == null) {
			photoBitmapUtils = new BitmapUtils(context);
			photoBitmapUtils
					.configDefaultLoadFailedImage(R.drawable.default_user_head_image);
			photoBitmapUtils.configDefaultBitmapConfig(Bitmap.Config.RGB_565);
			photoBitmapUtils.configThreadPoolSize(20);
			photoBitmapUtils.configDiskCacheEnabled(true);
		}
		return photoBitmapUtils;

	}
}
