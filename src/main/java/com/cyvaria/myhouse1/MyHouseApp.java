/*
 * Application subclass that sets up process-wide state once at startup and holds it for the rest
 * of the app. onCreate sets the singleton, builds the server base URLs from a string resource,
 * configures the image loader and the Kakao SDK, loads the region list, applies the stored
 * analytics opt-out and loads two typefaces. Screens reach this state through getApplication() and
 * the public fields. The static preference helpers all read or write the shared `pref` field.
 * Because `pref` is only assigned in onCreate, those helpers work only after onCreate has run.
 */
package com.cyvaria.myhouse1;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.kakao.auth.ApprovalType;
import com.kakao.auth.AuthType;
import com.kakao.auth.IApplicationConfig;
import com.kakao.auth.ISessionConfig;
import com.kakao.auth.KakaoAdapter;
import com.kakao.auth.KakaoSDK;
import com.cyvaria.myhouse1.app.model.Result;
import com.cyvaria.myhouse1.util.UiUtils;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Many public fields are plain mutable state with no synchronisation, so any screen can read or
 * overwrite them.
 */
public class MyHouseApp extends Application {

    /**
     * Set in onCreate and cleared in onTerminate. Declared volatile so a thread other than the one
     * that ran onCreate still sees the assigned instance.
     */
    private static volatile MyHouseApp instance = null;
    private FirebaseAnalytics mFirebaseAnalytics;

    public String gcmID;
    public int fragId;
    public int pageId;
    public int storeID;
    public boolean backPressed = false;
    public int myPageSelect;
    public int selectedSido = 0;
    public int selectedStore = 0;
    public String[] sido;
    public String domain, baseUrl, httpsUrl, baseUrlDomain, httpsUrlDomain;
    public String fbUrl;

    /**
     * Static, but only assigned in onCreate. Every static get/set helper below dereferences it, so
     * calling them before onCreate throws a NullPointerException.
     */
    public static SharedPreferences pref;
    public static final String PREF_NAME = "myhouse";

    // 분석툴사용
    public static final String ANALYTICS_ON = "ANALYTICS_ON";
    public int analyticsTaps1;
    public int analyticsTaps2;
    public int analyticsTaps3;


    public static String memberAuthToken;

    public static final String MEMBER_AUTH_TOKEN = "member_auth_token";
    public static final String MEMBER_EMAIL = "member_email";
    public static final String MEMBER_PASSWORD = "member_password";
    public static final String MEMBER_REMEMBER_ME = "member_remember_me";

    /**
     * Either typeface stays null if initializeTypeface fails, so code that uses these fields has
     * to allow for null.
     */
    public static Typeface NanumGothicBold;
    public static Typeface NanumGothic;

    @Override
    public void onCreate() {
        super.onCreate();

        // Assigned before the SDKs are set up, because the Kakao adapter's application config
        // returns getApplication(), and that method throws while this field is null.
        instance = this;

        domain = getString(R.string.gonghim_domain);

        baseUrl = "http://" + domain + "/";
        baseUrlDomain = "http://" + domain + "/";
        httpsUrl = "https://" + domain + "/";
        httpsUrlDomain = "https://" + domain + "/";

        // UIL 초기화
        initImageLoader(getApplicationContext());

        // 카카오 SDK 초기화
        KakaoSDK.init(new KakaoSDKAdapter());

        //facebook pages
        fbUrl = "http://" + getResources().getString(R.string.fb_url) + "/";

        // Replaces entry 0 of the loaded region array with a fixed label. The array resource
        // therefore needs at least one element, or this throws ArrayIndexOutOfBoundsException.
        sido = getResources().getStringArray(R.array.add1);
        sido[0] = "전체";

        // 분석 툴
        pref = getSharedPreferences("pref", 0);
        // On first launch the key is absent, so analytics is stored as on. On later launches the
        // stored choice is left as it is.
        if (!isAppData(ANALYTICS_ON))
            setAppDataToBoolean(ANALYTICS_ON, true);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // Collection is only switched off here when the stored flag is false. When it is true
        // nothing is called, and the library's own default applies.
        if (getAppDataForBool(ANALYTICS_ON) == false)
            mFirebaseAnalytics.setAnalyticsCollectionEnabled(false);

        // 폰트 /////////////////
        NanumGothicBold = initializeTypeface("fonts/NanumGothicBold.ttf");
        NanumGothic = initializeTypeface("fonts/NanumGothic.ttf");
        // 폰트 /////////////////
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // After this, getApplication() throws until onCreate runs again.
        instance = null;
    }

