/*
 * Holds process-wide shared objects: a greenDAO session on a local SQLite database, a Mixpanel
 * client, and a lazily built Volley request queue, bitmap cache and image loader. init must run
 * before getDaoSession or getMixpanel return non-null; getInstance runs it on first use.
 */
package com.dalrinex;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.dalrinex.utils.BitmapCache;
import com.dalrinex.utils.Logger;
import com.dalrinex.models.DaoMaster;
import com.dalrinex.models.DaoSession;

public class SdkInstance
{
	private final static String TAG = SdkInstance.class.getSimpleName();
	private static RequestQueue requestQueue;
	private ImageLoader imageLoader;
	private BitmapCache imageCache;

	private static MixpanelAPI mixpanel;
	private static SdkInstance instance;
	private static DaoSession daoSession;


	private SdkInstance()
	{

	}

	/**
	 * Each call reopens the database session and replaces the instance, discarding any image
	 * loader and cache built on the old one.
	 */
	public static synchronized SdkInstance init(Context context)
	{
		initDatabase(context);
		instance = new SdkInstance();

		String token_debug = "YOUR_MIXPANEL_DEBUG_TOKEN";
		String token_release = "YOUR_MIXPANEL_RELEASE_TOKEN";

		// Both comparisons are between fixed literals, so the condition is always true and the
		// release token is used.
		if (!"release".equalsIgnoreCase("debug") && !"".equalsIgnoreCase("beta"))
				mixpanel = MixpanelAPI.getInstance(context, token_release);
		else
				mixpanel = MixpanelAPI.getInstance(context, token_debug);


		return instance;
	}

	public static MixpanelAPI getMixpanel()
	{
		return mixpanel;
	}

	public static synchronized SdkInstance getInstance(Context context)
	{
		if (null == instance)
		{
			Logger.log("ApplicationInstance", "Instance is null");
			init(context);
		}
		return instance;
	}

	/**
	 * Not synchronized; the first caller's context builds the queue and later contexts are
	 * ignored.
	 */
	public static RequestQueue getRequestQueue(Context context)
	{
		if (requestQueue == null)
		{
			requestQueue = Volley.newRequestQueue(context);
		}
		return requestQueue;
	}

	public ImageLoader getImageLoader(Context context)
	{
		// Ensures the static queue exists before the loader is built on it.
		getRequestQueue(context);
		if (imageLoader == null)
		{
			getImageCache();
			imageLoader = new ImageLoader(requestQueue, imageCache);
		}
		return this.imageLoader;
	}

	public BitmapCache getImageCache()
	{
		if (imageCache == null)
		{
			imageCache = new BitmapCache();
		}
		return this.imageCache;
	}


	private static void initDatabase(Context context)
	{
		// greenDAO's DevOpenHelper drops and recreates all tables on a schema upgrade.
		DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(context, "niki-sdk-vas-db", null);
		SQLiteDatabase           db    = helper.getWritableDatabase();
		DaoMaster                daoMaster = new DaoMaster(db);
		daoSession = daoMaster.newSession();
	}

	public DaoSession getDaoSession()
	{
		return daoSession;
	}

}
