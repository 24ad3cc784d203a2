/*
 * Fragment that displays one picture of the post held in app.sympathy. create stores the picture
 * index and a total count as arguments. onCreate reads the index, walks the pictures list down to
 * the photo's relative url and prefixes baseUrl. onCreateView then loads that address into a
 * center-cropped ImageView. app.sympathy must already contain the pictures list when onCreate
 * runs.
 */
package com.cyvaria.myhouse1.app.sympathy.post;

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

public class PostImage extends BaseFragment {
    /**
     * page is a zero-based index into the pictures list; pages is the count passed to create.
     */
    private int page, pages;

    private String mImgUrl;

    private DisplayImageOptions options;

    public static PostImage create(int pageNumber, int pages) {

        PostImage fragment = new PostImage();
        Bundle args = new Bundle();
        args.putInt("page", pageNumber);
        args.putInt("pages", pages);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Android recreates fragments through this no-argument constructor and restores the arguments
     * Bundle, which is why create passes its values as arguments.
     */
    public PostImage() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments both fall back to 1, so the second picture in the list is shown.
        page = getArguments() != null ? getArguments().getInt("page") : 1;
        pages = getArguments() != null ? getArguments().getInt("pages") : 1;

        List<Map<String, Object>> pictures = (List<Map<String,Object>>) app.sympathy.get("pictures");
        // For example, create(2, 5) reads pictures.get(2), the third picture.
        Map<String, Object> picture = pictures.get(page);
        Map<String, Object> photos = (Map<String, Object>) picture.get("photo");
        Map<String, Object> photo = (Map<String, Object>) photos.get("photo");

        mImgUrl = app.baseUrl + (String)photo.get("url");

        options = new DisplayImageOptions.Builder()
                .resetViewBeforeLoading(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .displayer(new FadeInBitmapDisplayer(1000) {
                    @Override
                    public void display(Bitmap bitmap, ImageAware imageAware, LoadedFrom loadedFrom) {
                        // Images still in the memory cache, as when a page is shown again, are set
                        // at once; others fade in over 1000 ms.
                        if(loadedFrom != LoadedFrom.MEMORY_CACHE) {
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
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_post_image, container, false);
        ImageView img = (ImageView) rootView.findViewById(R.id.post_image);

        if(mImgUrl != null) {
            img.setScaleType(ImageView.ScaleType.CENTER_CROP);
            img.setTag(mImgUrl);
        }

        imageLoader.displayImage(mImgUrl, img, options);

        return rootView;
    }
}
