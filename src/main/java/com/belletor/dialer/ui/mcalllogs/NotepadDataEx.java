/*
 * Holds one note as three strings (id, content and date) and converts lists of notes to and from a
 * JSON array of objects keyed by the three NOTEPAD constants. setJSONArray writes the text that
 * getJSONArray reads back. isOnCallLogs matches a note's comma-separated ids against a row's call
 * log ids.
 */
package com.belletor.dialer.ui.mcalllogs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotepadDataEx {
	
	/**
	 * JSON keys shared by getJSONArray and setJSONArray; renaming one makes data written under the
	 * old key unreadable.
	 */
	public final static String NOTEPAD_ID = "notepad_id";
	public final static String NOTEPAD_CONTENT = "notepad_content";
	public final static String NOTEPAD_DATE = "notepad_date";
	/**
	 * May hold several ids joined by commas, since isOnCallLogs splits it on ",".
	 */
	private String mDataID;
	private String mDataContent;
	private String mDataDate;
	public NotepadDataEx() {
		
	}
	public NotepadDataEx(String id, String content, String date) {
		mDataID = id;
		mDataContent = content;
		mDataDate = date;
	}
	
	public void setID(String id) {
		mDataID = id;
	}
	
	public String getID() {
		return mDataID;
	}
	
	public void setContent(String content) {
		mDataContent = content;
	}
	
	public String getContent() {
		return mDataContent;
	}
	
	public void setDate(String date) {
		mDataDate = date;
	}
	
	public String getDate() {
		return mDataDate;
	}

	/**
	 * True when each of this note's ids stands whole in the row's comma-joined call log ids: "1"
	 * does not match "10,11,12", while "12,15" still matches "16,12,15".
	 */
	public boolean isOnCallLogs(String callLogIds) {
		return Arrays.asList(callLogIds.split(",")).containsAll(Arrays.asList(mDataID.split(",")));
	}
	
	/**
	 * Null or "" gives an empty list. Each element must be an object with all three keys. A
	 * JSONException silently stops parsing and keeps the notes read before it, so a bad third
	 * element yields a two-item list.
	 */
	public static List<NotepadDataEx> getJSONArray(String jsonData){

        List<NotepadDataEx> list = new ArrayList<NotepadDataEx>();
        if (jsonData != null) {

            int jsonLength = jsonData.length();
            try{

                if(jsonLength>0){
                    JSONArray jsonArray = new JSONArray(jsonData);
                    for(int i = 0;i<jsonArray.length();i++){
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        String id = jsonObject.getString(NOTEPAD_ID);
                        String content = jsonObject.getString(NOTEPAD_CONTENT);
                        String date = jsonObject.getString(NOTEPAD_DATE);
                        NotepadDataEx listItem = new NotepadDataEx();
                        listItem.setID(id);
                        listItem.setContent(content);
                        listItem.setDate(date);
                        list.add(listItem);
                    }
                }
            }catch(JSONException je){

            }
        }
        return list;
    }
	
	/**
	 * A null or empty list gives "[]". A null field leaves its key out, because JSONObject.put
	 * with null removes the key, so getJSONArray stops at that note when reading it back.
	 */
	public static String setJSONArray(List<NotepadDataEx> listarray) throws Exception{
        JSONArray jsonArray= new JSONArray();
        if (listarray != null && listarray.size() > 0) {
        	for(int n = 0; n<listarray.size(); n++){
        		NotepadDataEx item = listarray.get(n);
                JSONObject notepad = new JSONObject();
                notepad.put(NOTEPAD_ID,item.getID());
                notepad.put(NOTEPAD_CONTENT,item.getContent());
                notepad.put(NOTEPAD_DATE,item.getDate());
                jsonArray.put(notepad);
        	}
        }
        return jsonArray.toString();
    }
}
