/*
 * Builds and sends a free-estimate form: name, address, size, room and interior choices, a due
 * date, a memo and up to five photos. The form is checked field by field before anything is sent.
 * Sending opens a progress dialog that a polling thread feeds, then sendUpload uploads the photos
 * one at a time, each callback starting the next, and finally posts the estimate with the
 * collected photo ids. The submit listener is attached inside setSpinner, which the province
 * spinner drives. Static due-date fields are shared with the nested date picker, and toggle slides
 * another fragment's bottom bar in and out as the form scrolls.
 */
package com.cyvaria.myhouse1.app.freeestimate.estimate;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;

import com.cyvaria.myhouse1.MyHouseApp;
import com.cyvaria.myhouse1.R;
import com.cyvaria.myhouse1.app.freeestimate.frame.FreeEstimateFrameFragment;
import com.cyvaria.myhouse1.app.freeestimate.frame.ObservableScrollView;
import com.cyvaria.myhouse1.app.freeestimate.frame.ObservableScrollView.OnScrollChangedListener;
import com.cyvaria.myhouse1.app.freeestimate.frame.ScrollDirectionListener;
import com.cyvaria.myhouse1.app.freeestimate.frame.ScrollViewScrollDetector;
import com.cyvaria.myhouse1.app.main.MainActivity;
import com.cyvaria.myhouse1.app.main.TermsActivity;
import com.cyvaria.myhouse1.app.model.House;
import com.cyvaria.myhouse1.app.model.Photo;
import com.cyvaria.myhouse1.app.net.HousesServiceImp;
import com.cyvaria.myhouse1.app.net.PhotoServiceImp;
import com.cyvaria.myhouse1.app.util.JSONParser;
import com.cyvaria.myhouse1.base.fragment.BaseFragment;
import com.cyvaria.myhouse1.base.net.BaseAHttpResHandler;
import com.cyvaria.myhouse1.util.AnalyticsUtil;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Fragment for the estimate form, and also the click listener for the two add buttons and the five
 * photo slots, so onClick below must tell them apart by view id.
 */
public class Estimate extends BaseFragment implements View.OnClickListener {

	private final static String TAG = Estimate.class.getName();

    CheckBox chkbox;
    TextView name;
    EditText inputName;
    TextView addrname;
    EditText inputAddr;
    TextView info;
    TextView pyung;
    TextView meter;
    EditText inputMeter;
    EditText inputPyung;
    TextView imgadd;
    public ImageButton addbtn1;
    public ImageButton addbtn2;
    ImageButton btn1, btn2;
    TextView memo;
    EditText inputMemo;
    EditText inputPhone1, inputPhone2, inputPhone3;
    TextView termsText;
    TextView title;

    /**
     * Created on each successful validation in the submit listener and stopped from the handler
     * there once the upload counter passes the photo count.
     */
    ProgressThread progressThread;
    /**
     * Shown while photos and the estimate upload, and cancelled from the same handler that stops
     * progressThread.
     */
    ProgressDialog progressDialog;

    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult to tell
     * a camera result from an album pick.
     */
    public static final int PICK_FROM_CAMERA = 0;
    public static final int PICK_FROM_ALBUM = 1;

    /**
     * Holds the image URI from the latest camera or album action; onActivityResult reads it to
     * decode a thumbnail and store it in imgUri.
     */
    public Uri CaptureUri;

    private Spinner saddr1, saddr2, buildingSpinner, roomSpinner, bathroomSpinner, levelSpinner, budgetSpinner, scaleSpinner;
    ArrayAdapter<CharSequence> adspin1, adspin2, buildingAdapter, roomAdapter, bathroomAdapter, levelAdapter, budgetAdapter, scaleAdapter;

    private String selItem;

    Button submit;

    /**
     * Source images in slot order, index 0 for photo1 up to index 4 for photo5; sendUpload walks
     * it by index to upload each photo.
     */
    public ArrayList<Uri> imgUri;
    /**
     * Number of photos added through the add buttons, which is also the next free slot index and
     * the upload loop's end value.
     */
    public int photo_num = 0;
    /**
     * Read every 100 ms by ProgressThread and compared by the submit handler with photo_num + 1 to
     * decide when the progress dialog closes.
     */
    private int upload_cnt = 0;

    /**
     * btn_id is 0 when an add button was pressed (append a new photo) and otherwise the id of the
     * tapped photo view to replace; btn_photoNum is that view's tag as an index into imgUri.
     */
    public int btn_id = 0, btn_photoNum = 0;
    boolean converting = false;

    // imgfile
    public ImageView photo1, photo2, photo3, photo4, photo5;

    // input info
    private static TextView inputYear, inputMonth, inputDay;
    /**
     * Today's date from Calendar, month zero-based, read once when the view is built and used only
     * by the due-date checks on submit.
     */
    int nowYear, nowMonth, nowDay;
    /**
     * Static so the static DatePickerFragment can read and write them without a reference to this
     * fragment; month is zero-based like Calendar and DatePicker.
     */
    private static int dueYearInt, dueMonthInt, dueDayInt;
    /**
     * dueDate is only assigned in onDateSet, so it stays null until a date is picked in this
     * process and keeps its last value across new instances of the fragment.
     */
    private static String dueYear, dueMonth, dueDay, dueDate;

    /**
     * Ids returned by the photo upload, created lazily on the first success and joined with commas
     * into the estimate request.
     */
    private List<String> photo_ids;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View v = inflater.inflate(
                R.layout.fragment_estimate, container, false);

        // The permission dialog's dismiss handler later reselects the tab stored here.
        app.fragId = app.HOUSE_VID;
        imgUri = new ArrayList<Uri>();
        chkbox = (CheckBox) v.findViewById(R.id.estimate_chekBox);
        name = (TextView) v.findViewById(R.id.estimate_name);
        inputName = (EditText) v.findViewById(R.id.estimate_nameEdit);
        addrname = (TextView) v.findViewById(R.id.estimate_addrname);
        inputAddr = (EditText) v.findViewById(R.id.estimate_addrdetail);
        info = (TextView) v.findViewById(R.id.estimate_imformation);
        pyung = (TextView) v.findViewById(R.id.estimate_pyung);
        meter = (TextView) v.findViewById(R.id.estimate_metertext);
        // inputMeter is bound to the view with id estimate_namePung and inputPyung to
        // estimate_meter; the watchers below treat inputPyung as the pyung value and inputMeter as
        // square meters.
        inputMeter = (EditText) v.findViewById(R.id.estimate_namePung);
        inputPyung = (EditText) v.findViewById(R.id.estimate_meter);
        imgadd = (TextView) v.findViewById(R.id.estimate_imgplan);
        memo = (TextView) v.findViewById(R.id.estimate_memo);
        inputMemo = (EditText) v.findViewById(R.id.estimate_editmemo);
        inputPhone1 = (EditText) v.findViewById(R.id.estimate_phone1);
        inputPhone2 = (EditText) v.findViewById(R.id.estimate_phone2);
        inputPhone3 = (EditText) v.findViewById(R.id.estimate_phone3);
        termsText = (TextView) v.findViewById(R.id.estimate_text1);

