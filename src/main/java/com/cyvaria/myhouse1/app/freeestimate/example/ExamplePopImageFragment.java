/*
 * One page of the popup photo viewer. create stores the page index and the total in the arguments.
 * onCreate builds the image URL from the app.example key photo_(page+1)_url, prefixed with
 * app.baseUrl, and onCreateView loads it into the photo view through the shared imageLoader. The
 * page also shows its 1-based index and the total.
 */
package com.cyvaria.myhouse1.app.freeestimate.example;

import android.graphics.Bitmap;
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
import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;

public class ExamplePopImageFragment extends BaseFragment {

    private int page;
    private int pages;
    private String mImgUrl;
    private DisplayImageOptions options;

    public static ExamplePopImageFragment create(int page, int pages) {
        ExamplePopImageFragment fragment = new ExamplePopImageFragment();
        Bundle args = new Bundle();
        args.putInt("page", page);
        args.putInt("pages", pages);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, both the index and the total default to 1.
        page = getArguments() != null ? getArguments().getInt("page") : 1;
        pages = getArguments() != null ? getArguments().getInt("pages") : 1;
        // Page 0 reads key photo_1_url, matching the keys ExampleImage uses.
        String strImg = "photo_"+(page+1)+"_url";
        mImgUrl = (String) app.example.get(strImg);
        mImgUrl = app.baseUrl+mImgUrl;

        // Same load options as the inline pager: the view is reset before loading, the image is
        // scaled exactly, fades in over 1000 ms unless it comes from the memory cache, and is
        // cached in memory and on disk.
        options = new DisplayImageOptions.Builder()
                .resetViewBeforeLoading(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .displayer(new FadeInBitmapDisplayer(1000) {
                    @Override
                    public void display(Bitmap bitmap, ImageAware imageAware,LoadedFrom loadedFrom) {
                        if (loadedFrom != LoadedFrom.MEMORY_CACHE) {
                            // (Animate image only when it's not loaded from memory cache)
                            super.display(bitmap, imageAware, loadedFrom);
                        } else
                            imageAware.setImageBitmap(bitmap);
                    }
                })
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .build();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_example_pop_image, container, false);

        ImageView imageView = (ImageView) rootView.findViewById(R.id.detailexampleofconstruction_popup_image_photoview);
        if(mImgUrl!=null)imageView.setTag(mImgUrl);

        imageLoader.displayImage(mImgUrl, imageView, options);
        TextView tvIndex = (TextView) rootView.findViewById(R.id.detailexampleofconstruction_popup_image_index);
        TextView tvTotal = (TextView) rootView.findViewById(R.id.detailexampleofconstruction_popup_image_total);
        // The labels show a 1-based position: page 2 of 5 displays "3" and "5".
        tvIndex.setText(String.valueOf(page+1));
        tvTotal.setText(String.valueOf(pages));
        return rootView;
    }
}
