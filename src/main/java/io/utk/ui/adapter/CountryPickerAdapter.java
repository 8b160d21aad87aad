/*
 * Supplies the rows of a country picker. The constructor builds the whole list once from a Base64
 * string resource that holds a JSON object mapping country codes to names. It then sorts the list
 * by Country's natural order, and nothing changes the list afterwards. Each row shows the country
 * name and a flag image fetched by its code.
 */
package io.utk.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import io.utk.content.model.Country;
import io.utk.creator.texturepack.R;
import io.utk.util.Helper;
import io.utk.util.LogUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CountryPickerAdapter extends BaseAdapter {
    private Context context;
    private List<Country> countries;
    private LayoutInflater inflater;

    private ViewHolder viewHolder;

    public CountryPickerAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        countries = new ArrayList<>();

        try {
            // The bytes are read as UTF-8 before parsing.
            byte[] data = Base64.decode(context.getString(R.string.countries_json), Base64.DEFAULT);
            String countriesString = new String(data, "UTF-8");
            JSONObject countriesJson = new JSONObject(countriesString);
            // Each JSON key becomes the code of one Country and its string value becomes the name.
            for (Iterator<String> iter = countriesJson.keys(); iter.hasNext(); ) {
                String key = iter.next();
                String value = countriesJson.getString(key);
                LogUtils.log(CountryPickerAdapter.class, "Adding " + key + ":" + value + " to country list.");
                this.countries.add(new Country(key, value));
            }
            Collections.sort(this.countries);
        } catch (UnsupportedEncodingException uex) {
            Helper.showErrorAlert(context, "Failed to encode country list.", uex, true);
        } catch (JSONException jsonex) {
            Helper.showErrorAlert(context, "Failed to parse country JSON.", jsonex, true);
        }
    }

    @Override
    public int getCount() {
        return countries.size();
    }

    @Override
    public Country getItem(int position) {
        return countries.get(position);
    }

    /**
     * Plain positions serve as ids, which works because the list never changes after construction.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Country country = countries.get(position);

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_country, parent, false);

            viewHolder = new ViewHolder();
            viewHolder.ivFlag = (ImageView) convertView.findViewById(R.id.list_item_country_flag);
            viewHolder.tvName = (TextView) convertView.findViewById(R.id.list_item_country_name);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // The country code fills in the image file name. A transparent placeholder keeps the flag
        // area blank until the image arrives.
        Picasso.with(context)
                .load(String.format("http://www.iplocation.net/images/flags/%1$s.gif", country.getCode()))
                .centerInside().fit()
                .placeholder(new ColorDrawable(Color.TRANSPARENT))
                .into(viewHolder.ivFlag);

        viewHolder.tvName.setText(country.getName());

        return convertView;
    }

    private static class ViewHolder {
        public ImageView ivFlag;
        public TextView tvName;
    }
}
