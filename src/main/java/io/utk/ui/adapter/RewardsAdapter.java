/*
 * Binds a list of rewards to rows with a diamond icon, a signed amount, an action label and a
 * relative time. The label prefers the reward's own comment; otherwise it maps the 1-based action
 * code onto the reward_actions string array. The list belongs to the caller and is read as-is,
 * with no sorting or deduplication.
 */
package io.utk.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.kevinsawicki.timeago.TimeAgo;

import io.utk.creator.texturepack.R;
import io.utk.ui.fragment.rewards.RewardsListFragment.Reward;
import io.utk.util.NumberUtils;

import java.util.ArrayList;

public class RewardsAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<Reward> rewards;
    private LayoutInflater inflater;
    /**
     * Reused across getView calls; it holds the holder of the row most recently bound.
     */
    private ViewHolder viewHolder;
    private String[] rewardActions;

    public RewardsAdapter(Context context, ArrayList<Reward> rewards) {
        this.context = context;
        this.rewards = rewards;
        this.inflater = LayoutInflater.from(context);
        this.rewardActions = context.getResources().getStringArray(R.array.reward_actions);
    }

    @Override
    public int getCount() {
        return rewards.size();
    }

    @Override
    public Reward getItem(int position) {
        return rewards.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids come from Reward.hashCode, not from the row position.
        return rewards.get(position).hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Reward reward = rewards.get(position);
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_reward, parent, false);
            viewHolder = new ViewHolder();

            viewHolder.ivIcon = (ImageView) convertView.findViewById(R.id.list_item_reward_iv_icon);
            viewHolder.tvAmount = (TextView) convertView.findViewById(R.id.list_item_reward_tv_amount);
            viewHolder.tvAction = (TextView) convertView.findViewById(R.id.list_item_reward_tv_action);
            viewHolder.tvTime = (TextView) convertView.findViewById(R.id.list_item_reward_tv_time);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // Every row gets the same icon, and it is set again on each bind.
        viewHolder.ivIcon.setImageResource(R.drawable.ic_diamond);
        viewHolder.tvAmount.setText(getAmountString(reward.getAmount()));
        viewHolder.tvTime.setText(new TimeAgo().timeAgo(reward.getTime()));

        // A comment that is empty or the literal text "null" counts as absent, so the action code
        // is used instead.
        if (!TextUtils.isEmpty(reward.getComment()) && !reward.getComment().equals("null")) {
            viewHolder.tvAction.setText(reward.getComment());
        } else {
            // in case the action is out of range,
            // just show the last action
            if (reward.getAction() < 1 || reward.getAction() > rewardActions.length) {
                viewHolder.tvAction.setText(rewardActions[rewardActions.length - 1]);
            } else {
                // Action 1 maps to rewardActions[0] and action 2 to rewardActions[1].
                viewHolder.tvAction.setText(rewardActions[reward.getAction() - 1]);
            }
        }

        return convertView;
    }

    private static class ViewHolder {
        public ImageView ivIcon;
        public TextView tvAmount;
        public TextView tvAction;
        public TextView tvTime;
    }

    /**
     * Formats an amount with an explicit sign, followed by the count formatted by NumberUtils.
     * Negatives get a minus sign; zero and positives get a plus.
     */
    private static String getAmountString(int amount) {
        String amountString;
        if (amount < 0) {
            // The sign is written separately, so only the magnitude is passed on: -1500 becomes
            // the minus sign, a space, then the formatted 1500.
            amount = Math.abs(amount);
            // Uses the Unicode minus sign rather than a hyphen.
            amountString = "\u2212 ";
        } else {
            amountString = "+ ";
        }

        amountString += NumberUtils.getHumanReadableCount(amount);
        return amountString;
    }

}
