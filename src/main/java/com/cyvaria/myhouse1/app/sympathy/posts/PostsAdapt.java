/*
 * Binds a list of post maps to list rows, each showing a background image, a title, a member
 * nickname and a view count. getView reuses inflated rows through a ViewHolder stored in the view
 * tag and then picks the background in order of preference: the first picture's nested photo URL
 * prefixed with the app's base URL, then the first link's image URL, then a fallback drawable. The
 * fallback drawables and the display options are built once in the constructor and shared by every
 * row through the single ImageLoader. getLinkThings fetches a link's page in the background and
 * shows the og:image URL it finds there.
 */
package com.cyvaria.myhouse1.app.sympathy.posts;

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

public class PostsAdapt extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    /**
     * Each map is one post, read through the keys "title", "member_nickname", "cnt", "pictures"
     * and "links". The list is kept by reference, so getCount follows its current size.
     */
    private List<Map<String, Object>> dSympathies;
    private DisplayImageOptions bgOptions;
    private ImageLoader imageLoader;
    /**
     * The constructor fills slots 0 to 8 with fallback backgrounds for posts that have no picture
     * to load.
     */
    Drawable [] drawables = new Drawable[10];
    Random rand = new Random();


    public PostsAdapt(Context context, List<Map<String, Object>> dSympathies, final ImageLoader imageLoader) {
        this.context = context;
        this.dSympathies = dSympathies;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.imageLoader = imageLoader;
        // Resetting the view before loading keeps a recycled row from briefly showing the previous
        // post's image. Caching in memory and on disc lets rows scrolled back into view reload
        // without a new download.
        bgOptions = new DisplayImageOptions.Builder()
                .resetViewBeforeLoading(true)
                .showImageOnLoading(R.drawable.bg_example_myhouse)
                .imageScaleType(ImageScaleType.EXACTLY)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .build();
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

    @Override public int getCount () { return dSympathies.size(); }

    /**
     * Only the title is returned, not the whole post map.
     */
    @Override public Object getItem(int position) {
        return dSympathies.get(position).get("title");
    }
    @Override
    public long getItemId(int position) { return position; }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_post, parent, false);
            holder = new ViewHolder();
            holder.bg = (ImageView) convertView.findViewById(R.id.item_sympathy_bg);
            holder.title = (TextView) convertView.findViewById(R.id.item_sympathy_title);
            holder.memberNickName = (TextView) convertView.findViewById(R.id.item_sympathy_member_name);
            holder.cnt = (TextView) convertView.findViewById(R.id.item_sympathy_cnt);
            // This index is drawn once, when the row is inflated, and it stays with the view
            // through recycling. nextInt(9) gives 0 to 8, which are exactly the slots the
            // constructor fills.
            holder.noImageNo = rand.nextInt(9);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        List<Map<String, Object>> postPhotos = (List<Map<String, Object>>) dSympathies.get(position).get("pictures");
        if(postPhotos != null && postPhotos.size() > 0) {
            Map<String, Object> postPhoto = postPhotos.get(0);
            Map<String, Object> photo = (Map<String, Object>) postPhoto.get("photo");
            // The URL is at pictures[0].photo.photo.url and is relative. It is appended to baseUrl
            // with no separator added, so a base B and a url "/p/1.jpg" load B + "/p/1.jpg".
            Map<String, Object> photoPhoto = (Map<String, Object>) photo.get("photo");
            String photoPhotoUrl = (String)photoPhoto.get("url");
            imageLoader.displayImage(((MyHouseApp) context.getApplicationContext()).baseUrl + photoPhotoUrl,
                    holder.bg, bgOptions);
        } else {
            List<Map<String, Object>> postLink = (List<Map<String, Object>>) dSympathies.get(position).get("links");
            // This branch is used only when the post has no pictures, and it looks at the first
            // link alone.
            if(postLink.size() > 0) {
                String linkImage = (String) postLink.get(0).get("image");
                if(linkImage.isEmpty()) {
                    // This picks from the first five fallbacks only, and picks again on every
                    // bind, so the picture can change when the row is rebound. A load that the
                    // recycled row started for an earlier post is cancelled, so it cannot cover it.
                    imageLoader.cancelDisplayTask(holder.bg);
                    holder.bg.setImageDrawable(drawables[rand.nextInt(5)]);
                } else {
                    imageLoader.displayImage(linkImage, holder.bg, bgOptions);
                }
            } else if(postPhotos == null || postPhotos.size() == 0) {
                // Any load still running on this recycled view is cancelled so it cannot replace
                // the fallback set next.
                imageLoader.cancelDisplayTask(holder.bg);
                holder.bg.setImageDrawable(drawables[holder.noImageNo]);
            }
        }
        holder.title.setText((String) dSympathies.get(position).get("title"));
        holder.memberNickName.setText((String) dSympathies.get(position).get("member_nickname"));
        // The count is turned into an int by TypeUtil.toInt and shown after a fixed label.
        holder.cnt.setText("조회수 "+String.valueOf(TypeUtil.toInt(dSympathies.get(position).get("cnt"))));
        return convertView;
    }

    // Fetches the first link's page and loads its og:image into the given view
    private void getLinkThings (final List<Map<String, Object>> postLink, final View view) {
        // doInBackground does the network fetch off the UI thread. onPostExecute then runs on the
        // UI thread, where touching the view is allowed.
        new AsyncTask<String, Void, Map<String, String>>() {
            @Override
            protected Map<String, String> doInBackground(String... arg0) {
                // Only the first link's "addr" is fetched, so the caller must pass a non-empty
                // list.
                String link = (String) postLink.get(0).get("addr");
                RestTemplate restTemplate = new RestTemplate();
                String source = restTemplate.getForObject(link, String.class);
                String image = "";
                // The pattern expects og:image" followed by optional whitespace and content="…",
                // and it captures the shortest text up to the next quote. For example,
                // property="og:image" content="X"/> captures X. When nothing matches, image stays
                // "".
                Pattern imageP = Pattern.compile("og:image\"\\t*\\s*\\r*\\n*content=\"(.*?)\"\\t*\\s*\\r*\\n*\\/*>", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
                Matcher matcher = imageP.matcher(source);
                if (matcher.find()) {
                    image = matcher.group(1);
                    Log.d("debug", "linkImage: " + image);
                }
                Map<String, String> linkThings = new HashMap();
                linkThings.put("image", image);

                return  linkThings;
            }

            @Override
            protected void onPostExecute(Map<String, String> linkThings) {
                Log.d("onPostExecute", "map: " + linkThings);
                imageLoader.displayImage(linkThings.get("image"), (ImageView) view, bgOptions);
            }
        }.execute(null, null, null);
    }
    /**
     * Holds the row's child views so findViewById runs once per inflated row rather than on every
     * bind.
     */
    private class ViewHolder {
        public ImageView bg;
        public TextView title;
        public TextView memberNickName;
        public TextView cnt;
        public Integer noImageNo;
    }
}
