/*
 * Binds moderation reports to list rows showing the content, uploader, reporter, message, report
 * type and relative time. The adapter works on the caller's list in place. Each
 * notifyDataSetChanged, including the one in the constructor, first strips duplicates and then
 * re-sorts the list with the report comparator, so after each notify the rows are deduplicated and
 * in that order.
 */
package io.utk.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.github.kevinsawicki.timeago.TimeAgo;

import io.utk.creator.texturepack.R;
import io.utk.ui.fragment.moderation.ReportsListFragment.Report;
import io.utk.util.Helper;

import java.util.ArrayList;
import java.util.Collections;

public class ReportsAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<Report> reports;
    private LayoutInflater inflater;
    /**
     * Reused across getView calls; it holds the holder of the row most recently bound.
     */
    private ViewHolder viewHolder;
    private String[] reportTypes;

    public ReportsAdapter(Context context, ArrayList<Report> reports) {
        this.context = context;
        this.reports = reports;
        this.inflater = LayoutInflater.from(context);
        this.reportTypes = context.getResources().getStringArray(R.array.report_types);
        // Normalizes the initial list before the first layout.
        notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetChanged() {
        Helper.removeDuplicates(reports);
        // Runs before super, so observers see a list that is already deduplicated and ordered.
        Collections.sort(reports, new Report.ReportComparator());
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return reports.size();
    }

    @Override
    public Report getItem(int position) {
        return reports.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids follow Report.hashCode rather than list position, so an id stays with its report
        // when sorting moves it.
        return reports.get(position).hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Report report = reports.get(position);
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_report, parent, false);
            // The six text views are looked up only when a row is inflated; recycled rows get them
            // back from the tag.
            viewHolder = new ViewHolder();

            viewHolder.tvContentName = (TextView) convertView.findViewById(R.id.list_item_report_tv_name);
            viewHolder.tvUploaderName = (TextView) convertView.findViewById(R.id.list_item_report_tv_uploader);
            viewHolder.tvReporterName = (TextView) convertView.findViewById(R.id.list_item_report_tv_reporter);
            viewHolder.tvMessage = (TextView) convertView.findViewById(R.id.list_item_report_tv_message);
            viewHolder.tvReportType = (TextView) convertView.findViewById(R.id.list_item_report_tv_type);
            viewHolder.tvTime = (TextView) convertView.findViewById(R.id.list_item_report_tv_time);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.tvContentName.setText(report.getContentName());
        viewHolder.tvUploaderName.setText("by " + report.getUploaderName());
        viewHolder.tvReporterName.setText(report.getReporterName());
        viewHolder.tvMessage.setText(report.getMessage());
        // Report types are 1-based: type 1 shows reportTypes[0] and type 3 shows reportTypes[2].
        viewHolder.tvReportType.setText(reportTypes[report.getReportType() - 1]);
        // Renders the report's time as a relative phrase through TimeAgo.
        viewHolder.tvTime.setText(new TimeAgo().timeAgo(report.getTime()));

        return convertView;
    }

    private static class ViewHolder {
        public TextView tvContentName;
        public TextView tvUploaderName;
        public TextView tvReporterName;
        public TextView tvMessage;
        public TextView tvReportType;
        public TextView tvTime;
    }
}
