/*
 * Shows one story picture as a page. create stores the page index and page count as fragment
 * arguments; onCreate uses the index to pick a picture from app.story's pictures list, building
 * its full URL and display options. onCreateView then hands that URL to imageLoader. onCreate runs
 * before onCreateView, so mImgUrl and options are ready when the image is requested.
 */
package com.cyvaria.myhouse1.app.story.story;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cyvaria.myhouse1.R;
import com.cyvaria.myhouse1.base.fragment.BaseFragment;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;

import java.util.List;
import java.util.Map;

public class StoryImage extends BaseFragment {
    private DisplayImageOptions options;
    private String mImgUrl;
    private int page;
    private int pages;

    /**
     * Arguments, unlike fields, are kept when the framework re-creates the fragment, so page and
     * pages survive.
     */
    public static StoryImage create(int page, int pages) {
        StoryImage fragment = new StoryImage();

        Bundle args = new Bundle();
        args.putInt("page", page);
        args.putInt("pages", pages);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // page is a zero-based index into pictures, so page 0 shows the first picture; without
        // arguments it defaults to 1, the second.
        page = getArguments() != null ? getArguments().getInt("page") : 1;
        pages = getArguments() != null ? getArguments().getInt("pages") : 1;

        List<Map<String, Object>> pictures = (List<Map<String, Object>>) app.story.get("pictures");
        Map<String, Object> picture = pictures.get(page);

        // The URL sits under photo, then photo again, then url inside each picture entry.
        picture = (Map<String, Object>) picture.get("photo");
        picture = (Map<String, Object>) picture.get("photo");

        // baseUrl is always prefixed here: /p/1.jpg becomes baseUrl + /p/1.jpg.
        mImgUrl = app.baseUrl + picture.get("url");

        // Load Image Options
        options = new DisplayImageOptions.Builder()
                .resetViewBeforeLoading(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .displayer(new FadeInBitmapDisplayer(1000){
            @Override
            public void display(Bitmap bitmap, ImageAware imageAware, LoadedFrom loadedFrom) {
                // Only images from disc or network fade in over 1000 ms; a memory-cache hit is set
                // at once, so a page scrolled back to does not flash.
                if (loadedFrom != LoadedFrom.MEMORY_CACHE) {
                    super.display(bitmap, imageAware, loadedFrom);
                } else {
                    imageAware.setImageBitmap(bitmap);
                }
            }
        })
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .build();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_story_image, container, false);

        ImageView imageView = (ImageView) rootView.findViewById(R.id.story_image);
        if(mImgUrl != null) {
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setTag(mImgUrl);
        }

        imageLoader.displayImage(mImgUrl, imageView, options);

        return rootView;
    }
}
