/*
 * Turns the "msg" text of each start request into a sound-playing, auto-cancelling notification,
 * and also opens the notepad screen with that text. onCreate builds one Notification template that
 * each showNotification call reuses, setting only the time, the text and the tap intent. Every
 * notification is posted under id 0, so a new one replaces the one before.
 */
package com.belletor.dialer.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.belletor.dialer.R;
import com.belletor.dialer.manager.ManagerDebug;
import com.belletor.dialer.ui.mcalllogs.PageNotepadView;

public class NotificationService extends Service{
	
    private NotificationManager mManager;
    private Notification mNotification;
	
	@Override
	public void onCreate() {
		initNotifiManager();
		
		super.onCreate();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {    
		
		ManagerDebug.debug_for_wh("启动定时推送闹钟通知服务:onStartCommand");
		// A null intent or a missing extra throws here and is swallowed, so nothing is shown for
		// that request.
		try {
            String content = intent.getStringExtra("msg");
            showNotification(content);
		} catch (Exception e) {}

		return super.onStartCommand(intent, flags, startId);
	}
	

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	private void initNotifiManager() {
        try {
            mManager = (NotificationManager) this.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
            int icon = R.drawable.ic_launcher;
            mNotification = new Notification();
            mNotification.icon = icon;
            mNotification.tickerText = "“小胖猴”提醒";
            mNotification.defaults |= Notification.DEFAULT_SOUND;
            mNotification.flags = Notification.FLAG_AUTO_CANCEL;
        } catch (Exception e) {
        }
    }
	
	private void showNotification(String content) {
        try {
            mNotification.when = System.currentTimeMillis();
            Intent i=new Intent(this, PageNotepadView.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.putExtra( "content", content );
            PendingIntent intent = PendingIntent.getActivity(this, 0, i, Intent.FLAG_ACTIVITY_NEW_TASK);
            // Cuts out just the first "<Begin" marker and keeps the text on both sides, so
            // "Lunch<Begin 12:00" becomes "Lunch 12:00". Without the marker, indexOf gives -1 and
            // substring throws, so neither the notification nor the activity appears.
            String shortCont = content.substring(0,content.indexOf("<Begin"))+content.substring(content.indexOf("<Begin")+"<Begin".length());
            mNotification.setLatestEventInfo(this, getResources().getString(R.string.app_name), shortCont, intent);
            mManager.notify(0, mNotification);
            
            this.startActivity( i );
        } catch (Exception e) {
        }
    }
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
