/*
 * Renders one intro page. newInstance sets a page index, which is kept across recreation through
 * the saved instance state. That index picks an icon from a seven-entry array and a line from each
 * of two string arrays. It must be valid for all three; the pager supplies 0 to 6.
 */
package io.utk.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import io.utk.creator.texturepack.R;

/**
 * Content for each "page"/slide in the {@link io.utk.ui.fragment.HelloFragment}.
 */
public final class IntroFragment extends Fragment {

    /**
     * Bundle key used to save and restore the page index.
     */
    private String KEY_PAGE = "IntroFragment:Page";
    private int page;

    private View contentView;
    private TextView tvPrimary;
    private TextView tvSecondary;
    private ImageView ivIcon;

    public static IntroFragment newInstance(int page) {
        IntroFragment pageFragment = new IntroFragment();
        // The index is stored in a field, not in arguments, so recreation depends on
        // onSaveInstanceState and the restore in onCreate.
        pageFragment.page = page;

        return pageFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On recreation the framework builds the fragment with the default constructor, so page
        // would be 0 without this restore.
        if(savedInstanceState != null && savedInstanceState.containsKey(KEY_PAGE)) {
            page = savedInstanceState.getInt(KEY_PAGE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.layout_onboarding_item, container, false);

        String[] textPrimary = getActivity().getResources().getStringArray(R.array.intro_text_primary);
        String[] textSecondary = getActivity().getResources().getStringArray(R.array.intro_text_secondary);

        ivIcon = (ImageView) contentView.findViewById(R.id.onboarding_item_icon);
        tvPrimary = (TextView) contentView.findViewById(R.id.onboarding_item_tv_primary);
        tvSecondary = (TextView) contentView.findViewById(R.id.onboarding_item_tv_secondary);

        // one icon per page
        Picasso.with(getActivity())
                .load(new int[] {
                        R.drawable.ic_hello,
                        R.drawable.ic_map,
                        R.drawable.ic_mod,
                        R.drawable.ic_seed,
                        R.drawable.ic_server,
                        R.drawable.ic_skin,
                        R.drawable.ic_texturepack
                }[page])
                .placeholder(R.drawable.utk_img_placeholder_small)
                .centerInside()
                .fit()
                .into(ivIcon);

        // The primary line is shown uppercased using the default locale; the secondary line is
        // shown as-is.
        tvPrimary.setText(textPrimary[page].toUpperCase());
        tvSecondary.setText(textSecondary[page]);

        return contentView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved here so onCreate can read it back under the same key.
        outState.putInt(KEY_PAGE, page);
    }
}