    /**
     * Gives global access to the single instance. It fails fast with IllegalStateException when
     * called before onCreate or after onTerminate.
     */
    public static MyHouseApp getApplication() {
        if (instance == null)
            throw new IllegalStateException("this application does not");
        return instance;
    }

    /**
     * Synchronized, so concurrent first calls still create the analytics instance only once.
     */
    public synchronized FirebaseAnalytics getFirebaseAnalytics()
    {
        if (mFirebaseAnalytics == null) {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
            return mFirebaseAnalytics;
        }
        else
            return mFirebaseAnalytics;
    }

    /**
     * Changes only the live analytics setting. onCreate reads the ANALYTICS_ON preference, so a
     * choice must also be stored with setAppDataToBoolean to survive a restart.
     */
    public void setAnalyticsCollectionEnabled(boolean state)
    {
        mFirebaseAnalytics.setAnalyticsCollectionEnabled(state);
    }


    /**
     * Above API 8 the font comes from assets, and any exception there makes the method return
     * null. On API 8 and below, only the two known paths map to raw resources through UiUtils, and
     * any other path returns null.
     */
    private Typeface initializeTypeface(String fontPath) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
            try {
                return Typeface.createFromAsset(getAssets(), fontPath);
            } catch (Exception e) {

            }
        } else {
            if (fontPath.equals("fonts/NanumGothicBold.ttf"))
                return UiUtils.FileStreamTypeface(R.raw.nanumgothicbold, this);
            if (fontPath.equals("fonts/NanumGothic.ttf"))
                return UiUtils.FileStreamTypeface(R.raw.nanumgothic, this);
        }
        return null;
    }


    /////////////////////////////////////////////////////////////////////////////////
    //
    // App 환경 데이터 저장
    //
    /////////////////////////////////////////////////////////////////////////////////

    //  APP 환경설저장/////////////////////////////////////////////////////////////////////////////
    public static void setAppDataToBoolean(String key, Boolean val) {
        // commit() writes synchronously on the calling thread. Its boolean result is not checked,
        // so a failed write goes unnoticed.
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(key, val);
        editor.commit();
    }

    public static boolean getAppDataForBool(String key) {
        // Returns false both for a stored false and for a missing key. Use isAppData to tell those
        // two cases apart, as onCreate does for ANALYTICS_ON.
        return pref.getBoolean(key, false);
    }

    public static boolean getAppDataForBool(String key, boolean defaultValue) {
        return pref.getBoolean(key, defaultValue);
    }

    public static void setAppData(String key, int val) {
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(key, val);
        editor.commit();
    }

    public static void setAppData(String key, String str) {
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(key, str);
        editor.commit();
    }

    public static int getAppDataInt(String key) {
        // Returns -1 when the key is absent, so -1 cannot be told apart from a stored -1.
        return pref.getInt(key, -1);
    }

    public static String getAppData(String key) {
        // Returns an empty string when the key is absent.
        return pref.getString(key, "");
    }

    public static boolean isAppData(String name) {
        return pref.contains(name);
    }
    ////////////////////////////////////////////////////////////////////////////////////////////////


    private static class KakaoSDKAdapter extends KakaoAdapter {
        /**
         * Session Config에 대해서는 default값 존재.
         * 필요한 상황에서만 override해서 사용하면 됨.
         *
         * @return Session 설정값.
         */
        @Override
        public ISessionConfig getSessionConfig() {
            // Anonymous config that returns fixed values: all Kakao login types, no webview timer,
            // non-secure mode, individual approval, and saved form data.
            return new ISessionConfig() {
                @Override
                public AuthType[] getAuthTypes() {
                    return new AuthType[] {AuthType.KAKAO_LOGIN_ALL};
                }

                @Override
                public boolean isUsingWebviewTimer() {
                    return false;
                }

                @Override
                public boolean isSecureMode() {
                    return false;
                }

                @Override
                public ApprovalType getApprovalType() {
                    return ApprovalType.INDIVIDUAL;
                }

                @Override
                public boolean isSaveFormData() {
                    return true;
                }
            };
        }

        @Override
        public IApplicationConfig getApplicationConfig() {
            return new IApplicationConfig() {
                @Override
                public Context getApplicationContext() {
                    // Gives the SDK the application instance through getApplication(). If the SDK
                    // asks for it before onCreate has set the singleton, this throws.
                    return MyHouseApp.getApplication();
                }
            };
        }
    }

    /////////////////////////////////////////////////////////////////////////////////
    //
    // ImageLoader 초기화
    //
    /////////////////////////////////////////////////////////////////////////////////


    //
    // UIL
    //
    public static void initImageLoader(Context context) {
        // Runs image work at priority 3 (NORM_PRIORITY 5 minus 2) and uses a weak-reference memory
        // cache. It keeps only one size of each image in memory and names disk cache files by MD5
        // hash. LIFO order means the most recently requested images load first. Static so it can
        // be called with any Context, and onCreate calls it once.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .memoryCache(new WeakMemoryCache())
                .denyCacheImageMultipleSizesInMemory()
                .discCacheFileNameGenerator(new Md5FileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .build();
        // Initialize ImageLoader with configuration.
        ImageLoader.getInstance().init(config);
    }



    /////////////////////////////////////////////////////////////////////////////////
    //
    // App 데이터 저장 변수들 초기값 설정
    //
    /////////////////////////////////////////////////////////////////////////////////

    // server URI
    public final String urlAppInfo = "api/v1/app_infos/";
    /**
     * These paths are relative to baseUrl or httpsUrl.
     */
    public final String urlAdFullsize = "api/v1/advertises/fullsize/";

    public Map<String, String> appInfo;
    public Map<String, String> adFullsize;

    // 마지막 페이지 / 서버 vid
    public int EXAMPLES_VID = 1;

    // 사례
    public final String urlExamples = "api/v1/examples/";
    public List<Map<String, Object>> examples;

    public Map<String, Object> example;
    public int EXAMPLE_VID = 11;
    public final String urlExample = "api/v1/examples/";
    public List<Map<String, Object>> stores;

    // 시공사
    public int STORE_VID = 12;
    public final String urlStores = "api/v1/stores/";
    public Map<String, Object> store;
    public final String urlStore = "api/v1/stores/";
    public final String urlStoreExamples = "api/v1/examples";
    public List<Map<String, Object>> storeExamples;

    // 내집 관리
    public int HOUSE_VID = 2;

    // 마이 페이지
    public int MYPAGE_VID = 3;
    /**
     * Ends with "=", so a push token has to be appended to complete the query.
     */
    public final String urlMyHouses = "api/v1/houses?push_token=";
    public final String urlMyContracts = "api/v1/contracts?push_token=";
    public List<Map<String, Object>> myHouses;
    public List<Map<String, Object>> myContracts;
    public int MYHOUSE_VID = 31;

    // 나의 집 현황 조회
    public final String urlEstimateStatus = "api/v1/houses/status";
    public Map<String, Object> estimateStatus;
    public Map<String, String> estimate;

    // 배너 리스트
    public final String urlBanners = "api/v1/banners";
    public List<Map<String, Object>> banners;
    public List<Map<String, Object>> examplesBanners = new ArrayList<Map<String, Object>>();
    public List<Map<String, Object>> examplesBanners2 = new ArrayList<Map<String, Object>>();

    // 배너 상세
    public final String urlBanner = "api/v1/banners/:id";
    public Map<String, Object> banner;

    // 앱소개
    public int ABOUT_VID = 4;

    // 고금알림판
    public final String urlNotices = "api/v1/notices";
    public final int NOTICE_VID = 6;
    public List<Map<String, Object>> notices;
    public Map<String, Object> notice;
    public List<Map<String, Object>> noticeReplies;
    public final String urlNoticeComments = "api/v1/notices/:notice_id/comments";

    // 집들이
    public final int STORIES_VID = 8;
    public final String urlStories = "api/v1/stories";
    public List<Map<String, Object>> stories;
    public List<Map<String, Object>> storyEmotions;
    public List<Map<String, Object>> storyComments;
    public final int STORY_VID = 81;
    public Map<String, Object> story;
    public String urlStory = "api/v1/stories/:id";
    public final String urlStoryEmotions = "api/v1/stories/:story_id/emotions";
    public final String urlStoryComments = "api/v1/stories/:story_id/comments";

    // 직거래 장터
    public final int SYMPATHIES_VID = 5;
    public final String urlPosts = "api/v1/posts";
    public List<Map<String, Object>> posts;
    public List<Map<String, Object>> postEmotions;
    public final int SYMPATHY_VID = 51;
    public Map<String, Object> sympathy;
    public List<Map<String, Object>> sympathyReplies;
    public String urlPost = "api/v1/posts/:id";
    public final String urlPostEmotions = "api/v1/posts/:post_id/emotions";
    public final String urlPostComments = "api/v1/posts/:post_id/comments";

    // 직거래 장터 글 등록
    public final String urlEmoticons = "api/v1/emoticons";
    public List<Map<String, Object>> emoticons;

    public final int SYMPATHY_WRITE_VID = 52;
    public final String urlPictures = "api/v1/pictures";

    // 환경 설정
    public final int SETTINGS_VID = 6;

    public final int MYSYMPATHIES_VID = 61;
    public final int MYSTORIES_VID = 62;
    public List<Map<String, Object>> myStories = new ArrayList<Map<String, Object>>();
    /**
     * Ends with "member_id=", so the member id is appended to form the query.
     */
    public final String urlMyStories = "api/v1/stories?member_id=";
    public List<Map<String, Object>> mySympathies = new ArrayList<Map<String, Object>>();
    public final String urlMySympathies = "api/v1/posts?member_id=";
    public List<Map<String, Object>> myFavorites = new ArrayList<Map<String, Object>>();
    public final String urlMyFavorites = "api/v1/favorites?member_id=";

    // 로그인 / 회원가입
    public final int SIGNIN_VID = 7;
    public final String urlSignIn = "api/v1/sessions.json";
    public final String urlSignOut = "api/v1/sessions.json";
    public final String urlSignUp = "api/v1/registrations.json";
    public Result signIn;
    public Result signOut;
    public Result signUp;
    public final String urlSmsAuth = "api/v1/sms_auths/req_auth_num";
    public Map<String, Object> smsAuth;
    /**
     * Starts as null, so code that reads it has to treat null as the state before sign-in or
     * lookup.
     */
    public Map<String, Object> member = null;
    public final String urlMember = "api/v1/members/sign_in";
    public Map<String, Object> snsMember;


    /**
     * Field initialisers run in order, so this copies EXAMPLES_VID's value of 1 at construction.
     * Later changes to EXAMPLES_VID do not change it.
     */
    public final int PAGE_EXAMPLES = EXAMPLES_VID;
    public final int PAGE_STORIES = 8;
    public final int PAGE_POSTS = 5;

    // 회원 등급
    public final String AUTH_MYHOUSE = "1";
    public final String AUTH_KAKAO = "2";
    public final String AUTH_FACEBOOK  = "3";
    public final String AUTH_MYHOUSE_NAME = "하늘정원";
    public final String AUTH_KAKAO_NAME  = "카카오";
    public final String AUTH_FACEBOOK_NAME  = "페이스북";



}
