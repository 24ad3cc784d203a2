/*
 * Fills the store detail list with one row per example map, showing its title, thumbnail and
 * description. A row is inflated once and then reused through a ViewHolder kept in its tag, so
 * only the field values change on reuse. Thumbnails load asynchronously through Universal Image
 * Loader from the app base URL plus each map's thumbnail path.
 */
package com.cyvaria.myhouse1.app.freeestimate.store;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvaria.myhouse1.MyHouseApp;
import com.cyvaria.myhouse1.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;
import java.util.Map;

public class StoreAdapt extends BaseAdapter {

	private Context context;
	private DisplayImageOptions options;
	MyHouseApp app;
	private LayoutInflater inflater;
	private List<Map<String, Object>> detailCompanyData;
	/**
	 * Uses the shared ImageLoader singleton and leaves options null, so images load with the
	 * loader's default options.
	 */
	public StoreAdapt(Context context, List<Map<String, Object>> detailCompanyData) {
		this.context = context;
		this.app = (MyHouseApp) context.getApplicationContext();
		this.detailCompanyData = detailCompanyData;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.imageLoader = ImageLoader.getInstance();
	}

	private ImageLoader imageLoader;
	/**
	 * Uses the caller's loader and caches thumbnails in memory and on disk.
	 */
	public StoreAdapt(Context context, List<Map<String, Object>> detailCompanyData, ImageLoader loadImageLoader) {
		this.context = context;
		this.app = (MyHouseApp) context.getApplicationContext();
		this.detailCompanyData = detailCompanyData;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.imageLoader = loadImageLoader;
		this.options = new DisplayImageOptions.Builder()
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.build();
	}

	public int getCount() {
		return detailCompanyData.size();
	}

	/**
	 * Returns the row's title text, not the whole map.
	 */
	public Object getItem(int position) {
		return detailCompanyData.get(position).get("title");
	}

	/**
	 * The row position serves as its id, so ids are only stable while the list is unchanged.
	 */
	public long getItemId(int pos) {
		return pos;
	}

	public View getView(int pos, View vi, ViewGroup parent) {
		ViewHolder viewHolder;
		// A new row is inflated only when there is no recycled view; otherwise its cached child
		// views are reused.
		if (vi == null) {
			vi = inflater.inflate(R.layout.item_store_example, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.title = (TextView) vi.findViewById(R.id.detailcompany_title);
			viewHolder.img = (ImageView)vi.findViewById(R.id.detailcompany__image);
			viewHolder.content = (TextView)vi.findViewById(R.id.detailcompany_content);
			vi.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) vi.getTag();
		}

		viewHolder.title.setText((String) detailCompanyData.get(pos).get("title"));

		// Relative thumbnail path joined to the base URL by string concatenation.
		String imgUrl = app.baseUrl + detailCompanyData.get(pos).get("photo_1_thumb_url");
		Log.i("DetailCom", "imgUrl = " + imgUrl);

		imageLoader.displayImage(imgUrl, viewHolder.img, options);
		viewHolder.content.setText((String)detailCompanyData.get(pos).get("description"));

		return vi;
	}

	private class ViewHolder{
		public TextView title, content;
		public ImageView img;
	}
}
