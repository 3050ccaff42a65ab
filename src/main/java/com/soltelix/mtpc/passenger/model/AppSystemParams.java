/*
 * Groups app settings: a list of AppNoticeArg entries and two interval values kept as strings,
 * plus string constants for a SharedPreferences file name and its keys.
 */
package com.soltelix.mtpc.passenger.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 运营平台App设置参数 
 *
 */
public class AppSystemParams  implements Serializable{

    private static final long serialVersionUID = -1913757370666053460L;

    public static final String SHARE_NAME = "AppSystemParams";
    
	public static final String SHARE_KEY_APPNOTICEARGS = "AppNoticeArgs";
	
	public static final String SHARE_KEY_APPCALLINTERVAL = "AppCallInterval";
	
	public static final String SHARE_KEY_SUBMITCOORDINATEINTERVAL = "SubmitCoordinateInterval";

	public ArrayList<AppNoticeArg> mAppNoticeArgs;
	
	public String AppCallInterval;
	
	public String SubmitCoordinateInterval;
	
	/**
	 * The notice list starts empty rather than null; both interval strings stay null until
	 * assigned.
	 */
	public AppSystemParams() {
		mAppNoticeArgs = new ArrayList<AppNoticeArg>();
	}
	
}
