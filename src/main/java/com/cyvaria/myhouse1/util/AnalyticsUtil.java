/*
 * Reports app usage to Firebase Analytics. The log methods turn a detail map into an event bundle,
 * and the setCurrentScreen methods turn the same data into screen names. Most maps come from the
 * shared MyHouseApp instance (example, store, estimate, story, sympathy); the ad map is passed in.
 * Every call that reaches Firebase goes through logEvent, logEventSubmitEstimate,
 * setCurrentScreenActivity or setCurrentScreenFragment, and each of these does nothing unless the
 * app-data flag "ANALYTICS_ON" is true; the Log.d lines in the public event methods run either
 * way. Fragment screens are checked against app.pageId and app.fragId, so these must already name
 * the visible page and fragment, and the map a method reads must be set on the app first, since it
 * is used without null checks.
 */
package com.cyvaria.myhouse1.util;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.cyvaria.myhouse1.MyHouseApp;

import java.util.Map;

public class AnalyticsUtil {
    /**
     * The class's canonical name serves as the log tag for every Log.d here.
     */
    final static private String TAG = AnalyticsUtil.class.getCanonicalName();

    /**
     * These labels are sent as the FirebaseAnalytics ITEM_CATEGORY, one per content type, so view
     * events can be grouped by kind; the two filter labels tell a store search from a region
     * search.
     */
    final static private String ITEM_CATEGORY_EXAMPLE = "시공사례";
    final static private String ITEM_CATEGORY_STORE = "시공업체";
    final static private String ITEM_CATEGORY_STORY = "스토리";
    final static private String ITEM_CATEGORY_POST = "포스트";
    final static private String ITEM_CATEGORY_AD = "광고";
    final static private String ITEM_CATEGORY_FILTER_EXAMPLES_BY_STORE = "시공사례 업체 검색";
    final static private String ITEM_CATEGORY_FILTER_EXAMPLES_BY_REGION = "시공사례 지역 검색";

