/*
 * Checks that AdsWrapper, fed from the ads cache, rotates its banner through the ads in list order
 * from whichever ad comes first, logs each banner it shows, and opens the shown ad's url when the
 * banner is clicked. The ads come from the catalogue server through SolrService and are cached
 * before the wrapper starts. The main looper's clock is advanced to drive the rotation, and the
 * shown names are read back from the log.
 */
package com.weldanor.supermoda;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;

import com.weldanor.supermoda.handlers.InitialCacheHandler;
import com.weldanor.supermoda.model.AdsItem;
import com.weldanor.supermoda.wrapper.AdsWrapper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class AdsWrapperTest extends AppTestBase {

    @Test
    public void bannersRotateInOrderFromARandomStartAndOpenTheShownAd() {
        List<AdsItem> ads = service().getListOfAds("ads:true", 1000, "json", true).getBody().getElements();
        // AdsWrapper reads its ads from this cache, so it has to be written before startShowAds.
        InitialCacheHandler.writeAdsItemsCache(app, ads);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ImageView banner = new ImageView(activity);
        AdsWrapper adsWrapper = new AdsWrapper(activity, banner);
        adsWrapper.startShowAds();
        // The assertions below expect four banners shown across these three 30-second idles after
        // the start.
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        }

        List<String> shown = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FlurryAgent")) {
            if (item.msg.startsWith("logEvent PrimeLeadMedia-Banner-Mostrado")) {
                // Adding 12 skips "banner_name=", which is 12 characters long, and length minus 1
                // drops the character that closes the logged parameters.
                shown.add(item.msg.substring(item.msg.indexOf("banner_name=") + 12, item.msg.length() - 1));
            }
        }
        assertEquals(4, shown.size());
        int first = names(ads).indexOf(shown.get(0));
        for (int i = 0; i < 4; i++) {
            // With three ads and a first index of 2, the shown names must be ads 2, 0, 1, 2.
            assertEquals(ads.get((first + i) % 3).getName(), shown.get(i));
        }

        banner.performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        // The fourth banner shown, index (first + 3) % 3, is the first one again, so a click must
        // open that ad's url.
        assertEquals(ads.get(first).getUrl(), opened.getDataString());
        adsWrapper.finishShowAds();
    }

    private static List<String> names(List<AdsItem> ads) {
        List<String> names = new ArrayList<String>();
        for (AdsItem ad : ads) {
            names.add(ad.getName());
        }
        return names;
    }
}
