/*
 * Builds the navigation drawer rows from a label array and pairs each position with a fixed icon
 * by index. Every getView call inflates a new row, so a visibility change made for one position
 * cannot carry over to another. Rows 1 and 5 are hidden, and row 6 shows its divider.
 */
package io.utk.ui.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import io.utk.creator.texturepack.R;
import io.utk.util.Helper;

public class NavigationDrawerAdapter extends ArrayAdapter<String> {

    private static LayoutInflater inflater = null;
    private final Context context;
    private final String[] labels;
    private int[] icons;

    public NavigationDrawerAdapter(Context context, String[] labels) {
        super(context, R.layout.list_item_navigation_drawer, labels);
        this.context = context;
        this.labels = labels;
        inflater = LayoutInflater.from(context);
        // The icons line up with the labels by index. The 0 entries sit at positions 1 and 5,
        // which getView hides.
        icons = new int[] {
                R.drawable.ic_home_black_48dp,
                0,
                R.drawable.ic_cloud_upload_black_48dp,
                R.drawable.ic_message_text,
                R.drawable.ic_diamond,
                0,
                R.drawable.ic_settings_black_48dp,
                R.drawable.ic_help_black_48dp,
                R.drawable.ic_info_black_48dp
        };
    }

    @SuppressLint("ViewHolder")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is never reused, hence the lint suppression. Because every row is fresh, the
        // divider is set only for position 6 and never needs to be reset.
        View view = inflater.inflate(R.layout.list_item_navigation_drawer, parent, false);

        ViewGroup rootView = (ViewGroup) view.findViewById(R.id.list_item_navg_content_layout);
        ImageView ivIcon = (ImageView) view.findViewById(R.id.list_item_navg_icon);
        TextView tvLabel = (TextView) view.findViewById(R.id.list_item_navg_label);
        View divider = view.findViewById(R.id.list_item_navg_divider);

        // The content is made visible first and then hidden again only for positions 1 and 5.
        rootView.setVisibility(View.VISIBLE);
        tvLabel.setText(labels[position]);
        ivIcon.setImageResource(icons[position]);
        // Every icon is tinted with the tertiary gray colour taken from the resources.
        Helper.tintDrawable(ivIcon.getDrawable(), context.getResources().getColor(R.color.tertiary_gray));

        switch(position) {
            case 1:
                rootView.setVisibility(View.GONE);
                break;

            case 5:
                rootView.setVisibility(View.GONE);
                break;

            case 6:
                divider.setVisibility(View.VISIBLE);
                break;

            default:
                break;
        }

        return view;
    }

}
