/*
 * Lets a signed-in user edit an existing post: onCreate fills the title, body and a horizontal
 * strip of the post's current pictures from the "post" intent extra, and new photos can be added
 * from the camera, a multi-image picker or a typed address. Each strip entry is a FrameLayout
 * whose first child ImageView is tagged either with an Integer server picture id or with the Uri
 * of a newly added image. Pressing done shows a progress dialog, starts a ProgressThread and
 * updates the post. After that comes a chain of callbacks: uploadPicture walks the strip and
 * uploads only Uri-tagged images, then deletePicture removes the ids in deletedPictures one by
 * one. The progress thread feeds upload_cnt to a main-thread handler, which closes the screen once
 * the update succeeded and every strip entry has been processed.
 */
package com.cyvaria.myhouse1.app.sympathy.postwrite;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.FileProvider;

import com.cyvaria.myhouse1.MyHouseApp;
import com.cyvaria.myhouse1.R;
import com.cyvaria.myhouse1.app.auth.SignInActivity;
import com.cyvaria.myhouse1.app.model.Picture;
import com.cyvaria.myhouse1.app.model.Post;
import com.cyvaria.myhouse1.app.net.PictureServiceImp;
import com.cyvaria.myhouse1.app.net.PostServiceImp;
import com.cyvaria.myhouse1.app.util.JSONParser;
import com.cyvaria.myhouse1.base.activity.BaseFActivity;
import com.cyvaria.myhouse1.base.net.BaseAHttpResHandler;
import com.cyvaria.myhouse1.util.AnalyticsUtil;
import com.cyvaria.myhouse1.util.TypeUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

/**
 * Screen Class
 * sympathy info edit page
 */
public class PostModifyActivity extends BaseFActivity{
	private PostModifyActivity activity;	// Activity
	public static final int PICK_FROM_CAMERA = 0;		// camera capture
	public static final int PICK_FROM_ALBUM = 1;		// gallery album
	public static final int PICK_FROM_WEB = 2;			// url link
	public Uri CaptureUri;			// full size image uri

	/**
	 * Upper bound on photos in the strip; the picker is told to allow only PHOTO_MAX_NUM minus
	 * photo_num more.
	 */
	private static final int PHOTO_MAX_NUM = 15;
	/**
	 * Request code that routes multi-image picker results in onActivityResult.
	 */
	public static final int REQUEST_IMAGE = 9;

	/**
	 * Running count of strip entries; raised when photos are added, lowered by delete buttons, and
	 * reset from the real child count on submit.
	 */
	public int photo_num;			// attached photo num
	/**
	 * Index of the next strip entry uploadPicture handles, and also the progress value the thread
	 * reports.
	 */
	private int upload_cnt;
	/**
	 * Set only after the post update succeeds; the handler will not close the screen before then.
	 */
	private boolean updated;
	private AlertDialog mDialog = null;

	private static final String TAG = "com.cyvaria.myhouse1.app.sympathy.postwrite.PostModifyActivity";
    /**
     * Pictures of the post as received in the intent extra; each map carries an "id" and a nested
     * "photo" map holding the URL.
     */
    private List<Map<String, Object>> pictures;

	// initialize
	public PostModifyActivity(){
		upload_cnt = 0;
		deleted_photo_num = 0;
		delete_cnt = 0;
		this.photo_num = 0;

	}
	/**
	 * Server ids of pictures whose delete button was pressed, deleted after the uploads finish.
	 */
	List<Integer> deletedPictures = new ArrayList<Integer>();
	/**
	 * Snapshot of deletedPictures' size taken on submit, the stopping point for deletePicture.
	 */
	private int deleted_photo_num;
	/**
	 * Index of the next id in deletedPictures to delete; advances on success and on failure alike.
	 */
	private int delete_cnt;
	private String url;
	private List<String> photo_ids;

