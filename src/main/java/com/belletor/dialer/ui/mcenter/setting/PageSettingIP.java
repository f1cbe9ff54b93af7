/*
 * Settings page for IP dialing. A switch is bound to the application-wide flag
 * CrashApplication.IS_IP_OPEN, and a row shows the current IP prefix string
 * CrashApplication.STR_CALL_IP_DATA. Flipping the switch or confirming the edit dialog first
 * writes the new value into that static field and then passes it to the hosting activity, which
 * must therefore be a MainActivity. The label text is string_ip_dec2 plus the stored prefix, built
 * when the view is made and rebuilt after each confirmed edit. Page timing is reported to
 * MobclickAgent in onResume and onPause.
 */
package com.belletor.dialer.ui.mcenter.setting;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belletor.dialer.CrashApplication;
import com.belletor.dialer.MainActivity;
import com.belletor.dialer.R;
import com.belletor.dialer.ui.UICommonDialog.Builder;
import com.belletor.dialer.ui.mcenter.WiperSwitchUI;
import com.belletor.dialer.ui.mcenter.WiperSwitchUI.OnChangedListener;
import com.umeng.analytics.MobclickAgent;

public class PageSettingIP extends Fragment implements OnClickListener, OnChangedListener {

	private TextView mTextIP = null;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.personal_setting_ip, null);
		// InitView looks up the back button, switch, clickable row and label from the inflated
		// root. The label is kept in mTextIP so the dialog callback can refresh it later.
		InitView(rootView);
		return rootView;
	}

	private void InitView(View rootView) {
		Button btnBack = (Button) rootView.findViewById(R.id.IdBackSettingIP);
		btnBack.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
            	getFragmentManager().popBackStack();
            }
        });
		
		WiperSwitchUI switchIp = (WiperSwitchUI) rootView.findViewById(R.id.IdSettingSwitchIP);
		// The switch and the row are null-checked, so a layout without them still works. The label
		// has no such check, so its id must exist in the layout.
		if(switchIp != null){
			switchIp.setChecked(CrashApplication.IS_IP_OPEN);
			switchIp.setOnChangedListener(this);
		}
		
		LinearLayout setIp = (LinearLayout) rootView.findViewById(R.id.IdPersonalSettingIp);
		if (setIp != null)
			setIp.setOnClickListener(this);
		
		mTextIP = (TextView) rootView.findViewById(R.id.IdSettingIpData);
		String strIpPrefix = getResources().getString(R.string.string_ip_dec2);
		strIpPrefix += CrashApplication.STR_CALL_IP_DATA;
		mTextIP.setText(strIpPrefix);
	}
	
	@Override
	public void OnChanged(WiperSwitchUI wiperSwitch, boolean checkState) {
		// The listener sets checkState on the switch itself before storing it. Only the IP
		// switch's id updates the global flag and notifies MainActivity.
		wiperSwitch.setChecked(checkState);
		if (wiperSwitch.getId() == R.id.IdSettingSwitchIP) {
			CrashApplication.IS_IP_OPEN = checkState;
			((MainActivity) getActivity()).onSettingIpSwitch(checkState);
		}
	}
	@Override
	public void onClick(View item) {
		if (item.getId() == R.id.IdPersonalSettingIp)
			showDialogSettingIP(item);
	}
	
	public void showDialogSettingIP(View view) {
		final Builder builder = new Builder(getActivity());
		builder.setTitle("固话IP拨号");
		builder.setInputType(InputType.TYPE_CLASS_NUMBER);
		builder.setMessage(CrashApplication.STR_CALL_IP_DATA);
		builder.setPositiveButton("确定", new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The edited text is read from builder.getMessage() three times. The
						// global field is updated before MainActivity is told, and then the label
						// is rebuilt from the same text if mTextIP is not null.
						CrashApplication.STR_CALL_IP_DATA = builder.getMessage();
						((MainActivity) getActivity()).onSettingIpData(builder.getMessage());
						dialog.dismiss();
						
						String strIp = getResources().getString(R.string.string_ip_dec2);
						strIp += builder.getMessage();
						if (mTextIP != null)
							mTextIP.setText(strIp);
					}
		});
		
		builder.setNegativeButton("取消", new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
		});
		builder.create().show();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("MainScreen");
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("MainScreen");
	}
}
