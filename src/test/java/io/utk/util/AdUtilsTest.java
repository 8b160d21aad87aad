package io.utk.util;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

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
        assertEquals(4, AdUtils.adMobAds.size());
        for (int location = 0; location < 4; location++) {
            assertEquals(AdUtils.Keys.AdMob.getAdUnit(location), AdUtils.adMobAds.get(location).getAdUnitId());
        }

        // Within the limit a place asks every network, AdMob last (no stand-in has an ad); past it, none.
        AdUtils.showSomeAds(activity, 0);
        assertNotNull(AdUtils.adMobAds.get(0).getAdListener());

        activity.utkApplication.adsShownThisSession = 11;
        ShadowLog.clear();
        AdUtils.showSomeAds(activity, 2);
        assertTrue(logged("that's too much"));
        assertNull(AdUtils.adMobAds.get(2).getAdListener());
    }

    private static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) if (item.msg.contains(text)) return true;
        return false;
    }
}
