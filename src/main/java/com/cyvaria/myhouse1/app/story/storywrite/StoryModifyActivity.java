/*
 * Edits an existing story: the story map passed in the intent fills the title, the content and a
 * strip of photo frames, and new photos can be added from a multi-image picker, the camera or a
 * typed link. Each frame holds an ImageView whose tag is either an Integer id, for a photo the
 * story already has, or a Uri, for a new one; photo_num tracks how many frames there are.
 * Submitting sends the text update first, then walks the frames one at a time uploading only
 * Uri-tagged images, then deletes the removed photo ids one at a time. A background thread polls
 * upload_cnt every 100 ms so that a handler on the UI thread can move the progress bar and close
 * the screen.
 */
package com.cyvaria.myhouse1.app.story.storywrite;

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
import android.view.ViewGroup;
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
import com.cyvaria.myhouse1.app.model.Result;
import com.cyvaria.myhouse1.app.net.PictureServiceImp;
import com.cyvaria.myhouse1.app.net.StoryServiceImp;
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
 * The counters photo_num, upload_cnt, deleted_photo_num and delete_cnt are shared by the picker
 * callbacks, the upload chain, the delete chain and the progress handler.
 */
public class StoryModifyActivity extends BaseFActivity {
    private static final String TAG = "com.cyvaria.myhouse1.app.story.storywrite.StoryModifyActivity";

    /**
     * Kept so that anonymous listeners can pass the activity as a Context.
     */
    private StoryModifyActivity activity;

    // 카메라로 사진 찍기
    public static final int PICK_FROM_CAMERA = 0;
    /**
     * Upper bound on frames; the album picker is asked for at most this number minus photo_num
     * images.
     */
    private static final int PHOTO_MAX_NUM = 15;
    /**
     * Holds the camera's capture target, or the link text parsed in the link dialog;
     * onActivityResult reads it back when the camera returns.
     */
    public Uri CaptureUri;
    public List<Uri> imgUri;
    /**
     * Request code for the multi-image selector.
     */
    public static final int REQUEST_IMAGE = 9;

    ImageView btnSave;
    EditText edtTitle;

    private List<String> photo_ids;
    ProgressDialog progressDialog;
    ProgressThread progressThread;
    
    /**
     * Both the number of frames the upload chain has processed and the index of the next frame;
     * the progress thread reports it, and the handler compares it with photo_num.
     */
    private int upload_cnt = 0;

    public static final int SIGNIN_ACTIVITY = 1;

	private String url;

	public static final int PICK_FROM_ALBUM = 1;	// * 갤러리에서 선택하기
	public static final int PICK_FROM_WEB = 2;

	private AlertDialog mDialog = null;

	private DisplayImageOptions picturePhotoOptions;
	/**
	 * Picture maps of the story being edited, read from the intent in setStory.
	 */
	private List<Map<String,Object>> pictures;