    /**
     * The store filter takes precedence: any nonzero storeId reports a store search and drops
     * stateId and stateName. For example, storeId 0 with stateId 3 gives the region category and
     * state_id "3", while storeId 5 with stateId 3 sends only store_id "5". Ids go out as decimal
     * strings.
     */
    public static void logEventFilterExamples(MyHouseApp app, int stateId, String stateName,
                                              int storeId, String storeName) {
        Log.d(TAG, "analytics:logevent:filterexamples");

        Bundle bundle = new Bundle();

        // analytics_item_category: 시공사례, 시공업체, 스토리, 포스트, 광고,
        // 시공사례 지역 검색, 시공사례 업체 검색
        if (storeId != 0) {
            bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, ITEM_CATEGORY_FILTER_EXAMPLES_BY_STORE);
            bundle.putString("store_id", String.valueOf(storeId));
            bundle.putString("store_name", storeName);
        } else {
            bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, ITEM_CATEGORY_FILTER_EXAMPLES_BY_REGION);
            bundle.putString("state_id", String.valueOf(stateId));
            bundle.putString("state_name", stateName);
        }

        // Both branches share the event name "filter_examples"; only the category and the id and
        // name keys differ.
        logEvent(app, "filter_examples", bundle);
    }

    public static void logEventExample(MyHouseApp app) {
        // This line logs even when analytics is off, and app.example must be non-null because the
        // get calls below dereference it.
        Log.d(TAG, "analytics:logevent:example:" + app.example);

        Bundle bundle = new Bundle();

        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, ITEM_CATEGORY_EXAMPLE); // analytics_item_category
        // The id may be a Double or an Integer; TypeUtil.toInt truncates a Double, so 42.0 becomes
        // "42", and a missing key or any other type becomes "0".
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, String.valueOf(TypeUtil.toInt(app.example.get("id")))); // analytics_item_id
        // The cast passes null through but throws ClassCastException if the map holds a non-String
        // value; the same holds for the other casts below.
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, (String) app.example.get("title")); // analytics_item_name

        bundle.putString("state_name", (String) app.example.get("state_name")); // 지역1
        bundle.putString("city_name", (String) app.example.get("city_name")); // 지역2

        bundle.putString("space_type_name", (String) app.example.get("space_type_name")); // 공간타입
        bundle.putString("space_category_name", (String) app.example.get("space_category_name")); // 공간카테고리

        // store_id is converted the same way as the item id, so an example with no store_id value
        // reports "0".
        bundle.putString("store_id", String.valueOf(TypeUtil.toInt(app.example.get("store_id"))));
        bundle.putString("store_name", (String) app.example.get("store_name"));

        logEvent(app, "view_example", bundle);
    }

    /**
     * Builds the same bundle as logEventExample, then copies the example's own store_id and
     * store_name into the referred_store keys, so the referred store is always the example's
     * store. The event name stays "view_example", so the two cases differ only by these extra
     * keys.
     */
    public static void logEventStoreExample(MyHouseApp app) {
        Log.d(TAG, "analytics:logevent:store:example:" + app.example);

        Bundle bundle = new Bundle();

        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, ITEM_CATEGORY_EXAMPLE); // analytics_item_category
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, String.valueOf(TypeUtil.toInt(app.example.get("id")))); // analytics_item_id
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, (String) app.example.get("title")); // analytics_item_name

        bundle.putString("state_name", (String) app.example.get("state_name")); // 지역1
        bundle.putString("city_name", (String) app.example.get("city_name")); // 지역2

        bundle.putString("space_type_name", (String) app.example.get("space_type_name")); // 공간타입
        bundle.putString("space_category_name", (String) app.example.get("space_category_name")); // 공간카테고리

        bundle.putString("store_id", String.valueOf(TypeUtil.toInt(app.example.get("store_id"))));
        bundle.putString("store_name", (String) app.example.get("store_name"));

        // 위 이벤트에 다음 2가지 추가
        bundle.putString("referred_store_id", String.valueOf(TypeUtil.toInt(app.example.get("store_id"))));
        bundle.putString("referred_store_name", (String) app.example.get("store_name"));

        logEvent(app, "view_example", bundle);
    }

    /**
     * Reads both app.store and app.example, neither null-checked. The referred_example keys
     * describe whatever example app.example holds at the time of the call.
     */
    public static void logEventStore(MyHouseApp app) {
        Log.d(TAG, "analytics:logevent:store:" + app.store);
        Log.d(TAG, "analytics:logevent:referred_example:" + app.example);

        Bundle bundle = new Bundle();

        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, ITEM_CATEGORY_STORE); // analytics_item_category
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, String.valueOf(TypeUtil.toInt(app.store.get("id")))); // analytics_item_id
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, (String) app.store.get("name")); // analytics_item_name
        bundle.putString("state_name", (String) app.store.get("state_name")); // 지역1
        bundle.putString("city_name", (String) app.store.get("city_name")); // 지역2

        // 위 항목에 추가
        bundle.putString("referred_example_id", String.valueOf(TypeUtil.toInt(app.example.get("id"))));
        bundle.putString("referred_example_name", (String) app.example.get("title"));

        logEvent(app, "view_store", bundle);
    }

    /**
     * Sends no item category or id, only region and building type; the estimate map's
     * "building_type" value goes out under the key building_type_name.
     */
    public static void logEventEstimate(MyHouseApp app) {
        Log.d(TAG, "analytics:logevent:estimate:" + app.estimate);

        Bundle bundle = new Bundle();

        // 지역1, 지역2, 빌딩유형 정보를 전달
        bundle.putString("state_name", (String) app.estimate.get("state_name"));
        bundle.putString("city_name", (String) app.estimate.get("city_name"));
        bundle.putString("building_type_name", (String) app.estimate.get("building_type"));

        // Goes through logEventSubmitEstimate rather than logEvent, so the formatted region line
        // is logged only when analytics is on and the event is named "submit_estimate".
        logEventSubmitEstimate(app, bundle);
    }

    public static void logEventStory(MyHouseApp app) {
        Log.d(TAG, "analytics:logevent:story:" + app.story);

        Bundle bundle = new Bundle();

        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, ITEM_CATEGORY_STORY); // analytics_item_category
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, String.valueOf(TypeUtil.toInt(app.story.get("id")))); // analytics_item_id
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, (String) app.story.get("title")); // analytics_item_name

        logEvent(app, "view_story", bundle);
    }

    /**
     * Post data comes from app.sympathy and is sent under the post category as "view_post".
     */
    public static void logEventPost(MyHouseApp app) {
        Log.d(TAG, "analytics:logevent:post:" + app.sympathy);

        Bundle bundle = new Bundle();

        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, ITEM_CATEGORY_POST); // analytics_item_category
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, String.valueOf(TypeUtil.toInt(app.sympathy.get("id")))); // analytics_item_id
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, (String) app.sympathy.get("title")); // analytics_item_name

        logEvent(app, "view_post", bundle);
    }

    /**
     * The ad map comes from the caller rather than from the app; its banner_type_name is reported
     * as ad_category_name.
     */
    public static void logEventAd(MyHouseApp app, Map<String, Object> ad) {
        Log.d(TAG, "analytics:logevent:ad:" + ad);

        Bundle bundle = new Bundle();

        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, ITEM_CATEGORY_AD); // analytics_item_category
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, String.valueOf(TypeUtil.toInt(ad.get("id")))); // analytics_item_id
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, (String) ad.get("title")); // analytics_item_name
        bundle.putString("ad_category_name", (String) ad.get("banner_type_name")); // 광고배너유형

        logEvent(app, "view_ad", bundle);
    }

    /**
     * Each activity wrapper passes either a fixed label or a label followed by the current item's
     * title; a missing title is joined in as the text "null".
     */
    public static void setCurrentScreenActivityAdvertise(MyHouseApp app, Activity activity) {
        setCurrentScreenActivity(app, activity, "앱 실행 광고 화면");
    }

    public static void setCurrentScreenActivityStory(MyHouseApp app, Activity activity) {
        setCurrentScreenActivity(app, activity, "스토리 상세 - " + app.story.get("title"));
    }

    public static void setCurrentScreenActivityEmotions(MyHouseApp app, Activity activity) {
        setCurrentScreenActivity(app, activity, "스토리 표정 목록");
    }

    /**
     * Uses the story map passed in rather than app.story, so the screen names the story being
     * edited.
     */
    public static void setCurrentScreenActivityStoryModify(MyHouseApp app, Activity activity,
                                                           Map<String, Object> story) {
        setCurrentScreenActivity(app, activity, "스토리 수정 - " + story.get("title"));
    }

    public static void setCurrentScreenActivityPost(MyHouseApp app, Activity activity) {
        setCurrentScreenActivity(app, activity, "포스트 상세 - " + app.sympathy.get("title"));
    }

    public static void setCurrentScreenActivityPostEmotions(MyHouseApp app, Activity activity) {
        setCurrentScreenActivity(app, activity, "포스트 표정 목록");
    }

    public static void setCurrentScreenActivityPostWrite(MyHouseApp app, Activity activity) {
        setCurrentScreenActivity(app, activity, "포스트 등록");
    }

    public static void setCurrentScreenActivityPostModify(MyHouseApp app, Activity activity,
                                                          Map<String, Object> sympathy) {
        setCurrentScreenActivity(app, activity, "포스트 수정 - " + sympathy.get("title"));
    }

    public static void setCurrentScreenActivityNotice(MyHouseApp app, Activity activity) {
        setCurrentScreenActivity(app, activity, "공지 상세 - " + app.notice.get("title"));
    }

    public static void setCurrentScreenActivityFilterExamples(MyHouseApp app, Activity activity) {
        setCurrentScreenActivity(app, activity, "시공사례 검색");
    }

    /**
     * Each detail-fragment wrapper passes EXAMPLES_VID as pageVid and its own fragment id. Because
     * setCurrentScreenFragment's second branch compares app.pageId with pageVid, these wrappers
     * report whenever app.pageId is EXAMPLES_VID, whatever app.fragId holds.
     */
    public static void setCurrentScreenFragmentExample(MyHouseApp app, Activity activity,
                                                       Fragment fragment) {
        setCurrentScreenFragment(app, activity, "시공사례 상세 - " + app.example.get("title") +
                " [" + app.example.get("store_name") + "]", app.EXAMPLES_VID, app.EXAMPLE_VID);
    }

    public static void setCurrentScreenFragmentStore(MyHouseApp app, Activity activity,
                                                    Fragment fragment) {
        setCurrentScreenFragment(app, activity, "시공업체 상세 - " + app.store.get("name"),
                app.EXAMPLES_VID, app.STORE_VID);
    }

    public static void setCurrentScreenFragmentEstimate(MyHouseApp app, Activity activity,
                                                       Fragment fragment) {
        setCurrentScreenFragment(app, activity, "견적요청", app.EXAMPLES_VID, app.HOUSE_VID);
    }

    public static void setCurrentScreenFragmentMyPage(MyHouseApp app, Activity activity,
                                                      Fragment fragment) {
        setCurrentScreenFragment(app, activity, "마이페이지", app.EXAMPLES_VID, app.MYPAGE_VID);
    }

    public static void setCurrentScreenFragmentMyHouse(MyHouseApp app, Activity activity,
                                                       Fragment fragment, String region1, String region2, String buildingType) {
        // For example, region1 "A", region2 "B" and buildingType "C" give a label ending in "A B
        // [C]".
        setCurrentScreenFragment(app, activity, "견적요청 상세 - " + region1 + " " + region2 +
                " [" + buildingType + "]", app.EXAMPLES_VID, app.MYHOUSE_VID);
    }

    public static void setCurrentScreenFragmentAbout(MyHouseApp app, Activity activity, Fragment fragment) {
        setCurrentScreenFragment(app, activity, "공간의힘 소개", app.EXAMPLES_VID, app.ABOUT_VID);
    }

    /**
     * On the EXAMPLES_VID page this dispatches on app.fragId, not on fragVid. While the list shows
     * (app.fragId is EXAMPLES_VID) the list is reported; another app.fragId that matches none of
     * the listed ids reports nothing.
     */
    public static void setCurrentScreenFragmentPageSelected(MyHouseApp app, Activity activity,
                                                            int pageVid, int fragVid) {
        // This branch applies when the examples page is selected while a detail fragment sits on
        // it; that fragment's screen is reported instead of the list, and pageVid and fragVid are
        // not passed on.
        if (app.EXAMPLES_VID == pageVid && app.EXAMPLES_VID != app.fragId) {
            if (app.EXAMPLE_VID == app.fragId) {
                setCurrentScreenFragmentExample(app, activity, null);
            } else if (app.STORE_VID == app.fragId) {
                setCurrentScreenFragmentStore(app, activity, null);
            } else if (app.HOUSE_VID == app.fragId) {
                setCurrentScreenFragmentEstimate(app, activity, null);
            } else if (app.MYPAGE_VID == app.fragId) {
                setCurrentScreenFragmentMyPage(app, activity, null);
            } else if (app.ABOUT_VID == app.fragId) {
                setCurrentScreenFragmentAbout(app, activity, null);
            }
        } else if (app.EXAMPLES_VID == pageVid) {
            // The examples list, stories and posts are reported with the caller's pageVid and
            // fragVid; a pageVid that matches none of these three pages reports nothing.
            setCurrentScreenFragmentExamples(app, activity, null, pageVid, fragVid);
        } else if (app.STORIES_VID == pageVid) {
            setCurrentScreenFragmentStories(app, activity, null, pageVid, fragVid);
        } else if (app.SYMPATHIES_VID == pageVid) {
            setCurrentScreenFragmentPosts(app, activity, null, pageVid, fragVid);
        }
    }

    public static void setCurrentScreenFragmentExamples(MyHouseApp app, Activity activity,
                                                        Fragment fragment, int pageVid, int fragVid) {
        setCurrentScreenFragment(app, activity, "시공사례 목록", pageVid, fragVid);
    }

    public static void setCurrentScreenFragmentStories(MyHouseApp app, Activity activity,
                                                       Fragment fragment, int pageVid, int fragVid) {
        setCurrentScreenFragment(app, activity, "스토리 목록", pageVid, fragVid);
    }

    public static void setCurrentScreenFragmentPosts(MyHouseApp app, Activity activity,
                                                     Fragment fragment, int pageVid, int fragVid) {
        setCurrentScreenFragment(app, activity, "포스트 목록", pageVid, fragVid);
    }

    /**
     * Activity screens are reported without checking pageId or fragId, which are logged only for
     * debugging. The null class override leaves Firebase to record the activity's own class name.
     */
    public static void setCurrentScreenActivity(MyHouseApp app, Activity activity, String screenName) {
        if (MyHouseApp.getAppDataForBool("ANALYTICS_ON")) {
            Log.d(TAG, "setCurrentScreenActivity: " +
                    String.format("pageId[%d], fragId[%d]", app.pageId, app.fragId));
            Log.d(TAG, screenName(screenName));
            app.getFirebaseAnalytics().setCurrentScreen(activity, screenName, null);
        }
    }

    private static void setCurrentScreenFragment(MyHouseApp app, Activity activity, String screenName,
                                                 int pageVid, int fragVid) {
        if (MyHouseApp.getAppDataForBool("ANALYTICS_ON")) {
            Log.d(TAG, "setCurrentScreenFragment: " +
                    String.format("pageId[%d], fragId[%d]", app.pageId, app.fragId));
            // There are two ways to report. The first matches when app.pageId is EXAMPLES_VID and
            // app.fragId equals fragVid. The second matches when app.pageId equals pageVid. For
            // example, pageId STORIES_VID with pageVid STORIES_VID reports through the second
            // branch.
            if (app.EXAMPLES_VID == app.pageId && app.fragId == fragVid) {
                Log.d(TAG, screenName(screenName));
                app.getFirebaseAnalytics().setCurrentScreen(activity, screenName, null);
            } else if (app.pageId == pageVid) {
                Log.d(TAG, screenName(screenName));
                app.getFirebaseAnalytics().setCurrentScreen(activity, screenName, null);
            }
        }
    }

    /**
     * The caller builds the bundle whether or not analytics is on; only the Firebase call is
     * skipped.
     */
    private static void logEvent(MyHouseApp app, String eventName, Bundle bundle) {
        if (MyHouseApp.getAppDataForBool("ANALYTICS_ON")) {
            app.getFirebaseAnalytics().logEvent(eventName, bundle);
        }
    }

    /**
     * Differs from logEvent only in logging the region and building type before sending the fixed
     * event "submit_estimate".
     */
    private static void logEventSubmitEstimate(MyHouseApp app, Bundle bundle) {
        if (MyHouseApp.getAppDataForBool("ANALYTICS_ON")) {
            Log.d(TAG, "logEventSubmitEstimate: " +
                    String.format("%s %s [%s]",
                            bundle.getString("state_name"), bundle.getString("city_name"),
                            bundle.getString("building_type_name")));

            app.getFirebaseAnalytics().logEvent("submit_estimate", bundle);
        }
    }

    /**
     * Prefixes the name with its length padded to two digits: a 9-character name gives
     * "screenName:09:" followed by the name, and a name of 100 or more characters prints all its
     * digits.
     */
    private static String screenName(String screenName) {
        return String.format("screenName:%02d:%s", screenName.length(), screenName);
    }
}
