/*
 * Turns each story map of a list shared with the caller into a row with a background image, title,
 * author nickname and view count. Because the list is held by reference, the caller changes it and
 * then calls notifyDataSetChanged. The background comes from the story's first picture, else from
 * the first picture of its first phrase, else from a placeholder drawable chosen at random once
 * per row view. Images go through the passed ImageLoader with options that cache in memory and on
 * disc.
 */
package com.cyvaria.myhouse1.app.story.stories;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvaria.myhouse1.MyHouseApp;
import com.cyvaria.myhouse1.R;
import com.cyvaria.myhouse1.util.TypeUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.web.client.RestTemplate;

public class StoriesAdapt extends BaseAdapter {

    /**
     * Ten slots, of which indexes 0 to 8 are filled in the constructor; rand.nextInt(9) in getView
     * returns 0 to 8, so only filled slots are picked.
     */
    Drawable[] drawables = new Drawable[10];

    Random rand = new Random();
    private List<Map<String, Object>> dStories;
    private LayoutInflater inflater;
    private ImageLoader imageLoader;
    private DisplayImageOptions bgOptions;
    private Context context;
    /**
     * Keeps the caller's list itself, not a copy. The background options clear the view before
     * loading, show a default image while loading and scale the image exactly to the view.
     */
    public StoriesAdapt(Context context, List<Map<String, Object>> dStories, ImageLoader imageLoader){
        this.context = context;
        this.dStories = dStories;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.imageLoader = imageLoader;

// ▣▣▣▣▣▣ 배경사진 최적화 ▣▣▣▣▣▣
        bgOptions = new DisplayImageOptions.Builder()
                .resetViewBeforeLoading(true)
                .showImageOnLoading(R.drawable.bg_example_myhouse)
                .imageScaleType(ImageScaleType.EXACTLY)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .build();

// ▣▣▣▣▣▣ Drawable 디폴트 사진 설정 ▣▣▣▣▣▣
        drawables[0] = context.getResources().getDrawable(R.drawable.post_no_image_01);
        drawables[1] = context.getResources().getDrawable(R.drawable.post_no_image_02);
        drawables[2] = context.getResources().getDrawable(R.drawable.post_no_image_03);
        drawables[3] = context.getResources().getDrawable(R.drawable.post_no_image_04);
        drawables[4] = context.getResources().getDrawable(R.drawable.post_no_image_05);
        drawables[5] = context.getResources().getDrawable(R.drawable.post_no_image_07);
        drawables[6] = context.getResources().getDrawable(R.drawable.post_no_image_08);
        drawables[7] = context.getResources().getDrawable(R.drawable.post_no_image_09);
        drawables[8] = context.getResources().getDrawable(R.drawable.post_no_image_10);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;
        MyHouseApp app;

        if(view == null){
            view = inflater.inflate(R.layout.item_story, parent, false);
            holder = new ViewHolder();

            holder.bg = (ImageView)view.findViewById(R.id.item_story_bg);
            holder.title = (TextView)view.findViewById(R.id.item_story_title);
            holder.memberNickName = (TextView)view.findViewById(R.id.item_story_member_name);
            holder.cnt = (TextView)view.findViewById(R.id.item_story_cnt);
            // Chosen once when the row view is created, so a recycled view shows the same
            // placeholder whichever story it holds later.
            holder.noImageNo = rand.nextInt(9);

            view.setTag(holder);
        }else{
            holder = (ViewHolder)view.getTag();
        }


// ▣▣▣▣▣▣▣▣▣▣▣▣▣▣ Set background image ▣▣▣▣▣▣▣▣▣▣▣▣▣▣▣
// Story Title Image
        List<Map<String, Object>> pictures = (List<Map<String, Object>>)dStories.get(position).get("pictures");
        // The image URL sits at pictures[0].photo.photo.url and is a path appended to app.baseUrl;
        // a missing or empty pictures list falls through to the phrases.
        if(pictures != null && pictures.size() > 0) {
            Map<String, Object> photo = (Map<String, Object>)pictures.get(0).get("photo");
            Map<String, Object> thumbnail = (Map<String, Object>)photo.get("photo");
            String photoUrl = (String)thumbnail.get("url");
            app = (MyHouseApp) context.getApplicationContext();
            imageLoader.displayImage(app.baseUrl + photoUrl, holder.bg, bgOptions);
        } else { // 첫 문구의 첫 사진 사용, 없으면 기본 사진
            // The fallback reads phrases[0].pictures[0].photo.photo.url the same way, so it
            // expects a phrases entry and, when that list is not empty, a first phrase with at
            // least one picture.
            List<Map<String, Object>> phrases = (List<Map<String, Object>>)dStories.get(position).get("phrases");
            if(phrases.size() > 0){
                List<Map<String, Object>> pictures2 = (List<Map<String, Object>>)phrases.get(0).get("pictures");
                Map<String, Object> photo2 = (Map<String, Object>)pictures2.get(0).get("photo");
                Map<String, Object> thumbnail2 = (Map<String, Object>)photo2.get("photo");
                String photoUrl2 = (String)thumbnail2.get("url");
                // An empty URL gets the row's placeholder instead of an image request.
                if(photoUrl2.isEmpty()){
                    // A load still pending for the story this row showed before must not land here.
                    imageLoader.cancelDisplayTask(holder.bg);
                    holder.bg.setImageDrawable(drawables[holder.noImageNo]);
                } else {
                    app = (MyHouseApp) context.getApplicationContext();
                    imageLoader.displayImage(app.baseUrl + photoUrl2, holder.bg, bgOptions);
                }
            }else {
                imageLoader.cancelDisplayTask(holder.bg);
                holder.bg.setImageDrawable(drawables[holder.noImageNo]);
            }
        }

        // Text fields are set on every call, since a recycled view still holds the previous
        // story's values.
        holder.title.setText((String)dStories.get(position).get("title"));
        holder.memberNickName.setText((String)dStories.get(position).get("member_nickname"));
        // Shown after a fixed label, with the stored count passed through TypeUtil.toInt.
        holder.cnt.setText("조회수 " + String.valueOf(TypeUtil.toInt(dStories.get(position).get("cnt"))));

        return view;
    }

