/*
 * Drives a list screen that shows the user's contract cards first, then house estimate items, then
 * a final form row for registering a contract. Each row's kind comes only from its position: the
 * last row is the form, rows below the size of app.myContracts are cards, and the rest are
 * estimate items. Rows must therefore be added as contract maps first, then house maps, then
 * addWarranty last. Deleting a card or item calls the server and, on success, removes the row from
 * data and from the matching list on the application object. The form keeps typed values in
 * adapter fields; submit sends a Contract while a progress dialog, polled by a background thread,
 * waits for the callback, then reloads the contracts and refreshes the page.
 */
package com.cyvaria.myhouse1.app.freeestimate.mypage;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvaria.myhouse1.MyHouseApp;
import com.cyvaria.myhouse1.R;
import com.cyvaria.myhouse1.app.freeestimate.frame.FreeEstimateFrameFragment;
import com.cyvaria.myhouse1.app.main.MainActivity;
import com.cyvaria.myhouse1.app.model.Contract;
import com.cyvaria.myhouse1.app.model.House;
import com.cyvaria.myhouse1.app.net.ContractServiceImp;
import com.cyvaria.myhouse1.app.net.HousesServiceImp;
import com.cyvaria.myhouse1.app.util.JSONParser;
import com.cyvaria.myhouse1.base.net.BaseAHttpResHandler;
import com.cyvaria.myhouse1.util.TypeUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Adapter over a list of maps, one per row, with three row layouts; it also owns the form state
 * and the progress polling used when a contract is submitted.
 */
