/*
 * Shows one page of the estimate image popup. Callers build it through create, which puts the row
 * map, a zero-based page index and the page total in the arguments. onCreate reads them back and
 * builds the image URL, and onCreateView loads that image and shows the page number and total.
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
import java.util.Map;

public class MyHousePopImageFragment extends BaseFragment {

    private String mImgUrl;

    private Map<String, String> detailEstimateData;
    private int page, pages;
    private DisplayImageOptions options;

    /**
     * The map is stored as Serializable, so a map type that does not implement it fails the cast
     * here with ClassCastException.
     */
    public static MyHousePopImageFragment create(int pageNumber, int numPages, Map<String, String> detailEstimateData) {
        MyHousePopImageFragment fragment = new MyHousePopImageFragment();
        Bundle args = new Bundle();
        args.putSerializable("detailEstimateData", (Serializable) detailEstimateData);
        args.putInt("page", pageNumber);
        args.putInt("pages", numPages);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        detailEstimateData = (Map<String, String>) (getArguments() != null ? getArguments().getSerializable("detailEstimateData") : null);
        // The defaults of 1 apply only when no arguments were set.
        page = getArguments() != null ? getArguments().getInt("page") : 1;
        pages = getArguments() != null ? getArguments().getInt("pages") : 1;
        // Page indexes are zero-based while photo keys start at 1: page 0 reads photo_1_url and
        // page 2 reads photo_3_url. The stored value is relative and gets app.baseUrl prefixed.
        String tag = "photo_" + (page + 1) + "_url";
        mImgUrl = detailEstimateData.get(tag);
        mImgUrl = app.baseUrl + mImgUrl;
        // Clears the view before each load, uses exact scaling to the target size, and caches the
        // image in memory and on disk.
        options = new DisplayImageOptions.Builder()
                .resetViewBeforeLoading(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .build();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout containing a photo view
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_myhouse_pop_image, container, false);
        ImageView photoView = (ImageView)rootView.findViewById(R.id.detailestimate_popup_image_photoview);
        if(mImgUrl != null)
            photoView.setTag(mImgUrl);
        imageLoader.displayImage(mImgUrl, photoView, options);

        TextView index = (TextView) rootView.findViewById(R.id.detailestimate_popup_image_index);
        TextView pagenumber = (TextView) rootView.findViewById(R.id.detailestimate_popup_image_total);
        // The index label is one-based, so page 2 of 5 shows 3 and 5.
        index.setText(String.valueOf(page + 1));
        pagenumber.setText(String.valueOf(pages));
        return rootView;
    }
}
