/*
 * Adapter that shows each story picture map as a single image row: getView reuses rows through
 * ViewHolder, resolves the picture's URL from its nested photo maps, prefixes the application's
 * baseUrl and loads it with the shared imageLoader.
 */
package com.cyvaria.myhouse1.app.story.story;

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

public class StoryPicturesAdapt extends BaseAdapter {
    private Context context;
    private ImageLoader imageLoader; // for showing image
    private DisplayImageOptions options;
    private LayoutInflater inflater;
    private List<Map<String, Object>> dStoryPictures;

    public StoryPicturesAdapt(Context context, List<Map<String, Object>> dStoryPictures, ImageLoader imageLoader) {
        this.context = context;
        this.dStoryPictures = dStoryPictures;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.imageLoader = imageLoader;

        // The example background shows while loading, and resetting first stops a recycled row
        // from flashing the previous picture; caching in memory and on disc avoids refetching as
        // rows scroll.
        options = new DisplayImageOptions.Builder()
                .resetViewBeforeLoading(true)
                .showImageOnLoading(R.drawable.bg_example_myhouse)
                .imageScaleType(ImageScaleType.EXACTLY)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .build();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;
        if (view == null) {
            view = inflater.inflate(R.layout.item_story_picture, parent, false);

            holder = new ViewHolder();
            holder.picture = (ImageView) view.findViewById(R.id.item_story_picture);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // Loaded on every bind, so a recycled row shows this position's picture.
        Map<String, Object> photo = (Map<String, Object>) dStoryPictures.get(position).get("photo");
        // The URL is nested as photo, then photo again, then url.
        photo = (Map<String, Object>) photo.get("photo");
        String imgUrl = (String) photo.get("url");

        // load story picture from server
        imageLoader.displayImage(((MyHouseApp) context.getApplicationContext()).baseUrl + imgUrl, holder.picture, options);

        return view;
    }

    @Override
    public int getCount() {
        return dStoryPictures.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the value under memberNickName rather than the picture map.
        return dStoryPictures.get(position).get("memberNickName");
    }

    @Override
    public long getItemId(int position) {
        // Positions double as IDs, so they shift when pictures are added or removed.
        return position;
    }

    /**
     * Caches the row's image view so findViewById runs once per inflated row.
     */
    private class ViewHolder {
        public ImageView picture;
    }
}
