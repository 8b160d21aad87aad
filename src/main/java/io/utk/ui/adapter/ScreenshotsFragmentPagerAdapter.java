/*
 * Pages through a content item's screenshots with one ScreenshotFragment per screenshot. The page
 * count is read from the content on each call.
 */
package io.utk.ui.adapter;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import io.utk.content.model.Content;
import io.utk.ui.fragment.ScreenshotFragment;

public class ScreenshotsFragmentPagerAdapter extends FragmentStatePagerAdapter {

    private Content content;

    public ScreenshotsFragmentPagerAdapter(FragmentManager fm, Content content) {
        super(fm);
        this.content = content;
    }

    @Override
    public int getCount() {
        return content.getScreenshots().size();
    }

    @Override
    public int getItemPosition(Object object) {
        // Returning POSITION_NONE makes the pager drop and rebuild every page on
        // notifyDataSetChanged, so pages follow changes to the screenshot list.
        return POSITION_NONE;
    }

    @Override
    public ScreenshotFragment getItem(int position) {

        int contentType = content.getContentType();
        // Content type 5 selects scale type 2 (centre-inside), and every other type selects scale
        // type 1 (centre-crop).
        int scaleType = (contentType == 5) ? 2 : 1;

        return ScreenshotFragment.newInstance(content.getScreenshots().get(position), scaleType);
    }

}
