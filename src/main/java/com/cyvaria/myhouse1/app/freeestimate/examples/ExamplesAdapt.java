/*
 * Binds a list of string-keyed maps to list rows, each showing a title, a location line with a
 * store name, a count, a main photo and an optional profile photo. Each row is inflated from
 * item_example once, and its child views are cached in a ViewHolder kept in the row's tag so
 * recycled rows skip the lookups. Both images load through the supplied ImageLoader from URLs
 * built by prefixing the application's baseUrl to a path taken from the map. The main photo shows
 * a placeholder while it loads; the profile photo has none and is hidden when the path is absent.
 */
package com.cyvaria.myhouse1.app.freeestimate.examples;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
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

import java.util.List;
import java.util.Map;

public class ExamplesAdapt extends BaseAdapter{

	private Context context;
	private LayoutInflater inflater;
	/**
	 * The caller's list is held by reference, not copied, so the row count and content always
	 * reflect its current state.
	 */
	private List<Map<String, Object>>  dExample;
    private ImageLoader imageLoader;
    int animMode = 0;
    private DisplayImageOptions options;
    private DisplayImageOptions prfOptions;
    boolean dataYn;

	public ExamplesAdapt(Context aContext, List<Map<String, Object>>  aExamplesData, ImageLoader aImageLoader) {
        context = aContext;
        dExample = aExamplesData;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageLoader = aImageLoader;
        // resetViewBeforeLoading clears a recycled row's old image before the new one arrives.
        // Images are scaled EXACTLY to the view and cached in memory and on disc.
        options = new DisplayImageOptions.Builder()
                .resetViewBeforeLoading(true)
                .showImageOnLoading(R.drawable.bg_example_myhouse) // image shown while loading
                .imageScaleType(ImageScaleType.EXACTLY)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .build();
        // Same settings as options but without a loading placeholder, so the profile view stays
        // empty until its image arrives.
        prfOptions = new DisplayImageOptions.Builder()
                .resetViewBeforeLoading(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .build();
    }

	/**
	 * Caches the row's child views so findViewById runs only when a row is first inflated.
	 */
	private class ViewHolder {
		public TextView title;
		public TextView content;
        public TextView cnt;
		public ImageView photo;
        public ImageView profile;
	}

	@Override
	public int getCount() {
		return dExample.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns only the row's title string, not the whole map.
		return dExample.get(position).get("title");
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if(convertView == null) {
			convertView = inflater.inflate(R.layout.item_example, parent, false);
			holder = new ViewHolder();
			holder.title = (TextView) convertView.findViewById(R.id.exampleofconstruction_title);
			holder.content= (TextView) convertView.findViewById(R.id.exampleofconstruction_content);
            holder.cnt= (TextView) convertView.findViewById(R.id.exampleofconstruction_cnt);
			holder.photo = (ImageView) convertView.findViewById(R.id.exampleofconstruction_image);
            holder.profile = (ImageView) convertView.findViewById(R.id.exampleofconstruction_profile);
            // Visibility is forced back to VISIBLE on both paths because a recycled row may have
            // been hidden for an earlier item with no profile photo.
            holder.profile.setVisibility(View.VISIBLE);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
            holder.profile.setVisibility(View.VISIBLE);
		}
		
		holder.title.setText((String)dExample.get(position).get("title"));

        // For state "A", city "B" and store "C", the text becomes "A > B  C"; a missing key
        // concatenates as "null".
        String addStr = dExample.get(position).get("state_name") + " > " + dExample.get(position).get("city_name") ;
        String storeStr = "  " + dExample.get(position).get("store_name") ;

        SpannableStringBuilder ssb = new SpannableStringBuilder( addStr + storeStr   );
        // Only the "state > city" part, from 0 to addStr.length(), is drawn in blue (0, 153, 204);
        // the store name keeps the default color.
        ssb.setSpan(new ForegroundColorSpan(Color.rgb(0, 153, 204)), 0, addStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        holder.content.setText(ssb);

        holder.cnt.setText(String.valueOf(TypeUtil.toInt(dExample.get(position).get("cnt"))));

        String imgUrl1 = (String)dExample.get(position).get("photo_1_url");
        imgUrl1 = ((MyHouseApp) context.getApplicationContext()).baseUrl + imgUrl1;
        imageLoader.displayImage(imgUrl1, holder.photo, options);

        String imgUrl2 = (String)dExample.get(position).get("profile_photo_url");


        // Both a real null and the literal text "null" count as no profile photo.
        if(imgUrl2 == null || "null".equals(imgUrl2)) {
            holder.profile.setVisibility(View.GONE);
        }else{
            imgUrl2 = ((MyHouseApp) context.getApplicationContext()).baseUrl + imgUrl2;
            imageLoader.displayImage(imgUrl2, holder.profile, prfOptions);
        }

		return convertView;
	}
}
