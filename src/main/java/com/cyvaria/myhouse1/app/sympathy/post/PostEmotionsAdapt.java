/*
 * Adapter over a list of emotion maps that draws each row with the item_post_reply layout, showing
 * the default profile picture and a full heart. Both images are set once, when a row is first
 * inflated, and getView reads nothing from the list, so every row looks the same. Only the number
 * of rows follows the list.
 */
package com.cyvaria.myhouse1.app.sympathy.post;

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

public class PostEmotionsAdapt extends BaseAdapter {

    private Context context;

    private ImageLoader imageLoader;
    private DisplayImageOptions memberPicOptions;
    private LayoutInflater inflater;

    /**
     * Held by reference; getCount reports its current size.
     */
    private List<Map<String, Object>> dPostEmotions;

    /**
     * Caches the two image views so a recycled row skips findViewById.
     */
    private class ViewHolder {
        public ImageView memberPic, emoticon;
    }

    public PostEmotionsAdapt(Context c, List<Map<String, Object>> emotions, ImageLoader il){

        context = c;
        dPostEmotions = emotions;

        inflater = (LayoutInflater)c.getSystemService(c.LAYOUT_INFLATER_SERVICE);

        imageLoader = il;

        memberPicOptions = new DisplayImageOptions.Builder()
                .resetViewBeforeLoading(true)
                .showImageOnLoading(R.drawable.profile_edit_default)
                .imageScaleType(ImageScaleType.EXACTLY)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .build();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;
        final ViewHolder holder;
        if(view == null){
            view = inflater.inflate(R.layout.item_post_reply, parent, false);

            holder = new ViewHolder();
            holder.memberPic = (ImageView) view.findViewById(R.id.img_sympathy_reply_item_member_pic);
            // Set here rather than on each bind, since the image is the same for every row.
            holder.memberPic.setImageDrawable(context.getResources().getDrawable(R.drawable.profile_edit_default));
            holder.emoticon = (ImageView) view.findViewById(R.id.item_post_emotion_emoticon);
            holder.emoticon.setImageDrawable(context.getResources().getDrawable(R.drawable.reply_heart_full));
            view.setTag(holder);
        }else{
            holder = (ViewHolder) view.getTag();
        }

        return view;
    }

    @Override
    public int getCount() {
        return dPostEmotions.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the memberNickName value of the map at that position, or null if the key is
        // absent.
        return dPostEmotions.get(position).get("memberNickName");
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the row id.
        return position;
    }
}
