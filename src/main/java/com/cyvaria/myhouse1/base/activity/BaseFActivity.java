package com.cyvaria.myhouse1.base.activity;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.cyvaria.myhouse1.MyHouseApp;
import com.cyvaria.myhouse1.app.util.JSONParser;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

public class BaseFActivity extends AppCompatActivity {
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	protected JSONParser jParser = new JSONParser();
    protected MyHouseApp app;
	
	/**
	 * Returns the same object that onCreate stores in app, but also works before onCreate has run.
	 */
	protected MyHouseApp getMyHouseApp() { //how to access app from any activity
		return ((MyHouseApp) this.getApplication());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app =((MyHouseApp) this.getApplication());
		jParser = new JSONParser();
	}


	/**
	 * The ContentResolver opens content: and file: addresses only. A web image is loaded off the
	 * main thread by the image loader, which keeps a file of it, and handed to onWebImage with
	 * that file's address, so the upload reads it as any other picture. False for other addresses.
	 */
	protected boolean loadWebImage(Uri uri) {
		if (!uri.toString().startsWith("http"))
			return false;
		imageLoader.loadImage(uri.toString(), new ImageSize(200, 200), new DisplayImageOptions.Builder().cacheOnDisk(true).build(), new SimpleImageLoadingListener() {
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				onWebImage(loadedImage, Uri.fromFile(imageLoader.getDiskCache().get(imageUri)));
			}
		});
		return true;
	}

	protected void onWebImage(Bitmap image, Uri file) {
	}


	//prefrences
	protected void setPrefString(String key, String value) {
		// All preference helpers use the "myhouse" file, which BaseFragment also uses, so keys are
		// shared. commit() writes synchronously.
		SharedPreferences prefs = this.getSharedPreferences("myhouse", MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(key, value);
		editor.commit();
	}

	protected String getPrefString(String key) {
		SharedPreferences prefs = this.getSharedPreferences("myhouse", MODE_PRIVATE);
		// A missing key reads as "", the same as a stored empty string.
		return prefs.getString(key, "");
	}

	protected void setPrefBoolean(String key, boolean value) {
		SharedPreferences prefs = this.getSharedPreferences("myhouse", MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}

	protected Boolean getPrefBoolean(String key) {
		SharedPreferences prefs = this.getSharedPreferences("myhouse", MODE_PRIVATE);
		// A missing key reads as false.
		return prefs.getBoolean(key, false);
	}

}
