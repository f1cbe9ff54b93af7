package com.belletor.dialer.service;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;

import com.belletor.dialer.MainActivity;
import com.belletor.dialer.http.HttpMethod;
import com.belletor.dialer.manager.ManagerDebug;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载新版本安装包（extra "url"），下载完成后交给系统安装程序
 */
public class DownLoadService extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		final String url = intent.getStringExtra("url");
		new Thread(new Runnable() {
			public void run() {
				try {
					File file = download(HttpMethod.ServerUrl(url));
					// 安装
					Intent install = new Intent(Intent.ACTION_VIEW);
					install.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
					install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(install);
				} catch (Exception e) {
					ManagerDebug.exception_for_wh("下载更新失败：" + e.getMessage());
					MainActivity.SendMessageToast("下载更新失败");
				}
				stopSelf(startId);
			}
		}).start();
		return START_NOT_STICKY;
	}

	/**
	 * 下载到外部存储，文件名取自地址的最后一段
	 */
	private File download(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("错误码:" + conn.getResponseCode());
			}
			String name = new URL(url).getPath();
			name = name.substring(name.lastIndexOf('/') + 1);
			File dir = Environment.getExternalStorageDirectory();
			dir.mkdirs();
			File file = new File(dir, name.equals("") ? "update.apk" : name);
			InputStream in = conn.getInputStream();
			FileOutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[4096];
				int len;
				while ((len = in.read(buffer)) != -1) {
					out.write(buffer, 0, len);
				}
			} finally {
				out.close();
				in.close();
			}
			return file;
		} finally {
			conn.disconnect();
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
