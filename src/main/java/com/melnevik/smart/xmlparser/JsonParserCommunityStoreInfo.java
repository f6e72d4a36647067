/*
 * Parses a paged list of community store entries and builds the request for a range.
 */
package com.melnevik.smart.xmlparser;

import com.melnevik.smart.data.CommunityStoreInfo;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;

public class JsonParserCommunityStoreInfo {
  private int  sumNumber=0;
  private int startNumber=0;
  private int count=0;
	public  JsonParserCommunityStoreInfo(){
		
	 }
public List<CommunityStoreInfo> getCommunityStoreInfo(String json) throws Exception {
	List<CommunityStoreInfo> mcomList=new LinkedList<CommunityStoreInfo>();
	JSONArray arr = new JSONArray(json);
	JSONArray carr = arr.getJSONArray(1);
	// Payload element 0 is a header of total, start index and entry count; entries follow at
	// positions 1 to count, so a count of 0 gives an empty list.
	sumNumber=carr.getJSONArray(0).getInt(0);
	startNumber=carr.getJSONArray(0).getInt(1);
	count=carr.getJSONArray(0).getInt(2);
	
	
	for (int i = 1; i < count+1; i++) {
		JSONArray jn= carr.getJSONArray(i);
		CommunityStoreInfo comStor=new CommunityStoreInfo();
		comStor.content= jn.getString(0);
		comStor.time = jn.getString(1);
		comStor.validDay = jn.getInt(2);
		
        mcomList.add(comStor);
		
	}
	return mcomList;
}
	/**
	 * Unlike the other builders here, there is no leading command id; the array is simply the user
	 * name, start and end.
	 */
	public static String BuildAskCommunityStoreInfoJson(int start,int end,String userName){
		JSONArray arr = new JSONArray();
		arr.put(userName);
		arr.put(start);
		arr.put(end);
		return arr.toString();
		
	}

}
