/*
 * Binds a list of comment maps to rows showing the author's photo, nickname, formatted time and
 * text. getView recycles rows through ViewHolder and records each row's position in it, so the
 * long-press listener, attached once per inflated row, can find the comment shown now. A long
 * press sends a signed-out user to SignInActivity; for the comment's own author it opens the popup
 * menu instead. Choosing the first entry calls delete, whose success handler reloads comments
 * through StoryActivity and dismisses mDialog.
 */
package com.cyvaria.myhouse1.app.story.story;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.kakao.auth.Session;
import com.cyvaria.myhouse1.MyHouseApp;
import com.cyvaria.myhouse1.R;
import com.cyvaria.myhouse1.app.auth.SignInActivity;
import com.cyvaria.myhouse1.app.model.Result;
import com.cyvaria.myhouse1.app.net.CommentServiceImp;
import com.cyvaria.myhouse1.base.net.BaseAHttpResHandler;
import com.cyvaria.myhouse1.util.TypeUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.List;
import java.util.Map;

public class StoryCommentsAdapt extends BaseAdapter {
    private Context context;
    private ImageLoader imageLoader; // for showing image
    private DisplayImageOptions memberProfilePhotoOptions;
    private LayoutInflater inflater;
    /**
     * Held by reference, not copied; each entry is one comment map read by key (id, member_id,
     * member_nickname, created_at, content, member_profile_photo).
     */
    private List<Map<String, Object>> dStoryComments;
    /**
     * Set by each long press that opens a menu and dismissed by delete's success handler, so it
     * refers to the most recently opened menu.
     */
    private AlertDialog mDialog;

    public StoryCommentsAdapt(Context context, List<Map<String, Object>> dStoryComments, ImageLoader imageLoader) {
        this.context = context;
        this.dStoryComments = dStoryComments;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.imageLoader = imageLoader;

        // Resetting before load clears a recycled row's old photo, and the placeholder shows until
        // the new one arrives; memory and disc caching let rows scrolling back in load without a
        // network request.
        memberProfilePhotoOptions = new DisplayImageOptions.Builder()
                .resetViewBeforeLoading(true)
                .showImageOnLoading(R.drawable.profile_edit_default)
                .imageScaleType(ImageScaleType.EXACTLY)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .build();
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        ViewHolder holder;
        if (view == null) {
            view = inflater.inflate(R.layout.item_story_comment, parent, false);

            // Attached only when a row is first inflated, so recycled rows keep this same listener
            // and it must read the position from the holder, not from getView's parameter.
            view.findViewById(R.id.item_story_comment).setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    // A signed-out user is sent to sign in, tagged with type CommentDelete, and no
                    // menu appears.
                    if (!Session.getCurrentSession().isOpened()) {
                        Intent intent = new Intent(context, SignInActivity.class);
                        intent.putExtra("type", "CommentDelete");
                        context.startActivity(intent);
                    } else {
                        // The row's comment now, which a recycled row changes on each bind.
                        int position = ((ViewHolder) v.getTag()).position;
                        // only the comment's author may delete it
                        Object memberId = dStoryComments.get(position).get("member_id");
                        Object myId = ((MyHouseApp) context.getApplicationContext()).member.get("id");
                        // Two null IDs count as a match; equals also needs both boxed values to be
                        // the same type, so Integer 7 and Long 7 do not match.
                        if (memberId == null ? myId == null : memberId.equals(myId)) {
                            mDialog = popup(TypeUtil.toInt(dStoryComments.get(position).get("id")));
                            mDialog.show();
                        }
                    }
                    // Returning false leaves the long press unconsumed for the view's other
                    // handlers.
                    return false;
                }
            });

            holder = new ViewHolder();
            holder.memberPic = (ImageView) view.findViewById(R.id.img_story_comment_item_member_pic);
            holder.member_nickname = (TextView) view.findViewById(R.id.txv_story_comment_item_member_name);
            holder.createdAt = (TextView) view.findViewById(R.id.txv_story_comment_item_created_at);
            holder.content = (TextView) view.findViewById(R.id.txv_story_comment_item_content);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // Refreshed on every bind so the long-press listener targets the comment this row shows
        // now.
        holder.position = position;
        Map<String, Object> row = dStoryComments.get(position);

        String imgUrl = null;
        if(row.get("member_profile_photo") != null) { // 코멘트에 사진이미지가 있다면.
            // The URL sits two maps deep: member_profile_photo holds profile_photo, which holds
            // url.
            Map<String, Object> profilePhoto = (Map<String, Object>) row.get("member_profile_photo");

            profilePhoto = (Map<String, Object>) profilePhoto.get("profile_photo");

            imgUrl = (String) profilePhoto.get("url");

            // Only a non-null relative URL is prefixed with baseUrl; an absolute one is loaded as
            // it is.
            if(imgUrl != null && !imgUrl.contains("://")) {
                imgUrl = ((MyHouseApp) context.getApplicationContext()).baseUrl + imgUrl;
            }
        }
        // load member profile pic from server; without one (null), the row's picture is cleared
        imageLoader.displayImage(imgUrl, holder.memberPic, memberProfilePhotoOptions);

        // Text is set on every bind, overwriting whatever a recycled row showed before.
        holder.member_nickname.setText((String) dStoryComments.get(position).get("member_nickname"));
        holder.createdAt.setText(TypeUtil.toDateTime((String) dStoryComments.get(position).get("created_at")));
        holder.content.setText((String) dStoryComments.get(position).get("content"));

        return view;
    }

    @Override
    public int getCount() {
        return dStoryComments.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the nickname value rather than the whole comment map.
        return dStoryComments.get(position).get("member_nickname");
    }

    @Override
    public long getItemId(int position) {
        // Positions serve as IDs, so an ID changes when comments are inserted or removed above it.
        return position;
    }

    /**
     * Builds, but does not show, a menu from R.array.comment_menu; only the first entry acts,
     * passing the captured comment id to delete, and the dialog closes on any choice.
     */
    private AlertDialog popup(final int id) {
        final AlertDialog.Builder ad = new AlertDialog.Builder(context);

        ad.setItems(R.array.comment_menu, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    delete(id);
                }
            }
        });

        return ad.create();
    }

    private void modify() {
    }

    private void setDismiss(Dialog dialog) {
        // Does nothing for a null dialog or one already closed.
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
    }

    private void delete(int id) {
        // Sends a delete request keyed by the id field; the outcome comes back through the handler
        // below.
        final CommentServiceImp service = new CommentServiceImp(context);

        service.delete("id", String.valueOf(id), new BaseAHttpResHandler(Result.class) {
            @Override
            public void onSuccess(Object response) {
                // The reload casts context to StoryActivity, so this adapter must be built with a
                // StoryActivity context or the cast fails here.
                super.onSuccess(response);

                ((StoryActivity)context).reloadComments();

                // Usually already closed because choosing a menu item dismisses it, so the guard
                // in setDismiss matters here.
                setDismiss(mDialog);
            }

            @Override
            public void onFailure(Throwable error) {
                super.onFailure(error);
                // On failure the error is only logged and the list is left unchanged.
                Log.e("MypageAdapt", "Del onFailure : " + error.toString());
            }
        });
    }

    /**
     * Caches one row's views plus the position bound last, read by the long-press listener.
     */
    private class ViewHolder {
        public ImageView memberPic;
        public TextView member_nickname;
        public TextView createdAt;
        public TextView content;
        public int position;
    }

}