    /**
     * Holds a row's views and its placeholder index in the view's tag, so recycled rows skip
     * findViewById.
     */
    private class ViewHolder {
        public ImageView bg;
        public TextView title;
        public TextView memberNickName;
        public TextView cnt;
        public Integer noImageNo;
    }

    /**
     * Downloads the page at the first link's addr with RestTemplate on a background thread, takes
     * the og:image content with a regex, and shows that image in the given view.
     */
    private void getLinkThings(final List<Map<String, Object>> storyLink, final View view) {
        new AsyncTask<String, Void, Map<String, String>>() {

            @Override
            protected Map<String, String> doInBackground(String... params) {
                Map<String, Object> link = storyLink.get(0);
                String url = (String) link.get("addr");

                String urlRead = new RestTemplate().getForObject(url, String.class);
                Pattern r;
                Matcher m;
                urlRead.matches("");
                String linkImage = "";
// image extraction
                r = Pattern.compile("og:image\"\\t*\\s*\\r*\\n*content=\"(.*?)\"\\t*\\s*\\r*\\n*\\/*>",
                        Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
                // The pattern wants og:image" then optional whitespace, content="...", an optional
                // slash and >; for og:image" content="img.png" /> it captures img.png. Only the
                // first match is used.
                m = r.matcher(urlRead);
                if(m.find()){
                    linkImage = m.group(1);
                    Log.d("debug", "linkImage: " + linkImage);
                }
                // The map holds only the image entry, filled with the first capture or left as the
                // initial value.
                Map<String , String> o = new HashMap<String, String>();
                o.put("image", linkImage);
                return o;
            }

            @Override
            protected void onPostExecute(Map<String, String> map) {
                Log.d("onPostExecute", "map: " + map);
                imageLoader.displayImage(map.get("image"), (ImageView)view, bgOptions);
            }

        }.execute(null, null, null);

    }

    @Override
    public int getCount() {
        return dStories.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the story's title rather than the whole map.
        return dStories.get(position).get("title");
    }

    @Override
    public long getItemId(int position) {
        // The row id is the position itself, so it changes when stories are prepended.
        return position;
    }

}
