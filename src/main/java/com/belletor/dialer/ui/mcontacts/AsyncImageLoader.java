/*
 * Loads contact photos off the main thread and caches them in a static map of soft references
 * keyed by photo id. On a cache hit, loadDrawable fires the callback and returns the drawable at
 * once. Otherwise it starts a thread that reads the photo through the contacts provider by contact
 * id, stores it in the map, and posts it back through a Handler to the callback. getInstance
 * creates the single instance on first call using double-checked locking, and the constructor
 * replaces the static cache with a new map.
 */
package com.belletor.dialer.ui.mcontacts;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract.Contacts;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.HashMap;

public class AsyncImageLoader {

	// 软引用管理的图片缓存,保障内存使用
	private static HashMap<Long, SoftReference<Drawable>> imageCache;
	static AsyncImageLoader asyncImageLoader;
	private Context mContext;
	
	public static HashMap<Long,SoftReference<Drawable>> getImageCache() {
		return imageCache;
	}
	
	public static AsyncImageLoader getInstance(Context context){
		if(asyncImageLoader == null){
			synchronized (AsyncImageLoader.class) {
				if(asyncImageLoader == null){
					asyncImageLoader = new AsyncImageLoader(context);
				}
			}
		}
		return asyncImageLoader;
	}
	public static void setImageCache(HashMap<Long,SoftReference<Drawable>> imageCache) {
		AsyncImageLoader.imageCache = imageCache;
	}

	private AsyncImageLoader(Context context) {
		mContext = context;
		imageCache = new HashMap<Long, SoftReference<Drawable>>();
	}

	public synchronized Drawable loadDrawable(long uid, final Long photoid,final String srcName,final ImageCallback callback) {
		final Long contactId = uid;
		if (imageCache.containsKey(photoid)) {
			SoftReference<Drawable> softReference = imageCache.get(photoid);
			// A soft reference may be cleared under memory pressure. A cleared entry falls through
			// to a fresh load.
			Drawable drawable = softReference.get();
			if (drawable != null) {
				callback.imageLoaded(drawable, photoid);
				return drawable;
			}
		}
		
		// The Handler is bound to the looper of the thread calling loadDrawable, so the callback
		// runs on that thread. That thread must have a looper, as the UI thread does.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message message) {
				callback.imageLoaded((Drawable) message.obj, photoid);
			}
		};

		new Thread() {
			@Override
			public void run() {
				Drawable drawable = loadImageFromUrl(contactId,srcName);
				// Cache writes from the worker thread lock the same instance that the synchronized
				// loadDrawable locks.
				synchronized (AsyncImageLoader.this) {
					if (!imageCache.containsKey(contactId)) {
						imageCache.put(photoid, new SoftReference<Drawable>(drawable));
					}
				}

				Message message = handler.obtainMessage(0, drawable);
				handler.sendMessage(message);
			}
		}.start();

		// Null tells the caller that the image will arrive through the callback.
		return null;
	}

	/**
	 * The photo is read by contact id. srcName is only the source name passed to
	 * createFromStream.
	 */
	public Drawable loadImageFromUrl(Long contactId,String srcName) {
		InputStream in = null;

		// The contact id, not the photo id, selects the photo. openContactPhotoInputStream returns
		// null when the contact has no photo.
		Uri  uri = ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId);
		in = Contacts.openContactPhotoInputStream(mContext.getContentResolver(), uri);
		
		return Drawable.createFromStream(in, srcName);
	}

	// 回调接口
	public interface ImageCallback {
		public void imageLoaded(Drawable imageDrawable, Long imageTag);
	}

}
