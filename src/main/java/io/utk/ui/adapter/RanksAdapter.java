/*
 * Shows a dialog listing ranks as expandable rows. Each row's title is a badge image plus the rank
 * name, and its expanded body is the rank's description. showRanksDialog puts a RanksAdapter under
 * an alpha fade-in wrapper, lets taps toggle rows and opens the caller's rank. The adapter reads
 * names and descriptions from parallel string-array resources. Positions are 0-based, while ranks
 * and badge URLs are 1-based.
 */
package io.utk.ui.adapter;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.nhaarman.listviewanimations.appearance.simple.AlphaInAnimationAdapter;
import com.nhaarman.listviewanimations.itemmanipulation.expandablelistitem.ExpandableListItemAdapter;
import com.squareup.picasso.Picasso;

import io.utk.creator.texturepack.R;
import io.utk.util.API;

import java.util.Arrays;

public class RanksAdapter extends ExpandableListItemAdapter<String> {

    private Context context;
    private String[] titles, descriptions;

    public static void showRanksDialog(final Context context, int currentRank) {
        ListView listView = new ListView(context);
        // Kept final so the click listener toggles rows on this adapter itself rather than on the
        // animation wrapper.
        final RanksAdapter ranksAdapter = new RanksAdapter(context);
        AlphaInAnimationAdapter animationAdapter = new AlphaInAnimationAdapter(ranksAdapter);
        // The fade-in wrapper needs a reference to the list it animates.
        animationAdapter.setAbsListView(listView);
        listView.setAdapter(animationAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ranksAdapter.toggle(position);
            }
        });

        // expand the current item
        ranksAdapter.expand(currentRank - 1);
        // The dialog can be dismissed with back or with a tap outside; setCanceledOnTouchOutside
        // is applied to the dialog returned by show().
        new AlertDialog.Builder(context)
                .setTitle("Ranks")
                .setCancelable(true)
                .setView(listView)
                .show()
                .setCanceledOnTouchOutside(true);
    }

    public RanksAdapter(Context context) {
        // The names list handed to the superclass sets the row count; the same array is also kept
        // in titles for direct lookup by position.
        super(context, Arrays.asList(context.getResources().getStringArray(R.array.ranks_names)));
        this.context = context;
        titles = context.getResources().getStringArray(R.array.ranks_names);
        descriptions = context.getResources().getStringArray(R.array.ranks_descriptions);
    }

    @Override
    public View getTitleView(int position, View convertView, ViewGroup parent) {
        LinearLayout view = (LinearLayout) convertView;
        if (view == null) {
            view = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.list_item_rank_title, parent, false);
        }
        ImageView ivBadge = (ImageView) view.findViewById(R.id.list_item_rank_badge);
        TextView tvTitle = (TextView) view.findViewById(R.id.list_item_rank_name);

        // Any position outside 1..length-1 falls back to the first name, so position 0 and
        // out-of-range positions both show titles[0].
        String name = position < titles.length && position > 0 ? titles[position] : titles[0];
        // Badge URLs are 1-based: position 0 formats the URL with 1, and position 4 formats it
        // with 5.
        String url = String.format(API.URL_USER_RANK_BADGE, position + 1);
        Picasso.with(context)
                .load(url)
                .placeholder(R.drawable.ic_launcher_actionbar)
                .centerInside()
                .fit()
                .into(ivBadge);
        tvTitle.setText(name);
        return view;
    }

    @Override
    public View getContentView(int position, View convertView, ViewGroup parent) {
        TextView tvContent = (TextView) convertView;
        if (tvContent == null) {
            tvContent = new TextView(context);
            int padding = context.getResources().getDimensionPixelSize(R.dimen.logo_padding_left);
            tvContent.setPadding(padding, padding, padding, padding);
            tvContent.setText(titles[position]);
            tvContent.setTextSize(16);
        }
        // Uses the same fallback as the title, so an out-of-range position shows the first
        // description.
        String description = position < descriptions.length && position > 0 ? descriptions[position] : descriptions[0];
        tvContent.setText(description);
        return tvContent;
    }
}
