package com.cyvaria.myhouse1.base.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.cyvaria.myhouse1.MyHouseApp;
import com.cyvaria.myhouse1.R;
import com.cyvaria.myhouse1.app.model.Emotion;
import com.cyvaria.myhouse1.app.model.Favorite;
import com.cyvaria.myhouse1.app.model.Result;
import com.cyvaria.myhouse1.app.net.EmotionServiceImp;
import com.cyvaria.myhouse1.app.net.FavoriteServiceImp;
import com.cyvaria.myhouse1.base.net.BaseAHttpResHandler;
import com.cyvaria.myhouse1.base.net.BaseService;
import com.cyvaria.myhouse1.util.TypeUtil;

import java.util.List;
import java.util.Map;

/**
 * A comment page whose item is a member's post or story: the member also leaves an emoticon and
 * keeps the item in favourites, and the author edits and deletes it; result 11 tells the list to
 * reload. The subclass calls setEmotions, setFavoriteButton and setOwnerButtons in onCreate, says
 * how its item and emotions are read and shown, and calls setFavorite whenever it shows the item.
 */
public abstract class BaseArticleActivity extends BaseCommentActivity {
    public static final int MODIFY_ACTIVITY = 1;

    private LinearLayout llEmotions;
    private Button btnFavorite;

    /** The page that shows picture position of count. */
    protected abstract Fragment pictureFragment(int position, int count);

