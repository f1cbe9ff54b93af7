/*
 * Builds each row of a swipe-deletable contacts list. Recycled rows keep their child views in a
 * ContactViewCache stored as the tag, and photos come from the shared AsyncImageLoader. A letter
 * header appears only where the initial changes from the row above. The send and delete buttons
 * pass the row position to the base adapter's onLeftClick and onRightClick. A photo callback finds
 * its target by searching the list view for the photo id stored as a view tag, so a recycled row
 * whose tag has since changed does not receive the older image.
 */
package com.belletor.dialer.ui.mcontacts;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;

import com.belletor.dialer.R;
import com.belletor.dialer.ui.RoundImageView;
import com.belletor.dialer.ui.SwipeDismissListView;
import com.belletor.dialer.ui.m.BaseDeleteAbleAdapter;
import com.belletor.dialer.ui.m.ItemDataContacts;
import com.belletor.dialer.ui.mcontacts.AsyncImageLoader.ImageCallback;
import com.nineoldandroids.view.ViewPropertyAnimator;

import java.util.List;
import java.util.regex.Pattern;

public class AdapterContactsList extends BaseDeleteAbleAdapter<ItemDataContacts> {
	private Activity activity;
	private AsyncImageLoader asyncImageLoader;
	private SwipeDismissListView listView;

	public AdapterContactsList(Activity activity, List<ItemDataContacts> list_ShowData, SwipeDismissListView listView, int textViewResourceId) {
		super(activity, textViewResourceId, list_ShowData);

		this.listView = listView;
		// 使用自定义的图片下载器加载图片
		asyncImageLoader = AsyncImageLoader.getInstance(activity);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// getContext() is cast to Activity on every call, so the adapter must be built with an
		// Activity context.
		activity = (Activity) getContext();

		// 重载模式，使用缓存
		ContactViewCache holder;
		if (convertView == null) {
			convertView = activity.getLayoutInflater().inflate(R.layout.item_contact, null);
			holder = new ContactViewCache(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ContactViewCache) convertView.getTag();
		}
		// Listeners are set again on every call so that a recycled row reports its current
		// position, not the one it was first built for.
		holder.getBtnContactSend().setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				 onLeftClick(v, position);
			}
		});
		
		holder.getBtnContactDel().setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onRightClick(v,position);
			}
		});

		// 头像
		final ItemDataContacts showData = getItem(position);
		// Rows with a photo id of 0 or less clear the tag so that no pending load can match them,
		// and they show the default head image.
		if (showData.getPhotoId() > 0) {
			Long photoId = showData.getPhotoId();
			holder.getUserPhotoIV().setTag(photoId); // 打标签
			Drawable img = asyncImageLoader.loadDrawable(showData.getId(), photoId, showData.getName(), new ImageCallback() {
				@Override
				public void imageLoaded(Drawable imageDrawable, Long imageTag) {
					RoundImageView imageViewByTag = (RoundImageView) listView.findViewWithTag(imageTag);// 打标签,查找图片对象
					if (imageViewByTag != null) {
						imageViewByTag.setImageDrawable(imageDrawable);
					}
				}
			});
			// On a cache hit the drawable comes back at once. Otherwise null is returned and the
			// image arrives later through the callback.
			if (img != null)
				holder.getUserPhotoIV().setImageDrawable(img);
		} else {
			holder.getUserPhotoIV().setTag(null); // 打标签
			holder.getUserPhotoIV().setImageResource(R.drawable.default_user_head_image);
		}

		// 姓名
		holder.getNameTV().setText(showData.getName());

		// 字母
		String currentStr = getAlpha(showData.getSortKey());
		String preStr;
		// The header shows when this row's initial differs from the previous row's. The first row
		// compares against " ", which getAlpha never returns, so it always gets a header. For
		// example, sort keys "Anna", "Alex", "Bob" give headers A, none, B.
		if (position - 1 >= 0) {
			preStr = getAlpha(getItem(position - 1).getSortKey());
		} else {
			preStr = " ";
		}
		if (!preStr.equals(currentStr)) {
			holder.getAlphaTV().setVisibility(View.VISIBLE);
			holder.getAlphaTV().setText(currentStr);
		} else {
			holder.getAlphaTV().setVisibility(View.GONE);
		}
		
		// Resets any horizontal offset left on the front view of a recycled row.
		ViewPropertyAnimator.animate(holder.getFrontView()).translationX(0).setDuration(10).setListener(null);
		final int width =  ((Activity) getContext()).getWindowManager().getDefaultDisplay().getWidth();
		final int twoWidth = (int) getContext().getResources().getDimension(R.dimen.list_item_height);
		holder.getFrontView().setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				float downX = event.getX();
				// Touches within twoWidth+20 pixels of either edge return true and are consumed by
				// this listener. For example, with width 480 and twoWidth 60, x below 80 or above
				// 400 is consumed, and the band in between is passed on.
				if (downX < twoWidth+20 || width - ( downX + twoWidth+20) < 0) {
					 Log.e("CONTACTSLISTADAPTER", "事件被拦截");
					return true;
				}
				return false;
			}
		});
		return convertView;
	}

	/**
	 * Maps a sort key to its upper-cased first ASCII letter, or to "#" for null, blank or
	 * non-letter keys. For example, " abc" is trimmed to "abc" and gives "A", while a key starting
	 * with a Chinese character gives "#".
	 */
	private String getAlpha(String sortKey) {
		if (sortKey == null) {
			return "#";
		}
		
		if (sortKey.trim().length() == 0) {
			return "#";
		}

		char c = sortKey.trim().substring(0, 1).charAt(0);
		// 正则表达式，判断首字母是否是英文字母
		Pattern pattern = Pattern.compile("^[A-Za-z]+$");
		if (pattern.matcher(c + "").matches()) {
			return (c + "").toUpperCase();
		} else {
			return "#";
		}
	}
}