	/**
	 * Horizontal progress dialog whose maximum is the strip size and whose progress is upload_cnt.
	 */
	ProgressDialog progressDialog;
	ProgressThread progressThread;
	private DisplayImageOptions picturePhotoOptions;
	public List<Uri> imgUri;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_post_write);
		this.activity = this;

		// action bar custom button
		ActionBar act = getSupportActionBar();
		// The stock home and title are hidden so the inflated custom bar is the only header
		// content.
		act.setDisplayShowHomeEnabled(false);
		act.setDisplayShowTitleEnabled(false);
		act.setDisplayHomeAsUpEnabled(false);
		LayoutInflater inflater;
		View nav;
		inflater = LayoutInflater.from(this);
		nav = inflater.inflate(R.layout.custom_actionbar, null);

		TextView tvTitle = (TextView)nav.findViewById(R.id.cab_tv_title);
		tvTitle.setText("글쓰기");

		//left button
		ImageButton ibHome = (ImageButton)nav.findViewById(R.id.cab_ib_left);
		ibHome.setImageResource(R.drawable.header_icon_close);
		ibHome.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		//right button
		ImageButton ibDone = (ImageButton)nav.findViewById(R.id.cab_ib_right);
		ibDone.setImageResource(R.drawable.header_icon_select);
		ibDone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Stored in a field because uploadPost reads the title from it, so it must be set
				// before uploadPost runs.
				edtTitle = (EditText) findViewById(R.id.sympathy_write_title);
				// A signed-out user is sent to sign-in and nothing is submitted.
				if(app.member==null){
					// if user not logged in
					Intent authIntent = new Intent(activity, SignInActivity.class);
					startActivity(authIntent);
				} else if (edtTitle.getText().toString().trim().isEmpty()) {
					// if title not filled
					Toast.makeText(activity, "제목을 입력해 주세요.", Toast.LENGTH_SHORT).show();
				} else {
					LinearLayout attach_photos = (LinearLayout) findViewById(R.id.sympathy_write_attach_photos);
					int child_num = attach_photos.getChildCount();
					// Recomputed from the strip itself, so counts left out of step earlier
					// (address-dialog images never raise photo_num) are corrected here.
					photo_num = child_num;
					// Frozen now so later edits to the list cannot change how many deletions run.
					deleted_photo_num = deletedPictures.size();

                    for(int i=0;i<pictures.size();i++){
                        int photo_id = TypeUtil.toInt(pictures.get(i).get("id"));
                        for(int j=0;j<child_num;j++){
                            FrameLayout child_j = (FrameLayout) attach_photos.getChildAt(j);
                            ImageView iv = (ImageView) child_j.getChildAt(0);
                            Object view_photo_id = iv.getTag();
                            if(view_photo_id instanceof Integer){
                                if(((Integer) view_photo_id).intValue()==photo_id){
                                    break;
                                }
                            }
                        }
                    }
                    // Created on the main thread, so its messages and the dialog and finish calls
                    // it makes all run there.
                    Handler handler = new Handler(){
                        @Override
                        public void handleMessage(Message msg){
                            int total = msg.getData().getInt("total");
                            progressDialog.setProgress(total);
                            // Closes the screen once the post is updated and upload_cnt reaches
                            // photo_num. The progress thread posts upload_cnt every 100 ms, so
                            // this check runs about one tick after the last picture callback, or
                            // after the update with no pictures. A tick after the dialog was
                            // closed does nothing.
                            if(updated && progressDialog.isShowing() && photo_num <= upload_cnt){
                                Log.w("progress","photo_num = "+photo_num);
                                Log.w("progress","upload_cnt = "+upload_cnt);
                                progressThread.setState(ProgressThread.STATE_DONE);
                                progressDialog.cancel();
                                setResult(RESULT_OK);
                                finish();
                            }
                        }
                    };
                    progressDialog = new ProgressDialog(PostModifyActivity.this);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    // Progress counts strip entries handled, e.g. 3 entries give a maximum of 3
                    // and the bar fills as upload_cnt goes 1, 2, 3.
                    progressDialog.setMax(photo_num);
                    progressDialog.setMessage("등록 중입니다. \n잠시만 기다려 주세요.");
                    // The dialog cannot be dismissed by the user; it closes only from the handler
                    // or the update failure callback.
                    progressDialog.setCancelable(false);
                    progressDialog.show();

                    // The thread starts before the request so ticks are already flowing when the
                    // update callback sets updated.
                    progressThread = new ProgressThread(handler);
                    progressThread.start();
					uploadPost();
				}
			}
		});
		act.setCustomView(nav);
		act.setDisplayShowCustomEnabled(true);

		// camera button
		ImageView btnCamera = (ImageView) findViewById(R.id.sympathy_write_camera);
		btnCamera.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doTakePhotoAction();
			}
		});
		ImageView btnAlbum = (ImageView) findViewById(R.id.sympathy_write_album);
		btnAlbum.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doTakeAlbumAction();
			}
		});
		ImageView btnWeb = (ImageView) findViewById(R.id.sympathy_write_link);
		btnWeb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doTakeWebAction();
			}
		});

		// set variables
		if(getIntent().getSerializableExtra("post")!=null){
			setPost();
		}

        // Analytics
        Map<String,Object> post = (Map) getIntent().getSerializableExtra("post");
        AnalyticsUtil.setCurrentScreenActivityPostModify(this.app,this, post);
	}

    /**
     * Fills the form from the "post" map: title and content strings, then one strip entry per
     * picture, with photo_num set to the number of pictures.
     */
    private void setPost(){
        Map<String,Object> post = (Map<String, Object>) getIntent().getSerializableExtra("post");
        // title
        EditText title = (EditText) findViewById(R.id.sympathy_write_title);
        title.setText((String)post.get("title"));
        // content
        EditText content = (EditText) findViewById(R.id.sympathy_write_content);
        content.setText((String)post.get("content"));
        content.requestFocus();
        // Content gets focus for the cursor, but the soft keyboard stays hidden when the screen
        // opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // pictures on
        pictures = (List<Map<String, Object>>) post.get("pictures");
        photo_num = pictures.size();
        for(int i=0;i<pictures.size();i++){
            final Map<String,Object> picture = pictures.get(i);
            Map<String,Object> attached = (Map<String,Object>) picture.get("photo");
            Map<String,Object> photo_url =  (Map<String,Object>) attached.get("photo");
            String pictureStr = (String) photo_url.get("url");
            ImageView iv = new ImageView(PostModifyActivity.this);
            iv.setMaxHeight(160);
            // The stored URL is relative and is prefixed with the app's base URL before loading.
            imageLoader.displayImage(this.app.baseUrl+pictureStr, iv, picturePhotoOptions);
            // The Integer tag marks this as an existing server picture, which uploadPicture skips.
            iv.setTag(TypeUtil.toInt(picture.get("id")));

            // create delete button
            ImageView delete_bt = new ImageView(PostModifyActivity.this);
            delete_bt.setImageDrawable(getResources().getDrawable(R.drawable.write_add_photo_delete));
            // Removing an existing picture drops its frame, lowers photo_num and queues its server
            // id for deletion on submit.
            delete_bt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FrameLayout parent = (FrameLayout) v.getParent();
                    LinearLayout attach_photos = (LinearLayout) findViewById(R.id.sympathy_write_attach_photos);
                    attach_photos.removeView(parent);
                    photo_num--;
                    deletedPictures.add(TypeUtil.toInt(picture.get("id")));
                }
            });

            // create frame
            FrameLayout frame = new FrameLayout(PostModifyActivity.this);
            frame.setPadding(10, 10, 10, 10);

            //put photo in  frame
            FrameLayout.LayoutParams FRAME_IV_PARAM = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            FRAME_IV_PARAM.setMargins(20, 20, 20, 20);
            frame.addView(iv, FRAME_IV_PARAM);

            //put delete button in frame
            FrameLayout.LayoutParams FRAME_DELETE_PARAM = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            FRAME_DELETE_PARAM.gravity = Gravity.RIGHT | Gravity.TOP;
            frame.addView(delete_bt, FRAME_DELETE_PARAM);

            //put frame in linear
            LinearLayout attach_photos = (LinearLayout) findViewById(R.id.sympathy_write_attach_photos);
            attach_photos.addView(frame);
        }
    }
	// for capture camera image
	private void doTakePhotoAction(){
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		String url = "tmp_" + String.valueOf(System.currentTimeMillis()) + ".jpg";
		// The camera writes its full-size image to a timestamped file in DCIM/Camera, which the
		// app's file provider shares, since Android 7 refuses to hand on a file: address.
		// CaptureUri keeps that location for reading the result.
		File file = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/" + url);
		file.getParentFile().mkdirs();
		CaptureUri = Build.VERSION.SDK_INT >= 24 ? FileProvider.getUriForFile(this, "com.cyvaria.myhouse1.fileprovider", file) : Uri.fromFile(file);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, CaptureUri);
		startActivityForResult(intent, PICK_FROM_CAMERA);
	}

	// for choose gallery
	private void doTakeAlbumAction(){
		// The picker may add only the remaining slots: with 5 photos attached it allows up to 10
		// more.
		Intent intent = new Intent(activity, MultiImageSelectorActivity.class);
		// 是否显示调用相机拍照
		intent.putExtra(MultiImageSelectorActivity.EXTRA_SHOW_CAMERA, true);
		// 最大图片选择数量
		intent.putExtra(MultiImageSelectorActivity.EXTRA_SELECT_COUNT, PHOTO_MAX_NUM-photo_num);
		// 设置模式 (支持 单选/MultiImageSelectorActivity.MODE_SINGLE 或者 多选/MultiImageSelectorActivity.MODE_MULTI)
		intent.putExtra(MultiImageSelectorActivity.EXTRA_SELECT_MODE, MultiImageSelectorActivity.MODE_MULTI);
		startActivityForResult(intent, REQUEST_IMAGE);
	}
	private void doTakeAlbumActionx(){
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType(MediaStore.Images.Media.CONTENT_TYPE);
		startActivityForResult(intent, PICK_FROM_ALBUM);
	}

	// get image from Web by url
	private void doTakeWebAction(){
		displayDialog();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		/**
		 * 获取图片选择结果
		 */
		if (requestCode == REQUEST_IMAGE ){
			if(resultCode == RESULT_OK){
				// Absolute file paths of the images picked, in selection order.
				List<String> mSelectPath = data.getStringArrayListExtra(MultiImageSelectorActivity.EXTRA_RESULT);
				// photo_num rises by the whole selection before the previews are built.
				this.photo_num = this.photo_num + mSelectPath.size();
				Bitmap b = null;
				Uri uri = null;
				for(String path : mSelectPath){
					try {
						// A file address is kept as the tag so the full image can be decoded again
						// at upload time.
						uri = Uri.fromFile(new File(path));
						b = decodeUri(uri, 160);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
						// On a read failure the entry is still added with its Uri but no preview;
						// uploadPicture then counts it as a failed upload.
						b = null;
					}
					setImage(b,uri);
				}
			}
		} else if (requestCode == PICK_FROM_CAMERA && resultCode == RESULT_OK) {
			// The camera wrote its picture to CaptureUri, which onActivityResultx reads.
			this.photo_num++;
			onActivityResultx(requestCode, resultCode, data);
		}

	}

	/**
	 * Reads the image at CaptureUri; for an album pick the address comes from the result data
	 * instead, while for the camera CaptureUri was set before capture.
	 */
	public void onActivityResultx(int requestCode, int resultCode, Intent data){
		if (resultCode != RESULT_OK) {
			return;
		}
		if(requestCode == PICK_FROM_ALBUM){
			CaptureUri = data.getData();
		}
		Bitmap b = null;
		try {
			// A 200 px preview; a failed decode leaves b null and the entry shows no preview.
			b = decodeUri(CaptureUri,200);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		setImage(b,CaptureUri);
	}

	// place user-choose image
	@Override
	protected void onWebImage(Bitmap image, Uri file) {
		// Called with an image fetched from an address; added like any other new photo but
		// photo_num is not raised here.
		setImage(image, file);
	}

	/**
	 * Appends a frame with a preview and a delete button to the strip, tagging the preview with
	 * its Uri so uploadPicture knows to upload it.
	 */
	private void setImage(Bitmap b,Uri imgUri){
		// iv
		ImageView iv = new ImageView(PostModifyActivity.this);
		iv.setImageBitmap(b);
		iv.setTag(imgUri);
		// iv delete bt
		ImageView delete_bt = new ImageView(PostModifyActivity.this);
		delete_bt.setImageDrawable(getResources().getDrawable(R.drawable.write_add_photo_delete));
		delete_bt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FrameLayout parent = (FrameLayout) v.getParent();
				LinearLayout attach_photos = (LinearLayout) findViewById(R.id.sympathy_write_attach_photos);
				attach_photos.removeView(parent);
				// New images are not yet on the server, so deleting one adds nothing to
				// deletedPictures.
				photo_num--;
			}
		});
		// frame(iv+delete_bt) for attach
		FrameLayout frame = new FrameLayout(PostModifyActivity.this);
		frame.setPadding(10, 10, 10, 10);
		FrameLayout.LayoutParams FRAME_IV_PARAM = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		FRAME_IV_PARAM.setMargins(20,20,20,20);
		frame.addView(iv, FRAME_IV_PARAM);
		FrameLayout.LayoutParams FRAME_DELETE_PARAM = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		FRAME_DELETE_PARAM.gravity = Gravity.RIGHT|Gravity.TOP;
		frame.addView(delete_bt, FRAME_DELETE_PARAM);
		LinearLayout attach_photos = (LinearLayout) findViewById(R.id.sympathy_write_attach_photos);
		attach_photos.addView(frame);
	}

	// Decodes image and scales it to reduce memory consumption (prevent OOM)
	private Bitmap decodeUri(Uri selectedImage, int REQUIRED_SIZE) throws FileNotFoundException {
		//Decode image size
		BitmapFactory.Options o = new BitmapFactory.Options();
		// This first pass only reads the width and height into o; no bitmap is built.
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(getContentResolver().openInputStream(selectedImage), null, o);

		//Find the correct scale value.
		int width_tmp = o.outWidth, height_tmp = o.outHeight;
		int scale = 1;
		// The longer side sets the scale, e.g. a 4000x3000 image with REQUIRED_SIZE 160 gives
		// 4000/160 = 25.
		int v = width_tmp>height_tmp?width_tmp:height_tmp;
		// Images whose longer side is at most REQUIRED_SIZE keep scale 1 and decode at full size.
		if(v > REQUIRED_SIZE){
			scale = v/REQUIRED_SIZE;
		}

		//Decode with inSampleSize
		BitmapFactory.Options o2 = new BitmapFactory.Options();
		// The second pass opens a fresh stream, since the first one was consumed reading the
		// bounds.
		o2.inSampleSize = scale;
		return BitmapFactory.decodeStream(getContentResolver().openInputStream(selectedImage), null, o2);
	}

	// for make dialog layout of web image uri input screen
	private void displayDialog(){
		// Asks for an image address; loadWebImage can take over the load, otherwise the address is
		// decoded directly through the content resolver.
		final View innerView = getLayoutInflater().inflate(R.layout.dialog_post_write_link,null);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Title");
		builder.setView(innerView);

		builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				EditText e = (EditText) innerView.findViewById(R.id.sympathy_write_url);
				CaptureUri = Uri.parse(e.getText().toString());
				// When loadWebImage returns true the handler stops here and adds nothing itself.
				if (loadWebImage(CaptureUri))
					return;
				Bitmap b = null;
				try {
					// A 200 px preview, matching the camera path.
					b = decodeUri(CaptureUri,200);
				} catch (FileNotFoundException e1) {
					e1.printStackTrace();
				}
				setImage(b,CaptureUri);
				setDismiss(mDialog);
			}
		});

		builder.setNegativeButton("취소", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				setDismiss(mDialog);
			}
		});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	/**
	 * Dismisses only a dialog that exists and is still on screen.
	 */
	private void setDismiss(Dialog dialog) {
		if(dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	// Upload post
	EditText edtTitle;
	ImageView btnSave;
    /**
     * Holds the bitmap being uploaded across the async request so the callbacks can recycle it.
     */
    Bitmap b = null;
	public static final int SIGNIN_ACTIVITY = 0x0001;
	/**
	 * Sends the edited title and content with the member id and auth token; on success sets
	 * updated and starts the picture chain at strip index 0.
	 */
	protected void uploadPost(){

		EditText edtContents = (EditText) findViewById(R.id.sympathy_write_content);

		// The post id comes from app.sympathy rather than from the intent extra.
		int id = TypeUtil.toInt(app.sympathy.get("id"));
		String title = edtTitle.getText().toString();
		String content = edtContents.getText().toString();
		Post post = new Post();
		post.setId(id);
		post.setTitle(title);
		post.setContent(content);
		post.setMember_id(String.valueOf(TypeUtil.toInt(app.member.get("id"))));
		post.setAuth_token(MyHouseApp.memberAuthToken);
		PostServiceImp Ps = new PostServiceImp(PostModifyActivity.this);
		Ps.update(post, new BaseAHttpResHandler(com.cyvaria.myhouse1.app.model.Result.class) {
			@Override
			public void onSuccess(Object data) {
				super.onSuccess(data);
				// The id returned by the server is attached to each uploaded picture.
				Integer post_id = TypeUtil.toInt(((com.cyvaria.myhouse1.app.model.Result) data).getData().get("post_id"));
				Log.e("probyoo", "post svc onSuccess : " + post_id);
				updated = true;
				uploadPicture(String.valueOf(post_id), 0);
			}
			@Override
			public void onFailure(Throwable e) {
				super.onFailure(e);
				Log.e("probyoo", "onFailure : " + e.toString());
				// Nothing was saved: the dialog closes and the screen stays with the changes.
				progressThread.setState(ProgressThread.STATE_DONE);
				progressDialog.cancel();
				Toast.makeText(activity, "수정에 실패하였습니다.", Toast.LENGTH_SHORT).show();
			}
		});


	}

	/**
	 * Handles strip entry img_num, then calls itself with the advanced upload_cnt from the
	 * callback, so uploads run one at a time in strip order; after the last entry it starts the
	 * deletions.
	 */
	private void uploadPicture(final String post_id, int img_num) {
		// Example: with entries [existing id 7, new A, new B] and photo_num 3, index 0 is skipped
		// (count 1), A and B upload (count 2, then 3), and the call with 3 starts
		// deletePicture(0).
		if(photo_num<=img_num)
		  	deletePicture(0);
		else {
			LinearLayout attach_photos = (LinearLayout) findViewById(R.id.sympathy_write_attach_photos);
			int child_num = attach_photos.getChildCount();
			FrameLayout child_j = (FrameLayout) attach_photos.getChildAt(img_num);
			final ImageView iv = (ImageView) child_j.getChildAt(0);
			// Only Uri tags mean a new image; Integer tags are existing server pictures.
			if (iv.getTag() instanceof Uri){
				Uri imgUri = (Uri) iv.getTag();
			try {
                    // Decoded with its longer side around 1024 px before sending, into the field
                    // b.
                    b = decodeUri(imgUri, 1024);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                if (b == null) {
                    // A picture that cannot be read again is counted as a failed upload.
                    upload_cnt++;
                    uploadPicture(post_id, upload_cnt);
                    return;
                }
                // The scaled bitmap is saved to the media store to get a real file, whose path is
                // read from its DATA column for the upload.
                Uri resultUri = Uri.parse(android.provider.MediaStore.Images.Media.insertImage(this.getContentResolver(), b, null, null));
                String[] proj = new String[]{MediaStore.Images.Media.DATA};
                Cursor cursor = this.managedQuery(resultUri, proj, null, null, null);
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                cursor.moveToFirst();
                String realPath = cursor.getString(column_index);
                File photo = new File(realPath);
                Picture picture = new Picture();
                picture.setTitle("test-title");
                picture.setMemo("test-memo");
                picture.setFile(photo);
                // Links the picture to the updated post by its server id and the "Post" type.
                picture.setImageable_id(post_id);
                picture.setImageable_type("Post");

                picture.setAuth_token(MyHouseApp.memberAuthToken);

                PictureServiceImp Ps = new PictureServiceImp(PostModifyActivity.this);
                Ps.regPicture(picture, new BaseAHttpResHandler(com.cyvaria.myhouse1.app.model.Result.class) {
                    @Override
                    public void onSuccess(Object data) {
                        super.onSuccess(data);
                        Log.e("probyoo", "pic svc onSuccess : " + data.toString());
                        upload_cnt++;
                        // The bitmap is recycled once the request ends, and the chain goes on
                        // whether it succeeded or failed.
                        b.recycle();
                        b = null;
                        uploadPicture(post_id, upload_cnt);
                    }

                    @Override
                    public void onFailure(Throwable e) {
                        super.onFailure(e);
                        Log.e("probyoo", "onFailure : " + e.toString());
                        upload_cnt++;
                        b.recycle();
                        b = null;
                        uploadPicture(post_id, upload_cnt);
                    }
                });
            }else {
                // Existing pictures are counted as handled without any request.
                upload_cnt++;
                uploadPicture(post_id, upload_cnt);
            }
		}
	}

	/**
	 * Deletes the queued server pictures one per request in list order, indices 0 up to
	 * deleted_photo_num - 1, and stops after the last.
	 */
	private void deletePicture(int del_num){
		if(del_num >= deleted_photo_num){
			return;
		}else{
			PictureServiceImp Ps = new PictureServiceImp(activity);
			Ps.delete("id", String.valueOf(deletedPictures.get(del_num)), new BaseAHttpResHandler(com.cyvaria.myhouse1.app.model.Result.class){

				@Override
				public void onSuccess (Object data){
					super.onSuccess(data);
					// delete_cnt starts at 0 and the chain starts with 0, so the index passed
					// always equals delete_cnt.
					delete_cnt++;
					deletePicture(delete_cnt);
				}

				@Override
				public void onFailure (Throwable e){
					super.onFailure(e);
					Log.e("MypageAdapt", "Del onFailure : " + e.toString());
					// A failed delete is logged and skipped; the remaining ids are still tried.
					delete_cnt++;
					deletePicture(delete_cnt);
				}
			});
		}
	}

	private void reloadPosts(){
		new AsyncTask<String, Void, String>() {
			@Override
			protected String doInBackground(String... params) {
				JSONParser jsonParser = new JSONParser();
				app.posts = jsonParser.getListObject(app.baseUrl + "api/v1/posts");
				return "success";
			}
			@Override
			protected void onPostExecute(String res) {
				finish();
			}
		}.execute(null, null, null);
	}

	// reports upload progress to the handler every 100 ms until stopped
	private class ProgressThread extends Thread {
		
		/**
		 * Main-thread handler that receives the progress ticks.
		 */
		Handler mHandler;
		
		// thread states
		final static int STATE_DONE = 0;
		final static int STATE_RUNNING = 1;
		/**
		 * Loop flag; setState(STATE_DONE) from the main thread ends the loop after the current
		 * tick.
		 */
		int mState;
		
		ProgressThread(Handler h){
			mHandler = h;
		}
		
		public void run(){
			mState = STATE_RUNNING;   
			while(mState == STATE_RUNNING){
				try {
					// An interrupt only cuts the wait short; the tick is still sent.
					Thread.sleep(100);
				}catch (InterruptedException ex) {}
					// Each tick carries the current upload_cnt under the key "total".
					Message msg = mHandler.obtainMessage();
					Bundle b = new Bundle();
					b.putInt("total",upload_cnt);
					msg.setData(b);
					mHandler.sendMessage(msg);
			}
		}
		
		public void setState(int state) {
				mState = state;
			}
	}

}
