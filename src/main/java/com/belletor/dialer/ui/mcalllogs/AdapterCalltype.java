/*
 * Supplies the call type filter menu from one static list of entries, each an id value, an icon
 * and a title, that all instances share. The list order is the menu order, and getItem returns the
 * entry at a position, so a position differs from the entry's id value: position 1 holds 3.
 * getView inflates one row per entry, keeps its image and text views in a ViewHolder stored as the
 * row tag, and fills them from the entry.
 */
package com.belletor.dialer.ui.mcalllogs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belletor.dialer.R;
import com.belletor.dialer.ui.m.CallTypeFilterStructure;

import java.util.ArrayList;
import java.util.List;

public class AdapterCalltype extends BaseAdapter {
	/**
	 * Filled once in the static block; being static and public, any change to it affects every
	 * adapter.
	 */
	public final static List<CallTypeFilterStructure> callType = new ArrayList<CallTypeFilterStructure>();
	static {
		callType.add(new CallTypeFilterStructure(0,
				R.drawable.a_drop_all, "全部记录"));
		callType.add(new CallTypeFilterStructure(3,
				R.drawable.a_drop_unread, "未接来电"));
		callType.add(new CallTypeFilterStructure(
				6, R.drawable.a_drop_blue_out_go,
				"固话拨出"));
		callType.add(new CallTypeFilterStructure(
				5, R.drawable.a_drop_blue_in,
				"固话来电"));
		callType.add(new CallTypeFilterStructure(2,
				R.drawable.a_drop_out_go, "手机拨出"));
		callType.add(new CallTypeFilterStructure(1,
				R.drawable.a_drop_com_in, "呼入号码"));
		callType.add(new CallTypeFilterStructure(4,
				R.drawable.a_drop_unknown, "陌生号码"));
		callType.add(new CallTypeFilterStructure(
				999, R.drawable.a_drop_clear,
				"清除记录"));
	}

	private Context context;

	@Override
	public int getCount() {
		return callType.size();
	}

	@Override
	public CallTypeFilterStructure getItem(int position) {
		return callType.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every position reports id 0, so callers must use getItem rather than the id to tell
		// entries apart.
		return 0;
	}

	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public AdapterCalltype(Context context) {
		this.context = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;

		ViewHolder holder;

		if (view == null) {
			LayoutInflater inflater = LayoutInflater.from(getContext());

			// The row is inflated without a parent, and a recycled row keeps its holder in its
			// tag.
			view = inflater.inflate(R.layout.item_call_type_filter, null);

			holder = new ViewHolder();
			holder.imageView = (ImageView) view.findViewById(R.id.imageView);
			holder.title = (TextView) view.findViewById(R.id.textView);

			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		CallTypeFilterStructure structure = getItem(position);

		holder.imageView.setImageDrawable(getContext().getResources()
				.getDrawable(structure.getResourceId()));

		holder.title.setText(structure.getTitle());

		return view;
	}

	public class ViewHolder {
		ImageView imageView;

		TextView title;
	}
}
