/*
 * Holds one store's name, address, telephone, county and part as strings, set once by the
 * constructor and read back through getters, with no setters.
 */
package com.renvarex.fliper.data;

public class StoreInfo {

	private String mStore;
	private String mAddress;
	private String mTel;
	private String mCounty;
	private String mPart;
	
	public StoreInfo(String store, String address, String tel, String county, String part) {
		mStore = store;
		mAddress = address;
		mTel = tel;
		mCounty = county;
		mPart = part;
	}
	
	public String getStore(){
		return mStore;
	}
	
	public String getAddress(){
		return mAddress;
	}
	
	public String getTel(){
		return mTel;
	}
	
	public String getCounty(){
		return mCounty;
	}
	public String getPart(){
		return mPart;
	}
}
