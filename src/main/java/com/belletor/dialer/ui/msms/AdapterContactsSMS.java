/*
 * Shows a pickable list of contacts for SMS recipients, each row with a photo, name, number,
 * letter header and checkbox. The constructor marks a row selected when its phone number equals
 * that of any entry in the already-chosen list. It stores the flags in a static map keyed by row
 * position, which getView reads to check boxes and the checkbox click toggles, so other code reads
 * the choices through the class. Letter headers show only on the first row of a group, found by
 * comparing each row's getAlpha initial with the previous row's.
 */
package com.belletor.dialer.ui.msms;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.belletor.dialer.R;
import com.belletor.dialer.ui.RoundImageView;
import com.belletor.dialer.ui.m.ItemDataContacts;
import com.belletor.dialer.ui.mcontacts.AsyncImageLoader;
import com.belletor.dialer.ui.mcontacts.ContactViewCache;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class AdapterContactsSMS extends ArrayAdapter<ItemDataContacts> {

	private List<ItemDataContacts> list_ShowData;
	private ListView listView;
	/**
	 * Static, so building a new adapter replaces the map for every reader; keys are positions in
	 * list_ShowData, so they stay meaningful only while that list keeps its order.
	 */
	public static Map<Integer, Boolean> isSelected;
	private AsyncImageLoader asyncImageLoader;
	private Activity activity;

	public AdapterContactsSMS(Activity activity,
			List<ItemDataContacts> list_ShowData, ListView listView,
			List<ItemDataContacts> selectShowData) {
		super(activity, 0, list_ShowData);
		this.activity = activity;
		this.list_ShowData = list_ShowData;
		this.listView = listView;
		asyncImageLoader = AsyncImageLoader.getInstance(activity);
		isSelected = new HashMap<Integer, Boolean>();
		// Each position starts false and is set true on any phone-number match; a duplicate in
		// selectShowData just sets true again, and the work grows with the product of both list
		// sizes.
		for (int i = 0; i < list_ShowData.size(); i++) {
			isSelected.put(i, false);
			int length = selectShowData.size();
			for (int j = 0; j < length; j++) {
				if (list_ShowData.get(i).getPhoneNumber()
						.equals(selectShowData.get(j).getPhoneNumber())) {
					isSelected.put(i, true);
				}
			}
		}
	}

	@Override
	public ItemDataContacts getItem(int position) {
		return super.getItem(position);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ContactViewCache holder;
		if (convertView == null) {
			convertView = activity.getLayoutInflater().inflate(
					R.layout.sms_contacts_info, null);
			holder = new ContactViewCache(convertView);
			convertView.setTag(holder);
		} else
			holder = (ContactViewCache) convertView.getTag();

		final ItemDataContacts showData = list_ShowData.get(position);

		// The image view is tagged with the photo id so the async callback can find it with
		// findViewWithTag; if no view in the list carries that tag any more, the late image is not
		// applied. Rows without a photo clear the tag.
		if (showData.getPhotoId() > 0) {
			final Long pid = showData.getPhotoId();
			holder.getUserPhotoIV().setTag(pid);
			Drawable drawable = asyncImageLoader.loadDrawable(
					showData.getContactId(), pid, showData.getName(),
					new AsyncImageLoader.ImageCallback() {
						@Override
						public void imageLoaded(Drawable imageDrawable,
								Long imageTag) {
							RoundImageView iv = (RoundImageView) listView
									.findViewWithTag(imageTag);
							if (iv != null)
								iv.setImageDrawable(imageDrawable);
						}
					});
			if (drawable != null)
				holder.getUserPhotoIV().setImageDrawable(drawable);
		} else {
			holder.getUserPhotoIV().setTag(null);
			holder.getUserPhotoIV().setImageResource(
					R.drawable.default_user_head_image);
		}
		holder.getNameTV().setText(showData.getName());
		holder.getNumberTV().setText(showData.getPhoneNumber());
		holder.getNumberTV().setTag(showData.getPhoneNumber());
		String currentStr = getAlpha(showData.getSortKey());
		String previousStr = " ";
		if ((position - 1) >= 0) {
			previousStr = getAlpha(list_ShowData.get(position - 1).getSortKey());
		}
		// Example: sort keys "Anna", "alex", "Bob" give A, A, B, so headers show on rows 0 and 2
		// only; row 0 compares against " ", which getAlpha never returns, so it always gets a
		// header.
		if (!previousStr.equals(currentStr)) {
			holder.getAlphaTV().setVisibility(View.VISIBLE);
			holder.getAlphaTV().setText(currentStr);
		} else {
			holder.getAlphaTV().setVisibility(View.GONE);
		}
		holder.getcBox().setChecked(
				isSelected.get(position) == null ? false : isSelected
						.get(position));

		holder.getcBox().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isSelected.get(position)) {
					isSelected.put(position, false);
				} else {
					isSelected.put(position, true);
				}

			}
		});
		return convertView;
	}

	/**
	 * Returns the upper-cased first non-blank character when it is a Latin letter, otherwise "#";
	 * e.g. " zed" gives "Z", "3com" gives "#", null or "  " gives "#".
	 */
	private String getAlpha(String str) {
		String sortStr;
		if (str == null) {
			sortStr = "#";
		} else if (str.trim().length() == 0) {
			sortStr = "#";
		} else {
			char c = str.trim().substring(0, 1).charAt(0);
			Pattern pattern = Pattern.compile("^[A-Za-z]+$");
			if (pattern.matcher(c + "").matches()) {
				sortStr = (c + "").toUpperCase();
			} else {
				sortStr = "#";
			}
		}
		return sortStr;
	}

}
