/*
 * Shared status codes, a debug logging switch and list-type ids for the data layer. SUCCESS is
 * zero, loadString reports network failures with the -10x codes, and the load methods report parse
 * failures with the -100x codes.
 */
package com.renvarex.fliper.data;

import android.util.Log;

public class Constants {
	public static final int UNSET = -1;
	public static final int SUCCESS = 0;
	
	public static final int ERROR_LOAD_DATA_HTTP_STATUS = -101;
	public static final int ERROR_LOAD_DATA_MALFORMED_URL_EXCEPTION = -102;
	public static final int ERROR_LOAD_DATA_IO_EXCEPTION = -103;
	public static final int ERROR_LOAD_DATA_EXCEPTION = -104;
	
	public static final int ERROR_LOAD_JSON_EXCEPTION = -1001;
	public static final int ERROR_LOAD_EXCEPTION = -1002;
	
	/* Use in dprint() */
	public static final Boolean DEBUG = true;
	public static void dprint(String tag, String content) {
		if (DEBUG) Log.d(tag, content);
	}
	
	/**
	 * loadAuthorArticlesData uses these ids to choose which list supplies the author.
	 */
	public static final int LIST_TYPE_MAIN = 0;
	public static final int LIST_TYPE_AUTHOR = 1;
	public static final int LIST_TYPE_SEARCH = 2;
}
