/*
 * Uploads a map and opens it in the static content view, then follows its share button to the
 * share screen. Each button there is checked by the intent it starts or by what it leaves on the
 * clipboard. The link buttons must send, copy and open the same map link, and the image button
 * must send a stream that points to a non-empty file. The expected link joins the site's map path,
 * the id, and the title with spaces turned into underscores.
 */
package io.utk.ui.fragment;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import org.junit.Test;

import java.io.File;
import java.util.concurrent.Callable;

import io.utk.AppTestCase;
import io.utk.creator.texturepack.R;
import io.utk.ui.activity.UTKActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ShareContentFragmentTest extends AppTestCase {

    @Test
    public void itSharesCopiesAndOpensTheLinkAndSharesTheScreenshot() throws Exception {
        long id = upload("admin", "admin-password", 1, "Share me map", 1);
        final UTKActivity activity = startMain();
        activity.switchFragments(ContentViewFragmentStatic.newInstance(null, 1, id));
        // shown waits until the content view is loaded before the share button is pressed.
        ContentViewFragmentStaticTest.shown(activity).findViewById(R.id.layout_content_view_btn_share).performClick();
        idle();
        assertTrue(top(activity) instanceof ShareContentFragment);
        View root = top(activity).getView();
        String link = "https://site.example/maps/" + id + "/Share_me_map";

        root.findViewById(R.id.layout_share_content_btn_link).performClick();
        // getNextStartedActivity consumes each intent, so every check reads the intent that its
        // own click started.
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(link, share.getStringExtra(Intent.EXTRA_TEXT));
        root.findViewById(R.id.layout_share_content_btn_link_copy).performClick();
        assertEquals(link, ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
        root.findViewById(R.id.layout_share_content_btn_link_open).performClick();
        assertEquals(link, shadowOf(activity).getNextStartedActivity().getDataString());

        root.findViewById(R.id.layout_share_content_btn_image).performClick();
        final Intent[] image = new Intent[1];
        // The screenshot is made asynchronously, so the test polls for it. The assignment inside
        // the condition keeps the intent that was found.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return (image[0] = shadowOf(activity).getNextStartedActivity()) != null;
            }
        });
        assertEquals("image/*", image[0].getType());
        // The stream URI's path is a local file, so its length can be checked directly.
        File file = new File(((Uri) image[0].getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertTrue(file.length() > 0);
    }
}
