/*
 * Adapter for a list of emotion entries whose row count follows the list size, while the rows
 * carry no per-entry data: each inflated row gets the default profile drawable and a full-heart
 * emoticon, and recycled rows are returned as they are. It reuses the comment row layout and
 * caches its two image views in ViewHolder.
 */
package com.cyvaria.myhouse1.app.story.story;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.cyvaria.myhouse1.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.List;
import java.util.Map;

public class StoryEmotionsAdapt extends BaseAdapter {
    private Context context;
    private ImageLoader imageLoader; // for showing image
    private DisplayImageOptions memberPicOptions;
    private LayoutInflater inflater;
    private List<Map<String, Object>> dStoryEmotions;

    public StoryEmotionsAdapt(Context context, List<Map<String, Object>> dStoryEmotions, ImageLoader imageLoader) {
        this.context = context;
        this.dStoryEmotions = dStoryEmotions;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.imageLoader = imageLoader;

        memberPicOptions = new DisplayImageOptions.Builder()
                .resetViewBeforeLoading(true)
                .showImageOnLoading(R.drawable.profile_edit_default)
                .imageScaleType(ImageScaleType.EXACTLY)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .build();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;
        if (view == null) {
            // Inflated only when there is no view to recycle; the drawables below are set just
            // once, here.
            view = inflater.inflate(R.layout.item_story_comment, parent, false);

            holder = new ViewHolder();
            holder.memberPic = (ImageView) view.findViewById(R.id.img_story_comment_item_member_pic);
            holder.memberPic.setImageDrawable(context.getResources().getDrawable(R.drawable.profile_edit_default));
            holder.emoticon = (ImageView) view.findViewById(R.id.item_story_emotion_emoticon);
            holder.emoticon.setImageDrawable(context.getResources().getDrawable(R.drawable.reply_heart_full));

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // The position is never read, so every row looks the same.
        return view;
    }

    @Override
    public int getCount() {
        return dStoryEmotions.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the value stored under memberNickName, not the entry map.
        return dStoryEmotions.get(position).get("memberNickName");
    }

    @Override
    public long getItemId(int position) {
        // Positions serve as IDs, so they shift when entries are added or removed.
        return position;
    }

    /**
     * Holds the two image views found once per inflated row.
     */
    private class ViewHolder {
        public ImageView memberPic;
        public ImageView emoticon;
    }

}
