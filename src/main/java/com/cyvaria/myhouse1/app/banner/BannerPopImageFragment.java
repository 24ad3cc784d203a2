/*
 * Displays every picture of the banner held in app.banner as a vertical stack of images, loaded
 * through the inherited image loader. create packs the page index and page count into the
 * fragment's arguments, and onCreate unpacks them and builds the display options. onCreateView
 * then adds one image view per picture entry.
 */
package com.cyvaria.myhouse1.app.banner;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cyvaria.myhouse1.R;
import com.cyvaria.myhouse1.base.fragment.BaseFragment;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;

import java.util.List;
import java.util.Map;

public class BannerPopImageFragment extends BaseFragment {
	private String mImgUrl; 
	private int page;
	private int pages;
    private DisplayImageOptions options;
  
    /**
     * Arguments survive fragment re-creation, which constructor parameters would not; the
     * framework rebuilds the fragment through the no-argument constructor below.
     */
    public static BannerPopImageFragment create(int pageNumber, int pages) {
    	BannerPopImageFragment fragment = new BannerPopImageFragment();
        Bundle args = new Bundle();
        args.putInt("page", pageNumber);
        args.putInt("pages", pages);
        fragment.setArguments(args);
        return fragment;
    }
    
    public BannerPopImageFragment(){}

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    // Both fall back to 1 when the fragment was made without create.
	    page = getArguments() != null ? getArguments().getInt("page") : 1;
	    pages = getArguments() != null ? getArguments().getInt("pages") : 1;
	    options = new DisplayImageOptions.Builder()
        	.resetViewBeforeLoading(true)
        	.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
        	.displayer(new FadeInBitmapDisplayer(1000) {
    			@Override
    			public void display(Bitmap bitmap, ImageAware imageAware,
    					LoadedFrom loadedFrom) {
    				// Images served from the memory cache are set at once, so pictures already
    				// loaded don't fade in again over 1000 ms each time the view is rebuilt.
    				if (loadedFrom != LoadedFrom.MEMORY_CACHE) {
    					super.display(bitmap, imageAware, loadedFrom);
    				} else {
    					imageAware.setImageBitmap(bitmap);
    				}
    			}
    		}).cacheInMemory(true).cacheOnDisc(true).build();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
	    ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_banner_pop_image, container, false);
	    LinearLayout bannerPopupImageContainer = (LinearLayout) rootView.findViewById(R.id.banner_popup_image_container);
	    
	    // app.banner must already be set, as AboutAdapt does before opening the popup; each
	    // entry's "photo" map supplies a "url" relative to app.baseUrl.
	    List<Map<String, Object>> pictures = (List<Map<String, Object>>) app.banner.get("pictures");
		for(int i=0;i<pictures.size();i++){
			// The inflated root is cast to ImageView below, so this item layout must have an
			// ImageView as its root.
			View view = inflater.inflate(R.layout.item_form_contract_banner_detail, null, false);
		    
			Map<String, String> photo = (Map<String, String>) pictures.get(i).get("photo");
		    mImgUrl = app.baseUrl + photo.get("url");
			if (mImgUrl != null)
				view.setTag(mImgUrl);
			imageLoader.displayImage(mImgUrl, (ImageView)view, options);
			bannerPopupImageContainer.addView(view);
		}
		return rootView;
	  }

}
