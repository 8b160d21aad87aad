package io.utk.util;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import io.utk.AppTestCase;
import io.utk.ui.activity.UTKActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class AdUtilsTest extends AppTestCase {

    @Test
    public void theAppFillsOneAdMobAdPerPlaceAndTheSessionLimitHolds() {
        UTKActivity activity = startMain();
        assertEquals(4, AdUtils.adMobAds.size());
        for (int location = 0; location < 4; location++) {
            assertEquals(AdUtils.Keys.AdMob.getAdUnit(location), AdUtils.adMobAds.get(location).getAdUnitId());
        }

        // No stand-in ever has an ad, so a place asks every network and shows nothing.
        AdUtils.showSomeAds(activity, 0);
        assertTrue(logged("No ad available to show"));
        assertFalse(logged("that's too much"));

        activity.utkApplication.adsShownThisSession = 11;
        ShadowLog.clear();
        AdUtils.showSomeAds(activity, 2);
        assertTrue(logged("that's too much"));
        assertFalse(logged("No ad available to show"));
    }

    private static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) if (item.msg.contains(text)) return true;
        return false;
    }
}
