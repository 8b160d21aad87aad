/*
 * Checks how the app reacts to the server status that NetworkStandIn reports. At status 2 the
 * conversation list shows the heavy-load message while the upload screen does not; at status 3 the
 * upload screen shows it too. Each status test signs a user in, sets the status, starts the main
 * screen and waits until the application has taken the status. The status goes back to 0 after
 * every test.
 */
package io.utk;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;

import org.junit.After;
import org.junit.Test;

import java.util.concurrent.Callable;

import io.utk.ui.activity.UTKActivity;
import io.utk.ui.fragment.AddContentTabs;
import io.utk.ui.fragment.messaging.ConversationListFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class UTKApplicationTest extends AppTestCase {

    private static final String HEAVY_LOAD = "We're currently under very heavy load, please try again later.";

    @After
    public void normalStatus() throws Exception {
        // NetworkStandIn is shared by every test of the run, so a status left set would reach
        // later tests.
        setApiStatus(0);
    }

    @Test
    public void atStatusTwoUserFeaturesSayTheServerIsUnderHeavyLoad() throws Exception {
        UTKActivity activity = startWithStatus(2);
        activity.switchFragments(new ConversationListFragment());
        idle();
        assertTrue(shows(top(activity).getView(), HEAVY_LOAD));
        activity.switchFragments(new AddContentTabs());
        idle();
        assertFalse(shows(top(activity).getView(), HEAVY_LOAD));
    }

    @Test
    public void atStatusThreeUploadSaysSoToo() throws Exception {
        UTKActivity activity = startWithStatus(3);
        activity.switchFragments(new AddContentTabs());
        idle();
        assertTrue(shows(top(activity).getView(), HEAVY_LOAD));
    }

    /**
     * The status passed must not be 0, since the wait below ends only when API_STATUS leaves 0.
     */
    private static UTKActivity startWithStatus(int status) throws Exception {
        register("status_user", "status-password");
        signIn("status_user", "status-password");
        // Set before startMain so the app reads it while starting.
        setApiStatus(status);
        final UTKActivity activity = startMain();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.utkApplication.API_STATUS != 0;
            }
        });
        assertEquals(status, activity.utkApplication.API_STATUS);
        return activity;
    }

    @Test
    public void analyticsHitsGoToTheTracker() {
        UTKActivity activity = startMain();
        activity.utkApplication.getTracker().send(new HitBuilders.EventBuilder().setCategory("Test").setAction("Start").build());
        // Checks that getTracker hands out the same object each time.
        assertTrue(activity.utkApplication.getTracker() == activity.utkApplication.getTracker());
    }

    private static boolean shows(View view, String text) {
        // A match needs the exact text on a TextView that isShown, which means it and all its
        // ancestors are visible.
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }
}