    /**
     * Ids of existing pictures whose frames were removed; they are deleted on the server after the
     * uploads finish.
     */
    List<Integer> deletedPictures = new ArrayList<>();
    /**
     * A snapshot of deletedPictures' size taken at submit; deletePicture stops at this count.
     */
    private int deleted_photo_num = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_story_write);
        this.activity = this;

		// action bar custom
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false);

        LayoutInflater mInflater = LayoutInflater.from(this);
        View mCustomView = mInflater.inflate(R.layout.custom_actionbar, null);
        TextView mTitleTextView = (TextView) mCustomView.findViewById(R.id.cab_tv_title);
        mTitleTextView.setText("글쓰기");
        ImageButton mCancelImageButton = (ImageButton) mCustomView.findViewById(R.id.cab_ib_left);
        mCancelImageButton.setImageResource(R.drawable.header_icon_close);
        mCancelImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Close leaves without saving and without setting a result.
                finish();
            }
        });
        ImageButton mDoneImageButton = (ImageButton) mCustomView.findViewById(R.id.cab_ib_right);
        mDoneImageButton.setImageResource(R.drawable.header_icon_select);
        mDoneImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 등록하기
                edtTitle = (EditText)findViewById(R.id.story_write_title);

                // A signed-out user is sent to sign in and nothing is submitted; the title must
                // contain non-blank text, but the content may be empty.
                if (app.member == null) {
                    Intent intent = new Intent(activity, SignInActivity.class);
                    startActivity(intent);
                    return;
                } else {
                    // 입력값 검증 : 제목 작성 여부
                    if (edtTitle.getText().toString().trim().isEmpty()) {
                        Toast.makeText(activity, "제목을 입력해 주세요.", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }


                // 스토리 사진 등록
                LinearLayout ll_photos = (LinearLayout)findViewById(R.id.story_write_attach_photos);
                // Recounted from the views, so photo_num equals the frames on screen at submit,
                // existing and new; uploadPicture walks exactly this many indices.
                photo_num = ll_photos.getChildCount();

                // Fixed here so the delete chain runs over the ids recorded up to submit.
                deleted_photo_num = deletedPictures.size();

                for (int i = 0; i< pictures.size(); i++) {
                    Map pic = pictures.get(i);
                    int pic_id = TypeUtil.toInt(pic.get("id"));
                    for (int j=0; j<photo_num; j++) {
                        FrameLayout fl = (FrameLayout)ll_photos.getChildAt(j);
                        ImageView ii = (ImageView)fl.getChildAt(0);
                        Object obj = ii.getTag();
                        if (obj instanceof Integer) {
                            if ((Integer)obj == pic_id) {
                                break;
                            }
                        }
                    }
                }

                // 이미지 업로드 progress
                Handler mHandler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        // total is upload_cnt as sampled by ProgressThread.
                        int total = msg.getData().getInt("total");
                        progressDialog.setProgress(total);
                        // The activity closes only when every frame counted in photo_num has been
                        // processed, and only after the server has taken the update. Existing
                        // photos count too, so an edit with no new photos closes on the next poll
                        // after the skip loop finishes.
                        if (updated && photo_num <= upload_cnt) {
                            Log.w("progress","photo_num = " + photo_num);
                            Log.w("progress","upload_cnt = " + upload_cnt);
                            progressThread.setState(ProgressThread.STATE_DONE);
                            progressDialog.cancel();
                            setResult(RESULT_OK);
                            finish();
                        }
                    }
                };

                // Before starting the thread, show the dialog
                progressDialog = new ProgressDialog(StoryModifyActivity.this);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                // The max is the frame count, so the bar fills as upload_cnt reaches it.
                progressDialog.setMax(photo_num);
                progressDialog.setMessage("등록 중입니다. \n잠시만 기다려 주세요.");
                // Not cancelable, so the back key cannot dismiss the dialog while the requests
                // run.
                progressDialog.setCancelable(false);
                progressDialog.show();
                // Create a thread that will be used to update the progress in the background
                progressThread = new ProgressThread(mHandler);
                progressThread.start();

                // 등록 API 호출
                uploadPost();
            }
        });
        // END custom action bar
        actionBar.setCustomView(mCustomView);
        actionBar.setDisplayShowCustomEnabled(true);

        // 사진 첨부 - 카메라
        ImageView iv = (ImageView)findViewById(R.id.story_write_camera);
        iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doTakePhotoAction();
			}
		});
        iv = (ImageView)findViewById(R.id.story_write_album);
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	doTakeAlbumAction();
            }
        });
        iv = (ImageView)findViewById(R.id.story_write_link);
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	doTakeWebAction();
            }
        });

        // setStory runs only when a story map was passed; without one the form starts empty.
        if (this.getIntent().getSerializableExtra("story") != null) {
			setStory();
		}

        // Google Analytics 처리
        Map<String, Object> story = (Map<String, Object>) this.getIntent().getSerializableExtra("story");
        // The story map, which may be null, is passed to the analytics helper.
        AnalyticsUtil.setCurrentScreenActivityStoryModify(app, this, story);

    }

    /**
     * Fills the form from the intent's story map: the title, the content, and one frame per
     * picture, whose image is read from pic.photo.photo.url relative to app.baseUrl.
     */
    private void setStory() {
        Map<String, Object> story = (Map<String, Object>) this.getIntent().getSerializableExtra("story");

		EditText et = (EditText)findViewById(R.id.story_write_title);
		et.setText((String)story.get("title"));
		
		et = (EditText)findViewById(R.id.story_write_content);
		et.setText((String)story.get("content"));
        et.requestFocus();
        // Focus goes to the content field while the soft keyboard stays hidden.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		// story에 포함된 사진을 보여주기
		pictures = (List<Map<String,Object>>)story.get("pictures");
        // photo_num starts at the number of existing pictures so the picker limit counts them; for
        // example, 4 pictures leave room for 11 more.
        photo_num = pictures.size();
		Map<String,Object> pic;
		Map<String,Object> photo;
		String url;
		for (int i=0; i<pictures.size(); i++) {
			pic = pictures.get(i);
			photo = (Map<String,Object>)pic.get("photo");
			photo = (Map<String,Object>)photo.get("photo");
			url = (String)photo.get("url");
			ImageView iv_pic = new ImageView(this);
            iv_pic.setMaxHeight(160);
			// iv_pic에 사진 id를 태깅함
			int id = TypeUtil.toInt( pic.get("id") );
			imageLoader.displayImage(app.baseUrl + url, iv_pic, picturePhotoOptions);
            // The Integer tag marks the frame as already stored; uploadPicture skips it, and the
            // submit code compares it with picture ids.
            iv_pic.setTag(id);

            // A final copy so that each iteration's delete listener keeps its own picture.
            final Map<String,Object> picture = pic;

            // iv_pic에 삭제 버튼 오버랩
            ImageView iv_del = new ImageView(this);
            iv_del.setImageDrawable(getResources().getDrawable(R.drawable.write_add_photo_delete));
            iv_del.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removing the frame shifts later frames left, so indices stay contiguous for
                    // uploadPicture; the picture's id is then queued for deletion on the server at
                    // submit.
                    FrameLayout fl = (FrameLayout)v.getParent();
                    LinearLayout ll = (LinearLayout)fl.getParent();
                    ll.removeView(fl);
                    photo_num = photo_num - 1;

                    // 스토리 수정에서 삭제된 사진 id 기록
                    int picture_id = TypeUtil.toInt( picture.get("id") );
                    deletedPictures.add(picture_id);
                }
            });
            // iv_pic을 ll_pictures에 추가
            FrameLayout fl = new FrameLayout(this);
            fl.setPadding(10, 10, 10, 10);  // 간격 넓히기

            FrameLayout.LayoutParams paramphoto = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            paramphoto.setMargins(20,20,20,20);
            fl.addView(iv_pic, paramphoto);

            FrameLayout.LayoutParams paramdel = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The delete icon sits over the photo's top-right corner.
            paramdel.gravity = Gravity.RIGHT | Gravity.TOP;
            fl.addView(iv_del, paramdel);

            ((LinearLayout)findViewById(R.id.story_write_attach_photos)).addView(fl);
		}
	}

	/**
	 * Starts the camera app and tells it to write the full image to CaptureUri; the result comes
	 * back under PICK_FROM_CAMERA.
	 */
	private void doTakePhotoAction() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // 임시로 사용할 파일의 경로를 생성
        String url = "tmp_" + String.valueOf(System.currentTimeMillis()) + ".jpg";
        // The file name is tmp_ followed by the current millis, in DCIM/Camera, which the app's
        // file provider shares; the camera writes its image to this Uri, from Android 7 on a
        // content Uri (a file Uri may no longer be passed to another app).
        File file = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/" + url);
        // Creates DCIM/Camera if it is missing so the camera has somewhere to write.
        file.getParentFile().mkdirs();
        CaptureUri = Build.VERSION.SDK_INT >= 24 ? FileProvider.getUriForFile(this, "com.cyvaria.myhouse1.fileprovider", file) : Uri.fromFile(file);

        intent.putExtra(MediaStore.EXTRA_OUTPUT, CaptureUri);
        startActivityForResult(intent, PICK_FROM_CAMERA);
	}

    /**
     * Opens the multi-image selector with its own camera tile, allowing only as many picks as
     * remain under PHOTO_MAX_NUM; the chosen file paths come back under REQUEST_IMAGE.
     */
    private void doTakeAlbumAction() {
        Intent intent = new Intent(activity, MultiImageSelectorActivity.class);
        // whether show camera
        intent.putExtra(MultiImageSelectorActivity.EXTRA_SHOW_CAMERA, true);
        // max select image amount
        intent.putExtra(MultiImageSelectorActivity.EXTRA_SELECT_COUNT, PHOTO_MAX_NUM - photo_num);
        // select mode (MultiImageSelectorActivity.MODE_MULTI OR MultiImageSelectorActivity.MODE_SINGLE)
        intent.putExtra(MultiImageSelectorActivity.EXTRA_SELECT_MODE, MultiImageSelectorActivity.MODE_MULTI);
        startActivityForResult(intent, REQUEST_IMAGE);
    }

    /**
     * Asks the system gallery for one image under PICK_FROM_ALBUM, the code for which
     * onActivityResultx reads the picked Uri.
     */
    private void doTakeAlbumActionx() {
    	// 앨범 호출
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType(android.provider.MediaStore.Images.Media.CONTENT_TYPE);
		startActivityForResult(intent, PICK_FROM_ALBUM);
    }
    private void doTakeWebAction() {
    	displayDialog();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Bitmap bitmap = null;
        Uri imageUri = null;

        if (requestCode == REQUEST_IMAGE && resultCode == RESULT_OK) {
            List<String> select = data.getStringArrayListExtra(MultiImageSelectorActivity.EXTRA_RESULT);

            // photo_num grows by the whole selection before decoding, so a file that fails to
            // decode still gets a frame, with a null bitmap, and is still counted.
            photo_num += select.size();

            // 선택된 이미지만 처리하면 됨
            File file;
            for (String path : select) {
                try {
                    file = new File(path);
                    imageUri = Uri.fromFile(file);
                    // 160 is a thumbnail size for the strip; the full image is decoded again at
                    // upload time.
                    bitmap = decodeUri(imageUri, 160);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    bitmap = null;
                }
                setImage(bitmap, imageUri);
            }
        } else if (requestCode == PICK_FROM_CAMERA && resultCode == RESULT_OK) {
            // The camera has written its photo to CaptureUri, which is attached like a selected one.
            photo_num++;
            try {
                bitmap = decodeUri(CaptureUri, 160);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            setImage(bitmap, CaptureUri);
        }
    }

    /**
     * Takes the gallery Uri for PICK_FROM_ALBUM, reuses the current CaptureUri for any other code,
     * and adds a thumbnail decoded at 200.
     */
    public void onActivityResultx(int requestCode, int resultCode, Intent data) {
    	if (resultCode != RESULT_OK) {
			return;
		}

		switch (requestCode) {
		case PICK_FROM_ALBUM:
			this.CaptureUri = data.getData();
			break;
		}

		Bitmap bitmap = null;
        try {
            bitmap = decodeUri(CaptureUri, 200);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
		setImage(bitmap, CaptureUri);
	}

    @Override
    protected void onWebImage(Bitmap image, Uri file) {
        setImage(image, file);
    }

    /**
     * Adds one frame: the thumbnail, tagged with its source Uri (which marks it for upload), plus
     * a delete icon. setImage itself does not change photo_num.
     */
    private void setImage(Bitmap bitmap, final Uri uri) {
        ImageView imageView = new ImageView(this);
        imageView.setImageBitmap(bitmap);
        imageView.setTag(uri);

        ImageView iv_del = new ImageView(this);
        iv_del.setImageDrawable(getResources().getDrawable(R.drawable.write_add_photo_delete));
        iv_del.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            FrameLayout fl = (FrameLayout)v.getParent();
            LinearLayout ll = (LinearLayout)fl.getParent();
                ll.removeView(fl);
                // A new photo only leaves the screen; nothing is recorded for the server.
                photo_num = photo_num - 1;
            }
        });

        FrameLayout fl = new FrameLayout(this);
        fl.setPadding(10, 10, 10, 10);  // 간격 넓히기

        FrameLayout.LayoutParams paramphoto = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        paramphoto.setMargins(20,20,20,20);
        fl.addView(imageView, paramphoto);

        FrameLayout.LayoutParams paramdel = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        paramdel.gravity = Gravity.RIGHT | Gravity.TOP;
        fl.addView(iv_del, paramdel);

        ((LinearLayout)findViewById(R.id.story_write_attach_photos)).addView(fl);
    }

    /**
     * Reads the bounds first without allocating pixels, then decodes again with a sample size
     * equal to the longer side divided by maxSize. For example, 4000x3000 at 1024 gives 3; the
     * decoder rounds inSampleSize down to a power of two, so it uses 2 and returns 2000x1500. The
     * Uri is opened twice, so the source must be readable twice.
     */
    private Bitmap decodeUri(Uri uri, int maxSize) throws FileNotFoundException {
        // Decode image size
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(getContentResolver().openInputStream(uri), null, o);

        // Find the correct scale value.
        int width_tmp = o.outWidth;
        int height_tmp = o.outHeight;
        int scale = 1;
        if (width_tmp > height_tmp) {
            if (width_tmp > maxSize) {
                scale = width_tmp / maxSize;
            }
        } else {
            if (height_tmp > maxSize) {
                scale = height_tmp / maxSize;
            }
        }

        // Decode with inSampleSize
        BitmapFactory.Options o2 = new BitmapFactory.Options();
        o2.inSampleSize = scale;
        return BitmapFactory.decodeStream(getContentResolver().openInputStream(uri), null, o2);
    }

	/**
	 * Asks for a link in a dialog and turns the typed text into CaptureUri.
	 */
	private void displayDialog() {
		// custom dialog
		// 레이아웃 및 뷰 지정
		final View innerView = getLayoutInflater().inflate(R.layout.dialog_story_write_link, null);

		// set dialog 창 title
		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		ad.setTitle("Title");
		ad.setView(innerView);

		ad.setPositiveButton("확인", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
                EditText et = (EditText)innerView.findViewById(R.id.story_write_url);
                CaptureUri = Uri.parse(et.getText().toString());
                // When loadWebImage returns true nothing more happens here; otherwise the text is
                // opened as a Uri by the content resolver and decoded at 200.
                if (loadWebImage(CaptureUri))
                    return;

                Bitmap bitmap = null;
                try {
                    bitmap = decodeUri(CaptureUri, 200);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                setImage(bitmap, CaptureUri);
				setDismiss(mDialog);
			}
		});
		ad.setNegativeButton("취소", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				setDismiss(mDialog);
			}
		});

		// Show alert dialog
		ad.create().show();

	}
    /**
     * Dismisses only a dialog that exists and is showing, so it does nothing on null or on an
     * already closed dialog.
     */
    private void setDismiss(Dialog dialog) {
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
    }

	/** 글 upload */
    protected void uploadPost() {
    	// Sends the edited title and content for the story id held in app.story, along with the
    	// member id and auth token; the picture chain starts only if this request succeeds.
    	EditText edtContent = (EditText)findViewById(R.id.story_write_content);

        int story_id = TypeUtil.toInt( app.story.get("id") );

        String title = edtTitle.getText().toString();
        String content = edtContent.getText().toString();

        // API 호출
        Post post = new Post();

        post.setId(story_id);
        post.setTitle(title);
        post.setContent(content);
        post.setMember_id(String.valueOf(TypeUtil.toInt(app.member.get("id"))));
		post.setAuth_token(MyHouseApp.memberAuthToken);

        StoryServiceImp sSvc = new StoryServiceImp(this);
        sSvc.update(post, new BaseAHttpResHandler(Result.class) {
            @Override
            public void onSuccess(Object result) {
                super.onSuccess(result);
                // The picture chain uses the story id returned by the server and starts at frame
                // 0.
                Integer story_id = TypeUtil.toInt(((Result) result).getData().get("story_id"));
                Log.e("probyoo", "story svc onSuccess : " + story_id);
                // Set before the chain starts, so the progress handler can finish as soon as
                // upload_cnt catches up with photo_num.
                updated = true;

                uploadPicture(String.valueOf(story_id), 0);
            }

            @Override
            public void onFailure(Throwable error) {
                super.onFailure(error);
                Log.e("probyoo", "onFailure : " + error.toString());
                // Nothing was saved: the progress ends and the form stays for another try.
                progressThread.setState(ProgressThread.STATE_DONE);
                setDismiss(progressDialog);
                Toast.makeText(activity, "등록에 실패하였습니다.", Toast.LENGTH_SHORT).show();
            }
        });
    }

    Bitmap uploadBitmap = null;
    public int photo_num = 0;
    /** Set once the server has taken the story update, before its pictures are sent. */
    private boolean updated = false;

    /**
     * Handles frame img_num, then calls itself with upload_cnt, so frames are processed one after
     * another and each request's callback triggers the next. With frames [id 12, Uri a, Uri b] and
     * photo_num 3: frame 0 is skipped (count 1), frames 1 and 2 are uploaded (counts 2 and 3),
     * then 3 >= 3 starts the deletes.
     */
    private void uploadPicture(final String story_id, int img_num) {

        // Past the last frame, the uploads are over, so the removed pictures are deleted, starting
        // at index 0.
        if (img_num >= photo_num) {
            // 이미지 업로드가 끝난 후에, 이미지 삭제(update 호출시 삭제 처리) 수행
            deletePicture(0);
            return;
        }

        // 사진 여러개 처리하기
        LinearLayout ll = (LinearLayout)findViewById(R.id.story_write_attach_photos);

        FrameLayout fl = (FrameLayout)ll.getChildAt(img_num);
        ImageView iiv = (ImageView)fl.getChildAt(0);

        Object obiv = iiv.getTag();
        // Only Uri-tagged frames are new; Integer-tagged ones are already stored.
        if (obiv instanceof Uri) {
            Uri ofile = (Uri) iiv.getTag();

            // bitmap 으로 풀어내기
            try {
                // Decoded with 1024 as the target side, so uploads are downscaled by a
                // power-of-two factor.
                uploadBitmap = decodeUri(ofile, 1024);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            // A file or link that cannot be opened or decoded has nothing to upload, so it is
            // passed over and counted like a photo the story already has.
            if (uploadBitmap == null) {
                upload_cnt++;
                uploadPicture(story_id, upload_cnt);
                return;
            }

            // Saves the bitmap to the device's image store to get a file path to upload; this
            // leaves a copy in the gallery.
            String mUri = MediaStore.Images.Media.insertImage(getContentResolver(), uploadBitmap, null, null);

            String[] proj = {MediaStore.Images.Media.DATA};
            // The DATA column gives the file path of the inserted image.
            Cursor cursor = managedQuery(Uri.parse(mUri), proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            String path = cursor.getString(column_index);
            // api 파라미터 지정
            final File photo = new File(path);


            // 이미지 등록 API 호출

            final Picture param = new Picture();
            param.setTitle("test-title");
            param.setMemo("test-memo");
            param.setFile(photo);
            // Links the picture to the story through the imageable id and type.
            param.setImageable_id(story_id);
            param.setImageable_type("Story");
			param.setAuth_token(MyHouseApp.memberAuthToken);

            PictureServiceImp pSvc = new PictureServiceImp(this);
            pSvc.regPicture(param, new BaseAHttpResHandler(Result.class) {
                @Override
                public void onSuccess(Object result) {
                    super.onSuccess(result);
                    Log.e("probyoo", "pic svc onSuccess : " + result.toString());
                    upload_cnt++;
                    uploadBitmap.recycle();
                    uploadBitmap = null;

                    uploadPicture(story_id, upload_cnt);
                }

                @Override
                public void onFailure(Throwable error) {
                    super.onFailure(error);
                    Log.e("probyoo", "onFailure : " + error.toString());
                    upload_cnt++;
                    uploadBitmap.recycle();
                    uploadBitmap = null;

                    uploadPicture(story_id, upload_cnt);
                }
            });
        }
        else {
            // An existing picture is counted as done without a request.
            upload_cnt++;
            uploadPicture(story_id, upload_cnt);
        }
    }

    /**
     * Polls upload_cnt every 100 ms and posts it to the handler until setState(STATE_DONE) is
     * called; it does no upload work itself.
     */
    private class ProgressThread extends Thread {
        // Class constants defining state of the thread
        final static int STATE_DONE = 0;
        final static int STATE_RUNNING = 1;

        Handler mHandler;

        // Current state of the thread
        int mState;

        ProgressThread(Handler h) {
            mHandler = h;
        }

        @Override
        public void run() {
            // Set the state to running first
            mState = STATE_RUNNING;

            // Loop until the state changes to STATE_DONE
            while (mState == STATE_RUNNING) {

                try {
                    // Control update speed
                    Thread.sleep(100);
                }
                catch (InterruptedException e) {
                }

                Message msg = mHandler.obtainMessage();
                Bundle b = new Bundle();
                // The count is read on this thread at each tick and carried to the UI thread
                // inside the message.
                b.putInt("total", upload_cnt);

                msg.setData(b);
                mHandler.sendMessage(msg);
            }
        }

        public void setState(int state) {
            mState = state;
        }
    }

    /**
     * Deletes the ids in deletedPictures in order, one request at a time. Each callback, success
     * or failure, advances delete_cnt and calls again with it, so the indices run 0, 1, 2 and so
     * on until deleted_photo_num is reached.
     */
    private void deletePicture(int picture_idx) {
        if (picture_idx >= deleted_photo_num) return;
        PictureServiceImp pSvc = new PictureServiceImp(activity);
        pSvc.delete("id", String.valueOf(deletedPictures.get(picture_idx)), new BaseAHttpResHandler(Result.class) {
            @Override
            public void onSuccess(Object result) {
                super.onSuccess(result);
                delete_cnt++;
                deletePicture(delete_cnt);
            }

            @Override
            public void onFailure(Throwable error) {
                super.onFailure(error);
                Log.e("MypageAdapt", "Del onFailure : " + error.toString());
                delete_cnt++;
                deletePicture(delete_cnt);
            }
        });
    }
    /**
     * Index of the next delete; every delete callback advances it.
     */
    private int delete_cnt = 0;

    /**
     * Fetches the story list from api/v1/stories off the main thread into app.stories, then closes
     * the screen once the fetch returns.
     */
    private void reloadStories() {
        new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... arg0) {
                JSONParser jParser = new JSONParser();
                app.stories = jParser.getListObject(app.baseUrl + "api/v1/stories");
                return "success";
            }

            @Override
            protected void onPostExecute(String result) {
                finish();
            }
        }.execute(null, null, null);
    }
}
