/*
 * Checks how the app places AdMob interstitials. After startMain there is one ad per place, 0 to
 * 3. showSomeAds attaches a listener to a place's ad only while the session count is within the
 * limit, and an opened ad raises that count and starts a wait that refuses the next place. The
 * wait lives in a static field, so it is reset after every test.
 */
package io.utk.util;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import io.utk.AppTestCase;
import io.utk.ui.activity.UTKActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class AdUtilsTest extends AppTestCase {

    @Test
    public void theAppFillsOneAdMobAdPerPlaceAndTheSessionLimitHolds() {
        UTKActivity activity = startMain();
        // Places 0 to 3 each hold an ad whose unit id is the one AdUtils.Keys.AdMob gives for that
        // place.
        assertEquals(4, AdUtils.adMobAds.size());
        for (int location = 0; location < 4; location++) {
            assertEquals(AdUtils.Keys.AdMob.getAdUnit(location), AdUtils.adMobAds.get(location).getAdUnitId());
        }

        // Within the limit a place asks every network, AdMob last (no stand-in has an ad); past it, none.
        AdUtils.showSomeAds(activity, 0);
        // The listener is the sign that AdMob was asked to fill place 0.
        assertNotNull(AdUtils.adMobAds.get(0).getAdListener());

        // 11 ads this session is past the limit. Place 2 must log the refusal, and its ad gets no
        // listener.
        activity.utkApplication.adsShownThisSession = 11;
        // The log is cleared first, so logged() sees only messages from the next call.
        ShadowLog.clear();
        AdUtils.showSomeAds(activity, 2);
        assertTrue(logged("that's too much"));
        assertNull(AdUtils.adMobAds.get(2).getAdListener());
    }

    @Test
    public void anAdMobAdOnScreenCountsForTheSessionAndTheWait() {
        UTKActivity activity = startMain();
        AdUtils.showSomeAds(activity, 0);
        // AdMob reports the interstitial on screen to the listener the app gave it.
        AdUtils.adMobAds.get(0).getAdListener().onAdOpened();
        assertEquals(1, activity.utkApplication.adsShownThisSession);

        ShadowLog.clear();
        // Right after an ad opened, another place is refused because of the wait, even though the
        // session count is only 1.
        AdUtils.showSomeAds(activity, 1);
        assertTrue(logged("not showing anything now"));
    }

    /** The wait after an ad is process wide: the next test starts as a new process. */
    @After
    public void forgetTheLastAd() {
        // The field is set by name through reflection, so renaming it in AdUtils would break this
        // reset only at run time.
        ReflectionHelpers.setStaticField(AdUtils.class, "last_ad_showed_time", 0L);
    }

    private static boolean logged(String text) {
        // Matches a substring of any message logged since the last ShadowLog.clear().
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) if (item.msg.contains(text)) return true;
        return false;
    }
}
