/*
 * Supplies the about list with one row that holds the event banners, built from app.banners in the
 * shared app object rather than from the adapter's own data. getView fills that row once, first
 * with an image for each banner of type id 5 and then one for each banner of type id 6. Each image
 * is loaded through the given ImageLoader. Tapping a type-5 banner that has pictures stores it in
 * app.banner and asks MainActivity to open the image popup; tapping a type-6 banner opens a dialog
 * with a call button.
 */
package com.cyvaria.myhouse1.app.freeestimate.about;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.cyvaria.myhouse1.MyHouseApp;
import com.cyvaria.myhouse1.R;
import com.cyvaria.myhouse1.app.main.MainActivity;
import com.cyvaria.myhouse1.util.TypeUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AboutAdapt extends BaseAdapter implements View.OnClickListener {
	
	/**
	 * Only its size is read when building rows; entries may be null, as addWarranty adds.
	 */
	private List<Map<String, Object>> data;
	private Context context;
    private LayoutInflater inflater;
    private ViewHolder holder;
    private static final int TYPE_GUIDE = 0;
    private static final int TYPE_CALL_BTN = 1;
    private ImageLoader imageLoader;
    private DisplayImageOptions options;
    private ListView listView;
    MyHouseApp app;
    
	public AboutAdapt(Context context, ListView listView, ImageLoader imageLoader) {
		this.context = context;
		// The application context must be a MyHouseApp, since it supplies baseUrl and banners.
		this.app = (MyHouseApp) context.getApplicationContext();
		this.listView = listView;
		data = new ArrayList<Map<String, Object>>();
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.imageLoader = imageLoader;
		
		// Stretches each image to the exact view size and keeps it in the memory and disk caches,
		// so rebuilt rows reuse it.
		options = new DisplayImageOptions.Builder()
        	.resetViewBeforeLoading(true)
        	.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
        	.cacheInMemory(true).cacheOnDisc(true).build();
	}
	@Override
	public int getCount() {
		return data.size();
	}
	@Override
	public Object getItem(int position) {
		return data.get(position).get("id");
	}
	@Override
	public long getItemId(int position) {
		// The position itself serves as the id; entries carry no stable key here.
		return position;
	}
	/**
	 * Adds one null entry, which makes getCount return 1, so the list asks for exactly one row.
	 */
	public void addWarranty() {
		Map<String, Object> item;
		item = null;
		data.add(item);
	}
	public void addItem(Map<String, Object> item) {
		data.add(item);
	}
	
	@Override
	public void onClick(View v){
	}
	
    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Every position uses the single guide layout, matching getViewTypeCount of 1.
        return TYPE_GUIDE;
    }
	@Override
    public View getView(final int position, View convertView, ViewGroup parent) {
		Log.d("debug", "getView()...");
        int type = getItemViewType(position);
        switch (type) {
            case TYPE_GUIDE:
            	// A new holder is made on every call; its fields are not filled in this method.
            	holder = new ViewHolder();
            	
                // Rows are built only for a fresh view; a recycled convertView comes back with the
                // banner views it already holds, so later changes to app.banners do not show until
                // a new view is inflated.
                if (convertView==null){
                    convertView = inflater.inflate(R.layout.container_about, parent, false);
            		LinearLayout layout= (LinearLayout) convertView.findViewById(R.id.container_about_guide);
            		// The first pass adds type-5 banners and the second pass adds type-6 ones, so
            		// all type-5 images sit above all type-6 images, each group in app.banners
            		// order. E.g. types [6,5,6,5] display as the 2nd, 4th, 1st and 3rd entries.
            		for(int i=0;i<app.banners.size();i++){
            			if(TypeUtil.toInt(app.banners.get(i).get("banner_type_id")) == 5){
            				LayoutInflater li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            				View view = li.inflate(R.layout.item_form_contract_event, null, false);
            				final Map<String, Object> banner =  app.banners.get(i);
            				// Copied into a final local so the click listener still has this index
            				// after the loop moves on.
            				final int idx = i;
         		    		ImageView bannerImage = (ImageView)view.findViewById(R.id.item_form_contract_event_banner);
         		            Map<String, Object> photo = (Map<String, Object>) banner.get("photo");
         		    		// The URL sits two levels deep, under banner.photo.photo.url, and is
         		    		// relative to app.baseUrl.
         		    		Map<String, String> photoUrl = (Map<String, String>) photo.get("photo");  		    		
         		    		String mImgUrl = app.baseUrl + photoUrl.get("url");
         					imageLoader.displayImage(mImgUrl, bannerImage, options);
         					layout.addView(view);
         					// Banners with an empty pictures list get no click listener, so
         					// tapping them does nothing; the list must be present, or size()
         					// throws.
         					if (((List<Map<String, Object>>) banner.get("pictures")).size() > 0) {
             				view.setOnClickListener(new View.OnClickListener() {
       	 		             @Override
       	 		             public void onClick(View v) {
       	 		            	 // The popup fragment reads app.banner, so it must be set before
       	 		            	 // the popup opens; the cast requires the adapter's context to be
       	 		            	 // a MainActivity.
       	 		            	 app.banner = app.banners.get(idx);
       	 		            	 ((MainActivity) context).openBannerPopImage(idx, 1);
       	 		             }
       	 		           });
        			        }
            			}
            		}
            		for(int i=0;i<app.banners.size();i++){
            			if(TypeUtil.toInt(app.banners.get(i).get("banner_type_id")) == 6){
            				LayoutInflater li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            				View view = li.inflate(R.layout.item_form_contract_event, null, false);
            				final Map<String, Object> banner =  app.banners.get(i);
         		    		ImageView bannerImage = (ImageView)view.findViewById(R.id.item_form_contract_event_banner);
         		            Map<String, Object> photo = (Map<String, Object>) banner.get("photo");
         		    		Map<String, String> photoUrl = (Map<String, String>) photo.get("photo");  		    		
         		    		String mImgUrl = app.baseUrl + photoUrl.get("url");
         					imageLoader.displayImage(mImgUrl, bannerImage, options);
         					layout.addView(view);
         					// Every type-6 banner is clickable, whatever its pictures.
         					view.setOnClickListener(new View.OnClickListener() {
         	 		             @Override
         	 		             public void onClick(View v) {
         	 		            	displayDialog();
         	 		             }
         	 		           });	
            			}
            		}
                } else {
	                holder = (ViewHolder) convertView.getTag();
	            }
                break;
        }
        return convertView;
    }
	
    private void displayDialog() {
    	final Dialog dialog = new Dialog(context);
        // Requested before setContentView, since a window feature must be set before content is
        // added.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_store_call);
        // The transparent background lets the dialog layout show without the default window frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
          
        ImageView okButton = (ImageView) dialog.findViewById(R.id.dialog_call_btn);
        okButton.setImageResource(R.drawable.dialog_call_btn);
        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	// ACTION_CALL places the call directly, without the dialer's confirmation, and
            	// needs the CALL_PHONE permission; the dialog is not dismissed here.
            	Intent intent = new Intent("android.intent.action.CALL", Uri.parse("tel:/" + "07000000000"));
				context.startActivity(intent);
            }

            
        });

        
        dialog.show();
	}
	public class ViewHolder {

		EditText inputClientName;
		EditText inputClientAddress;
		EditText inputPhone1;
		EditText inputPhone2;
		EditText inputPhone3;
		EditText inputExpense;
		Button submit;
		EditText inputStoreName;
	}
	
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;

        public DownloadImageTask(ImageView bmImage) {
            this.bmImage = bmImage;
        }

        /**
         * Runs on a background thread; any failure is logged and yields null.
         */
        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];
            Bitmap bitmap = null;
            try {
                InputStream in = new URL(urldisplay).openStream();
                bitmap = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }
            return bitmap;
        }

        protected void onPostExecute(Bitmap result) {
            // Runs on the UI thread with the result, so a null from a failed download clears the
            // image.
            bmImage.setImageBitmap(result);
        }
    }
    protected int toInt(Object temp) {
        // Accepts only Double values; any other type throws ClassCastException.
        return ((Double)temp).intValue();
      }
}
