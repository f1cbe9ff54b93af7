package com.belletor.dialer.ui.mcenter.note;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Conversion of a list of NotepadData to a JSON array of objects, as NotepadDataEx does for its
 * notes.
 */
public class JsonNotepad {

	private final static String NOTEPAD_NAME = "notepad_name";
	private final static String NOTEPAD_ID = "notepad_id";
	private final static String NOTEPAD_CONTENT = "notepad_content";
	private final static String NOTEPAD_DATE = "notepad_date";
	private final static String NOTEPAD_CREATE_DATE = "notepad_create_date";

	/**
	 * Null or empty list gives "[]". org.json drops a key whose value is null.
	 */
	public static String setJSONArray(List<NotepadData> listarray) throws Exception{
        JSONArray jsonArray= new JSONArray();
        if (listarray != null && listarray.size() > 0) {
        	for(int n = 0; n<listarray.size(); n++){
        		NotepadData item = listarray.get(n);
                JSONObject notepad = new JSONObject();
                notepad.put(NOTEPAD_NAME,item.getName());
                notepad.put(NOTEPAD_ID,item.getID());
                notepad.put(NOTEPAD_CONTENT,item.getContent());
                notepad.put(NOTEPAD_DATE,item.getDate());
                notepad.put(NOTEPAD_CREATE_DATE,item.getCreateDate());
                jsonArray.put(notepad);
        	}
        }
        return jsonArray.toString();
    }
}
