/*
 * Lists the comments of a post, each row showing the author's profile photo, nickname, formatted
 * creation time and text. A long-press listener is attached once per inflated row and reads the
 * position stored in the row's ViewHolder, which getView updates on every bind. Signed-out users
 * are sent to SignInActivity with type CommentDelete, and a signed-in author gets the menu from
 * popup, whose delete item calls delete. When the server accepts the delete, the context, which
 * must be a PostActivity, reloads its comments and mDialog is dismissed.
 */
package com.cyvaria.myhouse1.app.sympathy.post;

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

public class PostRepliesAdapt extends BaseAdapter {

    /**
     * Serves inflation, MyHouseApp lookups, dialogs and activity starts; the success callback in
     * delete casts it to PostActivity.
     */
    private Context context;

    private ImageLoader imageLoader;
    private DisplayImageOptions memberProfilePhotoOptions;
    private LayoutInflater inflater;

    /**
     * The caller's list itself, read on each call. Each map is one comment: id, member_id,
     * member_nickname, created_at, content and an optional member_profile_photo map.
     */
    private List<Map<String, Object>> dSympathyReplies;
    /**
     * The menu dialog from the most recent long press, overwritten each time and dismissed after a
     * successful delete.
     */
    private AlertDialog mDialog;

    private class ViewHolder {
        public ImageView memberPic;
        public TextView member_nickname, createdAt, content;
        public int position;
    }

    public PostRepliesAdapt(Context c, List<Map<String, Object>> replies, ImageLoader il){

        context = c;
        dSympathyReplies = replies;

        inflater = (LayoutInflater)c.getSystemService(c.LAYOUT_INFLATER_SERVICE);

        imageLoader = il;

        // Clears a reused row's photo before loading, shows profile_edit_default during loading,
        // and caches results in memory and on disc.
        memberProfilePhotoOptions = new DisplayImageOptions.Builder()
                .resetViewBeforeLoading(true)
                .showImageOnLoading(R.drawable.profile_edit_default)
                .imageScaleType(ImageScaleType.EXACTLY)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .build();


    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;
        final ViewHolder holder;
        if(view == null){
            view = inflater.inflate(R.layout.item_post_reply, parent, false);

            // Set up only for a newly inflated row; a recycled row keeps this listener, so the
            // comment must come from the holder rather than from getView's position.
            view.findViewById(R.id.item_post_reply).setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    if (!Session.getCurrentSession().isOpened()) {
                        Intent intent = new Intent(context, SignInActivity.class);
                        intent.putExtra("type", "CommentDelete");
                        context.startActivity(intent);
                    } else {
                        // Only the comment's author gets the menu. The ids are compared with
                        // equals, so both must have the same boxed type; for example, Integer 5
                        // never equals Long 5. The position is the row's comment now, which a
                        // recycled row changes on each bind.
                        int position = ((ViewHolder) v.getTag()).position;
                        Object memberId = dSympathyReplies.get(position).get("member_id");
                        if (memberId != null && memberId.equals(((MyHouseApp) context.getApplicationContext()).member.get("id"))) {
                            mDialog = popup(TypeUtil.toInt(dSympathyReplies.get(position).get("id")));
                            mDialog.show();
                        }
                    }
                    // The click is reported as not consumed by returning false.
                    return false;
                }

            });

            holder = new ViewHolder();
            holder.memberPic = (ImageView) view.findViewById(R.id.img_sympathy_reply_item_member_pic);
            holder.member_nickname = (TextView) view.findViewById(R.id.txv_sympathy_reply_item_member_name);
            holder.createdAt = (TextView) view.findViewById(R.id.txv_sympathy_reply_item_created_at);
            holder.content = (TextView) view.findViewById(R.id.txv_sympathy_reply_item_content);
            view.setTag(holder);
        }else{
            holder = (ViewHolder) view.getTag();
        }

        holder.position = position;
        // The profile photo path sits at member_profile_photo, then profile_photo, then url, and
        // when the outer map exists the inner one is expected. A relative path "/p/1.jpg" is
        // loaded from baseUrl + "/p/1.jpg".
        Map<String, Object> comment = dSympathyReplies.get(position);
        String photoUrl = null;

        if(comment.get("member_profile_photo") != null){
            Map<String, Object> profilePhoto = (Map<String, Object>) comment.get("member_profile_photo");

            Map<String, Object> profilePh = (Map<String, Object>) profilePhoto.get("profile_photo");

            String photoPath = (String) profilePh.get("url");

            if(photoPath != null){
                if(photoPath.contains("://")){
                    // An absolute address is loaded as it is.
                    photoUrl = photoPath;
                }else{
                    photoUrl = ((MyHouseApp)context.getApplicationContext()).baseUrl + photoPath;
                }
            }
        }
        // Without a photo (null), the row's picture is cleared.
        imageLoader.displayImage(photoUrl, holder.memberPic, memberProfilePhotoOptions);

        holder.member_nickname.setText((String) dSympathyReplies.get(position).get("member_nickname"));

        // The raw created_at string is formatted by TypeUtil.toDateTime before display.
        holder.createdAt.setText(TypeUtil.toDateTime((String) dSympathyReplies.get(position).get("created_at")));

        holder.content.setText((String) dSympathyReplies.get(position).get("content"));


        return view;
    }

    @Override
    public int getCount() {
        return dSympathyReplies.size();
    }

    @Override
    public Object getItem(int position) {
        // Gives the comment's nickname rather than its map.
        return dSympathyReplies.get(position).get("member_nickname");
    }

    @Override
    public long getItemId(int position) {
        // Uses the position as the id, so an id names a different comment after one above it is
        // removed.
        return position;
    }

    /**
     * Creates, without showing, a dialog listing R.array.comment_menu; choosing index 0 deletes
     * comment id, and other indexes are ignored.
     */
    private AlertDialog popup(final int id) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setItems(R.array.comment_menu, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int index) {
                switch (index) {
                    case 0: // 삭제
                        delete(id);
                        break;
                }
            }
        });
        return builder.create();
    }

    /**
     * Dismisses only an existing dialog that is still showing; a setItems dialog normally closes
     * on its own tap, so after a delete this often does nothing.
     */
    private void setDismiss(Dialog dialog) {
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
    }

    /**
     * Asks a fresh CommentServiceImp to delete with parameter id equal to the comment id as a
     * string, for example "42" for 42. Failures are only logged under the tag MypageAdapt, leaving
     * the list unchanged.
     */
    private void delete(int id) {
        CommentServiceImp commentServiceImp = new CommentServiceImp(context);

        commentServiceImp.delete("id",String.valueOf(id), (BaseAHttpResHandler) new BaseAHttpResHandler<Result>(Result.class) {
            @Override
            public void onSuccess(Result result) {
                super.onSuccess(result);
                ((PostActivity) context).reloadComments();
                setDismiss(mDialog);
            }

            @Override
            public void onFailure(Throwable throwable) {
                super.onFailure(throwable);
                Log.e("MypageAdapt", "Del onFailure : " + throwable.toString());
            }
        });
    }

    /** TODO : modify 미구현 **/
    private void modify() {
    }

}
