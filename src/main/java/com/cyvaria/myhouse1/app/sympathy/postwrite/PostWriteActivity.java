/*
 * Builds a post from a title, a body, attached photos and at most one link preview, and sends it
 * to the server. Photos come from a multi-image picker, the camera or an address typed into a
 * dialog, and each one is shown as a thumbnail frame whose ImageView tag holds its Uri. When the
 * body comes to contain the clipboard's address, a link preview is fetched in the background.
 * Saving creates the post first; its success callback starts the link chain, which then starts the
 * picture chain, and each request starts the next one from its own callback. A ProgressThread
 * sends upload_cnt every 100 ms to a main-thread handler, which closes the dialog, reloads the
 * post lists and finishes once the post exists and both counters have reached their counts.
 */
package com.cyvaria.myhouse1.app.sympathy.postwrite;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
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
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.cyvaria.myhouse1.app.model.Link;
import com.cyvaria.myhouse1.app.model.Picture;
import com.cyvaria.myhouse1.app.model.Post;
import com.cyvaria.myhouse1.app.model.Result;
import com.cyvaria.myhouse1.app.net.LinkServiceImp;
import com.cyvaria.myhouse1.app.net.PictureServiceImp;
import com.cyvaria.myhouse1.app.net.PostServiceImp;
import com.cyvaria.myhouse1.app.util.JSONParser;
import com.cyvaria.myhouse1.base.activity.BaseFActivity;
import com.cyvaria.myhouse1.base.net.BaseAHttpResHandler;
import com.cyvaria.myhouse1.util.AnalyticsUtil;
import com.cyvaria.myhouse1.util.TypeUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

public class PostWriteActivity extends BaseFActivity {

    private static final String TAG = PostWriteActivity.class.getName();
    /**
     * Cap on photos per post, reduced by those already attached before the picker opens; with 4
     * attached, the picker allows 11 more.
     */
    private static final int PHOTO_MAX_NUM = 15;
    /**
     * Request codes that onActivityResult and onActivityResultx compare against when a launched
     * screen returns.
     */
    public static final int REQUEST_IMAGE = 9;

    public final static int SIGNIN_ACTIVITY = 1;
    public final static int PICK_FROM_CAMERA = 0;
    public final static int PICK_FROM_ALBUM = 1;
    public final static int PICK_FROM_WEB = 2;
	private PostWriteActivity activity;

	/**
	 * Shared by the camera, album and address-dialog paths; each writes it before use, and the
	 * camera result later reads back the value set before launch.
	 */
	public Uri CaptureUri;
	private AlertDialog mDialog = null;
    /**
     * Counts pictures that are finished, whether they succeeded or failed, and also serves as the
     * index of the next picture to send; the progress thread reads it from its own thread.
     */
    private int upload_cnt = 0;
	/**
	 * Attached-photo count: raised on pick, lowered by a frame's close button, and reset from the
	 * container's child count when saving starts.
	 */
	public int photo_num = 0;
	/**
	 * Link count and finished-link count, the link chain's equivalents of photo_num and
	 * upload_cnt.
	 */
	public int link_num = 0;
	public int upload_link_cnt = 0;
	/**
	 * Becomes true once a preview is built, and from then on blocks any further paste from
	 * building another.
	 */
	boolean linkAdded = false;
	/**
	 * Set only after the server has created the post; the progress handler cannot complete before
	 * it is true.
	 */
	boolean posted = false;

	ImageView btnSave;
	EditText edtTitle;

	private List<String> photo_ids;
	public List<Uri> imgUri;
	private String url;
	private String openGraphAddr;

	private int total = 0;
	ProgressThread progressThread;
	ProgressDialog progressDialog;

