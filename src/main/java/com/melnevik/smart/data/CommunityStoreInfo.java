/*
 * Plain holder for a community store entry; the three-argument constructor sets content, time and
 * validDay, leaving the address and contact fields null.
 */
package com.melnevik.smart.data;

public class CommunityStoreInfo {
	public String content;
	public String time;
	public int validDay;//有效期

    public String address;
    public String poeple;
    public String contactPhone;
    
    
    public CommunityStoreInfo(){
    }
	public CommunityStoreInfo(String _content,String _t,int _validday)
	{
		content = _content;
		time = _t;
		validDay = _validday;
	}
}
