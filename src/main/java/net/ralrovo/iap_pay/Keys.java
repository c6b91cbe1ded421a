/*
 * Holds process-wide static state that screens and tests read and change directly, with no locking
 * or copies. Whatever changes one of these fields is seen everywhere.
 */
package net.ralrovo.iap_pay;

import java.util.ArrayList;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

/**
 * Values shared by the screens: the lists they fill from the server, the balance, and what each
 * request to the server needs.
 */
public class Keys {

	// One JSON object a product, filled page by page by GoodsListActivity; its first page replaces it.
	public static ArrayList<String> mMT_ProductList = new ArrayList<String>();

	// The detail entries of the product that GoodsDetailListActivity shows.
	public static ArrayList<String> mMTDetailist = new ArrayList<String>();

	/**
	 * Zero until a balance is loaded.
	 */
	public static int eMoney = 0;

	public static String Channel = "goods";

	// The product server; the system property master.server points it elsewhere.
	public static String Master_Server = System.getProperty("master.server", "http://203.0.113.78:8060");

	/**
	 * Keeps downloaded pictures in memory and on disk, so a picture shown again need not be
	 * fetched again.
	 */
	public static DisplayImageOptions DownLoadImgOptions = new DisplayImageOptions.Builder()
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.build();
}