        // Opens the date picker and then clears focus from the text fields and spinners so no
        // field keeps the keyboard while the dialog is up.
        View.OnClickListener dueDateClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final DialogFragment dueDateDialog = new DatePickerFragment();
                dueDateDialog.show(getFragmentManager(), "datePicker");
                setClearFocus();
            }
        };
        OnTouchListener dueDateTouchListener = new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                final DialogFragment dueDateDialog = new DatePickerFragment();
                dueDateDialog.show(getFragmentManager(), "datePicker");
                return false;
            }
        };

        LinearLayout dueDateLinear = (LinearLayout) v.findViewById(R.id.estimate_due_date_linear);
        inputYear = (TextView) v.findViewById(R.id.estimate_due_year);
        inputMonth = (TextView) v.findViewById(R.id.estimate_due_month);
        inputDay = (TextView) v.findViewById(R.id.estimate_due_day);
        Button dueDateBtn = (Button) v.findViewById(R.id.estimate_due_date_btn);
        // Only this button is given the click listener, so the year, month and day texts do not
        // open the picker themselves.
        dueDateBtn.setOnClickListener(dueDateClickListener);

        // Converts pyung typed into inputPyung to square meters in inputMeter, at 3.3 square
        // meters per pyung.
        TextWatcher watcher1 = new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @SuppressLint("UseValueOf")
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // converting is raised while one field writes into the other. The other watcher then
                // returns at once instead of writing back, which would otherwise bounce text
                // between the two fields without end.
                if (converting) return;
                // The conversion runs only while inputPyung can take focus.
                if (inputPyung.isFocusable()) {
                    try {
                        String temp = inputPyung.getText().toString();
                        // An empty or non-numeric entry makes the Double constructor throw
                        // NumberFormatException, so the catch below writes "0" into inputMeter
                        // instead.
                        Double dTemp = new Double(temp);
                        Double squareMetersPerPyung = 3.3;
                        String finalResult = "";
                        double dresult = 0;

                        if (temp != "" && temp != "0") {
                            // Typing "10" gives 3.3 × 10 = 33.0, formatted with one decimal as
                            // "33.0"; String.format uses the default locale, so the decimal
                            // separator follows the device setting.
                            dresult = squareMetersPerPyung * dTemp;
                            finalResult = String.format("%.1f", dresult);
                        } else {
                            finalResult = "0";
                        }

                        // converting is raised around the write so watcher2, fired by this
                        // setText, returns at once instead of converting back.
                        converting = true;
                        inputMeter.setText(finalResult);
                        converting = false;

                    } catch (Exception e) {
                        converting = true;
                        inputMeter.setText("0");
                        converting = false;
                        Log.e("TextWatcher", "inputPyung onTextChanged error = " + e.toString());
                    }

                }
            }

            public void afterTextChanged(Editable s) {
            }

        };

        // The pair of watchers keeps both size fields in step whichever one the user types into.
        inputPyung.addTextChangedListener(watcher1);

        // Converts square meters typed into inputMeter back to pyung in inputPyung, the reverse of
        // watcher1.
        TextWatcher watcher2 = new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (converting) return;
                if (inputMeter.isFocusable()) {
                    try {
                        String temp = inputMeter.getText().toString();
                        Double dTemp = new Double(temp);
                        Double squareMetersPerPyung = 3.3;
                        String finalResult = "";
                        double dresult = 0;

                        if (temp != "" && temp != "0") {
                            // Typing "33" gives 33 / 3.3 = 10.0, shown as "10.0"; "50" gives
                            // 15.15…, shown as "15.2".
                            dresult = dTemp / squareMetersPerPyung;
                            finalResult = String.format("%.1f", dresult);

                        } else {
                            finalResult = "0";

                        }
                        // Same guard as in watcher1, so this write does not trigger watcher1 to
                        // convert back into inputMeter.
                        converting = true;
                        inputPyung.setText(finalResult);
                        converting = false;

                    } catch (Exception e) {
                        converting = true;
                        inputPyung.setText("0");
                        converting = false;
                        Log.e("TextWatcher", "inputMeter onTextChanged error = " + e.toString());
                    }

                }
            }

            public void afterTextChanged(Editable s) {
            }

        };
        inputMeter.addTextChangedListener(watcher2);

        // Reading the line number can throw SecurityException when the phone permission is
        // missing; in that case the form is not prefilled and the permission dialog is shown
        // instead.
        try {

            TelephonyManager telManager = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
            // Turns the device number into domestic form by replacing +82 with 0, then strips
            // dashes. It is split into the first three digits, the middle part and the last four:
            // "01012345678" gives "010", "1234", "5678". These are set only as hints, and
            // submission reads the hints back, so this device number is what is sent as phone.
            // With no number, or one shorter than seven digits, the layout's hints stay.
            String tempPhoneNumber = telManager.getLine1Number();
            tempPhoneNumber = tempPhoneNumber == null ? "" : tempPhoneNumber.replace("+82", "0");
            String phoneNumber = PhoneNumberUtils.formatNumber(tempPhoneNumber);
            phoneNumber = phoneNumber.replace("-", "");
            if (phoneNumber.length() >= 7) {
                String phone1 = phoneNumber.substring(0, 3);
                String phone2 = phoneNumber.substring(3, phoneNumber.length() - 4);
                String phone3 = phoneNumber.substring(phoneNumber.length() - 4, phoneNumber.length());
                inputPhone1.setHint(phone1);
                inputPhone2.setHint(phone2);
                inputPhone3.setHint(phone3);
            }
        } catch (SecurityException e) {
            // The dialog offers the app's settings page and, when dismissed, leaves this screen.
            displayPermissionDialog();
        }

        // Agreement text in two parts so each part can be colored over its own character range.
        String text1 = "개인정보 보호정책 및 서비스 운영정책";
        String text2 = "에 동의합니다.";
        String allTxt = text1 + text2;
        SpannableStringBuilder strB = new SpannableStringBuilder(allTxt);
        // The first span covers 0 to text1.length() in blue and the second covers the rest in
        // gray; SPAN_EXCLUSIVE_EXCLUSIVE keeps the colors from spreading to text inserted at the
        // edges.
        strB.setSpan(new ForegroundColorSpan(Color.rgb(0, 153, 204)), 0,
                text1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        strB.setSpan(new ForegroundColorSpan(Color.rgb(86, 86, 86)),
                text1.length(), text1.length() + text2.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        termsText.setText(strB);

        // Both add buttons go to this fragment's onClick, which treats them as append requests by
        // setting btn_id to 0.
        addbtn1 = (ImageButton) v.findViewById(R.id.estimate_addbtn1);
        addbtn1.setOnClickListener(this);
        addbtn2 = (ImageButton) v.findViewById(R.id.estimate_addbtn2);
        addbtn2.setOnClickListener(this);

        photo1 = (ImageView) v.findViewById(R.id.estimate_imageView1);
        photo2 = (ImageView) v.findViewById(R.id.estimate_imageView2);
        photo3 = (ImageView) v.findViewById(R.id.estimate_imageView3);
        photo4 = (ImageView) v.findViewById(R.id.estimate_imageView4);
        photo5 = (ImageView) v.findViewById(R.id.estimate_imageView5);
        // Each tag is the slot index as a string; onClick parses it into btn_photoNum to know
        // which imgUri entry a tapped photo replaces.
        photo1.setTag("0");
        photo2.setTag("1");
        photo3.setTag("2");
        photo4.setTag("3");
        photo5.setTag("4");
        photo1.setOnClickListener(this);
        photo2.setOnClickListener(this);
        photo3.setOnClickListener(this);
        photo4.setOnClickListener(this);
        photo5.setOnClickListener(this);

        submit = (Button) v.findViewById(R.id.estimate_submit);
        saddr1 = (Spinner) v.findViewById(R.id.estimate_addr1);
        saddr2 = (Spinner) v.findViewById(R.id.estimate_addr2);
        buildingSpinner = (Spinner) v.findViewById(R.id.estimate_apart);
        roomSpinner = (Spinner) v.findViewById(R.id.estimate_bangnum);
        bathroomSpinner = (Spinner) v.findViewById(R.id.estimate_bathroom);
        levelSpinner = (Spinner) v.findViewById(R.id.estimate_interior_level);
        budgetSpinner = (Spinner) v.findViewById(R.id.estimate_interior_budget);
        scaleSpinner = (Spinner) v.findViewById(R.id.estimate_interior_scale);

        // Shared by every spinner except saddr1, which uses its own listener with the same body
        // plus the district update.
        android.widget.AdapterView.OnItemSelectedListener hideKeyboardListener = new android.widget.AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                // Position 0 is skipped, so the first entry of each list does not move focus or
                // hide the keyboard, including the initial selection a spinner reports after
                // layout.
                if (position != 0) {
                    InputMethodManager imm;
                    // Focus moves to the spinner first so no text field keeps it, then the
                    // keyboard is hidden for each of the five text fields.
                    parent.requestFocusFromTouch();
                    imm = (InputMethodManager) context
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(inputName.getWindowToken(), 0);
                    imm.hideSoftInputFromWindow(inputAddr.getWindowToken(), 0);
                    imm.hideSoftInputFromWindow(inputPyung.getWindowToken(), 0);
                    imm.hideSoftInputFromWindow(inputMeter.getWindowToken(), 0);
                    imm.hideSoftInputFromWindow(inputMemo.getWindowToken(), 0);

                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        };

        // Each spinner gets its entries from a string-array resource; saddr2 gets its adapter
        // later from setSpinner, chosen by the saddr1 selection.
        adspin1 = ArrayAdapter.createFromResource(context, R.array.add1,
                android.R.layout.simple_spinner_dropdown_item);
        saddr1.setAdapter(adspin1);

        buildingAdapter = ArrayAdapter.createFromResource(context, R.array.add3,
                android.R.layout.simple_spinner_dropdown_item);
        buildingSpinner.setAdapter(buildingAdapter);

        roomAdapter = ArrayAdapter.createFromResource(context, R.array.add4,
                android.R.layout.simple_spinner_dropdown_item);
        roomSpinner.setAdapter(roomAdapter);

        bathroomAdapter = ArrayAdapter.createFromResource(context, R.array.add5,
                android.R.layout.simple_spinner_dropdown_item);
        bathroomSpinner.setAdapter(bathroomAdapter);

        levelAdapter = ArrayAdapter.createFromResource(context, R.array.add6,
                android.R.layout.simple_spinner_dropdown_item);
        levelSpinner.setAdapter(levelAdapter);

        budgetAdapter = ArrayAdapter.createFromResource(context, R.array.add7,
                android.R.layout.simple_spinner_dropdown_item);
        budgetSpinner.setAdapter(budgetAdapter);

        scaleAdapter = ArrayAdapter.createFromResource(context, R.array.add8,
                android.R.layout.simple_spinner_dropdown_item);
        scaleSpinner.setAdapter(scaleAdapter);

        // Spinner reports its initial selection once laid out, so this runs at least once; that
        // first call is what fills saddr2 and attaches the submit listener through setSpinner.
        saddr1.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                if (position != 0) {
                    InputMethodManager imm;
                    parent.requestFocusFromTouch();
                    imm = (InputMethodManager) context
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(inputName.getWindowToken(), 0);
                    imm.hideSoftInputFromWindow(inputAddr.getWindowToken(), 0);
                    imm.hideSoftInputFromWindow(inputPyung.getWindowToken(), 0);
                    imm.hideSoftInputFromWindow(inputMeter.getWindowToken(), 0);
                    imm.hideSoftInputFromWindow(inputMemo.getWindowToken(), 0);

                }
                // The selected province name picks the district list; it runs for every position,
                // including 0, so the placeholder entry also loads a matching list.
                selItem = (String) saddr1.getSelectedItem();
                setSpinner(selItem);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        saddr2.setOnItemSelectedListener(hideKeyboardListener);
        buildingSpinner.setOnItemSelectedListener(hideKeyboardListener);
        roomSpinner.setOnItemSelectedListener(hideKeyboardListener);
        bathroomSpinner.setOnItemSelectedListener(hideKeyboardListener);
        levelSpinner.setOnItemSelectedListener(hideKeyboardListener);
        budgetSpinner.setOnItemSelectedListener(hideKeyboardListener);
        scaleSpinner.setOnItemSelectedListener(hideKeyboardListener);

        // Tapping the agreement text opens the terms screen; agreeing itself is only the checkbox,
        // which submit checks.
        termsText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                getActivity().startActivity(new Intent(getActivity(), TermsActivity.class));

            }
        });

        submit = (Button) v.findViewById(R.id.estimate_submit);

        // Calendar.MONTH is zero-based, matching DatePicker and the dueMonthInt comparison on
        // submit.
        Calendar mCal = Calendar.getInstance();
        nowYear = mCal.get(Calendar.YEAR);
        nowMonth = mCal.get(Calendar.MONTH);
        nowDay = mCal.get(Calendar.DAY_OF_MONTH);

        // The due date defaults to today, so the picker opens on today and the past-date checks
        // pass if nothing is picked; only the ints are reset here, not the dueDate string.
        dueYearInt = nowYear;
        dueMonthInt = nowMonth;
        dueDayInt = nowDay;

        // Part of a hidden sequence on the date texts that toggles analytics: long-press the year
        // until the first counter is 2, tap the month until the second is 7, then tap the day
        // until the third is 8.
        inputYear.setOnLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                // The first counter grows only while the other two are still 0, so long presses
                // after the month taps begin no longer count.
                if(app.analyticsTaps2 == 0 && app.analyticsTaps3 == 0) {
                    app.analyticsTaps1 += 1;
                }
                return false;
            }
        });

        inputMonth.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Month taps count only once the year step is exactly at 2 and before any day
                // taps.
                if(app.analyticsTaps1 == 2 && app.analyticsTaps3 == 0) {
                    app.analyticsTaps2 += 1;
                }
            }
        });

        inputDay.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Day taps count only after exactly 2 year long-presses and 7 month taps.
                if(app.analyticsTaps1 == 2 && app.analyticsTaps2 == 7) {
                    app.analyticsTaps3 += 1;
                }
                // On the eighth day tap the stored ANALYTICS_ON flag is flipped, collection is
                // switched to match, and a toast reports the new state.
                if(app.analyticsTaps1 == 2 && app.analyticsTaps2 == 7 && app.analyticsTaps3 == 8) {
                    if (MyHouseApp.getAppDataForBool("ANALYTICS_ON")) {
                        MyHouseApp.setAppDataToBoolean("ANALYTICS_ON", false);
                        app.setAnalyticsCollectionEnabled(false);
                        Toast.makeText(getActivity(), String.format("애널리틱스가 비활성화되었습니다."), Toast.LENGTH_LONG).show();
                    } else {
                        MyHouseApp.setAppDataToBoolean("ANALYTICS_ON", true);
                        app.setAnalyticsCollectionEnabled(true);
                        Toast.makeText(getActivity(), String.format("애널리틱스가 활성화되었습니다."), Toast.LENGTH_LONG).show();
                    }
                    // All three counters return to 0 after a toggle, so the whole sequence must be
                    // repeated to toggle again; they live on app rather than on this fragment.
                    app.analyticsTaps1 = app.analyticsTaps2 = app.analyticsTaps3 = 0;
                }
            }
        });

        // The scrolling form, whose height and bottom margin toggle uses to work out how far to
        // slide the bottom bar.
        estimateTop = (ObservableScrollView) v.findViewById(R.id.estimate_top);
        // Starts as visible, so the hide() in onResume changes state and moves the bar, and show()
        // then brings it back.
        mVisible = true;
        ScrollViewScrollDetectorImpl scrollDetector = new ScrollViewScrollDetectorImpl();
        // Both callbacks are empty; the detector's own onScrollUp and onScrollDown already hide
        // and show the bottom bar before calling this listener.
        scrollDetector.setScrollDirectionListener(new ScrollDirectionListener() {

            @Override
            public void onScrollUp() {
            }

            @Override
            public void onScrollDown() {
            }
        });
        OnScrollChangedListener onScrollChangedListener = new OnScrollChangedListener() {
            @Override
            public void onScrollChanged(ScrollView who, int l, int t,
                                        int oldl, int oldt) {

            }
        };

        // The threshold of 20 is handed to the detector before it is registered on the scroll
        // view.
        scrollDetector
                .setScrollThreshold(mScrollThreshold);
        estimateTop.setOnScrollChangedListener(scrollDetector);
        return v;
    }

    /**
     * Each resume moves the bottom bar away and back, ending visible, and reports this screen to
     * analytics.
     */
    @Override
    public void onResume() {
        super.onResume();
        // hide then show makes toggle run twice, since each call flips mVisible; if the view is
        // not measured yet, each move is deferred to the next pre-draw.
        hide();
        show();
        AnalyticsUtil.setCurrentScreenFragmentEstimate(app, getActivity(), Estimate.this);
    }

    /**
     * Clears focus from the text fields and spinners before the date dialog opens; inputMemo is
     * not in the list.
     */
    public void setClearFocus() {
        inputName.clearFocus();
        inputAddr.clearFocus();
        inputPyung.clearFocus();
        inputMeter.clearFocus();
        saddr1.clearFocus();
        saddr2.clearFocus();
        buildingSpinner.clearFocus();
        roomSpinner.clearFocus();
        bathroomSpinner.clearFocus();
        levelSpinner.clearFocus();
        budgetSpinner.clearFocus();
        scaleSpinner.clearFocus();
        saddr1.clearFocus();
    }

    /**
     * Swaps saddr2's district list to the string array for the given province name, then rebinds
     * the submit listener; a name that matches none of the branches leaves saddr2 with its
     * previous adapter.
     */
    public void setSpinner(String sstr) {
        // This placeholder entry loads its own district array, so saddr2 has an adapter even
        // before a real province is chosen.
        if ("시/도".equals(sstr)) {
            adspin2 = ArrayAdapter.createFromResource(context, R.array.gu0,
                    android.R.layout.simple_spinner_dropdown_item);
            saddr2.setAdapter(adspin2);
        } else if ("강원도".equals(sstr)) {
            adspin2 = ArrayAdapter.createFromResource(context, R.array.gu1,
                    android.R.layout.simple_spinner_dropdown_item);
            saddr2.setAdapter(adspin2);
        } else if ("경기도".equals(sstr)) {
            adspin2 = ArrayAdapter.createFromResource(context, R.array.gu2,
                    android.R.layout.simple_spinner_dropdown_item);
            saddr2.setAdapter(adspin2);
        } else if ("경상남도".equals(sstr)) {
            adspin2 = ArrayAdapter.createFromResource(context, R.array.gu3,
                    android.R.layout.simple_spinner_dropdown_item);
            saddr2.setAdapter(adspin2);
        } else if ("경상북도".equals(sstr)) {
            adspin2 = ArrayAdapter.createFromResource(context, R.array.gu4,
                    android.R.layout.simple_spinner_dropdown_item);
            saddr2.setAdapter(adspin2);
        } else if ("광주광역시".equals(sstr)) {
            adspin2 = ArrayAdapter.createFromResource(context, R.array.gu5,
                    android.R.layout.simple_spinner_dropdown_item);
            saddr2.setAdapter(adspin2);
        } else if ("대구광역시".equals(sstr)) {
            adspin2 = ArrayAdapter.createFromResource(context, R.array.gu6,
                    android.R.layout.simple_spinner_dropdown_item);
            saddr2.setAdapter(adspin2);
        } else if ("대전광역시".equals(sstr)) {
            adspin2 = ArrayAdapter.createFromResource(context, R.array.gu7,
                    android.R.layout.simple_spinner_dropdown_item);
            saddr2.setAdapter(adspin2);
        } else if ("부산광역시".equals(sstr)) {
            adspin2 = ArrayAdapter.createFromResource(context, R.array.gu8,
                    android.R.layout.simple_spinner_dropdown_item);
            saddr2.setAdapter(adspin2);
        } else if ("서울특별시".equals(sstr)) {
            adspin2 = ArrayAdapter.createFromResource(context, R.array.gu9,
                    android.R.layout.simple_spinner_dropdown_item);
            saddr2.setAdapter(adspin2);
        } else if ("울산광역시".equals(sstr)) {
            adspin2 = ArrayAdapter.createFromResource(context, R.array.gu10,
                    android.R.layout.simple_spinner_dropdown_item);
            saddr2.setAdapter(adspin2);
        } else if ("인천광역시".equals(sstr)) {
            adspin2 = ArrayAdapter.createFromResource(context, R.array.gu11,
                    android.R.layout.simple_spinner_dropdown_item);
            saddr2.setAdapter(adspin2);
        } else if ("전라남도".equals(sstr)) {
            adspin2 = ArrayAdapter.createFromResource(context, R.array.gu12,
                    android.R.layout.simple_spinner_dropdown_item);
            saddr2.setAdapter(adspin2);
        } else if ("전라북도".equals(sstr)) {
            adspin2 = ArrayAdapter.createFromResource(context, R.array.gu13,
                    android.R.layout.simple_spinner_dropdown_item);
            saddr2.setAdapter(adspin2);
        } else if ("제주특별자치도".equals(sstr)) {
            adspin2 = ArrayAdapter.createFromResource(context, R.array.gu14,
                    android.R.layout.simple_spinner_dropdown_item);
            saddr2.setAdapter(adspin2);
        } else if ("충청남도".equals(sstr)) {
            adspin2 = ArrayAdapter.createFromResource(context, R.array.gu15,
                    android.R.layout.simple_spinner_dropdown_item);
            saddr2.setAdapter(adspin2);
        } else if ("충청북도".equals(sstr)) {
            adspin2 = ArrayAdapter.createFromResource(context, R.array.gu16,
                    android.R.layout.simple_spinner_dropdown_item);
            saddr2.setAdapter(adspin2);
        } else if ("세종특별자치시".equals(sstr)) {
            adspin2 = ArrayAdapter.createFromResource(context, R.array.gu17,
                    android.R.layout.simple_spinner_dropdown_item);
            saddr2.setAdapter(adspin2);
        }

        // adspin2 is read here after the if-chain, so at least one branch must have matched on the
        // first call for it to be non-null.
        adspin2.notifyDataSetInvalidated();
        adspin2.notifyDataSetChanged();

        // The submit listener is set here rather than in onCreateView, so submit does nothing
        // until saddr1 has reported a selection at least once; each later province change replaces
        // it with an identical listener.
        submit.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {

                Dialog dialog;
                OnClickListener listener;

                // Checks run in this order and only the first failing one shows a dialog. The
                // strings compared for rooms to scale are the first entries of their arrays, so
                // those spinners must be moved off their first item.
                if (inputName.getText().toString().equals("")) {
                    listener = new OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                        }
                    };
                    dialog = new AlertDialog.Builder(context)
                            .setTitle("이름을 입력하세요!")
                            .setNegativeButton("확인", listener).create();

                    dialog.show();

                } else if (inputAddr.getText().toString().equals("")) {
                    listener = new OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                        }
                    };
                    dialog = new AlertDialog.Builder(context)
                            .setTitle("상세주소를 입력하세요!")
                            .setNegativeButton("확인", listener).create();

                    dialog.show();

                } else if (inputPyung.getText().toString().equals("")) {
                    listener = new OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    };
                    dialog = new AlertDialog.Builder(context)
                            .setTitle("평수를 입력하세요!")
                            .setNegativeButton("확인", listener).create();
                    dialog.show();

                } else if ("방".equals(roomSpinner.getSelectedItem().toString())) {
                    listener = new OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    };
                    dialog = new AlertDialog.Builder(context)
                            .setTitle("방개수를 선택해주세요!")
                            .setNegativeButton("확인", listener).create();
                    dialog.show();

                } else if ("화장실".equals(bathroomSpinner.getSelectedItem().toString())) {
                    listener = new OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    };
                    dialog = new AlertDialog.Builder(context)
                            .setTitle("화장실개수를 선택해주세요!")
                            .setNegativeButton("확인", listener).create();
                    dialog.show();
                }

                else if ("인테리어 기준".equals(levelSpinner.getSelectedItem().toString())) {
                    listener = new OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    };
                    dialog = new AlertDialog.Builder(context)
                            .setTitle("인테리어 기준을 선택해주세요!")
                            .setNegativeButton("확인", listener).create();
                    dialog.show();
                } else if ("인테리어 예산".equals(budgetSpinner.getSelectedItem().toString())) {
                    listener = new OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    };
                    dialog = new AlertDialog.Builder(context)
                            .setTitle("인테리어 예산을 선택해주세요!")
                            .setNegativeButton("확인", listener).create();
                    dialog.show();

                } else if ("인테리어 범위".equals(scaleSpinner.getSelectedItem().toString())) {
                    listener = new OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    };
                    dialog = new AlertDialog.Builder(context)
                            .setTitle("인테리어 범위를 선택해주세요!")
                            .setNegativeButton("확인", listener).create();
                    dialog.show();
                }

                else if (dueYearInt < nowYear) {
                    listener = new OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    };
                    dialog = new AlertDialog.Builder(context)
                            .setTitle("오늘 날짜 이후로 선택해주세요!")
                            .setNegativeButton("확인", listener).create();
                    dialog.show();
                } else if (dueYearInt == nowYear
                        && dueMonthInt < nowMonth) {
                    listener = new OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    };
                    dialog = new AlertDialog.Builder(context)
                            .setTitle("오늘 날짜 이후로 선택해주세요!")
                            .setNegativeButton("확인", listener).create();
                    dialog.show();
                } else if (dueYearInt == nowYear
                        && dueMonthInt == nowMonth
                        && dueDayInt < nowDay) {
                    listener = new OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    };
                    dialog = new AlertDialog.Builder(context)
                            .setTitle("오늘 날짜 이후로 선택해주세요!")
                            .setNegativeButton("확인", listener).create();
                    dialog.show();
                } else if ("".equals(inputMemo.getText().toString())) {
                    listener = new OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    };
                    dialog = new AlertDialog.Builder(context)
                            .setTitle("메모를 입력해주세요!")
                            .setNegativeButton("확인", listener).create();
                    dialog.show();

                } else if (!chkbox.isChecked()) {
                    listener = new OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }

                    };
                    dialog = new AlertDialog.Builder(context)
                            .setTitle("정책에 동의를 해주세요!")
                            .setNegativeButton("확인", listener).create();
                    dialog.show();
                } else {
                    // A copy of the request fields is kept on app.estimate; sendUpload builds its
                    // own map again from the same views once the photos are done.
                    app.estimate = new HashMap<String, String>();
                    app.estimate.put("owner_name", inputName.getText().toString());
                    app.estimate.put("state_name",saddr1.getSelectedItem().toString());
                    app.estimate.put("city_name",saddr2.getSelectedItem().toString());
                    app.estimate.put("address", inputAddr.getText().toString());
                    app.estimate.put("building_type", buildingSpinner.getSelectedItem().toString());
                    app.estimate.put("num_of_rooms", roomSpinner.getSelectedItem().toString());
                    app.estimate.put("num_of_bethrooms", bathroomSpinner.getSelectedItem().toString());
                    app.estimate.put("interior_level", levelSpinner.getSelectedItem().toString());
                    app.estimate.put("interior_budget",budgetSpinner.getSelectedItem().toString());
                    app.estimate.put("interior_scale", scaleSpinner.getSelectedItem().toString());
                    // due_date is the "year-month-day" string from onDateSet, with a one-based
                    // month and no zero padding.
                    app.estimate.put("due_date", dueDate);
                    // size is sent from inputMeter, which holds square meters after conversion.
                    app.estimate.put("size", inputMeter.getText().toString());
                    app.estimate.put("description", inputMemo.getText().toString());
                    app.estimate.put("push_token",app.gcmID);
                    // The phone value is built from the three field hints, not their text, so it
                    // is the device number written there in onCreateView, or the layout's hints if
                    // that was not set.
                    app.estimate.put("phone", inputPhone1.getHint().toString() + inputPhone2.getHint().toString() + inputPhone3.getHint().toString());

                    // The estimate event is logged before any upload starts, so it is logged even
                    // if uploads later fail.
                    AnalyticsUtil.logEventEstimate(app);

                    // Created on the UI thread by this click, so its messages from ProgressThread
                    // are handled on that thread and may touch the dialog.
                    Handler handler = new Handler() {
                        public void handleMessage(Message msg) {
                            int total = msg.getData().getInt("total");
                            progressDialog.setProgress(total);
                            // Closes the dialog once upload_cnt reaches photo_num + 1; with no
                            // photos, sendUpload(0) goes straight to the estimate request, whose
                            // callback raises upload_cnt from 0 to 1, and 1 ≥ 0 + 1 ends it.
                            if (photo_num + 1 <= upload_cnt) {
                                progressThread.setState(ProgressThread.STATE_DONE);
                                progressDialog.cancel();
                            }
                        }
                    };

                    // A new dialog per submission, with its maximum set to the photo count.
                    progressDialog = new ProgressDialog(context);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    progressDialog.setMax(photo_num);
                    progressDialog.setMessage("견적 등록 중입니다. \n잠시만 기다려 주세요.");

                    // ProgressDialog 를 취소할 수 없도록 합니다.
                    progressDialog.setCancelable(false);
                    // Not cancelable, so the user cannot dismiss it by back or outside touch; only
                    // the handler above closes it.
                    progressDialog.show();

                    // 프로그레스바의 증가를 처리할 쓰레드를 생성 후 시작합니다.

                    progressThread = new ProgressThread(handler);
                    // The thread must be started before the uploads so the first posts reach the
                    // handler while upload_cnt is still low.
                    progressThread.start();


                    // Starts the upload chain at the first photo slot; each callback calls
                    // sendUpload with the next index.
                    sendUpload(0);
                }

            }
        });
    }

    /**
     * Recursive upload step: while imgNum is below photo_num it uploads photo imgNum and its
     * callbacks call this with imgNum + 1; when imgNum equals photo_num it posts the estimate
     * instead. With 2 photos the calls go 0, 1, then 2, which sends the estimate.
     */
    public void sendUpload(final int imgNum) {
        // Submit stays disabled for the whole chain; only a failed estimate request enables it
        // again.
        submit.setClickable(false);
        // Each call first sets upload_cnt to the index it is starting, and each callback adds one
        // more; ProgressThread reports this value to the progress handler.
        upload_cnt = imgNum;
        if (imgNum == photo_num) {

            HousesServiceImp hsi = new HousesServiceImp(context);
            House house = new House();
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("owner_name", inputName.getText().toString());
            map.put("state_name", saddr1.getSelectedItem().toString());
            map.put("city_name", saddr2.getSelectedItem().toString());
            map.put("address", inputAddr.getText().toString());
            map.put("building_type", buildingSpinner.getSelectedItem().toString());
            map.put("num_of_rooms", roomSpinner.getSelectedItem().toString());
            map.put("num_of_bethrooms", bathroomSpinner.getSelectedItem().toString());
            map.put("interior_level", levelSpinner.getSelectedItem().toString());
            map.put("interior_budget", budgetSpinner.getSelectedItem().toString());
            map.put("interior_scale", scaleSpinner.getSelectedItem().toString());
            map.put("due_date", dueDate);
            map.put("size", inputMeter.getText().toString());
            map.put("description", inputMemo.getText().toString());
            map.put("push_token", app.gcmID);
            map.put("phone", inputPhone1.getHint().toString() + inputPhone2.getHint().toString() + inputPhone3.getHint().toString());

            // Joins the ids with commas and no spaces, so ["12", "15"] gives "12,15"; no ids or a
            // null list gives an empty string.
            String photo_ids_str = "";
            if(photo_ids != null) {
                for(int i=0;i<photo_ids.size();i++) {
                    if(i != 0) {
                        photo_ids_str += ",";
                    }
                    photo_ids_str += photo_ids.get(i);
                }
            }

            map.put("photo_ids", photo_ids_str);
            // Adds the store id from app to the request as a string, alongside the joined photo
            // ids.
            map.put("store_id", String.valueOf(app.storeID));
            house.setKey(map);

            // Posts the finished request; the callback decides whether the user is taken to their
            // list or may press submit again.
            hsi.regEstimate(house, new BaseAHttpResHandler(
                    House.class) {
                @Override
                public void onSuccess(Object object) {
                    super.onSuccess(object);
                    // Raising upload_cnt here lets the progress handler close the dialog.
                    upload_cnt += 1;
                    // After a successful estimate the user's house list is reloaded before
                    // switching screens, so the new estimate can show up there.
                    loadMyPageData();
                }

                @Override
                public void onFailure(Throwable error) {
                    super.onFailure(error);
                    Log.e("error", "onFailure : " + error.toString());
                    upload_cnt += 1;
                    // On failure the dialog still closes through upload_cnt, and submit becomes
                    // clickable so the user can try again.
                    submit.setClickable(true);
                }

                // Fetches the user's houses by push token on a background thread and stores the
                // list on app.myHouses.
                private void loadMyPageData() {
                    new AsyncTask<String, Void, String>() {
                        protected String doInBackground(String... urls) {
                            try {
                                JSONParser jsonParser = new JSONParser();
                                // A failed request is turned into an error string instead of an
                                // exception, so onPostExecute still runs.
                                app.myHouses = jsonParser.getListObject(app.baseUrl + "api/v1/houses" + "?push_token=" + app.gcmID);

                                return "success";
                            } catch (Exception e) {
                                return "Error :" + e.getMessage();
                            }
                        }

                        protected void onPostExecute(String result) {
                            // Switches to the My Page tab on the UI thread whether or not the
                            // fetch succeeded, but only when the fragment is hosted in
                            // MainActivity.
                            if (context instanceof MainActivity) {
                                FreeEstimateFrameFragment.getInstance().performClickMyPage();
                            }
                        }
                    }.execute(null, null, null);
                }
            });

        } else {
            // Photo branch: the image is downscaled, saved as a new gallery image to get a file
            // path, and that file is uploaded.
            Bitmap bitmap = null;

            try {
                // Longer side limited to about 1024 pixels before upload.
                bitmap = decodeUri(imgUri.get(imgNum), 1024);// 1024에서 픽셀을 줄이면
                // 품질이 떨어짐
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            // insertImage writes the bitmap into the media store and returns a content URI string
            // for the new image.
            Uri tempUri = Uri.parse(MediaStore.Images.Media.insertImage(
                    context.getContentResolver(), bitmap, null, null));

            String[] imgs = {MediaStore.Images.Media.DATA};// 이미지 데이터

            // Looks up the DATA column of the inserted image to get its file path, because the
            // upload takes a File rather than a URI.
            Cursor imageCursor = ((Activity) context).managedQuery(tempUri, imgs, null,
                    null, null);
            int columnIndex = imageCursor
                    .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            imageCursor.moveToFirst();

            // The path of the newly inserted gallery copy, not of the user's original image.
            String temppath = imageCursor.getString(columnIndex);
            File attachImg = new File(temppath);

            // The Photo carries only the file; the server's id comes back in the success callback.
            Photo p = new Photo();
            p.setFile(attachImg);
            PhotoServiceImp psi = new PhotoServiceImp(context.getApplicationContext());

            psi.regPhoto(p, new BaseAHttpResHandler(
                    Photo.class) {

                @Override
                public void onSuccess(Object object) {
                    super.onSuccess(object);
                    // Ids are kept in upload order and a repeated id is added only once.
                    if(photo_ids == null) {
                        photo_ids = new ArrayList<String>(10);
                    }

                    String photo_id = ((Photo) object).getId();
                    if(!photo_ids.contains(photo_id)) {
                        photo_ids.add(photo_id);
                    }
                    // Moves on to the next slot; on the last photo this call sends the estimate
                    // itself.
                    sendUpload(imgNum + 1);
                    upload_cnt += 1;
                }

                @Override
                public void onFailure(Throwable error) {
                    super.onFailure(error);
                    Log.e("error", "onFailure : " + error.toString());
                    // A failed photo is skipped rather than retried: the chain goes on and the
                    // estimate is sent without that photo's id.
                    sendUpload(imgNum + 1);
                    upload_cnt += 1;
                }

                @Override
                public void onFinish() {
                    super.onFinish();
                }

            });
        }
    }

    /**
     * Opens the camera app in still-image mode with no output URI, under the camera request code.
     */
    private void doTakePhotoAction() {
        Intent intent = new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA);

        startActivityForResult(intent, PICK_FROM_CAMERA);
    }

    /**
     * Starts an image capture that writes to a timestamped file under DCIM/Camera and records its
     * URI in CaptureUri.
     */
    private void _doTakePhotoAction() {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        String camera = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
                .getAbsolutePath() + File.separator + "Camera";

        // The timestamp to the second makes each file name unique unless two captures start within
        // the same second.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String fileName = camera  + File.separator + "GONGHIM_" + timeStamp + ".jpg";

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            CaptureUri = FileProvider.getUriForFile(getContext(), "com.cyvaria.myhouse1.fileprovider", new File(fileName));
        } else {
            CaptureUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), fileName));
        }

        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, CaptureUri);

        startActivityForResult(cameraIntent, PICK_FROM_CAMERA);
    }

    /**
     * Lets the user pick an existing image; its URI arrives in onActivityResult as data.getData().
     */
    private void doTakeAlbumAction() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType(MediaStore.Images.Media.CONTENT_TYPE);
        startActivityForResult(intent, PICK_FROM_ALBUM);
    }

    /**
     * Adds or replaces a photo from an album pick: the result's URI is decoded to a thumbnail and
     * put into imgUri and the matching slot.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        Log.d(TAG, String.format("requestCode: %d, resultCode: %d, data: %s", requestCode, resultCode, data));

        switch (requestCode) {

            case PICK_FROM_ALBUM: {
                // 선택이 취소된 경우
                if (resultCode != Activity.RESULT_OK || data == null) {
                    return;
                }
                // A successful pick sets CaptureUri and falls through to the thumbnail code after
                // the switch.
                CaptureUri = data.getData();

                break;
            }

            // A camera result returns here, so only album picks reach the code below.
            case PICK_FROM_CAMERA: {
                return;

            }

        }

        Bitmap value = null;
        try {

            // Thumbnails are decoded with the longer side limited to about 200 pixels; if decoding
            // throws FileNotFoundException, value stays null and the slot shows no image.
            value = decodeUri(CaptureUri, 200);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        // Append mode: the new URI goes at index photo_num and the next hidden slot is shown, so
        // slots fill in order 1 to 5.
        if (btn_id == 0) {
            imgUri.add(photo_num, CaptureUri);
            switch (photo_num) {
                case 0:
                    photo1.setVisibility(View.VISIBLE);
                    photo1.setImageBitmap(value);
                    photo_num += 1;
                    break;
                case 1:

                    photo2.setVisibility(View.VISIBLE);
                    photo2.setImageBitmap(value);
                    photo_num += 1;
                    break;
                case 2:
                    photo3.setVisibility(View.VISIBLE);
                    photo3.setImageBitmap(value);
                    photo_num += 1;
                    break;
                case 3:

                    photo4.setVisibility(View.VISIBLE);
                    // After the fourth photo, addbtn1 is hidden and addbtn2 is shown to offer the
                    // last slot.
                    addbtn1.setVisibility(View.GONE);
                    addbtn2.setVisibility(View.VISIBLE);
                    photo4.setImageBitmap(value);
                    photo_num += 1;
                    break;
                case 4:
                    photo5.setVisibility(View.VISIBLE);
                    photo5.setImageBitmap(value);
                    // With the fifth photo both add buttons are gone, so append mode cannot be
                    // reached again.
                    addbtn2.setVisibility(View.GONE);
                    photo_num += 1;
                    break;

                default:
                    break;

            }
        } else {
            // 기존 사진을 교체합니다.
            if (btn_photoNum < imgUri.size()) {
                // Replace mode: a tapped slot whose index is inside the list is overwritten in
                // place; tapping photo3 (tag "2") with three photos replaces index 2.
                imgUri.set(btn_photoNum, CaptureUri);
            } else {
                imgUri.add(btn_photoNum, CaptureUri);
            }
            // The tapped view's id picks which image view shows the new thumbnail.
            switch (btn_id) {
                case R.id.estimate_imageView1:
                    photo1.setImageBitmap(value);
                    break;
                case R.id.estimate_imageView2:
                    photo2.setImageBitmap(value);
                    break;
                case R.id.estimate_imageView3:
                    photo3.setImageBitmap(value);
                    break;
                case R.id.estimate_imageView4:
                    photo4.setImageBitmap(value);
                    break;
                case R.id.estimate_imageView5:
                    photo5.setImageBitmap(value);
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Decodes an image scaled down so its longer side is near REQUIRED_SIZE, reading the stream
     * twice: once for size only, once for pixels.
     */
    private Bitmap decodeUri(Uri selectedImage, int REQUIRED_SIZE)
            throws FileNotFoundException {
        // Decode image size
        BitmapFactory.Options o = new BitmapFactory.Options();
        // With inJustDecodeBounds only outWidth and outHeight are filled and no pixels are loaded;
        // this first stream is used up by that pass.
        o.inJustDecodeBounds = true;
        // Find the correct scale value.

        BitmapFactory.decodeStream(getActivity().getContentResolver()
                .openInputStream(selectedImage), null, o);
        int scale = 1;

        // scale first holds the longer side, for example 4000 for a 4000×3000 image.
        if (o.outWidth > o.outHeight) {
            scale = o.outWidth;
        } else {
            scale = o.outHeight;
        }

        // Integer division gives 4000 / 1024 = 3; an image no larger than REQUIRED_SIZE keeps
        // scale 1 and is decoded at full size.
        if (scale > REQUIRED_SIZE) {
            scale = scale / REQUIRED_SIZE;
        } else {
            scale = 1;
        }

        BitmapFactory.Options o2 = new BitmapFactory.Options();

        // BitmapFactory treats inSampleSize as a power of two and rounds 3 down to 2, so the
        // 4000×3000 example decodes at 2000×1500; at 200, 4000 / 200 = 20 rounds to 16, giving
        // 250×187.
        o2.inSampleSize = scale;

        // A fresh stream is opened because the bounds pass has already consumed the first one.
        return BitmapFactory.decodeStream(getActivity().getContentResolver()
                .openInputStream(selectedImage), null, o2);

    }

    /**
     * Handles taps on the add buttons and the photo slots: it records append or replace mode, then
     * asks whether to use the camera or the album.
     */
    @Override
    public void onClick(View v) {
        // Add buttons mean append, so btn_id is set to 0 and the tag is not read.
        if (v.getId() == R.id.estimate_addbtn1
                || v.getId() == R.id.estimate_addbtn2) {
            btn_id = 0;
        } else {
            // A tapped photo slot records its view id and parses its tag ("0" to "4") into
            // btn_photoNum, telling onActivityResult which imgUri entry to replace.
            btn_id = v.getId();
            btn_photoNum = Integer.valueOf(v.getTag().toString());

        }

        DialogInterface.OnClickListener cameraListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // 사진 촬영 클릭
                doTakePhotoAction();
            }
        };

        DialogInterface.OnClickListener albumListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // 앨범에서 선택
                doTakeAlbumAction();
            }
        };

        DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // 취소 클릭. dialog 닫기.
                dialog.dismiss();
            }
        };

        // The camera button starts doTakePhotoAction and the album button doTakeAlbumAction; the
        // mode set above is used when the result comes back.
        new AlertDialog.Builder(context).setTitle("업로드할 이미지 선택")
                .setPositiveButton("사진촬영", cameraListener)
                .setNeutralButton("앨범선택", albumListener)
                .setNegativeButton("취소", cancelListener).show();

    }

    /**
     * Static nested dialog that cannot reach the fragment instance, so it works only through the
     * static due-date fields and text views.
     */
    public static class DatePickerFragment extends DialogFragment implements
            OnDateSetListener {

        /**
         * Opens on the last chosen date, or today as set in onCreateView.
         */
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            int year = dueYearInt;
            int month = dueMonthInt;
            int day = dueDayInt;

            // This fragment is passed as the OnDateSetListener, so onDateSet below receives the
            // chosen date.
            return new DatePickerDialog(getActivity(), this, year, month, day);

        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {

            // Stored zero-based so the submit checks compare them with Calendar's values directly.
            dueYearInt = year;
            dueMonthInt = month;
            dueDayInt = day;

            dueYear = String.valueOf(dueYearInt);
            // The month shown and sent is one-based, so a picked month index 0 displays as "1".
            dueMonth = String.valueOf(dueMonthInt + 1);
            dueDay = String.valueOf(dueDayInt);

            inputYear.setText(dueYear);
            inputMonth.setText(dueMonth);
            inputDay.setText(dueDay);

            // No zero padding: month index 0 and day 7 give a string ending in "-1-7".
            dueDate = dueYear + "-" + dueMonth + "-" + dueDay;
        }

    }

    /**
     * 프로그래스바를 다루는 쓰레드 입니다.
     */

    private class ProgressThread extends Thread {
        // 쓰레드의 진행 상태를 나타냅니다.
        static final int STATE_DONE = 0;
        /**
         * mState stays RUNNING until the submit handler calls setState(STATE_DONE), which ends the
         * loop in run.
         */
        static final int STATE_RUNNING = 1;
        int mState;

        // 진행 상태를 전달받는 핸들러입니다.
        Handler mHandler;

        // 생성자입니다. 메인 쓰레드의 핸들러를 생성자의 변수로 받아들입니다.
        ProgressThread(Handler h) {
            mHandler = h;
        }

        /**
         * Posts the current upload_cnt to the UI handler every 100 ms until told to stop; it only
         * reads the counter and never changes it.
         */
        public void run() {
            // 현재 쓰레드의 상태를 실행 상태로 둡니다.
            mState = STATE_RUNNING;

            // The state is checked once per loop, so after setState(STATE_DONE) at most one more
            // message is posted.
            while (mState == STATE_RUNNING) {
                // 0.1초씩 쉬어가며 작업합니다.
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }

                // 핸들러에게 전달할 메시지 객체를 하나 얻어옵니다.
                Message msg = mHandler.obtainMessage();

                // 메시지 객체에 전달할 데이터 꾸러미 객체 입니다.
                Bundle b = new Bundle();
                // The value sent is upload_cnt at the time of the post, which the handler uses as
                // both progress and its stop test.
                b.putInt("total", upload_cnt);
                msg.setData(b);

                // 메시지를 핸들러에게 전달합니다.
                mHandler.sendMessage(msg);
            }

        }

        // 메인 쓰레드(mHandler)에서 shared 변수에 접근하지 않고
        // state만을 변경함으로써 flag값을 제어합니다.
        public void setState(int state) {
            // Called from the UI-thread handler to stop the loop.
            mState = state;
        }
    }

    /**
     * The fields below drive the sliding bottom bar; mVisible tracks whether it is currently slid
     * into view.
     */
    ObservableScrollView estimateTop;
    private boolean mVisible;
    /**
     * Handed to the scroll detector in onCreateView.
     */
    private int mScrollThreshold = 20;
    private final Interpolator mInterpolator = new AccelerateDecelerateInterpolator();
    private static final int TRANSLATE_DURATION_MILLIS = 200;
    /**
     * Bottom margin of estimateTop, or 0 when its layout params carry no margins; added to the
     * height so the bar moves fully out of sight.
     */
    private int getMarginBottom() {
        View view = estimateTop;
        int marginBottom = 0;
        final ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp instanceof ViewGroup.MarginLayoutParams) {
            marginBottom = ((ViewGroup.MarginLayoutParams) lp).bottomMargin;
        }
        return marginBottom;
    }
    /**
     * show() and hide() always animate; the boolean forms allow an instant move.
     */
    public void show() {
        show(true);
    }
    public void hide() {
        hide(true);
    }
    public void show(boolean animate) {
        toggle(true, animate, false);
    }
    public void hide(boolean animate) {
        toggle(false, animate, false);
    }
    /**
     * Slides FreeEstimateFrameFragment's bottom view out of sight or back to 0; force re-runs the
     * move even when mVisible already matches, which the deferred pre-draw call needs.
     */
    private void toggle(final boolean visible, final boolean animate,
                        boolean force) {
        // mVisible is updated before the height check, so a deferred call must use force to get
        // past this test.
        if (mVisible != visible || force) {
            mVisible = visible;
            int height = estimateTop.getHeight();
            // Before layout, getHeight() is 0, so the move waits for the next pre-draw, when the
            // height is known.
            if (height == 0 && !force) {
                ViewTreeObserver vto = estimateTop.getViewTreeObserver();
                if (vto.isAlive()) {
                    vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                        @Override
                        public boolean onPreDraw() {
                            ViewTreeObserver currentVto = estimateTop
                                    .getViewTreeObserver();
                            if (currentVto.isAlive()) {
                                // The listener removes itself first so it runs only once.
                                currentVto.removeOnPreDrawListener(this);
                            }
                            // force makes the move happen even though mVisible was already set by
                            // the first call.
                            toggle(visible, animate, true);
                            return true;
                        }
                    });
                    return;
                }
            }
            // Hidden means translated down by height plus bottom margin: a height of 300 and a
            // margin of 16 give 316 pixels.
            int translationY = visible ? 0 : height + getMarginBottom();

            // The animated path uses the nineoldandroids helpers; the else branch sets the
            // position at once.
            if (animate) {
                ViewPropertyAnimator
                        .animate(FreeEstimateFrameFragment.getInstance().getBottom())
                        .setInterpolator(mInterpolator)
                        .setDuration(TRANSLATE_DURATION_MILLIS)
                        .translationY(translationY);

            } else {
                ViewHelper.setTranslationY(FreeEstimateFrameFragment.getInstance().getBottom(), translationY);
            }

            hasHoneycombApi();
        }
    }
    /**
     * Scroll detector that hides the bottom bar when the form scrolls up and shows it on scroll
     * down, then passes each event to an optional listener.
     */
    private class ScrollViewScrollDetectorImpl extends
            ScrollViewScrollDetector {

        private ScrollDirectionListener mScrollDirectionListener;
        private OnScrollChangedListener mOnScrollChangedListener;

        private void setScrollDirectionListener(
                ScrollDirectionListener scrollDirectionListener) {
            mScrollDirectionListener = scrollDirectionListener;
        }

        @SuppressWarnings("unused")
        public void setOnScrollListener(
                OnScrollChangedListener onScrollChangedListener) {
            mOnScrollChangedListener = onScrollChangedListener;
        }

        /**
         * Shows the bar before notifying the listener.
         */
        @Override
        public void onScrollDown() {
            show();
            if (mScrollDirectionListener != null) {
                mScrollDirectionListener.onScrollDown();
            }
        }

        /**
         * Hides the bar before notifying the listener.
         */
        @Override
        public void onScrollUp() {
            hide();
            if (mScrollDirectionListener != null) {
                mScrollDirectionListener.onScrollUp();
            }
        }

        /**
         * The optional listener sees each raw event first, then the base class handles it.
         */
        @Override
        public void onScrollChanged(ScrollView who, int l, int t, int oldl,
                                    int oldt) {
            if (mOnScrollChangedListener != null) {
                mOnScrollChangedListener.onScrollChanged(who, l, t, oldl, oldt);
            }

            super.onScrollChanged(who, l, t, oldl, oldt);
        }

    }
    private boolean hasHoneycombApi() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    /**
     * Explains which permissions the form needs and offers to open the app's settings page.
     */
    private void displayPermissionDialog() {
        new AlertDialog.Builder(context)
                .setTitle("권한 설정 안내")
                .setMessage("견적 요청 및 확인을 위해서는 아래와 같은 권한이 필요합니다. " +
                        "권한을 허용해 주세요.\n" +
                        "- 저장 (사진업로드)\n" +
                        "- 전화 (전화번호)\n" +
                        "- 주소록 (전화번호)\n" +
                        "- 카메라 (사진업로드)")
                .setPositiveButton("권한 설정하기", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        moveSettings();
                    }

                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Runs on every dismissal, including after the settings button, so this
                        // screen is popped and the tab stored in app.fragId is selected again.
                        getFragmentManager().popBackStackImmediate();
                        FreeEstimateFrameFragment.getInstance().setSelected(app.fragId);
                    }
                })
                .show();
    }

    /**
     * Opens the system app-details settings page for this app's package, where the user can grant
     * the permissions.
     */
    private void moveSettings() {
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS).setData(Uri.parse("package:" + context.getPackageName()));
        context.startActivity(intent);
    }
}
