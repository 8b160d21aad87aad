/*
 * Drives the main activity's start drawer through its rows and checks that each screen row puts
 * the expected fragment on top of the activity. The help row is checked differently: it must
 * launch a view intent and leave the fragment stack unchanged. The screens array is indexed by
 * drawer row position, and null marks a row the loop skips.
 */
package io.utk.ui.fragment;

import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;

import io.utk.AppTestCase;
import io.utk.creator.texturepack.R;
import io.utk.ui.activity.UTKActivity;
import io.utk.ui.fragment.messaging.ConversationListFragment;
import io.utk.ui.fragment.rewards.RewardsListFragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class NavigationDrawerFragmentTest extends AppTestCase {

    @Test
    public void everyDrawerItemOpensItsScreen() {
        UTKActivity activity = startMain();
        ViewGroup drawer = (ViewGroup) activity.findViewById(R.id.activity_utk_drawer_start);
        // The drawer's view is created hidden and shows once the drawer moves.
        assertEquals(View.GONE, drawer.getChildAt(0).getVisibility());
        activity.drawerLayout.openDrawer(Gravity.START);
        assertEquals(View.VISIBLE, drawer.getChildAt(0).getVisibility());
        ListView items = (ListView) drawer.findViewById(android.R.id.list);
        // Each index equals a drawer row position. Rows 1 and 5 are null and not checked here, and
        // row 7 is the help row handled after the loop.
        Class<?>[] screens = {HomeFragment.class, null, AddContentTabs.class, ConversationListFragment.class,
                RewardsListFragment.class, null, SettingsFragment.class, null, AboutFragment.class};
        for (int position = 0; position < screens.length; position++) {
            if (screens[position] == null) continue;
            // The list itself is passed as the clicked view, with the position used as both
            // position and id. idle() lets the fragment transaction run before top(activity) is
            // read.
            items.performItemClick(items, position, position);
            idle();
            assertEquals(screens[position], top(activity).getClass());
        }

        // Help opens the feedback site instead of a screen.
        int screensBefore = activity.fragmentStack.size();
        // Row 7 was skipped in the loop because it pushes no fragment. Its click is checked by the
        // intent it starts and by the stack size staying the same.
        items.performItemClick(items, 7, 7);
        Intent help = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals(Uri.parse("https://appsite.example"), help.getData());
        assertEquals(screensBefore, activity.fragmentStack.size());
    }
}
