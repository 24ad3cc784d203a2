/*
 * Lets the user pick a list filter, either a store typed into an auto-complete field or a region
 * tapped in a grid, and hands the choice back to the calling activity as a result. Both paths go
 * through acceptFilter, which sets the result and finishes, and then log the choice to analytics.
 * Whichever filter is not chosen is returned as 0. The store names and region labels both come
 * from the shared app object.
 */
package com.cyvaria.myhouse1.app.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;

import com.cyvaria.myhouse1.R;
import com.cyvaria.myhouse1.base.activity.BaseFActivity;
import com.cyvaria.myhouse1.util.AnalyticsUtil;
import com.cyvaria.myhouse1.util.TypeUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Act as filter setting by letting the user pick a store by name or a region (sido).
 * When a store or region is chosen, return its id & finish this activity
 */
public class FilterExamplesActivity extends BaseFActivity {

    /**
     * Zero marks "no filter" in the returned extras and in the analytics event.
     */
    private static final int NO_STATE_ID = 0;
    private static final int NO_STORE_ID = 0;
    List<String> storeList;
    AutoCompleteTextView autoCompleteTextView;
    ImageView btnFilterByStoreName;
    GridView sidoGrid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_filter_examples);

		setActionBar();
        filterByStoreName();
        filterBySido();

        AnalyticsUtil.setCurrentScreenActivityFilterExamples(app, this);
	}

    private void filterByStoreName() {
        // Names are collected in app.stores order, so each dropdown entry matches the store map it
        // came from.
        storeList = new ArrayList<>();
        for(Map<String, Object> map : app.stores)
            storeList.add((String)map.get("name"));

        autoCompleteTextView = (AutoCompleteTextView) findViewById(R.id.autoCompleteTextView);
        autoCompleteTextView.setAdapter(new ArrayAdapter<>(this,android.R.layout.simple_dropdown_item_1line, storeList));

        btnFilterByStoreName = (ImageView) findViewById(R.id.examples_btn_filter);
        btnFilterByStoreName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The typed text must equal a store name exactly and case-sensitively; the first
                // matching store wins.
                String text = autoCompleteTextView.getText().toString();
                int storeId = NO_STORE_ID;
                for(Map<String, Object> map : app.stores) {
                    if (text.equals((String) map.get("name"))) {
                        storeId = TypeUtil.toInt(map.get("id"));
                        break;
                    }
                }

                // If nothing matched, storeId stays 0 and the activity still returns RESULT_OK, so
                // the caller gets "no filter".
                acceptFilter(NO_STATE_ID, storeId);
                // finish() only schedules the close, so this logging call still runs.
                logEventFilterExamples(NO_STATE_ID, storeId, text);
            }
        });
    }

    private void filterBySido() {
        sidoGrid = (GridView) findViewById(R.id.sidoGrid);
        sidoGrid.setAdapter(new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, app.sido));
        // Highlights the region chosen before, kept in app.selectedSido.
        sidoGrid.setSelection(app.selectedSido);
        sidoGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The grid position is used as the state id and indexes app.sido. Position 0 is
                // equal to NO_STATE_ID.
                acceptFilter(position, NO_STORE_ID);
                logEventFilterExamples(position, NO_STORE_ID, null);
            }
        });
    }

    private void acceptFilter(int stateId, int storeId) {
        Intent i = new Intent();
        i.putExtra("stateId", stateId); // 시 필터
        i.putExtra("storeId", storeId); // 매장명 필터
        // The result must be set before finish() so the caller receives it.
        setResult(Activity.RESULT_OK, i);
        finish();
    }

    private void logEventFilterExamples(int stateId, int storeId, String name) {
        String sido = null;
        // For position 0 the region name is not looked up, so sido stays null. A store pick also
        // passes 0 here and leaves it null.
        if (stateId != NO_STATE_ID)
            sido = app.sido[stateId];
        AnalyticsUtil.logEventFilterExamples(app, stateId, sido, storeId, name);
    }

	private void setActionBar() {
		ActionBar ab = getSupportActionBar();
		ab.setDisplayShowHomeEnabled(false); // No Action Bar Icon
		ab.setDisplayShowTitleEnabled(false); // No title
		ab.setDisplayHomeAsUpEnabled(false);

		LayoutInflater inflator = LayoutInflater.from(this);
		// This custom layout replaces the hidden icon and title. It only shows once custom display
		// is enabled below.
		View v = inflator.inflate(R.layout.actionbar_settings_activity, null);

		// 1) Left Button
		ImageButton ibLeft = (ImageButton) v.findViewById(R.id.cab_ib_left);
		ibLeft.setImageResource(R.drawable.header_icon_back);
		ibLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		ab.setCustomView(v);
		ab.setDisplayShowCustomEnabled(true);
	}
}
