/*
 * Rotates cached ads through an ImageView banner and opens the current ad's URL when the banner is
 * clicked. The constructor reads the cached ads, picks a random start index, shows that ad at
 * once, and builds a timer that shows the next ad each time it finishes. Rotation begins only
 * after startShowAds is called, and finishShowAds stops it. Every display and click is logged to
 * Flurry with the ad name.
 */
package com.weldanor.supermoda.wrapper;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.ImageView;

import com.flurry.android.FlurryAgent;
import com.weldanor.supermoda.handlers.InitialCacheHandler;
import com.weldanor.supermoda.model.AdsItem;
import com.weldanor.supermoda.util.ImageLoader;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class AdsWrapper {

	/**
	 * Milliseconds, so each banner stays for 30 seconds.
	 */
	private static final int ADS_INTERVAL = 30000;

	private Activity activity;
	private List<AdsItem> adsItemList;
	private ImageLoader imageLoader;
	private ImageView banner;
	private CountDownTimer timer;
	private String adsUrl = "";
	private String adsName = "";
	private int position = 0;

	public AdsWrapper(Activity context, ImageView adsBanner) {
		activity = context;
		adsItemList = InitialCacheHandler.readAdsItemsCache(context);
		imageLoader = new ImageLoader();
		banner = adsBanner;
		
		//Randomize the first item showed
		if (adsItemList != null) {
			Random random = new Random();
			// nextDouble is in [0,1), so the index falls in 0..size-1; with 4 ads and 0.6,
			// position becomes 2.
			position = (int) (random.nextDouble() * adsItemList.size());
		}
		firstLoad();
		if (adsItemList != null) {
			timer = new CountDownTimer(ADS_INTERVAL, 1000) {
				public void onTick(long millisUntilFinished) {

				}

				@Override
				public void onFinish() {

					// position is advanced after each display, so it wraps here; with 3 ads
					// starting at 2, the first tick shows ad 0.
					if (position == adsItemList.size())
						position = 0;

					imageLoader.displayImage(adsItemList.get(position)
							.getImage(), banner);
					adsUrl = adsItemList.get(position).getUrl();
					adsName = adsItemList.get(position).getName();
					logEventBannerShown();
					position++;

					// Restarting from onFinish makes the countdown repeat.
					start();
				}
			};
		}
	}

	private void firstLoad() {
		if (adsItemList != null) {
			imageLoader.displayImage(adsItemList.get(position).getImage(),
					banner);
			adsUrl = adsItemList.get(position).getUrl();
			adsName = adsItemList.get(position).getName();
			logEventBannerShown();
			banner.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					logEventBannerClicked();
					// adsUrl is read at click time, so the click opens whichever ad the timer last
					// showed.
					Uri uri = Uri.parse(adsUrl);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					activity.startActivity(intent);
				}
			});
			position++;
		}
	}

	/**
	 * Start the timer
	 */
	public void startShowAds() {

		if (timer != null)
			timer.start();
	}

	/**
	 * Cancel the timer
	 */
	public void finishShowAds() {

		if (timer != null) {
			timer.cancel();
		}
		// With timer null, a later startShowAds does nothing.
		timer = null;
		adsItemList = null;
		banner = null;
		activity = null;
	}

	/**
	 * Log the show event from the ad banner
	 */
	private void logEventBannerShown() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("banner_name", adsName);
		FlurryAgent.logEvent("PrimeLeadMedia-Banner-Mostrado", map);
	}

	/**
	 * Log the clicked event from ad banner
	 */
	private void logEventBannerClicked() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("banner_name", adsName);
		FlurryAgent.logEvent("PrimeLeadMedia-Banner-Pulsado", map);
	}

}