public class MypageAdapt extends BaseAdapter implements
		View.OnClickListener {

    /**
     * Reassigned on each build of the form row and stored as that view's tag, so a recycled form
     * view gets its holder back from the tag.
     */
    private ViewHolder holder;
	/**
	 * One map per row in display order; the form row is the null entry added by addWarranty.
	 */
	private List<Map<String, Object>> data;
    private Context context;
    
    private ImageLoader imageLoader;
    private ListView listView;
    private LayoutInflater inflater;

    private DisplayImageOptions options;
	
	/**
	 * The three type values 0, 1 and 2 must stay below this count, because ListView keeps one
	 * recycle pool per type.
	 */
	private final static int TYPE_MAX_COUNT = 3;
	private final static int TYPE_ITEM = 0;
	private final static int TYPE_WARRANTY = 1;
	private final static int TYPE_CONTRACT_CARD = 2;
	
	MyHouseApp app;
	/**
	 * Read once from the application object at construction and sent as the push token of every
	 * registered contract.
	 */
	private String gcmID;
	/**
	 * Sent as the status of every contract built in submit; the shown code never changes it.
	 */
	private String status = "00";
	/**
	 * The form fields below are written by the text watchers and focus listeners of the form row
	 * and read by the submit click handler.
	 */
	private String storeName;
	private String expense;
	private String clientName;
	private String clientAddress;
	private String clientPhone;

	/**
	 * Created anew for each submit and closed by the handler once it sees submitted set to 1.
	 */
	ProgressDialog progressDialog;
    ProgressThread progressThread;
    /**
     * Set to 0 when a submit starts and to 1 by the request callback; ProgressThread reads it and
     * passes it to the UI handler every 100 ms.
     */
    int submitted;
	
    public class ViewHolder{
        EditText inputStoreName;
        EditText inputExpense;
        EditText inputClientName;
        EditText inputClientAddress;
        EditText inputPhone1;
        EditText inputPhone2;
        EditText inputPhone3;
		Button submit;
    }
	/**
	 * Takes the shared application state (contracts, houses, banners, base URL) from the context's
	 * application. The context must be a MainActivity for banner clicks and the permission dialog
	 * to work.
	 */
	public MypageAdapt(Context context, ListView listview,  ImageLoader imageLoader) {
		this.context = context;	
		app = ((MyHouseApp) context.getApplicationContext());
		this.gcmID = app.gcmID;
		this.listView = listview;
		data = new ArrayList<Map<String, Object>>();
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.imageLoader = imageLoader;
        // resetViewBeforeLoading clears an ImageView before its new banner arrives. The stretched
        // scale type fills the view, and the images are cached in memory and on disk.
        options = new DisplayImageOptions.Builder()
        .resetViewBeforeLoading(true)
        .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
        .cacheInMemory(true)
        .cacheOnDisc(true)
        .build();

	}

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int i) {
        // Returns only the "id" value of the row map, not the map itself.
        return data.get(i).get("id");
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

	@Override
	public int getViewTypeCount() {
		return TYPE_MAX_COUNT;
	}
	

	@Override
	public int getItemViewType(int position) {
		// The form check comes first, so the last row is always the form. With 2 contracts, 3
		// houses and the form, data has 6 entries: rows 0 and 1 are cards, 2 to 4 are items, and 5
		// is the form.
		if(position == data.size() -1){
			return TYPE_WARRANTY;
		}else{
			// A null app.myContracts means no card rows, so every row except the last is an
			// estimate item.
			if((app.myContracts != null) && (position < app.myContracts.size())){
				return TYPE_CONTRACT_CARD;
			}			
			return TYPE_ITEM;
		}
	}
	
	/**
	 * Appends the null entry that getItemViewType maps to the form row; it must be the last call
	 * after all addItem calls.
	 */
	public void addWarranty(){
		data.add(null);
	}
	
	public void addItem(final Map<String, Object> item){
		data.add(item);
	}

	@Override
    public View getView(final int position, View v, ViewGroup p) { 
		int type = getItemViewType(position);
		switch (type) {
		case TYPE_ITEM:
			
			// Item rows are always inflated fresh and never reuse v, so each row's close button is
			// bound to its current position.
			v = inflater.inflate(R.layout.item_mypage, p, false);
            ((TextView)v.findViewById(R.id.mypage_addr)).setText("[" + data.get(position).get("state_name") + "/" + data.get(position).get("city_name") + "]");
          TextView message = (TextView) v.findViewById(R.id.mypage_message);
          TextView dateView = (TextView) v.findViewById(R.id.mypage_title);
          
          String date = (String) data.get(position).get("created_at");
          // Keeps the first 10 characters of created_at, the yyyy-MM-dd date part, so the value
          // must be at least 10 characters long.
          date = date.substring(0, 10);
			((TextView)v.findViewById(R.id.mypage_memo)).setText((String) data.get(position).get("description"));
          dateView.setText(date);
		  
		  TextView sum = (TextView) v.findViewById(R.id.mypage_num);
		  // Each of the three keys must hold a list, because their sizes are added together.
		  ArrayList<Map<String, Object>>estimate_items = (ArrayList<Map<String, Object>>) data.get(position).get("estimates");
		  ArrayList<Map<String, Object>>guide_items = (ArrayList<Map<String, Object>>) data.get(position).get("guides");
		  ArrayList<Map<String, Object>>contract_items = (ArrayList<Map<String, Object>>) data.get(position).get("smart_contracts");
		  // The count is the sum of the three list sizes plus a unit suffix; for example, 2
		  // estimates, 1 guide and 0 contracts show 3.
		  sum.setText(estimate_items.size() + guide_items.size() + contract_items.size() +"건");  
		  ImageButton closeBtn = (ImageButton)v.findViewById(R.id.mypage_close);   
		  closeBtn.setOnClickListener(new View.OnClickListener(){
		  
		  @Override
		  	public void onClick(View arg0) {
			  DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
				  @Override
				  public void onClick(DialogInterface dialog, int which){
					  HousesServiceImp housesService = new HousesServiceImp(context);
					  // The id goes through TypeUtil.toInt and back to a string before it is sent
					  // as the value of the "id" parameter.
					  String ids = String.valueOf(TypeUtil.toInt(data.get(position).get("id")));
					  
					  housesService.regEstimateDel("id", ids, new BaseAHttpResHandler(House.class) {
						  @Override
						  public void onSuccess(Object results) {
							  super.onSuccess(results);
							  // Only after the server confirms is the row removed, from data at
							  // its list position and from app.myHouses at that position minus the
							  // card count; with 2 cards above it, row 3 is house index 1.
							  data.remove(position);
							  app.myHouses.remove(position - app.myContracts.size());
							  // Invalidating and then notifying makes the list rebuild every row,
							  // so the shifted rows rebind their close buttons to their new
							  // positions.
							  notifyDataSetInvalidated();
							  notifyDataSetChanged();
							  
						  }
						  @Override
						  public void onFailure(Throwable arg0) {
							  super.onFailure(arg0);
							  Log.e("MypageAdapt", "Del onFailure : " + arg0.toString());
						  }
					  });
					  // The dialog closes right away while the delete request is still in flight;
					  // nothing on screen changes until onSuccess runs.
					  dialog.dismiss();
				  }
			  };
                
			  DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener(){
				  @Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				  }
              };
                
			  // The delete runs only from the positive button; the negative button just closes the
			  // dialog.
			  new AlertDialog.Builder(context).setTitle("삭제하시겠습니까?").setPositiveButton("삭제", okListener).setNegativeButton("취소", cancelListener).show();
			} 
		});
        break;
    
		case TYPE_WARRANTY:
			
	        // A new holder is made on every call, but when v is reused it is replaced by the
	        // holder stored in the view's tag.
	        holder = new ViewHolder();
	        // The form, its banners and its listeners are built only when there is no view to
	        // reuse; a recycled form view keeps everything it had, including typed text.
	        if (v == null) {
	      
	        	v = inflater.inflate(R.layout.form_contract, p, false);

	        	LinearLayout eventContainer = (LinearLayout) v.findViewById(R.id.form_contract_banner_container);
	        	
	     		// Four passes over app.banners add banners grouped by banner_type_id in the order
	     		// 3, 1, 2, 4; for example, banners of types [1, 3] are shown as 3 then 1.
	     		for(int i = 0 ; i < app.banners.size() ; i++) {
	     			if(TypeUtil.toInt(app.banners.get(i).get("banner_type_id")) == 3){
			            // Every pass builds its banner views the same way; only the type id it
			            // matches differs.
			            LayoutInflater inf = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);	     				
			            
			            View convertView = inf.inflate(R.layout.item_form_contract_event, null, false);
		     			
		     			final Map<String, Object> banner = app.banners.get(i);
	
		            	ImageView bannerImage = (ImageView) convertView.findViewById(R.id.item_form_contract_event_banner);
		            	
		            	// The image URL sits two levels deep, under photo then photo again, and is
		            	// appended to app.baseUrl.
		            	Map<String, Object> bannerPhoto = (Map<String, Object>) banner.get("photo");
		            	Map<String, Object> bannerPhotoPhoto = (Map<String, Object>) bannerPhoto.get("photo");
		            	String selectedBannerUrl = (String) bannerPhotoPhoto.get("url");  
					            	
		                imageLoader.displayImage(app.baseUrl + selectedBannerUrl,  bannerImage, options);
		                
		                eventContainer.addView(convertView);
		                
		                // Only banners whose pictures list is not empty get a click handler;
		                // "pictures" must be present, because its size is read.
		                List<Map<String,Object>> pics = (List<Map<String,Object>>)banner.get("pictures");
		                if(pics.size() > 0){
		                	// Copies the loop index into a final local so the click handler can
		                	// open this banner by its index in app.banners.
		                	final int idx = i;
				            convertView.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									// Stores the chosen banner on the application object before
									// the activity opens the popup for that index.
									app.banner = app.banners.get(idx);	
									((MainActivity)context).openBannerPopImage(idx, 1);
								}
							});
		                }
	     			}
	     		}	     			
	     		// Second pass: banners of type 1, built the same way as the type 3 pass.
	     		for(int i = 0 ; i < app.banners.size() ; i++) {
	     			if(TypeUtil.toInt(app.banners.get(i).get("banner_type_id")) == 1){
			            LayoutInflater inf = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			            
			            View convertView = inf.inflate(R.layout.item_form_contract_event, null, false);
		     			
		     			final Map<String, Object> banner = app.banners.get(i);
	
		            	ImageView bannerImage = (ImageView) convertView.findViewById(R.id.item_form_contract_event_banner);
		            	
		            	Map<String, Object> bannerPhoto = (Map<String, Object>) banner.get("photo");
		            	Map<String, Object> bannerPhotoPhoto = (Map<String, Object>) bannerPhoto.get("photo");
		            	String selectedBannerUrl = (String) bannerPhotoPhoto.get("url");  
					            	
		                imageLoader.displayImage(app.baseUrl + selectedBannerUrl,  bannerImage, options);
		                
		                eventContainer.addView(convertView);
		                
		                List<Map<String,Object>> pics = (List<Map<String,Object>>)banner.get("pictures");
		                if(pics.size() > 0){
		                	final int idx = i;
				            convertView.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									app.banner = app.banners.get(idx);	
									((MainActivity)context).openBannerPopImage(idx, 1);
								}
							});
		                }
	     			}
	     		}
	     		// Third pass: banners of type 2.
	     		for(int i = 0 ; i < app.banners.size() ; i++) {
	     			if(TypeUtil.toInt(app.banners.get(i).get("banner_type_id")) == 2){
			            LayoutInflater inf = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			            
			            View convertView = inf.inflate(R.layout.item_form_contract_event, null, false);
		     			
		     			final Map<String, Object> banner = app.banners.get(i);
	
		            	ImageView bannerImage = (ImageView) convertView.findViewById(R.id.item_form_contract_event_banner);
		            	
		            	Map<String, Object> bannerPhoto = (Map<String, Object>) banner.get("photo");
		            	Map<String, Object> bannerPhotoPhoto = (Map<String, Object>) bannerPhoto.get("photo");
		            	String selectedBannerUrl = (String) bannerPhotoPhoto.get("url");  
					            	
		                imageLoader.displayImage(app.baseUrl + selectedBannerUrl,  bannerImage, options);
		                
		                eventContainer.addView(convertView);
		                
		                List<Map<String,Object>> pics = (List<Map<String,Object>>)banner.get("pictures");
		                if(pics.size() > 0){
		                	final int idx = i;
				            convertView.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									app.banner = app.banners.get(idx);	
									((MainActivity)context).openBannerPopImage(idx, 1);
								}
							});
		                }
	     			}
	     		}
	     		// Fourth pass: banners of type 4; banners of any other type are never shown.
	     		for(int i = 0 ; i < app.banners.size() ; i++) {
	     			if(TypeUtil.toInt(app.banners.get(i).get("banner_type_id")) == 4){
			            LayoutInflater inf = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			            
			            View convertView = inf.inflate(R.layout.item_form_contract_event, null, false);
		     			
		     			final Map<String, Object> banner = app.banners.get(i);
	
		            	ImageView bannerImage = (ImageView) convertView.findViewById(R.id.item_form_contract_event_banner);
		            	
		            	Map<String, Object> bannerPhoto = (Map<String, Object>) banner.get("photo");
		            	Map<String, Object> bannerPhotoPhoto = (Map<String, Object>) bannerPhoto.get("photo");
		            	String selectedBannerUrl = (String) bannerPhotoPhoto.get("url");  
					            	
		                imageLoader.displayImage(app.baseUrl + selectedBannerUrl,  bannerImage, options);
		                
		                eventContainer.addView(convertView);
		                
		                List<Map<String,Object>> pics = (List<Map<String,Object>>)banner.get("pictures");
		                if(pics.size() > 0){
		                	final int idx = i;
				            convertView.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									app.banner = app.banners.get(idx);	
									((MainActivity)context).openBannerPopImage(idx, 1);
								}
							});
		                }
	     			}
	     		}
	     		
	            holder.inputStoreName = (EditText) v.findViewById(R.id.contract_store_name_edit);
	  
	            // Each watcher copies the whole current text into its adapter field on every
	            // change, so submit sees the latest value without reading the widgets.
	            TextWatcher storeNameWatcher = new TextWatcher(){
	  
	                @Override
	                public void onTextChanged(CharSequence s, int start, int before, int count) {
	                	storeName = s.toString();
	                }
	  
	                @SuppressLint("UseValueOf")
					@Override
	                public void afterTextChanged(Editable s) {
	                }
	  
	                @Override
	                public void beforeTextChanged(CharSequence s, int start,int count, int after) {
	                	
	                }
	            };
	            holder.inputStoreName.addTextChangedListener(storeNameWatcher);
	            

	            //expense
	            holder.inputExpense = (EditText) v.findViewById(R.id.contract_expense_edit);
	            TextWatcher expenseWatcher = new TextWatcher(){
	                @Override
	                public void onTextChanged(CharSequence s, int start, int before, int count) {
	                	expense = s.toString();
	                }
	  
	                @SuppressLint("UseValueOf")
					@Override
	                public void afterTextChanged(Editable s) {
	                }
	  
	                @Override
	                public void beforeTextChanged(CharSequence s, int start,int count, int after) {
	                	
	                }
	            };
	            holder.inputExpense.addTextChangedListener(expenseWatcher);

	            //client name
	            holder.inputClientName = (EditText) v.findViewById(R.id.contract_client_name_edit);
	            TextWatcher clientNameWatcher = new TextWatcher(){
	                @Override
	                public void onTextChanged(CharSequence s, int start, int before, int count) {
	                	clientName = s.toString();
	                }
	  
	                @SuppressLint("UseValueOf")
					@Override
	                public void afterTextChanged(Editable s) {
	                }
	  
	                @Override
	                public void beforeTextChanged(CharSequence s, int start,int count, int after) {
	                	
	                }
	            };
	            holder.inputClientName.addTextChangedListener(clientNameWatcher);
	            
	          //client address
	            holder.inputClientAddress = (EditText) v.findViewById(R.id.contract_client_address_edit);
	            TextWatcher clientAddressWatcher = new TextWatcher(){
	                @Override
	                public void onTextChanged(CharSequence s, int start, int before, int count) {
	                	clientAddress = s.toString();
	                }
	  
	                @SuppressLint("UseValueOf")
					@Override
	                public void afterTextChanged(Editable s) {
	                }
	  
	                @Override
	                public void beforeTextChanged(CharSequence s, int start,int count, int after) {
	                	
	                }
	            };
	            holder.inputClientAddress.addTextChangedListener(clientAddressWatcher);

	            //client mobile phone
	            	holder.inputPhone1 = (EditText) v.findViewById(R.id.contract_client_phone_edit1);
	            	holder.inputPhone2 = (EditText) v.findViewById(R.id.contract_client_phone_edit2);
	            	holder.inputPhone3 = (EditText) v.findViewById(R.id.contract_client_phone_edit3);
	            // Reading the device number can throw SecurityException when the phone permission
	            // is not granted; the catch below handles that case.
	            try {

		            TelephonyManager mTelephonyMgr;
		            mTelephonyMgr = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE); 
		        	String cur_phone = mTelephonyMgr.getLine1Number();
		        	// The country prefix +82 is turned into a leading 0, then formatting dashes
		        	// are removed, leaving only digits. No number counts as an empty one.
		        	cur_phone = cur_phone == null ? "" : cur_phone.replace("+82", "0");
		        	// formatNumber may add formatting dashes, which are stripped on the next line.
		        	cur_phone = PhoneNumberUtils.formatNumber(cur_phone);
		        	cur_phone = cur_phone.replace("-", "");
		        	
	            	// The number is split into the first 3 digits, the middle, and the last 4. For
	            	// example, 01012345678 gives 010 / 1234 / 5678. With fewer than 7 characters
	            	// the fields stay empty.
	            	if (cur_phone.length() >= 7) {
		            	String phone1 = cur_phone.substring(0, 3);
		            	// The middle part takes whatever lies between the first 3 and the last 4
		            	// characters, so it is 3 or 4 digits for 10- or 11-digit numbers.
		            	String phone2 = cur_phone.substring(3, cur_phone.length()-4);
		            	String phone3 = cur_phone.substring(cur_phone.length()-4, cur_phone.length());

		            	holder.inputPhone1.setText(phone1);
		            	holder.inputPhone2.setText(phone2);
		            	holder.inputPhone3.setText(phone3);
		            	// The fields start with the device number; submit sends what they hold then.
	            	}
		        	
	              } catch( SecurityException e ) {
                      // Without phone permission the phone fields stay empty for the user to fill.
                      displayPermissionDialog();
	              }
	            
	            holder.submit = (Button) v.findViewById(R.id.contract_submit);
	          
	            // Stores the holder so the next getView call for a reused form view can recover
	            // it.
	            v.setTag(holder);
	            // The click handler captures this final copy, because the holder field is
	            // reassigned on every getView call.
	            final ViewHolder form = holder;
	          
	        holder.submit.setOnClickListener(new View.OnClickListener() {
	        	
	        	@Override
	          public void onClick(View v) {
	        		// The three phone parts are joined with no separator and are not checked;
	        		// empty parts give a shorter or empty phone value.
	        		clientPhone = form.inputPhone1.getText().toString() + form.inputPhone2.getText().toString() + form.inputPhone3.getText().toString();
	        		// The checks run in form order, and the first empty value shows its message
	        		// and stops the submit; the phone fields are not checked.
	        		if(TextUtils.isEmpty(storeName)){
	        			alert("계약 업체명을 입력해 주세요.");
	                    return;
	                }
	        		if(TextUtils.isEmpty(expense)){
	        			alert("공사 금액을 입력해 주세요.");
	                    return;
	                }
	        		if(TextUtils.isEmpty(clientName)){
	        			alert("고객 성함을 입력해 주세요.");
	                    return;
	                }
	        		if(TextUtils.isEmpty(clientAddress)){
	        			alert("고객 지역을 입력해 주세요.");
	                    return;
	                }
	        		
	        		submit();
	
            	}
            	
            	// Shows msg as the title of a dialog with one dismiss button.
            	private void alert(String msg) {
                    DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    };
               
                    new AlertDialog.Builder(context).setTitle(msg).setNegativeButton("확인", okListener).show();   
            	}
            });

	        // Focus listeners copy a field's text into its adapter field when the field loses
	        // focus, a second path beside the text watchers.
	        holder.inputStoreName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
                public void onFocusChange(View v, boolean hasFocus) {
					 if (!hasFocus) {
				           EditText txt = (EditText)v;
				           storeName = txt.getText().toString();
				         }
                }
            });

	        holder.inputExpense.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
                public void onFocusChange(View v, boolean hasFocus) {
					 if (!hasFocus) {
				           EditText txt = (EditText)v;
				           expense = txt.getText().toString();
				         }
                }
            });
	        holder.inputClientName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
                public void onFocusChange(View v, boolean hasFocus) {
					 if (!hasFocus) {
				           EditText txt = (EditText)v;
				           clientName = txt.getText().toString();
				         }
                }
            });
	        holder.inputClientAddress.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
                public void onFocusChange(View v, boolean hasFocus) {
					 if (!hasFocus) {
				           EditText txt = (EditText)v;
				           clientAddress = txt.getText().toString();
				         }
                }
            });
	        }else{
	        	// A reused form view rebinds nothing; its listeners from the first build still
	        	// write to this adapter's fields.
	        	holder = (ViewHolder) v.getTag();
	        }	        
	        	        
	        break;
	    case TYPE_CONTRACT_CARD:
	    	
	    	// Contract cards are always inflated fresh and filled from the row map at this
	    	// position.
	    	v = inflater.inflate(R.layout.item_contract_card, p, false);
	    	
	    	buildContractCardView(position, v);

	    	break;
            
		}
		
		return v;
	}
	
	
	/**
	 * Fills a contract card from data at position and binds its close button to a server delete
	 * for that contract.
	 */
	private void buildContractCardView(int position, View v) {

		  TextView address = ((TextView)v.findViewById(R.id.contract_card_address));
		  address.setText((String) data.get(position).get("address"));

		  TextView cardDate = ((TextView)v.findViewById(R.id.contract_card_date));
		  String strCardDate = (String) data.get(position).get("created_at"); 
		  // Drops everything from the first "T" onward, keeping the date of an ISO-style
		  // timestamp, so yyyy-MM-ddThh:mm:ss becomes yyyy-MM-dd.
		  strCardDate = strCardDate.replaceAll("T.*", "");
		  cardDate.setText(strCardDate);
		    
		  ImageButton closeBtn = ((ImageButton)v.findViewById(R.id.contract_card_close));   
		  closeBtn.setOnClickListener(new View.OnClickListener() {
			  
			  @Override
			  	public void onClick(View arg0) {
				  DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
					  @Override
					  public void onClick(DialogInterface dialog, int which){
						  ContractServiceImp contractService = new ContractServiceImp(context);
						  String ids = String.valueOf(TypeUtil.toInt(data.get(position).get("id")));
						  
						  contractService.delContract("id", ids, new BaseAHttpResHandler(Contract.class) {
							  @Override
							  public void onSuccess(Object results) {
								  super.onSuccess(results);
								  // Cards occupy the first rows, so the same position indexes both
								  // data and app.myContracts.
								  data.remove(position);
								  app.myContracts.remove(position);
								  notifyDataSetInvalidated();
								  notifyDataSetChanged();
								  
							  }
							  @Override
							  public void onFailure(Throwable arg0) {
								  super.onFailure(arg0);
								  Log.e("MypageAdapt", "Del onFailure : " + arg0.toString());
							  }
						  });
						  dialog.dismiss();
					  }
				  };
	                
				  DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener(){
					  @Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					  }
	              };
	                
				  new AlertDialog.Builder(context).setTitle("삭제하시겠습니까?").setPositiveButton("삭제", okListener).setNegativeButton("취소", cancelListener).show();
				} 
			});
	        
	}
	

	/**
	 * Builds the UI-side handler and dialog, then starts the polling thread; submit calls it from
	 * a click, so the handler is tied to the main thread.
	 */
	private void displayProgressDialog(){

        // Create a Handler in the main UI thread.
         final Handler handler = new Handler() {
           @Override
           public void handleMessage(Message msg) {
              
        	  // Each message carries the value of submitted at the time the thread polled it.
        	  int total = msg.getData().getInt("submitted");
              // The bar stays at 0; the dialog serves only as a blocking wait notice.
              progressDialog.setProgress(0);
              // Close the dialog once the request has finished
              if (total == 1){
                 // Set the state of the background thread as "DONE"
                 progressThread.setState(ProgressThread.STATE_DONE);
                 // Dismiss (cancel) the progress bar dialog
                 progressDialog.cancel();
              }
           };
         };
         
         // Create a new instance of ProgressDialog and display it.
         
         progressDialog = new ProgressDialog(context);
         progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
         progressDialog.setMessage("공사계약등록 신청 중입니다. \n잠시만 기다려 주세요.");
         // The user cannot dismiss the dialog; it closes only when a message carries submitted
         // equal to 1.
         progressDialog.setCancelable(false);
         progressDialog.show();

         // Start the background thread that periodically reports the 'submitted' state to the handler.
         progressThread = new ProgressThread(handler);
         // The thread keeps running until the handler sets STATE_DONE, which happens only after a
         // callback sets submitted to 1.
         progressThread.start();
		
	}
	
	 // Background thread that polls the submit state.
    private class ProgressThread extends Thread {
       // Constants for indicating the state of the progress
       static final int STATE_DONE = 0;
       static final int STATE_RUNNING = 1;
       // A Handler used for sending messages to the main UI thread
       Handler mHandler;
       // A variable for recording the current state of this background task.
       int mState;
       
       // The handler is used to communicate with the UI (main thread).
       ProgressThread(Handler h) {
           mHandler = h;
       }
       
       /**
        * Loops every 100 ms, sending the current submitted value to the UI handler until
        * setState(STATE_DONE) ends the loop.
        */
       public void run() {
          mState = STATE_RUNNING;   
          while (mState == STATE_RUNNING) { 
             // Wait a moment between polls
             try {
                 // An interruption only cuts the pause short; the loop continues until the state
                 // changes.
                 Thread.sleep(100);
             } catch (InterruptedException e) {
                 
             }
             // Prepare a message carrying the current value under the 'submitted' key.
             Message msg = mHandler.obtainMessage();
             Bundle b = new Bundle();
             b.putInt("submitted", submitted);
             msg.setData(b);
             // Send the message to the handler object at the main UI thread.
             mHandler.sendMessage(msg);
          }
       }
       // A method for setting the state of this background task.
       public void setState(int state) {
           // Called from the UI handler, so the polling loop sees the change on its next check and
           // ends.
           mState = state;
       }        
    }
	
	private void submit(){
		// The dialog is shown before the request starts. It closes only after a callback sets
		// submitted to 1, so an earlier submit's 1 is cleared first.
		submitted = 0;
		displayProgressDialog();
		//Register Contract
		Contract contract = new Contract();
		// Built from the adapter fields the form listeners filled, plus the phone joined in the
		// click handler.
		contract.setStore_name(storeName);
		contract.setExpense(expense);
		contract.setOwner_name(clientName);
		contract.setAddress(clientAddress);
		contract.setPhone(clientPhone);
		contract.setPush_token(gcmID);
		contract.setStatus(status);
		
		ContractServiceImp contractService = new ContractServiceImp(context);
		// Success and failure both set submitted to 1, so the progress dialog closes either way;
		// only success reloads the contract list.
		contractService.regContract(contract, new BaseAHttpResHandler(Contract.class) {
		        @Override
				public void onSuccess(Object results) {
					super.onSuccess(results);
					submitted = 1;
					loadMyContractData();
			    }
				@Override
				public void onFailure(Throwable arg0) {
					super.onFailure(arg0);
					submitted = 1;
				}	
				
		        // Fetches the user's contracts for the push token off the main thread and replaces
		        // app.myContracts, so the rebuilt page shows the new card.
		        private void loadMyContractData(){
		            new AsyncTask<String, Void, String>() {
		                @Override
		                protected String doInBackground(String... arg0) {
		                    try {
		                        JSONParser jParser = new JSONParser();
		                        // The whole list is replaced with the parsed result of the
		                        // request; the old list is not merged.
		                        app.myContracts =  jParser.getListObject(app.baseUrl + "api/v1/contracts?push_token=" + app.gcmID);
		                        
		                        return "success";
		                    } catch (Exception e) {
		                        // Errors become a result string, but onPostExecute does not check
		                        // the result, so the refresh and message still follow.
		                        return "Error :" + e.getMessage();
		                    }
		                }
		                @Override
		                protected void onPostExecute(String result) {
		                	// The refresh and confirmation toast run only when the adapter's
		                	// context is a MainActivity.
		                	if(context instanceof MainActivity){
		                		// Asks the frame fragment to redo its my-page click, which
		                		// rebuilds the page from the refreshed app data.
		                		FreeEstimateFrameFragment.getInstance().performClickMyPageForced();
			            		Toast.makeText(context, "등록되었습니다." , Toast.LENGTH_SHORT).show() ;
		                	}
		                }
		            }.execute(null, null, null);
		         	
		        }

		});
		
		}


	public void onClick(final View v) {

	}			

	/**
	 * Downloads a bitmap from url in the background and sets it on the image view; on any error
	 * the result is null, so the view is cleared.
	 */
	private void reloadMember(String url, ImageView imageView){
		final ImageView imageV = imageView;
        new AsyncTask<String, Void, Bitmap>() {
        	ImageView imageView = imageV;
			
            @Override
            protected Bitmap doInBackground(String... arg0) {
                String url = arg0[0];
                try {
                    return BitmapFactory.decodeStream(new URL(url).openStream());
                } catch (Exception e) {
                    Log.e("Error", e.getMessage());
                    e.printStackTrace();
                }
                return null;
            }
            @Override
            protected void onPostExecute(Bitmap result) {
            	imageView.setImageBitmap(result);
            }
        }.execute(url);
	}
	
	/**
	 * Task form of the same download: the view passed to the constructor gets the bitmap, or null
	 * if the download or decoding failed.
	 */
	private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
	    ImageView bmImage;

	    public DownloadImageTask(ImageView bmImage) {
	        this.bmImage = bmImage;
	    }
	    protected Bitmap doInBackground(String... urls) {
	        String urldisplay = urls[0];
	        Bitmap bitmap = null;
	        try {
	            bitmap = BitmapFactory.decodeStream(new URL(urldisplay).openStream());
	        } catch (Exception e) {
	            Log.e("Error", e.getMessage());
	            e.printStackTrace();
	        }
	        return bitmap;
	    }
	    protected void onPostExecute(Bitmap result) {
	        bmImage.setImageBitmap(result);
	    }
	}
    
    /**
     * Shown when reading the device number throws SecurityException. The positive button opens the
     * app settings, and any dismissal pops the back stack at once and reselects app.fragId in the
     * frame fragment.
     */
    private void displayPermissionDialog() {
        new AlertDialog.Builder(context)
                .setTitle("권한 설정 안내")
                .setMessage("견적 요청 및 확인을 위해서는 아래와 같은 권한이 필요합니다. 권한을 허용해 주세요.\n- 저장 (사진업로드)\n- 전화 (전화번호)\n- 주소록 (전화번호)\n- 카메라 (사진업로드)")
                .setPositiveButton("권한 설정하기", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        moveSettings();
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {

                        // The cast needs context to be a MainActivity for the back-stack pop.
                        MainActivity activity = (MainActivity)context;
                        activity.getSupportFragmentManager().popBackStackImmediate();

						FreeEstimateFrameFragment.getInstance().setSelected(app.fragId);
                    }
                })
                .show();
    }

    /**
     * Opens the system's detail settings page for this app, found by its package name, where
     * permissions can be granted.
     */
    private void moveSettings(){
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                .setData(Uri.parse("package:"+ context.getPackageName()));
        context.startActivity(intent);
    }
}
