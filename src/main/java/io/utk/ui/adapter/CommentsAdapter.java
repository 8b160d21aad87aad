package io.utk.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.kevinsawicki.timeago.TimeAgo;
import com.squareup.picasso.Picasso;

import io.utk.content.model.Comment;
import io.utk.creator.texturepack.R;
import io.utk.util.Helper;
import io.utk.util.NumberUtils;

import java.util.List;

/**
 * Comment rows: author avatar and name, the text, when it was posted and its points.
 */
public class CommentsAdapter extends BaseAdapter {
    private Context context;
    private List<Comment> commentList;
    private LayoutInflater inflater;
    private ViewHolder viewHolder;

    public CommentsAdapter(Context context, List<Comment> commentList) {
        this.context = context;
        this.commentList = commentList;
        this.inflater = LayoutInflater.from(context);
    }

    public void setCommentList(List<Comment> commentList) {
        this.commentList = commentList;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return commentList.size();
    }

    /**
     * Null outside the list (the caller maps list positions past the header and footer here).
     */
    @Override
    public Comment getItem(int position) {
        return position >= 0 && position < commentList.size() ? commentList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return commentList.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Comment comment = commentList.get(position);

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_comment, parent, false);

            viewHolder = new ViewHolder();
            viewHolder.ivAuthor = (ImageView) convertView.findViewById(R.id.list_item_comment_iv_author);
            viewHolder.tvAuthor = (TextView) convertView.findViewById(R.id.list_item_comment_tv_author);
            viewHolder.tvComment = (TextView) convertView.findViewById(R.id.list_item_comment_tv_comment);
            viewHolder.tvDatePosted = (TextView) convertView.findViewById(R.id.list_item_comment_tv_date);
            viewHolder.tvPoints = (TextView) convertView.findViewById(R.id.list_item_comment_tv_points);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.tvAuthor.setText(comment.getAuthorName());
        viewHolder.tvComment.setText(comment.getComment());
        viewHolder.tvDatePosted.setText(new TimeAgo().timeAgo(comment.getTimePosted()));
        viewHolder.tvPoints.setText(NumberUtils.getHumanReadableCount(comment.getPoints()) + " points");

        Picasso.with(context)
                .load(Helper.getCroppedScreenieUrl(comment.getAuthorAvatar(), 0, 0))
                .centerInside().fit()
                .placeholder(R.drawable.ic_launcher_actionbar)
                .into(viewHolder.ivAuthor);

        return convertView;
    }

    private static class ViewHolder {
        public ImageView ivAuthor;
        public TextView tvAuthor;
        public TextView tvComment;
        public TextView tvDatePosted;
        public TextView tvPoints;
    }
}
