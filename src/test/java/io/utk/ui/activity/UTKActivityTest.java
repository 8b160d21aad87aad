/*
 * Checks where the main activity sends the user at start and how a guest navigates. With no
 * account it hands over to the welcome screen, whose guest button starts it again with isGuest. A
 * signed-in account becomes the current user. Back presses walk from a browse screen to home and
 * then close the activity.
 */
package io.utk.ui.activity;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.Robolectric;

import io.utk.AppTestCase;
import io.utk.creator.texturepack.R;
import io.utk.ui.fragment.HomeFragment;
import io.utk.ui.fragment.BrowseContentFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class UTKActivityTest extends AppTestCase {

    @Test
    public void withoutAnAccountTheWelcomeScreenOpens() {
        UTKActivity activity = Robolectric.buildActivity(UTKActivity.class).setup().get();
        // With no account and no guest flag, the activity finishes at once and starts
        // HelloActivity.
        assertTrue(activity.isFinishing());
        assertEquals(HelloActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void welcomeUseAsGuestOpensTheMainScreen() {
        HelloActivity hello = Robolectric.buildActivity(HelloActivity.class).setup().get();
        idle();
        hello.findViewById(R.id.layout_hello_tv_guest).performClick();
        Intent next = shadowOf(hello).getNextStartedActivity();
        assertEquals(UTKActivity.class.getName(), next.getComponent().getClassName());
        // The guest choice travels as the isGuest extra, and the welcome screen finishes behind
        // it.
        assertTrue(next.getBooleanExtra("isGuest", false));
        assertTrue(hello.isFinishing());
    }

    @Test
    public void theSignedInAccountIsTheCurrentUser() throws Exception {
        register("launcher_user", "launcher-password");
        signIn("launcher_user", "launcher-password");
        UTKActivity activity = Robolectric.buildActivity(UTKActivity.class).setup().get();
        idle();
        assertEquals("launcher_user", activity.currentUser.getName());
        assertEquals(1, activity.loggedInUsers.size());
        assertTrue(top(activity) instanceof HomeFragment);
    }

    @Test
    public void aGuestSeesHomeAndGoesBackThroughTheScreens() {
        UTKActivity activity = startMain();
        assertTrue(top(activity) instanceof HomeFragment);
        assertEquals(null, activity.currentUser);
        // The activity puts the screens' menu items on its toolbar.
        Menu menu = ((Toolbar) activity.findViewById(R.id.activity_utk_toolbar)).getMenu();
        // Comparing the item objects shows that Home's fields refer to the very items shown in the
        // toolbar menu.
        assertEquals(((HomeFragment) top(activity)).itemSearch, menu.findItem(R.id.menu_search));
        assertEquals(((HomeFragment) top(activity)).itemAddContent, menu.findItem(R.id.menu_upload));
        assertTrue(menu.findItem(R.id.menu_notifications).isVisible());

        activity.findViewById(R.id.layout_home_btn_maps).performClick();
        idle();
        assertTrue(top(activity) instanceof BrowseContentFragment);
        ViewGroup container = (ViewGroup) activity.findViewById(R.id.activity_utk_container);
        // Opening maps replaces Home in the container rather than stacking views, so the container
        // holds one child.
        assertEquals(1, container.getChildCount());
        activity.onBackPressed();
        idle();
        assertTrue(top(activity) instanceof HomeFragment);
        activity.onBackPressed();
        // Back from Home closes the activity.
        assertTrue(activity.isFinishing());
    }
}
