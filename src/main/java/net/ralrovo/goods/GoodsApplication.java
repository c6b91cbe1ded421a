/*
 * Gives ImageLoader.getInstance() a default configuration, built as the process starts.
 */
package net.ralrovo.goods;

import android.app.Application;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * Initialises Universal Image Loader once, when the app starts, before any screen displays an
 * image.
 */
public class GoodsApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		// Built from the application context rather than an activity's, so it outlives every
		// screen.
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
	}
}
