package io.utk.tools.optionseditor.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import io.utk.tools.optionseditor.model.Option;

import java.util.ArrayList;

/**
 * Two-line rows of the options file: key above, value below.
 */
public class OptionsAdapter extends BaseAdapter {
    private ArrayList<Option> options;
    private LayoutInflater inflater;
    private ViewHolder viewHolder;

    public OptionsAdapter(Context context, ArrayList<Option> options) {
        this.options = options;
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * Shows a freshly read option list.
     */
    public void update(ArrayList<Option> options) {
        this.options = options;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return options.size();
    }

    @Override
    public Option getItem(int position) {
        return options.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Option option = options.get(position);

        if (convertView == null) {
            convertView = inflater.inflate(android.R.layout.simple_list_item_2, parent, false);

            viewHolder = new ViewHolder();
            viewHolder.tvKey = (TextView) convertView.findViewById(android.R.id.text1);
            viewHolder.tvValue = (TextView) convertView.findViewById(android.R.id.text2);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.tvKey.setText(option.getKey());
        viewHolder.tvValue.setText(option.getValue());

        return convertView;
    }

    private static class ViewHolder {
        public TextView tvKey;
        public TextView tvValue;
    }
}
