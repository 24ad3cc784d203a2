/*
 * Adapter that shows each picture of a post as one ImageView row built from item_post_picture. For
 * each position it follows the map's photo, then photo, then url keys. It loads baseUrl plus that
 * path through the shared ImageLoader, showing bg_example_myhouse until the image arrives.
 */
package com.cyvaria.myhouse1.app.sympathy.post;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.cyvaria.myhouse1.MyHouseApp;
import com.cyvaria.myhouse1.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.List;
import java.util.Map;

public class PostPicturesAdapt extends BaseAdapter {

    private Context context;

    private ImageLoader imageLoader;
    private DisplayImageOptions options;
    private LayoutInflater inflater;

    /**
     * Each entry is one picture map; the list passed in is read directly, so its current size is
     * the row count.
     */
    private List<Map<String, Object>> dPostPictures;

    private class ViewHolder {
        public ImageView picture;
    }

    public PostPicturesAdapt(Context c, List<Map<String, Object>> pictures, ImageLoader il){
        context = c;
        dPostPictures = pictures;

        inflater = (LayoutInflater)c.getSystemService(c.LAYOUT_INFLATER_SERVICE);

        imageLoader = il;

        // resetViewBeforeLoading clears a recycled row first, so an earlier picture does not
        // linger while the new one loads.
        options = new DisplayImageOptions.Builder()
                .resetViewBeforeLoading(true)
                .showImageOnLoading(R.drawable.bg_example_myhouse)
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
            view = inflater.inflate(R.layout.item_post_picture, parent, false);

            holder = new ViewHolder();
            holder.picture = (ImageView) view.findViewById(R.id.item_post_picture);
            view.setTag(holder);
        }else{
            holder = (ViewHolder) view.getTag();
        }

        // Loaded on every bind, so a recycled row shows this position's picture.
        Map<String, Object> photo = (Map<String, Object>) dPostPictures.get(position).get("photo");
        Map<String, Object> photos = (Map<String, Object>) photo.get("photo");

        String photoStr = (String) photos.get("url");

        // The path is always prefixed with baseUrl; for example, "/p/1.jpg" is loaded from baseUrl
        // + "/p/1.jpg".
        imageLoader.displayImage(((MyHouseApp)context.getApplicationContext()).baseUrl + photoStr, holder.picture, options);

        return view;
    }

    @Override
    public int getCount() {
        return dPostPictures.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the memberNickName value of the picture map, not the map itself.
        return dPostPictures.get(position).get("memberNickName");
    }

    @Override
    public long getItemId(int position) {
        // Row ids are positions.
        return position;
    }
}
