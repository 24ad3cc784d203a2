/*
 * Grid adapter for favourites. Each item is a map with "favorable_type" and "favorable_id" and may
 * also have "pictures" or "links" lists. getView picks a thumbnail and attaches a click handler. A
 * click runs reloadPost, which fetches the full post or story in the background into the app-wide
 * sympathy or story field and opens the matching activity only in onPostExecute, after that field
 * has been filled.
 */
package com.cyvaria.myhouse1.app.settings;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.cyvaria.myhouse1.MyHouseApp;
import com.cyvaria.myhouse1.R;
import com.cyvaria.myhouse1.app.story.story.StoryActivity;
import com.cyvaria.myhouse1.app.sympathy.post.PostActivity;
import com.cyvaria.myhouse1.app.util.JSONParser;
import com.cyvaria.myhouse1.util.TypeUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.List;
import java.util.Map;

public class MyFavoritesAdapt extends BaseAdapter {
    private List<Map<String, Object>> dMyFavorites;
    int animMode = 0;
    private LayoutInflater inflater;
    private Context context;
    private DisplayImageOptions options;
    private DisplayImageOptions prfOptions;
    private ImageLoader imageLoader;

    public MyFavoritesAdapt(Context context, List<Map<String, Object>> dMyFavorites, ImageLoader loader) {
        this.context = context;
        this.dMyFavorites = dMyFavorites;

        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageLoader = loader;

        // Items show the example drawable while loading, views are cleared before each load, and
        // images are cached in memory and on disc.
        this.options = new DisplayImageOptions.Builder()
                .resetViewBeforeLoading(true)
                .showImageOnLoading(R.drawable.bg_example_myhouse) // resource or drawable
                .imageScaleType(ImageScaleType.EXACTLY)
                .cacheInMemory(true).cacheOnDisc(true)
                .build();
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // A new row is inflated only when no recycled view is offered; otherwise the ViewHolder
        // stored in the tag skips the findViewById lookup.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_my_favorite, parent,
                    false);

            holder = new ViewHolder();
            holder.iv = (ImageView) convertView.findViewById(R.id.item_myfavorites_img);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        List pictures = (List) dMyFavorites.get(position).get("pictures");
        if (pictures != null && pictures.size() > 0) {
            String photoUrl = (String) ((Map) ((Map) pictures.get(0)).get("photo")).get("url");
            imageLoader.displayImage(
                    ((MyHouseApp) context.getApplicationContext()).baseUrl + photoUrl,
                    holder.iv, options);
        } else {
            List linkPhotos = (List) dMyFavorites.get(position).get("links");
            if (linkPhotos != null && linkPhotos.size() > 0) {
                String linkPhotoUrl = (String) ((Map) linkPhotos.get(0)).get("image");
                if (linkPhotoUrl != null && !linkPhotoUrl.equals("")) {
                    imageLoader.displayImage(linkPhotoUrl, holder.iv, options);
                } else {
                    holder.iv.setImageDrawable(context.getResources().getDrawable(R.drawable.bg_example_myhouse));
                }
            } else {
                holder.iv.setImageDrawable(context.getResources().getDrawable(R.drawable.bg_example_myhouse));
            }
        }

        // The listener is set on every bind because rows are recycled, so the captured position
        // always matches the item now shown.
        holder.iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reloadPost(position);
            }
        });

        return convertView;
    }

    private void reloadPost(final int position) {
        new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... sParam) {
                String result = "";
                // The numeric id is normalised through TypeUtil.toInt and then made a string to
                // fill the ":id" placeholder. Example: id 42 turns a template ending in ":id" into
                // one ending in "42".
                String id = String.valueOf(TypeUtil.toInt(dMyFavorites.get(position).get("favorable_id")));
                // The type string is returned so onPostExecute knows which activity to open.
                result = String.valueOf(dMyFavorites.get(position).get("favorable_type"));

                MyHouseApp app = (MyHouseApp) context.getApplicationContext();

                JSONParser jParser = new JSONParser();
                // A type other than "Post" or "Story" fetches nothing, and onPostExecute then
                // opens nothing.
                if ("Post".equals(result)) {
                    app.sympathy = jParser.getMapObject(app.baseUrl + app.urlPost.replace(":id", id));
                } else if ("Story".equals(result)) {
                    app.story = jParser.getMapObject(app.baseUrl + app.urlStory.replace(":id", id));
                }

                return result;
            }

            @Override
            protected void onPostExecute(String type) {
                if ("Post".equals(type)) {
                    Intent intent = new Intent(context, PostActivity.class);
                    context.startActivity(intent);
                } else if ("Story".equals(type)) {
                    Intent intent = new Intent(context, StoryActivity.class);
                    context.startActivity(intent);
                }
            }
        }.execute(null, null, null);
    }

    /**
     * The count follows the backing list; getItem returns the item's "title" and the id is the
     * position.
     */
    public int getCount() {
        return dMyFavorites.size();
    }

    public Object getItem(int position) {
        return dMyFavorites.get(position).get("title");
    }

    public long getItemId(int position) {
        return position;
    }

    private class ViewHolder {
        public ImageView iv;
    }

}
