/*
 * Offers four ways to share one Content item: send its share link as text, copy the link to the
 * clipboard, open the link in a viewer app, or download the main screenshot and send it as an
 * image file. The share link is built from the content's type, id and name. The send and open
 * actions build an Intent in the switch and reach a single startActivity call at the end. Copying
 * returns early, and so does the image download, which finishes in an Ion callback. Every action
 * does nothing when content is null or the fragment is not living.
 */
package io.utk.ui.fragment;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.squareup.picasso.Picasso;

import io.utk.Constants;
import io.utk.content.model.Content;
import io.utk.creator.texturepack.R;
import io.utk.util.Helper;
import io.utk.util.ShareUtils;
import io.utk.util.ViewUtils;

import java.io.File;

public class ShareContentFragment extends BaseFragment implements View.OnClickListener {

    private Button btnLink;
    private Button btnLinkCopy;
    private Button btnLinkOpen;

    private Button btnImage;
    private ImageView ivImage;

    /**
     * Set only through newInstance. When it is null the fragment uses the default colour and shows
     * no subtitle, no image and no click handling.
     */
    private Content content;
    private ProgressDialog progressDialog;

    public static ShareContentFragment newInstance(Content content) {
        ShareContentFragment fragment = new ShareContentFragment();
        fragment.content = content;
        return fragment;
    }

    @Override
    public int actionBarColor() {
        return content == null ? Constants.COLOR_MAIN : getColor(content.getContentType());
    }

    @Override
    public CharSequence actionBarTitle() {
        return "Share";
    }

    @Override
    public CharSequence actionBarSubTitle() {
        return content == null ? null : content.getName();
    }

    @Override
    public boolean needsInternet() {
        return false;
    }

    @Override
    public View init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.layout_share_content, container, false);

        // Init views
        btnLink = (Button) rootView.findViewById(R.id.layout_share_content_btn_link);
        btnLinkCopy = (Button) rootView.findViewById(R.id.layout_share_content_btn_link_copy);
        btnLinkOpen = (Button) rootView.findViewById(R.id.layout_share_content_btn_link_open);
        btnImage = (Button) rootView.findViewById(R.id.layout_share_content_btn_image);
        ivImage = (ImageView) rootView.findViewById(R.id.layout_share_content_iv_image);

        // Created once per view and handed to Ion as the progress dialog for the image download.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("Loading...");

        // Listen for ripple click
        ViewUtils.ripple(btnLink).setOnClickListener(this);
        ViewUtils.ripple(btnLinkCopy).setOnClickListener(this);
        ViewUtils.ripple(btnLinkOpen).setOnClickListener(this);
        ViewUtils.ripple(btnImage).setOnClickListener(this);

        return rootView;
    }

    @Override
    public void load() {
        if (isLiving() && content != null) {
            // fit() waits until ivImage has been measured and then resizes the image to its
            // bounds.
            Picasso.with(getActivity())
                    .load(content.getMainScreenshot())
                    .centerInside()
                    .fit()
                    .into(ivImage);
        }
    }

    @Override
    public void onClick(View clickedView) {
        super.onClick(clickedView);
        // This check also protects getShareUrl, which reads content's fields.
        if (!isLiving() || content == null) return;
        Intent intent = new Intent();
        switch (clickedView.getId()) {
            case R.id.layout_share_content_btn_link: {
                intent.setAction(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_TEXT, getShareUrl());
                intent.setType("text/plain");
            }
            // The break leads to the shared startActivity below.
            break;
            case R.id.layout_share_content_btn_link_copy: {
                // Copy link to clipboard
                Helper.copyToClipboard(getActivity(), content.getName(), getShareUrl());
                Toast.makeText(getActivity(), "Link copied to clipboard", Toast.LENGTH_SHORT).show();
                // There is nothing to launch, so the shared startActivity is skipped.
                return;
            }

            case R.id.layout_share_content_btn_link_open: {
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(getShareUrl()));
            }
            break;
            case R.id.layout_share_content_btn_image: {
                // Download the image and show the share intent
                progressDialog.show();
                Ion.with(getActivity())
                        .load(content.getMainScreenshot())
                        .progressDialog(progressDialog)
                        .write(new File(getActivity().getExternalCacheDir(), Integer.toString(content.hashCode()) + ".png"))
                        .setCallback(new FutureCallback<File>() {
                            @Override
                            public void onCompleted(Exception exception, File file) {
                                // The callback can arrive after the fragment is gone. In that case
                                // nothing is touched and the dialog is left as it is.
                                if (!isLiving()) return;

                                if (progressDialog != null && progressDialog.isShowing())
                                    progressDialog.cancel();

                                // A failure or a null file shows an alert with the exception,
                                // which is itself null when only the file is missing.
                                if (exception != null || file == null) {
                                    Helper.showErrorAlert(getActivity(), "Something went wrong.", exception, true);
                                    return;
                                }

                                // A path that is not an existing regular file ends with no
                                // message.
                                if (!file.exists() || !file.isFile()) {
                                    return;
                                }

                                try {
                                    final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                                    // The image is passed as a file URI with a generic image type.
                                    shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
                                    shareIntent.setType("image/*");
                                    startActivity(shareIntent);
                                } catch (ActivityNotFoundException e) {
                                    Toast.makeText(getActivity(), "No app found to handle the file", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });

            }
            // The share intent is started later in the callback, so the shared startActivity is
            // skipped.
            return;
        }
        // Reached from the send and open link cases with the intent built above.
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getActivity(), "No app found to handle the request", Toast.LENGTH_SHORT).show();
        }
    }

    private String getShareUrl() {
        // content must be non-null. onClick checks this before any call here.
        return ShareUtils.getShareUrl(content.getContentType(), content.getId(), content.getName());
    }
}