	/**
	 * The bitmap being uploaded, shared between uploadPicture and its callbacks, which recycle it
	 * and clear it.
	 */
	Bitmap b = null;
	/**
	 * The last preview result, written by the background fetch and read by uploadLink; it is null
	 * if no fetch has finished.
	 */
	Map<String, String> linkData;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_post_write);

		activity = this;

		// custom header
        final ActionBar actionBar = getSupportActionBar();
        // Hides the default home and title so that the inflated custom view set below fills the
        // bar.
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false);

        LayoutInflater inflater = LayoutInflater.from(PostWriteActivity.this);
        View view = inflater.inflate(R.layout.custom_actionbar, null);
        TextView title = (TextView) view.findViewById(R.id.cab_tv_title);
        title.setText("글쓰기");

        ImageButton cancelBtn = (ImageButton) view.findViewById(R.id.cab_ib_left);
        cancelBtn.setImageResource(R.drawable.header_icon_close);
        cancelBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

        ImageButton okBtn = (ImageButton) view.findViewById(R.id.cab_ib_right);
		okBtn.setImageResource(R.drawable.header_icon_select);
        okBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Looked up again on each tap and kept in the field, because uploadPost reads the
				// title from it.
				edtTitle = (EditText) findViewById(R.id.sympathy_write_title);
				// Without a signed-in member, only the sign-in screen opens and nothing is sent;
				// the user has to tap save again afterwards.
				if (app.member == null) {
					Intent signInIntent = new Intent(activity, SignInActivity.class);
					startActivity(signInIntent);
				} else {
	                if (edtTitle.getText().toString().trim().isEmpty()) {
	                    Toast.makeText(activity, "제목을 입력해 주세요.", Toast.LENGTH_SHORT).show();
	                } else {
						// The counts are taken from the containers at save time, so the chains
						// stop exactly at the frames and previews on screen; for example, 3 photo
						// frames give photo_num 3.
						LinearLayout ll_photos = (LinearLayout) findViewById(R.id.sympathy_write_attach_photos);
						if (ll_photos != null) {
							photo_num = ll_photos.getChildCount();
						} else {
							photo_num = 0;
						}
						LinearLayout ll_link = (LinearLayout) findViewById(R.id.sympathy_write_link_container);
						if (ll_link != null) {
							link_num = ll_link.getChildCount();
						} else {
							link_num = 0;
						}

						// Created on the main thread inside the click listener, so handleMessage
						// runs on the UI thread even though the messages come from ProgressThread.
						Handler handler = new Handler() {
				            @Override
				            public void handleMessage(Message msg) {
				                Bundle bundle = msg.getData();
				                // The upload_cnt value that the thread sampled when it sent this
				                // message.
				                int total = bundle.getInt("total");
				                progressDialog.setProgress(total);

				                // Completion needs the post created and both chains to have
				                // reached their counts. Failed uploads are counted too, so failures
				                // cannot hold the dialog open. A tick that comes after the dialog
				                // was closed does nothing, so completion runs once.
				                if (posted && progressDialog.isShowing() && photo_num <= upload_cnt && link_num <= upload_link_cnt) {
				                	Log.w("progress", "photo_num = " + photo_num);
				                	Log.w("progress", "upload_cnt = " + upload_cnt);
				                    progressThread.setState(ProgressThread.STATE_DONE);
				                    progressDialog.cancel();


				                    // reloadPosts sets the result again and finishes the screen
				                    // after the lists are refreshed.
				                    setResult(RESULT_OK);
				                    reloadPosts();
				                }
				            }
				        };


						// The bar's maximum is the photo count only, so links do not move the bar;
						// with no photos the maximum is 0.
						progressDialog = new ProgressDialog(PostWriteActivity.this);
				        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				        progressDialog.setMax(photo_num);
				        progressDialog.setMessage("등록 중입니다. \n잠시만 기다려 주세요.");
				        // Not cancelable, so the screen cannot be left while the chains are still
				        // running.
				        progressDialog.setCancelable(false);
				        progressDialog.show();

				        // Ticks start before the post request, so the completion check runs again
				        // every 100 ms until the chains are done.
				        progressThread = new ProgressThread(handler);
				        progressThread.start();

						uploadPost();
	                }
				}
			}
		});

        actionBar.setCustomView(view);
        actionBar.setDisplayShowCustomEnabled(true);

		// The three attach buttons open the camera, the multi-image picker and the address dialog.
		ImageView camera_imageview = (ImageView) findViewById(R.id.sympathy_write_camera);
		camera_imageview.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				doTakePhotoAction();
			}
		});

		ImageView album_imageview = (ImageView) findViewById(R.id.sympathy_write_album);
		album_imageview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doTakeAlbumAction();
            }
        });

		ImageView link_imageview = (ImageView) findViewById(R.id.sympathy_write_link);
		link_imageview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doTakeWebAction();
            }
        });


		EditText content_edittext = (EditText) findViewById(R.id.sympathy_write_content);

		// Each change to the body is checked against the clipboard to find a pasted web address.
		content_edittext.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String content = s.toString();

				// The clipboard is read on every change, so it holds whatever was last copied, not
				// necessarily what was just typed.
				ClipboardManager clipboard = (ClipboardManager)
				        getSystemService(Context.CLIPBOARD_SERVICE);
				String pasteData = "";
				ClipData pasteClip = clipboard.getPrimaryClip();
				// A clip of a picture or an address has no text, and counts as no paste.
				if (pasteClip != null && pasteClip.getItemAt(0).getText() != null) {
				    pasteData = pasteClip.getItemAt(0).getText().toString();
				}

				if (!linkAdded && content.contains("http") && pasteData.contains("http") && content.contains(pasteData)) {
					// A one-entry list, because getLinkThings reads only the first entry's "addr".
					List<Map<String, Object>> postLink = new ArrayList<>();
					Map<String, Object> link = new HashMap<>();
					link.put("addr", pasteData);
					postLink.add(link);

					LinearLayout photos = (LinearLayout) findViewById(R.id.sympathy_write_attach_photos);
                    final LinearLayout ll_btns = (LinearLayout) findViewById(R.id.sympathy_write_attach_buttons);
					final LinearLayout ll_link = (LinearLayout) findViewById(R.id.sympathy_write_link_container);
					// Clears any earlier preview before a new one is inflated.
					ll_link.removeAllViews();

					if (postLink.size() > 0) {
						LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						final View link_view = inflater.inflate(R.layout.item_post_link, null, false);
						// The tag keeps the address so that uploadLink can still send it if
						// linkData has not been filled yet.
						link_view.setTag(pasteData);

						ImageView imgClose = (ImageView) link_view.findViewById(R.id.img_close);
						// Closing removes the preview and brings back the attach buttons;
						// linkAdded stays true, so pasting again builds no new preview.
						imgClose.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								ll_link.removeAllViews();
								ll_link.setVisibility(View.GONE);
								ll_btns.setVisibility(View.VISIBLE);
							}
						});

						// The fetch runs in the background and fills link_view's texts and image
						// later, in onPostExecute.
						getLinkThings(postLink, link_view);
						openGraphAddr = pasteData;

						ll_link.addView(link_view);
						ll_link.setVisibility(View.VISIBLE);
						ll_btns.setVisibility(View.GONE);

						// A link and photos are not combined: attached photo frames are removed
						// here, and the save click recounts photo_num from the now-empty
						// container.
						photos.removeAllViews();
						linkAdded = true;
					}
				}
			}
		});

        AnalyticsUtil.setCurrentScreenActivityPostWrite(app, this);
	}

	/**
	 * Reads the page body in the background, takes the og:image, og:title and og:description
	 * values with regular expressions, and takes the host from the address. It stores the result
	 * in linkData, then fills the preview view and makes a tap on it open the address.
	 */
	private void getLinkThings(final List<Map<String, Object>> postLink, final View view) {
		new AsyncTask<String, Void, Map<String, String>>(){
	         @Override
	         protected Map<String, String> doInBackground(String... params) {
	        	String sURL = (String) postLink.get(0).get("addr");

	        	RestTemplate restTemplate = new RestTemplate(true);
	        	String data = null;
	        	try {
	        		data = restTemplate.getForObject(sURL, String.class);
	        	} catch (RestClientException e) {
	        		Log.e(TAG, "link " + sURL + " : " + e.toString());
	        	}
	        	// When the page body is null, or the page could not be read, the preview falls
	        	// back to the host name as both title and site, with no image or description.
	        	if (data == null) {
	        		Pattern siteP = Pattern.compile("http://(.*?)/", Pattern.MULTILINE);
	        		Matcher siteM = siteP.matcher(sURL);
	        		String site = "";
	        		if (siteM.find()) {
			        	site = siteM.group(1);
	        		}

	        		linkData = new HashMap<>();
	        		linkData.put("addr", sURL);
	        		linkData.put("image", "");
	        		linkData.put("title", site);
	        		linkData.put("description", "");
	        		linkData.put("site", site);

		            return linkData;

	        	}
				// Each pattern captures the content attribute's value that follows the property
				// name and its closing quote; meta text like og:title" content="Hi"> gives "Hi".
				// The lazy group stops at the first quote, and a tag whose content comes before
				// its property does not match, which leaves the value "".
				Pattern imageP = Pattern.compile("og:image\"\\t*\\s*\\r*\\n*content=\"(.*?)\"\\t*\\s*\\r*\\n*\\/*>", Pattern.MULTILINE|Pattern.CASE_INSENSITIVE);
				Pattern titleP = Pattern.compile("og:title\"\\t*\\s*\\r*\\n*content=\"(.*?)\"\\t*\\s*\\r*\\n*\\/*>", Pattern.MULTILINE|Pattern.CASE_INSENSITIVE);
				Pattern descP = Pattern.compile("og:description\"[\\s\\t\\r\\n]*content=\"(.*?)\"\\t*\\s*\\r*\\n*\\/*>", Pattern.MULTILINE|Pattern.CASE_INSENSITIVE);
				Pattern siteP = Pattern.compile("http://(.*?)/", Pattern.MULTILINE);

				String image = "";
				// Only the first match of each pattern is used.
				Matcher imageM = imageP.matcher(data);
				if (imageM.find()) {
		        	image = imageM.group(1);
		        }

				String title = "";
				Matcher titleM = titleP.matcher(data);
				if (titleM.find()) {
		        	title = titleM.group(1);
				}

				String desc = "";
				Matcher descM = descP.matcher(data);
				if (descM.find()) {
		        	desc = descM.group(1);
		        	// Removes "&nbsp;" and collapses runs of two or more whitespace characters
		        	// into one space, e.g. "a  \n b" becomes "a b".
		        	desc = desc.replaceAll("&nbsp;", "").replaceAll("\\s\\s+", " ");
				}

				String site = "";
				Matcher siteM = siteP.matcher(sURL);
				if (siteM.find()) {
		        	site = siteM.group(1);
				}

        		// Replaces any earlier preview result; uploadLink later reads these same keys.
        		linkData = new HashMap<>();
        		linkData.put("addr", sURL);
        		linkData.put("image", image);
        		linkData.put("title", title);
        		linkData.put("description", desc);
        		linkData.put("site", site);

	            return linkData;
	         }

	         // Runs on the UI thread with the map from doInBackground, which is also the map
	         // stored in linkData.
	         @Override
	         protected void onPostExecute(final Map<String, String> result){
	         	ImageView imgThumbnail = (ImageView) view.findViewById(R.id.img_thumbnail);
	         	TextView txvTitle = (TextView) view.findViewById(R.id.txv_title);
	         	TextView txvContent = (TextView) view.findViewById(R.id.txv_content);
	         	TextView txvSite = (TextView) view.findViewById(R.id.txv_site);

				// Shows a placeholder while the thumbnail loads, stretches it to the view's size,
				// and caches it in memory and on disk.
				DisplayImageOptions options = new DisplayImageOptions.Builder()
				.resetViewBeforeLoading(true)
				.showImageOnLoading(R.drawable.bg_example_myhouse)
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
				.cacheInMemory(true)
				.cacheOnDisc(true)
				.build();
				imageLoader.displayImage(result.get("image"), imgThumbnail, options);

				txvTitle.setText(result.get("title"));
				txvContent.setText(result.get("description"));
	        	txvSite.setText(result.get("site"));

				// Tapping the preview opens the address with ACTION_VIEW.
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(result.get("addr")));
						startActivity(intent);
					}
				});
	         }
	      }.execute(null, null, null);

	}

	// 사진 가져오기 처리
	private void doTakePhotoAction() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// File name from the current time, e.g. tmp_1700000000000.jpg, written to DCIM/Camera,
		// which the app's file provider shares, since Android 7 refuses to hand on a file: address.
		String url = "tmp_" + String.valueOf(System.currentTimeMillis()) + ".jpg";
		File file = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/" + url);
		// Creates the DCIM/Camera folder if it is missing, so the camera has somewhere to write
		// the file.
		file.getParentFile().mkdirs();
		CaptureUri = Build.VERSION.SDK_INT >= 24 ? FileProvider.getUriForFile(this, "com.cyvaria.myhouse1.fileprovider", file) : Uri.fromFile(file);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, CaptureUri);
		// The result returns as PICK_FROM_CAMERA, and the photo is read back from CaptureUri.
		startActivityForResult(intent, PICK_FROM_CAMERA);
	}

	// 앨범에서 가져오기 처리
	private void doTakeAlbumAction() {
        // Opens the multi-image picker with its camera tile shown; the result returns as
        // REQUEST_IMAGE with a list of file paths.
        Intent intent = new Intent(activity, MultiImageSelectorActivity.class);
        intent.putExtra(MultiImageSelectorActivity.EXTRA_SHOW_CAMERA, true);
        intent.putExtra(MultiImageSelectorActivity.EXTRA_SELECT_COUNT, PHOTO_MAX_NUM-photo_num);
        intent.putExtra(MultiImageSelectorActivity.EXTRA_SELECT_MODE, MultiImageSelectorActivity.MODE_MULTI);


        startActivityForResult(intent, REQUEST_IMAGE);
	}

	// 앨범에서 가져오기 처리
	private void doTakeAlbumActionx() {
		// Opens the system image picker instead; onActivityResultx takes the chosen Uri from the
		// returned intent's data when the code is PICK_FROM_ALBUM.
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType(MediaStore.Images.Media.CONTENT_TYPE);
		startActivityForResult(intent, PICK_FROM_ALBUM);
	}

	// 외부에서 가져오기 처리
	private void doTakeWebAction() {
		// Asks for an image address in a dialog, see displayDialog.
		displayDialog();
	}

    /**
     * Handles the picker's list and the camera result; any other request code, or a result other
     * than OK, adds nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_IMAGE && resultCode == RESULT_OK) {
            List<String> path = data.getStringArrayListExtra(MultiImageSelectorActivity.EXTRA_RESULT);
            // The count is raised before the frames are added; 2 attached plus 3 picked gives 5.
            photo_num += path.size();
            Uri uri = null;
            Bitmap bitmap = null;
            for (String p : path) {
				try {
					uri = Uri.fromFile(new File(p));
		            // A 160 px thumbnail; a file that cannot be opened still gets a frame, with a
		            // null bitmap and its Uri, so it still counts as attached.
		            bitmap = decodeUri(uri, 160);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					bitmap = null;
				}
            	setImage(bitmap, uri);
            }
        } else if (requestCode == PICK_FROM_CAMERA && resultCode == RESULT_OK) {
            // The camera wrote its picture to CaptureUri, which onActivityResultx reads.
            photo_num++;
            onActivityResultx(requestCode, resultCode, data);
        }

    }


	public void onActivityResultx(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed results add nothing.
		if (resultCode != RESULT_OK) {
			return;
		}

		// For the album, the Uri comes from the intent; for the camera, CaptureUri already holds
		// the address set before launch.
		switch (requestCode) {
			case PICK_FROM_ALBUM:
				CaptureUri = data.getData();
				break;
        }

		Bitmap bitmap = null;
	    try {
			bitmap = decodeUri(CaptureUri, 160);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		setImage(bitmap, CaptureUri);
	}

	/**
	 * Adds an image handed over by the base activity as a new thumbnail frame, the same way local
	 * picks are added.
	 */
	@Override
	protected void onWebImage(Bitmap image, Uri file) {
		setImage(image, file);
	}

	/**
	 * Wraps the thumbnail, at child index 0 with its Uri as the tag, and a close button, at index
	 * 1, in a frame added to the photo container. uploadPicture relies on that child order and on
	 * the tag.
	 */
	private void setImage(Bitmap image, Uri uri) {
		ImageView imageView = new ImageView(this);
		imageView.setImageBitmap(image);
		imageView.setTag(uri);

		ImageView img_close = new ImageView(this);
		img_close.setImageDrawable(getResources().getDrawable(R.drawable.write_add_photo_delete));
		// Removes this frame from its container and lowers photo_num by one.
		img_close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				FrameLayout frameImage = (FrameLayout) view.getParent();
				LinearLayout ll = (LinearLayout) frameImage.getParent();
				ll.removeView(frameImage);
				photo_num--;
			}
		});

		FrameLayout frame = new FrameLayout(this);
		frame.setPadding(10, 10, 10, 10);
		FrameLayout.LayoutParams frameImage = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		frameImage.setMargins(20, 20, 20, 20);
		frame.addView(imageView, frameImage);
		FrameLayout.LayoutParams frameDelete = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		frameDelete.gravity = Gravity.TOP | Gravity.RIGHT;
		frame.addView(img_close, frameDelete);

		LinearLayout photos = (LinearLayout)findViewById(R.id.sympathy_write_attach_photos);
		photos.addView(frame);
	}

	/**
	 * Decodes in two passes: the first reads only the size, and the second decodes with
	 * inSampleSize equal to the longest side divided by reqSize. For 4000x3000 with reqSize 160,
	 * scale is 25, and the decoder may round that down to a power of two. Opening the stream
	 * throws FileNotFoundException when the Uri cannot be read.
	 */
	private Bitmap decodeUri(Uri selectedImage, int reqSize) throws FileNotFoundException {

		//Decode image size
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(getContentResolver().openInputStream(selectedImage), null, o);

		int imgSize = (o.outWidth > o.outHeight) ? o.outWidth : o.outHeight;

		int scale = 1;
		// Images no larger than reqSize keep scale 1 and are decoded at full size.
		if (imgSize > reqSize) {
			scale = imgSize / reqSize;
		}

		BitmapFactory.Options o2 = new BitmapFactory.Options();
		o2.inSampleSize = scale;

		return BitmapFactory.decodeStream(getContentResolver().openInputStream(selectedImage), null, o2);

	}

	/**
	 * Shows a dialog where an image address is typed; on confirm, the address becomes CaptureUri
	 * and is either handed to loadWebImage or decoded locally into a new frame.
	 */
	private void displayDialog() {
		final View innerView = getLayoutInflater().inflate(R.layout.dialog_post_write_link, null);

		AlertDialog.Builder builder = new AlertDialog.Builder(PostWriteActivity.this);
		builder.setTitle("Title");

		builder.setView(innerView);

		builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
		        EditText etext = (EditText) innerView.findViewById(R.id.sympathy_write_url);

				CaptureUri = Uri.parse(etext.getText().toString());
				// When loadWebImage returns true, the handler stops here and decodes nothing
				// locally.
				if (loadWebImage(CaptureUri))
					return;

				Bitmap bitmap = null;
			    try {
					// A local decode at 200 px; if the address cannot be opened, a frame with a
					// null bitmap is still added.
					bitmap = decodeUri(CaptureUri, 200);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}

				setImage(bitmap, CaptureUri);

				setDismiss(mDialog);
			}
		});

		builder.setNegativeButton("취소", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				setDismiss(mDialog);
			}
		});

		builder.create().show();
	}

	/**
	 * Dismisses only a dialog that exists and is showing; null does nothing.
	 */
	private void setDismiss(Dialog dialog){
		if(dialog != null && dialog.isShowing()){
			dialog.dismiss();
		}
	}

	/**
	 * Builds the post from the title, the body, the member id and the auth token, and sends it;
	 * success starts the link chain, and failure stops the progress thread.
	 */
	protected void uploadPost() {
		EditText edtContent = (EditText) findViewById(R.id.sympathy_write_content);
		String title = edtTitle.getText().toString();
		String content = edtContent.getText().toString();

		final Post post = new Post();
		post.setTitle(title);
		post.setContent(content);
		// The member id goes through TypeUtil.toInt and back to a string before it is sent.
		post.setMember_id(String.valueOf(TypeUtil.toInt(app.member.get("id"))));
		// ServiceApi 방법
		// 이기능은 인증이 필요함.
		post.setAuth_token(MyHouseApp.memberAuthToken);

		PostServiceImp postSvc  = new PostServiceImp(this);
		postSvc.create(post, new BaseAHttpResHandler(Result.class) {
			@Override
			public void onSuccess(Object object) {
				super.onSuccess(object);
				Map<String, Object> resultMap = ((Result)object).getData();
				final Integer postId = TypeUtil.toInt(resultMap.get("post_id"));
				Log.e("probyoo", "post svc onSuccess : " + postId);
				// Set before the chains start; with no links and no photos, uploadLink(0) goes
				// straight to uploadPicture(0), which returns at once, so the next tick completes.
				posted = true;

				uploadLink(String.valueOf(postId), 0);
			}
            @Override
            public void onFailure(Throwable error) {
            	super.onFailure(error);
				Log.e("probyoo", "onFailure : " + error.toString());
				// Nothing was saved: the dialog closes and the screen stays with what was written.
				progressThread.setState(ProgressThread.STATE_DONE);
				progressDialog.cancel();
				Toast.makeText(activity, "등록에 실패하였습니다.", Toast.LENGTH_SHORT).show();
            }
		});

	}

	/**
	 * Sends one picture, then calls itself from the request callback with upload_cnt as the next
	 * index, stopping once the index reaches photo_num; with 3 photos, it sends indexes 0, 1 and
	 * 2.
	 */
	private void uploadPicture(final String post_id, int idx) {
		if (idx >= photo_num) {
			return;
		}

		LinearLayout ll = (LinearLayout) findViewById(R.id.sympathy_write_attach_photos);
		// Reads the Uri from the frame's first child, the ImageView that setImage added with its
		// tag.
		FrameLayout fl = (FrameLayout) ll.getChildAt(idx);
		ImageView iv = (ImageView) fl.getChildAt(0);
		Uri u = (Uri) iv.getTag();
		try {
			// The picture is decoded again at up to 1024 px for the upload, not reused from the
			// thumbnail.
			b = decodeUri(u, 1024);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		if (b == null) {
			// A picture that cannot be read again is counted as a failed upload.
			upload_cnt++;
			uploadPicture(post_id, upload_cnt);
			return;
		}

        // The bitmap is saved to the media store to get a Uri, and the DATA column query turns
        // that Uri into a file path for the upload.
        String path = MediaStore.Images.Media.insertImage(getContentResolver(), b, null, null);
        Uri imgUri = Uri.parse(path);

		String[] proj = {MediaStore.Images.Media.DATA};
	    Cursor cursor = managedQuery(imgUri, proj, null, null, null);
	    int	column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);

	    cursor.moveToFirst();
	    String realPath	= cursor.getString(column_index);
		File file	= new File(realPath);

		// The picture is attached to the new post through its imageable id and the type "Post".
		Picture pic  = new Picture();
		pic.setTitle("test-title");
		pic.setMemo("test-memo");
		pic.setFile(file);
		pic.setImageable_id(post_id);
		pic.setImageable_type("Post");
		// ServiceApi 방법
		// 이기능은 인증이 필요함.
		pic.setAuth_token(MyHouseApp.memberAuthToken);

		PictureServiceImp picSvc  = new PictureServiceImp(this);
		picSvc.regPicture(pic, new BaseAHttpResHandler(Result.class) {
			@Override
			public void onSuccess(Object object) {
				super.onSuccess(object);
				Log.e("probyoo", "pic svc onSuccess : " + object.toString());
				// The counter rises on both success and failure, so one failed picture does not
				// stop the chain or hold the dialog open.
				upload_cnt++;

				b.recycle();
				b = null;
				uploadPicture(post_id, upload_cnt);
			}

            @Override
            public void onFailure(Throwable error) {
            	super.onFailure(error);
				Log.e("probyoo", "onFailure : " + error.toString());
				upload_cnt++;

				b.recycle();
				b = null;

				uploadPicture(post_id, upload_cnt);
            }
		});

	}

	/**
	 * When idx reaches link_num, the picture chain starts; getChildAt then returns null for that
	 * index, so no link request is made. With one link, index 0 is sent, the callback calls
	 * uploadLink(1), and that call starts the pictures.
	 */
	private void uploadLink(final String post_id, int idx) {
		if (idx >= link_num) {
			uploadPicture(post_id, 0);
		}

		LinearLayout ll = (LinearLayout) findViewById(R.id.sympathy_write_link_container);
		View view = ll.getChildAt(idx);

		if (view != null) {
			String addr = (String) view.getTag();
			// If a preview result exists, its values are sent instead of the address from the tag.
			if (linkData == null) {
				// Saved before the preview was read: the link is sent with its address only.
				linkData = new HashMap<>();
				linkData.put("addr", addr);
				linkData.put("image", "");
			}

			// Title, description and site are null when linkData was made only from the address.
			Link link  = new Link();
			link.setAddr(linkData.get("addr"));
			link.setImage(linkData.get("image"));
			link.setTitle(linkData.get("title"));
			link.setDescription(linkData.get("description"));
			link.setSite(linkData.get("site"));
			link.setLinkable_id(post_id);
			link.setLinkable_type("Post");

			// ServiceApi 방법
			// 이기능은 인증이 필요함.
			link.setAuth_token(MyHouseApp.memberAuthToken);

			LinkServiceImp linkSvc  = new LinkServiceImp(this);
			linkSvc.create(link, new BaseAHttpResHandler(Result.class) {
				@Override
				public void onSuccess(Object object) {
					super.onSuccess(object);
					Log.e("probyoo", "pic svc onSuccess : " + object.toString());
					// Counted on both success and failure, so the chain always reaches the picture
					// step.
					upload_link_cnt++;

					uploadLink(post_id, upload_link_cnt);
				}

	            @Override
	            public void onFailure(Throwable error) {
	            	super.onFailure(error);
					Log.e("probyoo", "onFailure : " + error.toString());
					upload_link_cnt++;

					uploadLink(post_id, upload_link_cnt);
	            }
			});
		}

	}


	/**
	 * Fetches the first page of posts and puts those newer than the current front of app.posts at
	 * the front, then refreshes the member's own post list; when done, it returns RESULT_OK and
	 * closes the screen.
	 */
	private void reloadPosts() {
		new AsyncTask<String, Void, String>() {
			 @Override
			 protected String doInBackground(String... params) {
				JSONParser jsonParser = new JSONParser();
				List<Map<String, Object>> posts = jsonParser.getListObject(app.baseUrl + "api/v1/posts?page=1");
				// Walks the page from its end, comparing each id to the current front; with front
				// id 10 and a page of ids [12, 11, 10], 11 is added and then 12, giving 12, 11,
				// 10.
				for (int i = posts.size()-1; i >= 0; i--) {
					Map<String, Object> p = posts.get(i);
					// An empty list takes every post on the page, in the same order as the page.
					if (app.posts.size() == 0) {
						app.posts.add(0, p);
					} else {
						if ( TypeUtil.toInt(p.get("id")) > TypeUtil.toInt(app.posts.get(0).get("id")) ) {
							app.posts.add(0, p);
						}
					}
				}

				app.mySympathies = jsonParser.getListObject(app.baseUrl + "api/v1/posts?member_id=" + app.member.get("id"));
				return "success";
			 }

			 @Override
			 protected void onPostExecute(String jsonData){
				 setResult(RESULT_OK);
				 finish();
			 }
		}.execute(null, null, null);
	}



	/**
	 * Replaces app.posts with the full post list and finishes without setting a result.
	 */
	private void reloadPostsx() {
		new AsyncTask<String, Void, String>() {
			 @Override
			 protected String doInBackground(String... params) {
				JSONParser jsonParser = new JSONParser();
				List<Map<String, Object>> posts = jsonParser.getListObject(app.baseUrl + "api/v1/posts");
				app.posts = posts;
				return "success";
			 }

			 @Override
			 protected void onPostExecute(String jsonData){
				 finish();
			 }
		}.execute(null, null, null);
	}

	/** Inner thread that periodically reports the upload count to the UI handler */
	  private class ProgressThread extends Thread {

	    // Class constants defining state of the thread
	    final static int STATE_DONE = 0;
	    /**
	     * mState holds the loop's state; setState(STATE_DONE), called from the main thread, ends
	     * the loop after the current sleep.
	     */
	    final static int STATE_RUNNING = 1;

	    Handler mHandler;

	    // Set the current state of the thread
	    int mState;

	    // Constructor with an argument that specifies Handler on main thread
	    // to which messages will be sent by this thread.

	    ProgressThread(Handler h) {
	      mHandler = h;
	    }

	    // Every 100 ms, sends the current upload count to the Handler on the
	    // main UI thread, which updates the progress dialog, until the state
	    // is set to STATE_DONE.

	    public void run() {
	      // Sets the state to running when the thread starts, then loops until another thread sets
	      // STATE_DONE.
	      mState = STATE_RUNNING;
	      while (mState == STATE_RUNNING) {
	    	try {
	          Thread.sleep(100);
	        } catch (InterruptedException e) {
	        }
	        // Send message (with current value of upload_cnt as data) to
	        // Handler on UI thread so that it can update the progress.

	        Message msg = mHandler.obtainMessage();
	        Bundle b = new Bundle();
	        // Reads the outer activity's upload_cnt at the moment the message is sent.
	        b.putInt("total", upload_cnt);
	        msg.setData(b);
	        // Each message makes the handler update the bar and check again whether everything has
	        // finished.
	        mHandler.sendMessage(msg);
	      }
	    }

	    // Set current state of thread (use state=ProgressThread.STATE_DONE to stop thread)
	    public void setState(int state) {
	      mState = state;
	    }
	  }

}
