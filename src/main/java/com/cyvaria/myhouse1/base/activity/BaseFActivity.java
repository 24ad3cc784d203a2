package com.cyvaria.myhouse1.base.activity;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.cyvaria.myhouse1.MyHouseApp;
import com.cyvaria.myhouse1.app.util.JSONParser;
import com.nostra13.universalimageloader.core.ImageLoader;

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
