/*
 * Grid adapter for the member's own posts, built like the favourites adapter with two differences.
 * The picture URL sits one map deeper, under photo.photo.url. Every click is treated as a post:
 * reloadPost fetches it by "id" into app.sympathy in the background and then opens PostActivity
 * from onPostExecute.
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
import com.cyvaria.myhouse1.app.sympathy.post.PostActivity;
import com.cyvaria.myhouse1.app.util.JSONParser;
import com.cyvaria.myhouse1.util.TypeUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.List;
import java.util.Map;

public class MySympathiesAdapt extends BaseAdapter {
    private List<Map<String, Object>> dMySympathies;
    int animMode = 0;
    boolean dataYn;
    private LayoutInflater inflater;
    private Context context;
    private DisplayImageOptions options;
    private DisplayImageOptions prfOptions;
    private ImageLoader imageLoader;

    public MySympathiesAdapt(Context context, List<Map<String, Object>> dMySympathies, ImageLoader loader) {
        this.context = context;
        this.dMySympathies = dMySympathies;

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

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_my_post, parent,
                    false);

            holder = new ViewHolder();

            holder.iv = (ImageView) convertView.findViewById(R.id.item_mysympathies_img);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The first picture's nested url is relative and gets prefixed with app.baseUrl. Failing
        // that, the first link's "image" is used as is, and failing that, the example drawable is
        // shown.
        List pictures = (List) dMySympathies.get(position).get("pictures");
        if (pictures != null && pictures.size() > 0) {
            String photoUrl = (String) ((Map) ((Map) ((Map) pictures.get(0)).get("photo")).get("photo")).get("url");
            imageLoader.displayImage(
                    ((MyHouseApp) context.getApplicationContext()).baseUrl + photoUrl,
                    holder.iv, options);
        } else {
            List linkPhotos = (List) dMySympathies.get(position).get("links");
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

        // Rebound on each getView because rows are recycled, so the click uses the position
        // currently displayed.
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
                // Unlike favourites, the item's own "id" is used, put through TypeUtil.toInt to
                // fill the ":id" placeholder in app.urlPost.
                String id = String.valueOf(TypeUtil.toInt(dMySympathies.get(position).get("id")));

                MyHouseApp app = (MyHouseApp) context.getApplicationContext();
                JSONParser jParser = new JSONParser();
                app.sympathy = jParser.getMapObject(app.baseUrl + app.urlPost.replace(":id", id));

                // The return value is constant, so PostActivity opens after every fetch, whatever
                // the fetch produced.
                return "success";
            }

            @Override
            protected void onPostExecute(String result) {
                Intent intent = new Intent(context, PostActivity.class);
                context.startActivity(intent);
            }
        }.execute(null, null, null);

    }

    /**
     * The count follows the backing list; getItem returns the item's "title" and the id is the
     * position.
     */
    public int getCount() {
        return dMySympathies.size();
    }

    public Object getItem(int position) {
        return dMySympathies.get(position).get("title");
    }

    public long getItemId(int position) {
        return position;
    }

    private class ViewHolder {
        public ImageView iv;
    }

}
