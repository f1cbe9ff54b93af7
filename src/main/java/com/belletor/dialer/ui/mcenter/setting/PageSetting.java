/*
 * Runs the settings screen. InitView wires each row to this class: plain rows go to onClick, which
 * either opens a sub-page by replacing fragmentCenterContainer and recording a back-stack entry,
 * or pops the stack; switches go to OnChanged. Switches start from static flags in
 * BlueToothService and CrashApplication, and OnChanged writes the new state back to those flags
 * and forwards it to the host MainActivity. showDialogSetPrefix asks for a dial prefix and stores
 * it the same way.
 */
package com.belletor.dialer.ui.mcenter.setting;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belletor.dialer.CrashApplication;
import com.belletor.dialer.MainActivity;
import com.belletor.dialer.R;
import com.belletor.dialer.guide.BluetoothGuide;
import com.belletor.dialer.manager.ManagerDebug;
import com.belletor.dialer.service.BlueToothService;
import com.belletor.dialer.ui.UICommonDialog;
import com.belletor.dialer.ui.mcenter.WiperSwitchUI;
import com.umeng.analytics.MobclickAgent;

public class PageSetting extends Fragment implements View.OnClickListener,
		WiperSwitchUI.OnChangedListener {
	private TextView mCallPrefix;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.page_setting, null);
		InitView(rootView);
		return rootView;
	}

	/**
	 * Rows whose view is not found in the layout are left unwired.
	 */
	private void InitView(View rootView) {
		// ==========================================
		// 设置项:帮助向导
		LinearLayout guide = (LinearLayout) rootView
				.findViewById(R.id.IdSettingGuide);
		if (guide != null) {
			guide.setOnClickListener(this);
		}

		// ==========================================
		// 设置项:拨号IP
		LinearLayout callip = (LinearLayout) rootView
				.findViewById(R.id.IdSettingIP);
		if (callip != null) {
			callip.setOnClickListener(this);
		}

		// ==========================================
		// 设置项:关于我们
		LinearLayout aboutus = (LinearLayout) rootView
				.findViewById(R.id.IdSettingAboutUs);
		if (aboutus != null) {
			aboutus.setOnClickListener(this);
		}
		// 设置项:号码归属地查询
		rootView.findViewById(R.id.IdSettingGuishudi).setOnClickListener(this);

		// ==========================================
		// 设置项:返回
		Button btnBack = (Button) rootView.findViewById(R.id.IdSettingBack);
		if (btnBack != null) {
			btnBack.setOnClickListener(this);
		}

		// ==========================================
		// 设置项:自动连接蓝牙
		WiperSwitchUI switchKeepBtConn = (WiperSwitchUI) rootView
				.findViewById(R.id.IdSettingSwitchKeepBtConn);
		if (switchKeepBtConn != null) {
			// The switch is set from the stored flag before its listener is attached, so this
			// first setChecked cannot reach OnChanged.
			switchKeepBtConn.setChecked(BlueToothService.IS_BT_AUTO_RUN);
			switchKeepBtConn.setOnChangedListener(this);
		}
		
		// ==========================================
		// 设置项:键盘音效
		WiperSwitchUI switchSound = (WiperSwitchUI) rootView
				.findViewById(R.id.IdSettingSwitchSound);
		if (switchSound != null) {
			switchSound.setChecked(CrashApplication.IS_VOICE);
			switchSound.setOnChangedListener(this);
		}

		// ==========================================
		// 设置项:振动
		WiperSwitchUI switchShake = (WiperSwitchUI) rootView
				.findViewById(R.id.IdSettingSwitchShake);
		if (switchShake != null) {
			switchShake.setChecked(CrashApplication.IS_SHAKE);
			switchShake.setOnChangedListener(this);
		}

	}

	@Override
	public void onClick(View item) {
		// Dispatch is by view id; a click from any other view does nothing.
		if (item.getId() == R.id.IdSettingGuide) {
			// 帮助向导页面
			startActivity(new Intent(MainActivity.current, BluetoothGuide.class));
		} else if (item.getId() == R.id.IdSettingIP) {
			FragmentTransaction fgtPrefix = getFragmentManager()
					.beginTransaction();
			// The four animations play on enter and exit, and the last pair plays when the back
			// stack is popped back to this page.
			fgtPrefix.setCustomAnimations(R.anim.push_left_in,
					R.anim.push_left_out, R.anim.back_left_in,
					R.anim.back_right_out);
			fgtPrefix.replace(R.id.fragmentCenterContainer,
					new PageSettingIP());
			fgtPrefix.setTransition(FragmentTransaction.TRANSIT_ENTER_MASK);
			// 保存回退节点。
			fgtPrefix.addToBackStack("prefix");
			fgtPrefix.commit();
		} else if (item.getId() == R.id.IdSettingAboutUs) {
			FragmentTransaction fgtAboutUs = getFragmentManager()
					.beginTransaction();
			fgtAboutUs.setCustomAnimations(R.anim.push_left_in,
					R.anim.push_left_out, R.anim.back_left_in,
					R.anim.back_right_out);
			fgtAboutUs.replace(R.id.fragmentCenterContainer, new PageAboutUs());
			// 保存回退节点。
			fgtAboutUs.addToBackStack("aboutus");
			fgtAboutUs.commit();
		} else if (item.getId() == R.id.IdSettingGuishudi) {
			// Same replace-and-back-stack steps as above in one chained call; the PageGuishudi
			// return button pops this entry and brings the settings page back.
			getFragmentManager().beginTransaction().setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out, R.anim.back_left_in, R.anim.back_right_out)
					.replace(R.id.fragmentCenterContainer, new PageGuishudi()).addToBackStack("guishudi").commit();
		} else if (item.getId() == R.id.IdSettingBack) {
			// Pops this page's own back-stack entry, showing whatever was under it.
			getFragmentManager().popBackStack();
		}
	}

	@Override
	public void OnChanged(WiperSwitchUI wiperSwitch, boolean checkState) {
		// The switch is set to the state it reported, then the matching static flag and
		// MainActivity handler are updated; the cast needs the host activity to be MainActivity,
		// or it throws ClassCastException.
		wiperSwitch.setChecked(checkState);
		if (wiperSwitch.getId() == R.id.IdSettingSwitchSound) {
			CrashApplication.IS_VOICE = checkState;
			((MainActivity) getActivity()).onSettingVoice(checkState);
		} else if (wiperSwitch.getId() == R.id.IdSettingSwitchShake) {
			CrashApplication.IS_SHAKE = checkState;
			((MainActivity) getActivity()).onSettingShake(checkState);
		}
		else if (wiperSwitch.getId() == R.id.IdSettingSwitchKeepBtConn){
			ManagerDebug.debug_for_wh("设置蓝牙是否保持连接："+checkState);
			BlueToothService.IS_BT_AUTO_RUN = checkState;
			((MainActivity) getActivity()).onSettingAutoConnBT(checkState);
		}
		
	}

	/**
	 * The positive button stores the dialog text as the call prefix, sends it to MainActivity, and
	 * rebuilds the row title: with a prefix of 123 the title gets "(123)" appended, while an empty
	 * prefix leaves the plain title.
	 */
	public void showDialogSetPrefix(View view) {
		// customize the dialog
		final UICommonDialog.Builder builder = new UICommonDialog.Builder(getActivity());
		builder.setTitle("设置拨号前缀");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				CrashApplication.STR_CALL_PREFIX = builder.getMessage();
				((MainActivity) getActivity()).onSettingPrefix(builder
						.getMessage());
				dialog.dismiss();

				// 前缀非空时在标题后显示前缀
				String prefix = PageSetting.this.getResources().getString(
						R.string.string_setting_prefix);
				if (!builder.getMessage().equals("")) {
					prefix += "(" + builder.getMessage() + ")";
				}
				if (mCallPrefix != null) {
					mCallPrefix.setText(prefix);
				}
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
		// Hands the builder the stored prefix after the dialog is shown; the positive button reads
		// the text back through getMessage.
		builder.setMessage(CrashApplication.STR_CALL_PREFIX);

	}

	@Override
	public void onResume() {
		super.onResume();
		// Each page here reports the same page name, "MainScreen", to MobclickAgent, and onPause
		// ends it with that name, so the two calls must stay paired.
		MobclickAgent.onPageStart("MainScreen"); // 统计页面
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("MainScreen");
	}
}
