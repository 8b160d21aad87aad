/*
 * Builds the About screen from layout_about and shows the installed version name, or a fixed
 * string when none can be read. The screen works offline and uses the main colour in its action
 * bar. initUserVoice is static and independent of the screen: it configures the UserVoice SDK for
 * the given context.
 */
package io.utk.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.uservoice.uservoicesdk.Config;
import com.uservoice.uservoicesdk.UserVoice;

import io.utk.Constants;
import io.utk.creator.texturepack.R;
import io.utk.util.AppUtils;

/**
 * The About screen: app name, version and a short text about the app. Also sets up the feedback
 * site the drawer's Help entry opens.
 */
public class AboutFragment extends BaseFragment {

    public static void initUserVoice(Context ctx) {
        UserVoice.init(new Config("appsite.example"), ctx);
    }

    @Override
    public int actionBarColor() {
        return Constants.COLOR_MAIN;
    }

    @Override
    public CharSequence actionBarTitle() {
        return "About";
    }

    @Override
    public CharSequence actionBarSubTitle() {
        return null;
    }

    @Override
    public boolean needsInternet() {
        return false;
    }

    @Override
    public View init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.layout_about, container, false);
        // Uses getActivity() directly, so this only works while the fragment is attached; the
        // version is looked up for this app's own package.
        String version = AppUtils.getVersionName(getActivity(), getActivity().getPackageName());
        ((TextView) rootView.findViewById(R.id.layout_about_tv_version))
                .setText("Version " + (TextUtils.isEmpty(version) ? "0.2.6" : version));
        return rootView;
    }
}
