/*
 * Base fragment that keeps the host context, the application object and the input method manager,
 * hides the soft keyboard once the activity is created, and reads and writes values in the
 * "myhouse" preferences file. onAttach must run before the preference helpers, which use the
 * stored context, and onCreate before onActivityCreated, which uses imm.
 */
package com.cyvaria.myhouse1.base.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;

import com.cyvaria.myhouse1.MyHouseApp;
import com.nostra13.universalimageloader.core.ImageLoader;

public class BaseFragment extends Fragment {
    protected InputMethodManager imm;
    protected ImageLoader imageLoader = ImageLoader.getInstance();
    protected Context context;
    protected MyHouseApp app;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // When the passed activity is null, getActivity() is used instead.
        if (activity != null) {
            this.context = activity;
        }
        else
            this.context = getActivity();

        // The cast holds only if the application class is MyHouseApp; app is set once and then
        // kept across later attaches.
        if (app == null)
            app = (MyHouseApp) this.context.getApplicationContext();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Flags of 0 hide the keyboard unconditionally; getView() must return a view here.
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    protected MyHouseApp getMyHouseApp() { //how to access app from any activity
        return ((MyHouseApp) getActivity().getApplicationContext());
    }

    /**
     * Expects o to be a Double; intValue truncates toward zero, so 3.9 gives 3 and -3.9 gives -3.
     */
    protected int toInt(Object o) {
        return ((Double) o).intValue();
    }


    //prefrences __________________________________________
    protected void setPrefString(String key, String value) {
        SharedPreferences prefs = context.getSharedPreferences("myhouse", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.commit();
    }

    protected String getPrefString(String key) {
        SharedPreferences prefs = context.getSharedPreferences("myhouse", Context.MODE_PRIVATE);
        // Returns an empty string when the key was never stored.
        return prefs.getString(key, "");
    }

    protected void setPrefBoolean(String key, boolean value) {
        SharedPreferences prefs = context.getSharedPreferences("myhouse", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    protected Boolean getPrefBoolean(String key) {
        SharedPreferences prefs = context.getSharedPreferences("myhouse", Context.MODE_PRIVATE);
        // Returns false when the key was never stored.
        return prefs.getBoolean(key, false);
    }
}
