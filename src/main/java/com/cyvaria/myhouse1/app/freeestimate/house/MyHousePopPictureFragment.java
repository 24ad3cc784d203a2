/*
 * Displays one picture of the estimate gallery along with its "index / total" labels. create packs
 * the estimate map, the zero-based page and the total into the fragment arguments. onCreate
 * unpacks them, resolves the image URL from pictures[page].photo.url prefixed with app.baseUrl,
 * and builds the loader options. onCreateView then loads that URL through the Universal Image
 * Loader and fills the two labels.
 */
package com.cyvaria.myhouse1.app.freeestimate.house;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvaria.myhouse1.R;
import com.cyvaria.myhouse1.base.fragment.BaseFragment;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class MyHousePopPictureFragment extends BaseFragment {

    private int page;
    private int pages;
    private Map<String, Object> detailEstimateData = null;
    private String mImgUrl;
    private DisplayImageOptions options;
    public static MyHousePopPictureFragment create(int page, int pages, Map<String, Object> detailEstimateData) {
        MyHousePopPictureFragment frag = new MyHousePopPictureFragment();
        Bundle args = new Bundle();
        // The map is cast to Serializable, so the caller must pass a serializable Map
        // implementation such as HashMap, or the cast throws.
        args.putSerializable("detailEstimateData", (Serializable) detailEstimateData);
        args.putInt("page", page);
        args.putInt("pages", pages);
        frag.setArguments(args);
        return frag;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the map stays null and the page and total fall back to 1.
        detailEstimateData = (Map<String, Object>) (getArguments() != null ? getArguments().getSerializable("detailEstimateData") : null);
        page = getArguments() != null ? getArguments().getInt("page") : 1;
        pages = getArguments() != null ? getArguments().getInt("pages") : 1;

        // Walks detailEstimateData["pictures"], takes the element at this page, then its "photo"
        // map and that map's "url"; page 0 reads the first picture.
        mImgUrl = (String) ((Map<String, Object>)((List<Map<String, Object>>) detailEstimateData.get("pictures")).get(page).get("photo")).get("url");
        // The stored url is relative and is joined to the server base URL from the shared app
        // object.
        mImgUrl = app.baseUrl + mImgUrl;
        /**
         * 사진 옵션
         */
        options = new DisplayImageOptions.Builder()
                .resetViewBeforeLoading(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .build();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_myhouse_pop_image, container, false);

        ImageView imageView = (ImageView)rootView.findViewById(R.id.detailestimate_popup_image_photoview);
        // The URL is stored as the view's tag so the view carries the address it was asked to
        // show.
        if(mImgUrl != null)
            imageView.setTag(mImgUrl);
        // Loads asynchronously: the view is cleared first, then filled from the memory or disc
        // cache when present, otherwise from the network.
        imageLoader.displayImage(mImgUrl, imageView, options);

        TextView index = (TextView) rootView.findViewById(R.id.detailestimate_popup_image_index);
        // page is zero-based, so page 0 of 5 shows "1" and "5".
        index.setText(String.valueOf(page+1));
        TextView total = (TextView) rootView.findViewById(R.id.detailestimate_popup_image_total);
        total.setText(String.valueOf(pages));

        return rootView;
    }
}
