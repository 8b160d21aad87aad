package io.utk;

import android.app.Application;
import android.os.Handler;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import io.utk.creator.texturepack.R;
import io.fabric.sdk.android.Fabric;
import io.utk.util.AdUtils;
import io.utk.util.Helper;
import io.utk.util.LogUtils;
import io.utk.util.NumberUtils;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

/**
 * Custom application subclass.
 */
public class UTKApplication extends Application {

	/**
	 * The server status, as read from the status request.
     */
	public int API_STATUS;

	/**
	 * Number of ads shown this session.
     */
	public int adsShownThisSession;

	@Override
	public void onCreate() {
		super.onCreate();

		/**
		 * Setup crashlytics.
		 */
		Fabric.with(this, new Crashlytics());

		/**
		 * Setup font defaults.
         */
		CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
				.setDefaultFontPath("fonts/RobotoCondensed-Regular.ttf")
				.setFontAttrId(R.attr.fontPath)
				.build()
		);

		/**
		 * Setup Ion logging and user-agent.
         */
		Ion.getDefault(this).configure().setLogging("NetworkRequest", Log.WARN);
		Ion.getDefault(this).configure().userAgent(Helper.getUTKUserAgent());
		useProxy(System.getProperty("utk.proxy"));

		// Handler binds to the current thread's looper, so both callbacks run on the thread that
		// called onCreate. The status check starts 10 s after startup, 5 s after the ad settings
		// load.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				checkApiLoad();
			}
		}, 10000); // wait 10 seconds.

		/**
		 * Load the ad settings after 5 seconds.
         */
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				AdUtils.loadAdSettings(UTKApplication.this);
			}
		}, 5000);
	}

	/**
	 * With the setting "utk.proxy" (host:port) every request goes through that HTTP proxy, and the
	 * app's own hosts are asked over http.
	 */
	private void useProxy(String proxy) {
		if (proxy == null) return;
		String host = proxy.substring(0, proxy.lastIndexOf(':'));
		String port = proxy.substring(proxy.lastIndexOf(':') + 1);
		Constants.PROTOCOL = "http://";
		Ion.getDefault(this).configure().proxy(host, Integer.parseInt(port));
		System.setProperty("http.proxyHost", host);
		System.setProperty("http.proxyPort", port);
	}

	/**
	 * Checks the server status.
     */
	private void checkApiLoad() {
		// API_STATUS keeps its default of 0 until this callback completes. noCache forces a fresh
		// fetch on every check.
		Ion.with(this)
				.load("http://pastebin.com/raw.php?i=vAxq9VUL")
				.noCache()
				.asString()
				.setCallback(new FutureCallback<String>() {
					@Override
					public void onCompleted(Exception e, String result) {
						LogUtils.log(UTKApplication.class, "API Status request response: " + result);
						// A response that is not an integer sets the status to 1.
						if (NumberUtils.isInteger(result)) {
							API_STATUS = Integer.parseInt(result);
						} else {
							API_STATUS = 1;
						}
					}
				});
	}

	private Tracker tracker;

	/**
	 * Google Analytics default tracker.
	 */
	public synchronized Tracker getTracker() {
		if (tracker == null) {
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			tracker = analytics.newTracker(R.xml.global_tracker);
			tracker.enableAdvertisingIdCollection(true);
		}
		return tracker;
	}

}
