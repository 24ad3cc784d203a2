/*
 * One page of the example photo pager. It loads the image stored under key photo_(val+1)_url,
 * prefixed with app.baseUrl, into a centre-cropped ImageView through the shared imageLoader, and
 * fades it in unless it comes from the memory cache. Tapping the image opens MainActivity's popup
 * viewer at this position with the page count. init keeps the position and the count in the
 * arguments Bundle. The static NUM_PAGES holds the last count passed in and serves as the
 * fallback.
 */
package com.cyvaria.myhouse1.app.freeestimate.example;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cyvaria.myhouse1.R;
import com.cyvaria.myhouse1.app.main.MainActivity;
import com.cyvaria.myhouse1.base.fragment.BaseFragment;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;

public class ExampleImage extends BaseFragment {
    String imgUrl;
    int fragVal;
    ImageView image;
    String strImg;
    int numPages;
    private DisplayImageOptions options;
    static int NUM_PAGES;

    /**
     * Stores no count, so onCreate falls back to the static NUM_PAGES for this page.
     */
    static ExampleImage init(int val){
        ExampleImage fragment = new ExampleImage();

        Bundle args = new Bundle();
        args.putInt("val", val);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Every call overwrites the shared static NUM_PAGES, so it holds the count of the most recent
     * page created.
     */
    static ExampleImage init(int val, int pages){
        ExampleImage fragment = new ExampleImage();
        NUM_PAGES = pages;
        Bundle args = new Bundle();
        args.putInt("val", val);
        args.putInt("numPages", NUM_PAGES);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments the position defaults to 1, which reads key photo_2_url.
        fragVal = getArguments() != null ? getArguments().getInt("val") : 1;
        // This page's own count, saved with it; the static count only where none was given.
        numPages = getArguments() != null ? getArguments().getInt("numPages", NUM_PAGES) : NUM_PAGES;
        // Maps the 0-based position to the 1-based key: position 0 reads photo_1_url.
        strImg = "photo_"+(fragVal+1)+"_url";
        imgUrl = (String) app.example.get(strImg);
        imgUrl = app.baseUrl+imgUrl;

        // resetViewBeforeLoading clears any earlier bitmap from the view before the new load.
        // EXACTLY scales the image to the view size. The image fades in over 1000 ms and is cached
        // in memory and on disk.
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
        View view = inflater.inflate(R.layout.fragment_example_image, container, false);

        image = (ImageView) view.findViewById(R.id.detailexampleofconstruction_image);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The view's tag is the URL being shown.
        image.setTag(imgUrl);
        imageLoader.displayImage(imgUrl, image, options);
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes this page's own count, which init(val, pages) saved in its arguments.
                if(context instanceof MainActivity)
                     ((MainActivity)context).openExamplePopImage(fragVal, numPages);
            }
        });

        return view;
    }

}