    /**
     * One picture page per picture, hidden when there are none. A state adapter, so a new adapter
     * after an edit drops the old pages.
     */
    protected void showPictures(ViewPager viewpager, List<Map<String, Object>> pictures) {
        final int imgCnt = pictures == null ? 0 : pictures.size();
        viewpager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override
            public int getCount() {
                return imgCnt;
            }

            @Override
            public Fragment getItem(int position) {
                return pictureFragment(position, imgCnt);
            }
        });
        viewpager.setVisibility(imgCnt > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * The container the emotion rows go into, and the bar that gets a button for each of
     * app.emoticons.
     */
    protected void setEmotions(LinearLayout llEmotions, LinearLayout bottomBar) {
        this.llEmotions = llEmotions;
        // 표정 선택 바: 이모티콘마다 하나씩
        int size = (int) (40 * getResources().getDisplayMetrics().density);
        for (final Map<String, Object> emoticon : app.emoticons) {
            ImageView iv = new ImageView(this);
            iv.setLayoutParams(new LinearLayout.LayoutParams(size, size));
            iv.setImageResource(R.drawable.reply_heart_full);
            imageLoader.displayImage(app.baseUrl + ((Map) emoticon.get("photo")).get("url"), iv);
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendEmotion(String.valueOf(TypeUtil.toInt(emoticon.get("id"))));
                }
            });
            bottomBar.addView(iv);
        }
    }

    /**
     * Reads the item's emotions into its list on app. Runs off the main thread.
     */
    protected abstract void loadEmotions();

    /**
     * The item's list of emotions on app, as loadEmotions last read it.
     */
    protected abstract List<Map<String, Object>> emotions();

    /**
     * An adapter over the list loadEmotions read.
     */
    protected abstract BaseAdapter emotionsAdapter();

    protected void reloadEmotions() {
        new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... params) {
                loadEmotions();
                return "success";
            }

            @Override
            protected void onPostExecute(String result) {
                fill(llEmotions, emotionsAdapter());
            }
        }.execute(null, null, null);
    }

    /**
     * A member has one emotion per item: the first pick creates it, a later pick changes it.
     */
    private void sendEmotion(String emoticonId) {
        if (!signedIn()) return;
        Emotion emotion = new Emotion();
        emotion.setMember_id(memberId());
        emotion.setEmoticon_id(emoticonId);
        emotion.setEmotable_id(itemId);
        emotion.setEmotable_type(itemType);
        emotion.setAuth_token(MyHouseApp.memberAuthToken);

        BaseAHttpResHandler handler = new BaseAHttpResHandler(Result.class) {
            @Override
            public void onSuccess(Object data) {
                super.onSuccess(data);
                reloadEmotions();
            }

            @Override
            public void onFailure(Throwable e) {
                super.onFailure(e);
                Log.e(TAG, "emotion onFailure : " + e.toString());
            }
        };
        EmotionServiceImp emotionServiceImp = new EmotionServiceImp(this);
        for (Map<String, Object> mine : emotions()) {
            if (TypeUtil.toInt(mine.get("member_id")) == TypeUtil.toInt(app.member.get("id"))) {
                emotion.setId(TypeUtil.toInt(mine.get("id")));
                emotionServiceImp.update(emotion, handler);
                return;
            }
        }
        emotionServiceImp.create(emotion, handler);
    }

    /**
     * The button that adds the item to favourites or takes it out.
     */
    protected void setFavoriteButton(Button btnFavorite) {
        this.btnFavorite = btnFavorite;
        btnFavorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFavorite();
            }
        });
    }

    /**
     * The member's favourite for this item in app.myFavorites, or null.
     */
    private Map<String, Object> myFavorite() {
        if (app.member == null) return null;
        for (Map<String, Object> favorite : app.myFavorites) {
            if (itemType.equals(favorite.get("favorable_type")) && String.valueOf(TypeUtil.toInt(favorite.get("favorable_id"))).equals(itemId))
                return favorite;
        }
        return null;
    }

    protected void setFavorite() {
        btnFavorite.setText(myFavorite() == null ? "즐겨찾기" : "즐겨찾기 해제");
    }

    private void toggleFavorite() {
        if (!signedIn()) return;
        BaseAHttpResHandler handler = new BaseAHttpResHandler(Result.class) {
            @Override
            public void onSuccess(Object data) {
                super.onSuccess(data);
                reloadFavorites();
            }

            @Override
            public void onFailure(Throwable e) {
                super.onFailure(e);
                Log.e(TAG, "favorite onFailure : " + e.toString());
            }
        };
        Map<String, Object> favorite = myFavorite();
        if (favorite == null) {
            Favorite fav = new Favorite();
            fav.setMember_id(memberId());
            fav.setFavorable_id(itemId);
            fav.setFavorable_type(itemType);
            fav.setAuth_token(MyHouseApp.memberAuthToken);
            new FavoriteServiceImp(this).create(fav, handler);
        } else {
            new FavoriteServiceImp(this).destroy(memberId(), String.valueOf(TypeUtil.toInt(favorite.get("id"))), handler);
        }
    }

    /**
     * Refills app.myFavorites in place, since the favourites grid keeps that same list.
     */
    private void reloadFavorites() {
        new AsyncTask<String, Void, List<Map<String, Object>>>() {
            @Override
            protected List<Map<String, Object>> doInBackground(String... params) {
                return jParser.getListObject(app.baseUrl + app.urlMyFavorites + memberId());
            }

            @Override
            protected void onPostExecute(List<Map<String, Object>> favorites) {
                app.myFavorites.clear();
                app.myFavorites.addAll(favorites);
                setFavorite();
            }
        }.execute(null, null, null);
    }

    /**
     * The author's buttons: modify opens modifyIntent, delete asks first.
     */
    protected void setOwnerButtons(View btnModify, View btnDelete) {
        btnModify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(modifyIntent(), MODIFY_ACTIVITY);
            }
        });
        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(BaseArticleActivity.this)
                        .setMessage("삭제하시겠습니까?")
                        .setPositiveButton("확인", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                deleteItem();
                            }
                        })
                        .setNegativeButton("취소", null)
                        .show();
            }
        });
    }

    /**
     * The edit screen for the item.
     */
    protected abstract Intent modifyIntent();

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == MODIFY_ACTIVITY && resultCode == RESULT_OK) {
            reloadItem();
        }
    }

    /**
     * Reads the item again into its map on app. Runs off the main thread.
     */
    protected abstract void loadItem();

    /**
     * Shows the item as its map on app holds it.
     */
    protected abstract void showItem();

    private void reloadItem() {
        new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... params) {
                loadItem();
                return "success";
            }

            @Override
            protected void onPostExecute(String result) {
                showItem();
                setResult(11);
            }
        }.execute(null, null, null);
    }

    /**
     * The service that deletes the item.
     */
    protected abstract BaseService itemService();

    /**
     * Runs after the item is deleted, before the screen closes.
     */
    protected void onDeleted() {
    }

    private void deleteItem() {
        itemService().delete("id", itemId, new BaseAHttpResHandler(Result.class) {
            @Override
            public void onSuccess(Object data) {
                super.onSuccess(data);
                onDeleted();
                Toast.makeText(BaseArticleActivity.this, "삭제되었습니다.", Toast.LENGTH_SHORT).show();
                setResult(11);
                finish();
            }

            @Override
            public void onFailure(Throwable e) {
                super.onFailure(e);
                Log.e(TAG, "delete onFailure : " + e.toString());
                Toast.makeText(BaseArticleActivity.this, "삭제에 실패하였습니다.", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
