/*
 * Holds the parsed parts of a server reply shaped like {code, msg, data:{list:[...]}}, together
 * with numeric result codes the server can return. The constructor parses the text through
 * GetMsgFromJson and logs and swallows JSON errors, so a malformed reply leaves a partly filled
 * object instead of throwing. SetJsonStringFromMsg writes code, msg and data back out as JSON
 * text.
 */
package com.belletor.dialer.http;

import com.belletor.dialer.manager.ManagerDebug;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpMsg {
	//错误代码列表
	public  static final int ERROR_CODE_SUCCEED = 0;		//成功
	
	//公共错误
	public  static final int ERROR_CODE_FAIL = 1;		//失败
	public  static final int ERROR_CODE_FAIL_PARAM = -1;		//参数错误
	public  static final int ERROR_CODE_FAIL_PARAM_FORMAT = -2;		//参数格式错误
	
	//呼出功能错误
	public  static final int ERROR_CODE_FAIL_SERVICE_SEND =	-3;				//普通呼叫错误
	public  static final int ERROR_CODE_FAIL_POWER = -4;	//权限不足
	
	//修改密码错误
	public  static final int ERROR_CODE_FAIL_ACCOUNT_PSD = -5;		//账号或者密码错误
	public  static final int ERROR_CODE_FAIL_PSD_OLD = -6;		//旧密码错误
	
	//检测错误
	public  static final int ERROR_CODE_FAIL_OPERATE_QUICK = -7;		//频繁操作
	public  static final int ERROR_CODE_FAIL_NOT_OPENED = -8;		//该检测功能未开通
	public  static final int ERROR_CODE_FAIL_CHECK_END = -9;		//检测结束错误
	public  static final int ERROR_CODE_FAIL_FIND_DATA = -10;		//查找不到数据
	public  static final int ERROR_CODE_FAIL_CLICK_QUICK = -11;		//点击速度过快
	
	//网络通讯返回
	public  static final int ERROR_CODE_FAIL_PARAM_EXIST = -12;		//参数已存在
	public  static final int ERROR_CODE_FAIL_UNKNOWN_ORDER = -13;		//未知命令
	public  static final int ERROR_CODE_FAIL_DATA_FORMAT = -14;		//数据格式错误
	public  static final int ERROR_CODE_FAIL_FILE_FORMAT = -15;		//文件格式错误
	
	//特殊返回
	public  static final int ERROR_CODE_FAIL_NUMBER_EXIST = 101;		//号码已存在
	public  static final int ERROR_CODE_FAIL_LOGGED_OUT = 102;		//已在别处登录
	public  static final int ERROR_CODE_FAIL_SERVICE_NOT_INIT = 501;//服务没初始化 
	

	public  static final String HTTP_MSG_CODE = "code";
	public  static final String HTTP_MSG_MSG = "msg";
	
	public  static final String HTTP_MSG_DATA= "data";
	public  static final String HTTP_MSG_PAGE= "page";
	public  static final String HTTP_MSG_PAGE_SIZE = "page_size";
	public  static final String HTTP_MSG_TOTAL = "total";
	public static final String HTTP_MSG_LIST = "list";
	/**
	 * code stays a String even though the result constants are ints; a reply with "code":0 yields
	 * "0".
	 */
	public String  code; 
	public String  msg;
	public JSONObject  data = null;
	public JSONArray   list = null;
	
	
	
	/**
	 * HTTP反馈消息
	 */
	public HttpMsg(String jsonstring)
	{
		try
		{
			GetMsgFromJson(jsonstring);
		}catch (JSONException e) 
		{
			ManagerDebug.exception_for_wh("解析网络数据异常："+e.getMessage());
			
		}
	}
	
	/**获取HTTP反馈消息列表
	 * @throws JSONException */
	public void GetMsgFromJson(String msgJson) throws JSONException
	{
		// Null or empty text leaves every field at its default (code and msg null) without
		// throwing.
		if(msgJson == null || msgJson.length() <= 0)
			return;
		

		JSONObject _item = new JSONObject(msgJson);
		// getString and getJSONObject throw when a key is missing, and fields set before the
		// failure keep their values; e.g. a reply without data has code and msg set while data and
		// list stay null.
		code  = _item.getString(HTTP_MSG_CODE);
		msg   = _item.getString(HTTP_MSG_MSG);
		data = _item.getJSONObject(HTTP_MSG_DATA);
		if(data != null)
		{
			// A data object without list throws here, after code, msg and data are already set.
			list = data.getJSONArray(HTTP_MSG_LIST);
		}
		
	}
	
	
	/**从HTTP反馈消息列表转为JSON对象
	 * @throws JSONException */
	public static String SetJsonStringFromMsg(HttpMsg msg) throws JSONException
	{
		// list is not written on its own because it already sits inside data; org.json drops keys
		// put with a null value, so a null msg argument gives "{}".
		JSONObject _json = new JSONObject();
		if(msg != null)
		{
			_json.put(HTTP_MSG_CODE,msg.code);
			_json.put(HTTP_MSG_MSG,msg.msg);
			_json.put(HTTP_MSG_DATA,msg.data);
		}
		
		return _json.toString();
	}
}
