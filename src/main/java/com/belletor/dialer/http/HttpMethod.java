/*
 * Sends HTTP requests on new background threads through one shared Apache HttpClient and hands the
 * results to listener objects. HttpSendMessage posts an entity and passes the body text to
 * OnRecvMessage, which forwards it to the result callback; failures go to the error callback.
 * HttpSendMessageCode issues a GET and turns an image reply into a Drawable through
 * OnRecvSecurityCode, InputStream2Drawable and readStream. Callbacks run on the worker thread and
 * are read when the reply arrives, so any UI work has to be moved to the main thread by the
 * listener.
 */
package com.belletor.dialer.http;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.belletor.dialer.CrashApplication;
import com.belletor.dialer.manager.ManagerDebug;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class HttpMethod {
	/**
	 * Shared by every instance and created lazily by whichever request thread gets there first;
	 * the class lock guards only its creation.
	 */
	public static HttpClient mHttpClient = null;
	
	
	/**
	 * 处理完成一条http请求的回调函数
	 * 
	 */
	public interface OnResultCallback {
		public void OnRecvResult(String strResult);
	}
	
	/**
	 * 处理完成取验证码一条http请求的回调函数
	 */
	public interface OnSecurityCodeCallback{
		public void OnRecvSecurityCode(Drawable securityCode);
	}
	
	/**
	 * 处理http post 错误的回调函数
	 */
	public interface OnHttpPostErrorCallback{
		public void OnHttpError(String Msg);
	}
	
	
	
	/**
	 * The server_address setting (host:port), when set, takes the place of the URL's host and port.
	 */
	public static String ServerUrl(String url) {
		String address = CrashApplication.current.getSharedPreferences("enowitSetting", Context.MODE_PRIVATE).getString("server_address", "");
		return address.equals("") ? url : url.replaceFirst("//[^/]*", "//" + address);
	}
	
	/**
	 * Plain fields with no synchronisation, read on the request thread when the reply arrives.
	 */
	protected OnResultCallback  mOnResultCallback        = null;
	protected OnSecurityCodeCallback mOnSecurityCodeCallback = null;
	protected OnHttpPostErrorCallback mOnHttpPostErrorCallback = null;
	
	public void HttpSendMessage(final String url, final HttpEntity httpEntity)
	{
		new Thread(new Runnable() {

			public void run() {

				try
				{
					// The lock stops two requests that start at once from each building their own
					// client.
					synchronized (HttpMethod.class) {
						if ( mHttpClient == null ) {
							// 实例化HTTP对象，使用线程安全的连接管理器
							mHttpClient = new DefaultHttpClient();
							ClientConnectionManager mgr = mHttpClient.getConnectionManager();
							HttpParams params = mHttpClient.getParams();
							// The throwaway default client only supplies its params and scheme
							// registry; rebuilding on a ThreadSafeClientConnManager lets
							// concurrent request threads share one connection pool.
							mHttpClient = new DefaultHttpClient(new ThreadSafeClientConnManager(params, mgr.getSchemeRegistry()),
									params);
						}
					}
					// The URL is rewritten on every call, so a changed server_address takes effect
					// on the next request.
					HttpPost httpPost = new HttpPost(ServerUrl(url));
					
					httpPost.setEntity(httpEntity);         
					HttpResponse httpResponse = mHttpClient.execute(httpPost);
					// Only status 200 counts as success; any other status, e.g. 302 or 500, goes
					// to the error branch.
					if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
					{
						// 使用getEntity方法获得返回结果
						String result = EntityUtils.toString(httpResponse.getEntity());
						OnRecvMessage(result);
					} else
					{
						ManagerDebug.debug_for_wh("PostError:" + httpResponse.getStatusLine().getStatusCode());
						// 读完错误回复，连接才回到连接池
						if(httpResponse.getEntity() != null)
							httpResponse.getEntity().consumeContent();
						// The error callback gets a text holding the status code; with no error
						// callback set, the failure is only logged.
						if(mOnHttpPostErrorCallback != null)
							mOnHttpPostErrorCallback.OnHttpError("错误码:"+httpResponse.getStatusLine().getStatusCode());
					}
				}
				catch (Exception ex)
				{
					// Network, protocol and body-reading errors all end here; the callback gets
					// the exception message after a colon, which reads ":null" when the exception
					// has no message.
					ManagerDebug.debug_for_wh("HttpError:HoHo=" + ex.getMessage());
					if(mOnHttpPostErrorCallback != null)
						mOnHttpPostErrorCallback.OnHttpError(":"+ex.getMessage());
				}

			}
		}).start();
	}
	
	/**
	 * 取验证码的函数
	 */
	public void HttpSendMessageCode(final String url)
	{
		// Unlike HttpSendMessage, this GET path only logs non-200 replies and exceptions and never
		// calls the error callback.
		new Thread(new Runnable() {
			public void run() {
				try
				{
					synchronized (HttpMethod.class) {
						if ( mHttpClient == null ) {
							// 实例化HTTP对象，使用线程安全的连接管理器
							mHttpClient = new DefaultHttpClient();
							ClientConnectionManager mgr = mHttpClient.getConnectionManager();
							HttpParams params = mHttpClient.getParams();
							mHttpClient = new DefaultHttpClient(new ThreadSafeClientConnManager(params, mgr.getSchemeRegistry()),
									params);
						}
					}
					HttpGet httpGet = new HttpGet(ServerUrl(url));		
					HttpResponse httpResponse = mHttpClient.execute(httpGet);
					if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
					{
						// The entity is passed on unread; OnRecvSecurityCode buffers and decodes
						// it on this same worker thread.
						OnRecvSecurityCode(httpResponse.getEntity());	
					} else
					{
						ManagerDebug.debug_for_wh("--==--PostError:" + httpResponse.getStatusLine().getStatusCode());
						if(httpResponse.getEntity() != null)
							httpResponse.getEntity().consumeContent();
					}
				}
				catch (Exception ex)
				{
					ManagerDebug.debug_for_wh("--==--HttpError:" + ex.getMessage());
				}
			}
		}).start();
	}
	
	/**
	 * 接收验证码图片的函数
	 */
	public void OnRecvSecurityCode(HttpEntity httpEntity)
	{
		try 
		{
			ManagerDebug.debug_for_wh("--==--HTTP验证码成功");
			// BufferedHttpEntity reads the whole body into memory first, so the decoder gets a
			// complete stream.
			HttpEntity bufHttpEntity = new BufferedHttpEntity(httpEntity);
			InputStream is = bufHttpEntity.getContent();
			Drawable d = InputStream2Drawable(is);
			// If decoding failed, the callback still receives a Drawable, one that wraps a null
			// bitmap.
			if (mOnSecurityCodeCallback != null) 
			{
				mOnSecurityCodeCallback.OnRecvSecurityCode(d);
			}	
		}catch (IOException e) 
		{
			ManagerDebug.debug_for_wh("--==--HTTP_001:"+e.getMessage());
		}
	}
	/**
	 * 接收消息
	 */
	public void OnRecvMessage(String result) {
		// Logs the whole reply body at info level, then forwards it on the calling worker thread.
		ManagerDebug.information_for_wh(result);
		
		if ( mOnResultCallback != null ) {
			 mOnResultCallback.OnRecvResult(result);
		}
	}

	/**
	 * http post 错误的回调函数
	 */
	public void SetHttpPostErrorCallback(OnHttpPostErrorCallback callback) {
		mOnHttpPostErrorCallback = callback;
	}
	
	/**
	 * 接收消息的回调函数
	 * 
	 */
	public void SetHttpPostCallback(OnResultCallback callback) {
		mOnResultCallback = callback;
	}
	
	
	/**
	 * 接收验证码的回调函数
	 */
	public void SetSecurityCodeCallback(OnSecurityCodeCallback callback)
	{
		mOnSecurityCodeCallback = callback;
	}
	
	
	
	/**
	 * 读取请求到的验证码
	 */
	public Drawable InputStream2Drawable(InputStream is)
	{
		Bitmap bitmap = null;
		try
		{
			// Any read or decode failure is swallowed and leaves bitmap null; decodeByteArray also
			// returns null for bytes that are not an image.
			byte[] data = readStream(is);
			if (data != null)
			{
				bitmap = BitmapFactory.decodeByteArray(data, 0,data.length);
			}
		}catch (Exception e) 
		{
			
		}
		return bitmap2Drawable(bitmap); 
	}

	/**
	 * 验证码转为图片
	 */
	public Drawable bitmap2Drawable(Bitmap bitmap)
	{
		return new BitmapDrawable(bitmap); 
	}
	
	
	
	/**
	 * 读取数据流
	 */
	public static byte[] readStream(InputStream inStream) throws Exception
	{
		// Copies at most 1024 bytes per read until read returns -1, so a 2500-byte image takes at
		// least three reads.
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len = 0;
		while ((len = inStream.read(buffer)) != -1) 
		{
			outStream.write(buffer, 0, len);
		}
		// The input stream is closed too, so callers must not reuse it after this call.
		outStream.close();
		inStream.close();
		return outStream.toByteArray();
	}	
	
}
