package io.utk.ui.fragment;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.utk.content.GetContent;
import io.utk.content.GetContentListener;
import io.utk.content.model.Content;
import io.utk.creator.texturepack.R;

/**
 * The screen of one content item, in its type's colour.
 */
public class ContentViewFragmentStatic extends BaseFragment {

    private Content content;
    private int contentType;
    private long contentId;
    private TextView tvName, tvCreator, tvDescription;

    public static ContentViewFragmentStatic newInstance(Content content) {
        return newInstance(content, content.getContentType(), content.getId());
    }

    /**
     * Without content the item is loaded by its type and id.
     */
    public static ContentViewFragmentStatic newInstance(Content content, int contentType, long contentId) {
        ContentViewFragmentStatic fragment = new ContentViewFragmentStatic();
        fragment.content = content;
        fragment.contentType = contentType;
        fragment.contentId = contentId;
        return fragment;
    }

    @Override
    public int actionBarColor() {
        return getColor(contentType);
    }

    @Override
    public CharSequence actionBarTitle() {
        return content != null ? content.getNameHtml() : null;
    }

    @Override
    public CharSequence actionBarSubTitle() {
        return content != null ? content.getCreatorName() : null;
    }

    @Override
    public View init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.layout_content_view, container, false);
        tvName = (TextView) rootView.findViewById(R.id.layout_content_view_name);
        tvCreator = (TextView) rootView.findViewById(R.id.layout_content_view_creator);
        tvDescription = (TextView) rootView.findViewById(R.id.layout_content_view_description);
        return rootView;
    }

    @Override
    public void load() {
        if (content != null) {
            show();
            return;
        }
        showProgress(true);
        new GetContent().setLoadListener(new GetContentListener() {
            @Override
            public void error(Exception exception, int statusCode, String errorMessage) {
                showError(true, errorMessage);
            }

            @Override
            public void loadFinished(Exception exception, Object object) {
                content = (Content) object;
                show();
            }

            @Override
            public void empty() {
                showEmpty(true);
            }
        }).getSingleContent(utkActivity, contentType, contentId, utkActivity.currentUser != null ? utkActivity.currentUser.getUid() : 0,
                utkActivity.currentUser != null ? utkActivity.currentUser.getToken() : null);
    }

    private void show() {
        if (!isLiving()) return;
        showMain(true);
        initActionBar();
        tvName.setText(content.getNameHtml());
        tvCreator.setText(content.getCreatorName() + " (" + content.getCreatorRankName(getActivity()) + ")");
        tvDescription.setText(Html.fromHtml(content.getDescriptionHtml()));
    }
}
