/*
 * Tests the free-server flow: on the server add form a view tagged instantmcpe opens
 * InstantMCPEFragment. Its status text first reports how many servers were created, and after
 * Create is pressed it shows the polled server state as JSON until the status reads online.
 */
package io.utk.ui.fragment;

import android.widget.TextView;

import org.junit.Test;

import java.util.concurrent.Callable;

import io.utk.AppTestCase;
import io.utk.creator.texturepack.R;
import io.utk.ui.activity.UTKActivity;

import static org.junit.Assert.assertTrue;

public class InstantMCPEFragmentTest extends AppTestCase {

    @Test
    public void theServerFormOpensAFreeServerThatIsCreatedAndPolled() throws Exception {
        register("instant_user", "instant-password");
        signIn("instant_user", "instant-password");
        final UTKActivity activity = startMain();
        activity.switchFragments(AddContentTabs.newInstance(4));
        idle();
        // The entry is found by its view tag rather than by id.
        AddContentTabsTest.form(activity, 4).findViewWithTag("instantmcpe").performClick();
        idle();
        assertTrue(top(activity) instanceof InstantMCPEFragment);
        final TextView status = (TextView) top(activity).getView().findViewById(R.id.layout_instantmcpe_status);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return status.getText().toString().contains("servers created");
            }
        });
        top(activity).getView().findViewById(R.id.layout_instantmcpe_create).performClick();
        // Creation is followed by repeated polling, so this waits until the JSON text shows the
        // online status.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return status.getText().toString().contains("\"status\":\"online\"");
            }
        });
    }
}
