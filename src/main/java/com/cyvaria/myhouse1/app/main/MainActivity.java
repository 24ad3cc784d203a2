/*
 * Hosts the app's main screen: a tab strip over a ViewPager of three section fragments, an
 * action-bar region spinner, and a search menu whose results reload the examples list. State is
 * shared through the `app` object. Its `pageId` and `fragId` fields track the visible page and
 * inner fragment, while `examples`, `selectedSido` and `selectedStore` carry search results and
 * filters that fragments read after `fragmentReplace`. Network loads run in AsyncTasks: each fills
 * `app` fields in the background, then swaps fragments or starts an activity on the UI thread.
 * Launch extras can open a post, an example or a story directly.
 */
package com.cyvaria.myhouse1.app.main;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.astuetz.PagerSlidingTabStrip;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.gson.internal.LinkedTreeMap;
import com.cyvaria.myhouse1.R;
import com.cyvaria.myhouse1.app.auth.SignInActivity;
import com.cyvaria.myhouse1.app.banner.BannerPopImageActivity;
import com.cyvaria.myhouse1.app.freeestimate.about.About;
import com.cyvaria.myhouse1.app.freeestimate.estimate.Estimate;
import com.cyvaria.myhouse1.app.freeestimate.example.Example;
import com.cyvaria.myhouse1.app.freeestimate.example.ExamplePopImageActivity;
import com.cyvaria.myhouse1.app.freeestimate.examples.Examples;
import com.cyvaria.myhouse1.app.freeestimate.frame.FreeEstimateFrameFragment;
import com.cyvaria.myhouse1.app.freeestimate.house.MyHouse;
import com.cyvaria.myhouse1.app.freeestimate.house.MyHousePopImageActivity;
import com.cyvaria.myhouse1.app.freeestimate.house.MyHousePopPictureActivity;
import com.cyvaria.myhouse1.app.freeestimate.mypage.MyPage;
import com.cyvaria.myhouse1.app.freeestimate.store.Store;
import com.cyvaria.myhouse1.app.story.stories.Stories;
import com.cyvaria.myhouse1.app.story.story.StoryActivity;
import com.cyvaria.myhouse1.app.sympathy.post.PostActivity;
import com.cyvaria.myhouse1.app.sympathy.posts.Posts;
import com.cyvaria.myhouse1.app.util.JSONParser;
import com.cyvaria.myhouse1.base.activity.BaseFActivity;
import com.cyvaria.myhouse1.base.fragment.BaseFragment;
import com.cyvaria.myhouse1.util.AnalyticsUtil;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainActivity extends BaseFActivity {

    /**
     * Set in onCreate so the anonymous page listener can pass this activity to the analytics call.
     */
    private MainActivity activity;

    private MainMenuPagerAdapter adapter;
    private PagerSlidingTabStrip tabs;
    private ViewPager pager;

    MenuItem menuItemMy;
    MenuItem menuItemSearch;
    int idx;
    private int innerFragmentId;
    /**
     * Request code for the filter activity; onActivityResult only acts on results carrying this
     * code.
     */
    public static final int OPEN_SEARCH_EXAMPLES = 1001;

    private static final String TAG = MainActivity.class.getName();

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate: " + String.format("pageId[%d], fragId[%d]", app.pageId, app.fragId));
        setContentView(R.layout.activity_main);
        activity = this;
        // Every fresh creation starts on the examples page, whatever pageId held before.
        app.pageId = app.EXAMPLES_VID; //default screen : Examples
        Log.d(TAG, "Default.onPageSelected: " + String.format("pageId[%d], fragId[%d]", app.pageId, app.fragId));

        // Fetches the Firebase instance token asynchronously. `app.gcmID` stays unset until this
        // succeeds, and on failure it is only logged.
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(@NonNull Task<InstanceIdResult> task) {
                        if (!task.isSuccessful()) {
                            Log.w(TAG, "getInstanceId failed", task.getException());
                            return;
                        }
                        app.gcmID = task.getResult().getToken();
                        Log.d(TAG, "getInstanceId: " + app.gcmID);
                    }
                });



        // Hide the permanent menu key flag so the overflow menu is always shown
        try {
            // Clears the framework's private permanent-menu-key flag through reflection. Any
            // failure, such as the field not existing on a platform version, is swallowed, and the
            // menu keeps its default behaviour.
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception ex) {
            // Ignore
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setLogo(R.drawable.header_logo_big);
        getSupportActionBar().setTitle("");

        getSupportActionBar().setElevation(0);

        LayoutInflater inflater = LayoutInflater.from(this);
        // The custom view is inflated without a parent, so the action bar applies its own layout
        // params when it attaches it.
        View customView = inflater.inflate(R.layout.customview_search, null);
        getSupportActionBar().setCustomView(customView);
        getSupportActionBar().setDisplayShowCustomEnabled(true);


        // The spinner's entries come from `app.sido`, and a position doubles as the `state_id`
        // sent to the server. Position 0 is the nationwide choice that the empty-result branches
        // fall back to.
        ArrayAdapter<String> sidoAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, app.sido);
        sidoSpinner = (Spinner) customView.findViewById(R.id.examples_spn_search);
        // Hidden until something else reveals it; selecting an item hides it again and brings back
        // the search menu item.
        sidoSpinner.setVisibility(View.INVISIBLE);
        sidoSpinner.setAdapter(sidoAdapter);
        sidoSpinner.setSelection(app.selectedSido);
        sidoSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                sidoSpinner.setVisibility(View.INVISIBLE);
                menuItemSearch.setVisible(true);

                // Choosing the region already selected returns before any network call, so repeat
                // selections don't reload the list.
                if (position == app.selectedSido)
                    return;
                searchExamples(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                sidoSpinner.setVisibility(View.INVISIBLE);
                menuItemSearch.setVisible(true);

            }

            // Region-only search. It always asks for page 1 of the examples and resets the store
            // filter to 0.
            private void searchExamples(int position) {
                new AsyncTask<String, Void, String>() {
                    List<Map<String, Object>> examples;
                    @Override
                    protected String doInBackground(String... params) {
                        String res = "success";
                        try {
                            JSONParser jsonParser = new JSONParser();
                            String param = "?page=1&state_id=" + position;
                            examples = jsonParser.getListObject(app.baseUrl + "api/v1/examples/" + param);
                        } catch (Exception e) {
                            res = "Error :" + e.getMessage();
                        }
                        return res;
                    }

                    @Override
                    protected void onPostExecute(String str) {

                        app.selectedStore = 0;
                        // On an empty result this variant stores the empty list itself and resets
                        // the region to 0. The outer searchExamples fetches the nationwide list
                        // instead.
                        if (examples.size() == 0) {
                            Toast.makeText(MainActivity.this, "해당 지역의 시공사례는 준비중입니다.", Toast.LENGTH_SHORT).show();
                            app.selectedSido = 0; //전국
                            app.examples = examples;
                            fragmentReplace(app.EXAMPLES_VID);
                        } else {
                            app.selectedSido = position;
                            app.examples = examples;
                            fragmentReplace(app.EXAMPLES_VID);
                        }

                    }
                }.execute(null, null, null);
            }
        });

        // Find tabs View by id
        tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        //find ViewPager View by id
        pager = (ViewPager) findViewById(R.id.pager);
        // Set an Adapter on the ViewPager
        adapter = new MainMenuPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(adapter);

        // Keeps up to three pages on each side of the current one alive, so switching tabs doesn't
        // tear down their fragments.
        pager.setOffscreenPageLimit(3);

        // Round White Margin - Set the Page Margin for ViewPager
        final int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
        pager.setPageMargin(pageMargin);

        // Add Tabs for MainMenu
        tabs.setShouldExpand(true);//to expand all available horizontal tab real estate
        // Must follow pager.setAdapter, because the strip builds its tabs from the adapter's count
        // and titles.
        tabs.setViewPager(pager);

        ViewPager.OnPageChangeListener pageOnChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }
            @Override
            public void onPageSelected(int position) {
                // Maps the tab position to a page id and sets menu visibility: search only on page
                // 0, the "my" item only on the last branch. The menu items are assigned in
                // onCreateOptionsMenu, so this expects the menu to exist by the first page change.
                if (position == 0) {
                    app.pageId = app.EXAMPLES_VID;
                    menuItemSearch.setVisible(true);
                    menuItemMy.setVisible(false);
                } else if (position == 1) {
                    app.pageId = app.STORIES_VID;
                    menuItemSearch.setVisible(false);
                    menuItemMy.setVisible(false);
                } else {
                    app.pageId = app.SYMPATHIES_VID;
                    menuItemSearch.setVisible(false);
                    menuItemMy.setVisible(true);
                }
                Log.d(TAG, "ViewPager.onPageSelected: " + String.format("pageId[%d], fragId[%d]", app.pageId, app.fragId));
                AnalyticsUtil.setCurrentScreenFragmentPageSelected(app, activity, app.pageId, app.fragId);
            }
            @Override
            public void onPageScrollStateChanged(int state) {

            }
        };
        // The listener goes on the tab strip rather than the pager, because the strip registers
        // itself as the pager's listener and forwards events on.
        tabs.setOnPageChangeListener(pageOnChangeListener);

        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            // Extras use a "type" of posts, examples or stories plus a string "id". A bundle
            // without "type" makes the comparisons below fail on null.
            String type = bundle.getString("type");
            String id = bundle.getString("id");

            if (type.equals("posts")) {
                loadPost(id);
            } else if (type.equals("examples")) {
                // For examples, the id is an index into the already loaded `app.examples`, e.g.
                // "3" opens the fourth entry. It must parse as an int and lie within the list.
                app.example = app.examples.get(Integer.parseInt(id));
                // The pager adds the estimate frame, which holds the inner container, on its
                // first layout; the example goes into it then, in place of the frame's list.
                app.fragId = app.EXAMPLES_VID;
                pager.post(new Runnable() {
                    public void run() {
                        fragmentReplace(app.EXAMPLE_VID);
                    }
                });
            } else if (type.equals("stories")) {
                loadStory(id);
            }

        }
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume: " + String.format("pageId[%d], fragId[%d]", app.pageId, app.fragId));
        super.onResume();


    }

    @Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed: " + String.format("pageId[%d], fragId[%d]", app.pageId, app.fragId));
        // Re-shows the estimate frame before anything else, since some inner fragments may have
        // hidden it.
        FreeEstimateFrameFragment.getInstance().setVisibility(View.VISIBLE);
        // One entry left means only the base fragment remains. Back then asks for confirmation
        // instead of popping, and exits on a second press.
        if (getSupportFragmentManager().getBackStackEntryCount() == 1) {

            // finishCnt is nonzero only while a countdown started by a previous press is still
            // running.
            if (finishCnt == 0) {
                Toast.makeText(this, "종료를 원하시면 다시 한 번 \"Back key\"를 눌러 주시기 바랍니다.", Toast.LENGTH_SHORT).show();
                startFinishCountdown();
            } else {
                // Resetting fragId before finishing keeps the next launch from starting with a
                // stale inner-fragment id.
                app.fragId = 0;
                finish();
            }
        } else {
            Log.d(TAG, "before super.onBackpressed: " + String.format("pageId[%d], fragId[%d]", app.pageId, app.fragId));
            // The back stack is popped only while the examples page is shown; on other pages this
            // branch just resyncs the frame and pager.
            if (app.pageId == app.EXAMPLES_VID)
                super.onBackPressed();
            Log.d(TAG, "after super.onBackpressed: " + String.format("pageId[%d], fragId[%d]", app.pageId, app.fragId));
            FreeEstimateFrameFragment.getInstance().setSelected(app.fragId);
            Log.d(TAG, "backBtn app.fragId: " + app.fragId);
            int pageNo = -1;

            // Uses whatever fragId holds after the pop: ids up to 4 select page 0, and larger ones
            // leave pageNo at -1 before it is passed to setCurrentItem.
            if (app.fragId <= 4)
                pageNo = 0;

            Log.d(TAG, "setPageNo: " + pageNo + ", app.fragId: " + app.fragId);
            pager.setCurrentItem(pageNo, true);
        }

    }

    /**
     * Written by the countdown thread and read on the UI thread in onBackPressed.
     */
    int finishCnt = 0;

    public void startFinishCountdown() {
        // Trace of the loop: 2 becomes 1 after one second, 0 after two, and -1 after three, which
        // ends it. A back press counts as the second one only while the value is 2 or 1, so
        // roughly within two seconds.
        finishCnt = 2; //횟수
        new Thread(new Runnable() {
            public void run() {
                // count down once per second until the second back press window closes
                while (finishCnt >= 0) {
                    try {
                        Thread.sleep(1000);
                        finishCnt--;
                    } catch (InterruptedException e) {
                        //nothing
                    }
                }
                // Restores the idle value so the next back press starts a fresh confirmation.
                finishCnt = 0;
            }
        }).start();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.freeestimate, menu);
        // Both menus inflate into the same Menu, so their items sit side by side. The two items
        // are cached for onPageSelected to toggle later.
        getMenuInflater().inflate(R.menu.sympathy, menu);
        menuItemSearch = menu.findItem(R.id.action_search);
        menuItemMy = menu.findItem(R.id.action_my);
        return true;
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Chooses which menu items show from the pager's current index, each time the menu is
        // prepared.
        int pageId = pager.getCurrentItem();
        if (pageId == 0) {
            ActionBar actionbar = getSupportActionBar();
            actionbar.setDisplayShowHomeEnabled(true);
            actionbar.setDisplayShowTitleEnabled(false);
            actionbar.setDisplayHomeAsUpEnabled(false);
            actionbar.setLogo(R.drawable.header_logo_big);
            menu.findItem(R.id.action_search).setVisible(true);
            menu.findItem(R.id.action_my).setVisible(false);
        } else if (pageId == 1) {
            ActionBar actionbar = getSupportActionBar();
            actionbar.setDisplayShowHomeEnabled(true);
            actionbar.setDisplayShowTitleEnabled(false);
            actionbar.setDisplayHomeAsUpEnabled(false);
            actionbar.setLogo(R.drawable.header_logo_big);
            // Only the page-1 branch recolours the tab indicator; the other pages leave whatever
            // colour was last set.
            tabs.setIndicatorColorResource(R.color.halfblack);
            menu.findItem(R.id.action_search).setVisible(false);
            menu.findItem(R.id.action_my).setVisible(true);

        } else if (pageId == 2) {
            menu.findItem(R.id.action_search).setVisible(false);
            menu.findItem(R.id.action_my).setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_my:
                openMy();
                break;
            case R.id.action_search:
                openSearch();
                break;
        }

        // Super is still called after handling, so the base activity also sees every selection.
        return super.onOptionsItemSelected(item);

    }

    private void openSearch() {
        Intent it = new Intent(this, FilterExamplesActivity.class);
        startActivityForResult(it, OPEN_SEARCH_EXAMPLES);
    }

    private void openMy() {
        Intent it = new Intent(this, SignInActivity.class);
        it.putExtra("type", "Settings");
        startActivity(it);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are dropped, leaving the current list and filters unchanged.
        if (resultCode != RESULT_OK) {
            return;
        }

        if (requestCode == OPEN_SEARCH_EXAMPLES) {
            // A missing extra defaults to 0, which this search treats as "no filter" for that
            // field.
            int stateId = data.getIntExtra("stateId", 0);
            int storeId = data.getIntExtra("storeId", 0);
            searchExamples(stateId, storeId);

        }

    }

    Spinner sidoSpinner;

    /**
     * Region-and-store search from the filter screen. It runs on a background thread, then writes
     * the results and filters to `app` and rebuilds the examples fragment.
     */
    private void searchExamples(int stateId, int storeId) {
        new AsyncTask<String, Void, String>() {
            List<Map<String, Object>> examples;
            List<Map<String, Object>> nationwide;

            @Override
            protected String doInBackground(String... params) {
                String res = "success";
                try {
                    JSONParser jsonParser = new JSONParser();
                    String param = "?page=1&state_id=" + stateId + "&store_id=" + storeId;
                    examples = jsonParser.getListObject(app.baseUrl + "api/v1/examples/" + param);
                    // A second request for the nationwide page 1 is made only when the filtered
                    // list is empty, so onPostExecute has a fallback list ready.
                    if (examples.size() == 0)
                        nationwide = jsonParser.getListObject(app.baseUrl + "api/v1/examples/?page=1&state_id=0");
                } catch (Exception e) {
                    res = "Error :" + e.getMessage();
                }
                return res;
            }

            @Override
            protected void onPostExecute(String str) {

                // An empty result shows the nationwide list in its place, and the region falls
                // back to 0 (nationwide). Otherwise stateId becomes the selected region.
                if (examples.size() == 0) {
                    Toast.makeText(MainActivity.this, "해당 지역의 시공사례는 준비중입니다.", Toast.LENGTH_SHORT).show();

                    app.selectedSido = 0; //전국
                    app.selectedStore = 0;
                    app.examples = nationwide;
                    fragmentReplace(app.EXAMPLES_VID);
                } else {
                    app.selectedSido = stateId;
                    app.selectedStore = storeId;
                    app.examples = examples;
                    fragmentReplace(app.EXAMPLES_VID);
                }

            }
        }.execute(null, null, null);
    }

    // Extend FragmentPagerAdapter
    public class MainMenuPagerAdapter extends FragmentPagerAdapter {
        /**
         * Titles come from a string-array resource, and its length also fixes how many pages the
         * pager has.
         */
        private final String TITLES[] = getResources().getStringArray(R.array.main_menu);

        public MainMenuPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return TITLES[position];
        }

        @Override
        public int getCount() {
            return TITLES.length;
        }

        @Override
        public Fragment getItem(int position) {
            Log.d(TAG, "Pager.getItem: " + position);
            // Pages reuse the fragments' shared instances; any index beyond 2 falls back to the
            // estimate frame.
            return (position == 0) ? FreeEstimateFrameFragment.getInstance() :
                    (position == 1) ? Stories.getInstance() :
                            (position == 2) ? Posts.getInstance() : FreeEstimateFrameFragment.getInstance();
        }

        public FreeEstimateFrameFragment getRegisteredFragment(int position) {
            return null;
        }
    }


    /**
     * Passes only an index and page count; the pop-up activity works out the images from those.
     */
    public void openExamplePopImage(int idx, int numPages) {
        Intent intent = new Intent(this, ExamplePopImageActivity.class);
        intent.putExtra("position", idx);
        intent.putExtra("numPages", numPages);
        startActivity(intent);
    }

    public void openMyHousePopImage(Map<String, Object> detailEstimateData, int numPages) {
        Intent intent = new Intent(this, MyHousePopImageActivity.class);
        // The cast selects Intent's Serializable overload, which Gson's LinkedTreeMap satisfies.
        // The map passed in must therefore really be a LinkedTreeMap, or the cast throws.
        intent.putExtra("detailEstimateData", (LinkedTreeMap) detailEstimateData);
        intent.putExtra("numPages", numPages);
        startActivity(intent);
    }

    public void openMyHousePopPicture(Map<String, Object> detailEstimateData, int numPages) {
        Intent intent = new Intent(this, MyHousePopPictureActivity.class);
        intent.putExtra("detailEstimateData", (LinkedTreeMap) detailEstimateData);
        intent.putExtra("numPages", numPages);
        startActivity(intent);
    }

    public void openBannerPopImage(int idx, int numPages) {
        Intent intent = new Intent(this, BannerPopImageActivity.class);
        intent.putExtra("position", idx);
        intent.putExtra("numPages", numPages);
        startActivity(intent);
    }

    /**
     * Records the new inner-fragment id, swaps the fragment into the container chosen by
     * getFragment, and adds the swap to the back stack so onBackPressed can pop it. Finally it
     * tells the frame which item to mark as selected.
     */
    public void fragmentReplace(int fragId) {
        app.fragId = fragId;
        Log.d(TAG, "fragmentReplace: " + String.format("pageId[%d], fragId[%d]", app.pageId, app.fragId));
        Map<String, Object> info = getFragment(fragId);
        // Unboxes the container id from the map. getFragment always stores an int there, 0 when no
        // branch matched.
        int containerId = (Integer) info.get("fragmentId");
        Fragment nextFragment = (Fragment) info.get("fragment");
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(containerId, nextFragment);
        ft.addToBackStack(null);
        ft.commit();
        FreeEstimateFrameFragment.getInstance().setSelected(fragId);
    }

    /**
     * Unlike fragmentReplace, this adds no back-stack entry and leaves `app.fragId` and the
     * frame's selection as they are.
     */
    public void firstReplace() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(app.EXAMPLES_VID, new Examples());
        ft.commit();
    }

    /**
     * Resolves a fragment id to a container view id and a fragment, returned under the keys
     * "fragmentId" and "fragment". The estimate-side ids also force the frame visible, except
     * MYHOUSE_VID, which leaves its visibility alone. An id matching no branch yields container 0
     * and a null fragment.
     */
    public Map<String, Object> getFragment(int fragId) {
        Map<String, Object> map = new HashMap<>();
        int id = 0;
        BaseFragment nextFragment = null;

        if (fragId == app.EXAMPLES_VID) {
            FreeEstimateFrameFragment.getInstance().setVisibility(View.VISIBLE);
            id = R.id.freeestimate_inner_fragment;
            nextFragment = new Examples();
        } else if (fragId == app.EXAMPLE_VID) {
            FreeEstimateFrameFragment.getInstance().setVisibility(View.VISIBLE);
            id = R.id.freeestimate_inner_fragment;
            nextFragment = new Example();
        }
        else if (fragId == app.HOUSE_VID) {
            FreeEstimateFrameFragment.getInstance().setVisibility(View.VISIBLE);
            id = R.id.freeestimate_inner_fragment;
            nextFragment = new Estimate();
        }
        else if (fragId == app.MYPAGE_VID) {
            FreeEstimateFrameFragment.getInstance().setVisibility(View.VISIBLE);
            id = R.id.freeestimate_inner_fragment;
            nextFragment = new MyPage();
        }
        else if (fragId == app.ABOUT_VID) {
            FreeEstimateFrameFragment.getInstance().setVisibility(View.VISIBLE);
            id = R.id.freeestimate_inner_fragment;
            nextFragment = new About();
        }
        else if (fragId == app.STORE_VID) {
            FreeEstimateFrameFragment.getInstance().setVisibility(View.VISIBLE);
            id = R.id.freeestimate_inner_fragment;
            nextFragment = new Store();
        }
        else if (fragId == app.MYHOUSE_VID) {
            id = R.id.freeestimate_inner_fragment;
            nextFragment = new MyHouse();
        }

        else if (fragId == app.SYMPATHIES_VID) {
            id = R.id.sympathy_inner_fragment;
            // The sympathies entry reuses the shared Posts instance; the other branches create a
            // new fragment each time.
            nextFragment = Posts.getInstance();
        } else if (fragId == app.SYMPATHY_VID) {
            nextFragment = new MyHouse();
        } else if (fragId == app.SYMPATHY_WRITE_VID) {
            nextFragment = new MyHouse();
        }


        map.put("fragmentId", id);
        map.put("fragment", nextFragment);

        return map;
    }

    private void loadPost(final String id) {
        new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... params) {
                String res = "success";
                JSONParser jsonParser = new JSONParser();
                // Fills in the ":id" placeholder of the post URL template. For example, a template
                // like posts/:id with id 42 becomes posts/42. The result goes into `app.sympathy`
                // from the background thread.
                app.sympathy = jsonParser.getMapObject(app.baseUrl + app.urlPost.replace(":id", id));
                return res;
            }

            @Override
            protected void onPostExecute(String str) {
                // Refreshes the pager first, then opens the post screen, which starts after the
                // background load has finished.
                adapter.notifyDataSetChanged();
                Intent it = new Intent(getApplicationContext(), PostActivity.class);
                startActivity(it);
            }
        }.execute(null, null, null);
    }

    private void loadStory(final String id) {
        new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... params) {
                String res = "success";
                JSONParser jsonParser = new JSONParser();
                // Same pattern as loadPost, but for stories: fills in ":id", stores the map in
                // `app.story`, then opens the story screen on the UI thread.
                app.story = jsonParser.getMapObject(app.baseUrl + app.urlStory.replace(":id", id));
                return res;
            }

            @Override
            protected void onPostExecute(String str) {
                adapter.notifyDataSetChanged();
                Intent it = new Intent(getApplicationContext(), StoryActivity.class);
                startActivity(it);
            }
        }.execute(null, null, null);
    }
}
