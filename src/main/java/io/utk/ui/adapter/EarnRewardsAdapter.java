/*
 * Shows the tasks that earn rewards, with the amount, title and description on each row. A task
 * that is not enabled gets a struck-through title in a muted colour. The caller's list is sorted
 * in place by TasksComparator once, in the constructor, and this class never sorts it again.
 */
package io.utk.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import io.utk.creator.texturepack.R;
import io.utk.ui.fragment.rewards.EarnRewardsFragment;
import io.utk.util.NumberUtils;

import java.util.ArrayList;
import java.util.Collections;

public class EarnRewardsAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<EarnRewardsFragment.RewardTask> tasks;
    private LayoutInflater inflater;

    private String[] rewardActions;

    private ViewHolder viewHolder;

    public EarnRewardsAdapter(Context context, ArrayList<EarnRewardsFragment.RewardTask> tasks) {
        this.context = context;
        this.tasks = tasks;
        inflater = LayoutInflater.from(context);
        rewardActions = context.getResources().getStringArray(R.array.reward_actions);
        // Sorting the caller's own list also changes the order the owning fragment sees.
        Collections.sort(tasks, new EarnRewardsFragment.RewardTask.TasksComparator());
    }

    @Override
    public int getCount() {
        return tasks.size();
    }

    @Override
    public EarnRewardsFragment.RewardTask getItem(int position) {
        return tasks.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id comes from the task's hashCode, so it stays with the task wherever sorting placed
        // it.
        return tasks.get(position).hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        EarnRewardsFragment.RewardTask task = tasks.get(position);

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_reward_earn, parent, false);

            viewHolder = new ViewHolder();
            viewHolder.ivIcon = (ImageView) convertView.findViewById(R.id.list_item_reward_iv_icon);
            viewHolder.tvAmount = (TextView) convertView.findViewById(R.id.list_item_reward_tv_amount);
            viewHolder.tvTitle = (TextView) convertView.findViewById(R.id.list_item_reward_earn_tv_title);
            viewHolder.tvDescription = (TextView) convertView.findViewById(R.id.list_item_reward_earn_tv_description);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.ivIcon.setImageResource(R.drawable.ic_diamond);
        // The amount is shortened by getHumanReadableCount and shown with a leading "+ ".
        viewHolder.tvAmount.setText("+ " + NumberUtils.getHumanReadableCount(task.getAmount()));
        viewHolder.tvTitle.setText(task.getTitle());
        viewHolder.tvDescription.setText(task.getDescription());

        // Both branches set the colour and the strike flag, because a recycled row may still carry
        // the other state. Clearing ANDs the paint flags with the inverted strike bit and setting
        // ORs the bit in, so other paint flags are kept.
        if (task.isEnabled()) {
            viewHolder.tvTitle.setTextColor(Color.BLACK);
            viewHolder.tvTitle.setPaintFlags(viewHolder.tvTitle.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
        } else {
            // A disabled title takes the description's colour list, so the two match.
            viewHolder.tvTitle.setTextColor(viewHolder.tvDescription.getTextColors());
            viewHolder.tvTitle.setPaintFlags(viewHolder.tvTitle.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }

        return convertView;
    }

    private static class ViewHolder {
        public ImageView ivIcon;
        public TextView tvAmount;
        public TextView tvTitle;
        public TextView tvDescription;
    }
}
