/*
 * Adapts a list of row maps to the item_myhouse layout. Each row shows the store name, a price
 * line only when "price" is present, and the description. The sheet button opens an image popup
 * through MainActivity when photo_1_url is set. Otherwise it opens a picture popup when the first
 * entry of "pictures" has a photo URL, and if neither is present it is greyed and not clickable.
 * The store button records store_id in app.storeID, loads that store off the main thread into
 * app.store, and switches to the store screen when data comes back.
 */
package com.cyvaria.myhouse1.app.freeestimate.house;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.cyvaria.myhouse1.MyHouseApp;
import com.cyvaria.myhouse1.R;
import com.cyvaria.myhouse1.app.main.MainActivity;
import com.cyvaria.myhouse1.app.util.JSONParser;
import com.cyvaria.myhouse1.util.TypeUtil;

import java.util.List;
import java.util.Map;

public class MyHouseAdapt extends BaseAdapter {

    JSONParser jParser = new JSONParser();
    private List<Map<String, Object>> detailEstimateData;
    private LayoutInflater inflater;
    private Context context;
    private MyHouse fragment;
    MyHouseApp app;

    public MyHouseAdapt(MyHouse fragment, List<Map<String, Object>> detailEstimateData) {
        this.fragment = fragment;
        this.context = fragment.getActivity();
        this.app = (MyHouseApp) context.getApplicationContext();
        this.detailEstimateData = detailEstimateData;
        this.inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return detailEstimateData.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the row's "id" value, not the row map; item ids are just positions.
        return detailEstimateData.get(position).get("id");
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Recycled views are reused, and texts and colours are set again below in every branch so
        // values from an old row do not show.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_myhouse, parent,
                    false);
        }

        TextView mTitle = ((TextView) convertView.findViewById(R.id.detailestimate_title));
        mTitle.setText((String)detailEstimateData.get(position).get("store_name"));
        TextView priceLabel = ((TextView) convertView.findViewById(R.id.detailestimate_esname));
        TextView price = ((TextView) convertView.findViewById(R.id.detailestimate_num));

        // A null price blanks both the label and the amount; otherwise the amount is the value
        // after TypeUtil.toInt with the unit suffix appended.
        if(detailEstimateData.get(position).get("price") != null) {
            priceLabel.setText("견적금액 : ");
            price.setText(String.valueOf(TypeUtil.toInt(detailEstimateData.get(position).get("price"))) + "만원");
        } else {
            priceLabel.setText("");
            price.setText("");
        }
        TextView mContent = ((TextView) convertView.findViewById(R.id.detailestimate_content));
        mContent.setText((String)detailEstimateData.get(position).get("description"));

        Button sheetBtn = (Button)convertView.findViewById(R.id.detailestimate_sheet_btn);
        String photo = (String) detailEstimateData.get(position).get("photo_1_url");
        final List<Map<String, Object>> pictures = (List<Map<String, Object>>)detailEstimateData.get(position).get("pictures");
        // photo_1_url wins over pictures; the literal string "null" counts as absent, the same as
        // a Java null.
        if(photo != null && !photo.equals("null")) {
            sheetBtn.setBackgroundColor(Color.parseColor("#51d2fa"));
            sheetBtn.setText("견적서 보기");

            sheetBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int numPages = 0;
                    // Counts consecutive photo_N_url keys from 1 and stops at the first missing or
                    // "null" one. With photo_1 and photo_2 set and photo_3 absent, numPages goes
                    // 1, 2 and stops at 2. A key after a gap is not counted.
                    do {
                        ++numPages;
                    } while(detailEstimateData.get(position).get("photo_" + (numPages+1) + "_url") != null && !"null".equals(detailEstimateData.get(position).get("photo_" + (numPages+1) + "_url")));
                    ((MainActivity) context).openMyHousePopImage(detailEstimateData.get(position), numPages);
                }
            });
        } else if(pictures != null && pictures.size() > 0) {
            // Only the first picture's nested photo.url decides whether the button is enabled; the
            // popup then gets one page per picture.
            String url = (String)((Map)pictures.get(0).get("photo")).get("url");
            if (url != null && !url.equals("null")) {
                sheetBtn.setBackgroundColor(Color.parseColor("#51d2fa"));
                sheetBtn.setText((String)detailEstimateData.get(position).get("title"));

                sheetBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int numPages = pictures.size();
                        ((MainActivity) context).openMyHousePopPicture(detailEstimateData.get(position), numPages);
                    }
                });
            } else {
                sheetBtn.setBackgroundColor(Color.parseColor("#a9a9a9"));
                sheetBtn.setText("견적서 보기");
                sheetBtn.setClickable(false);
            }
        } else {
            sheetBtn.setBackgroundColor(Color.parseColor("#a9a9a9"));
            sheetBtn.setText("견적서 보기");
            sheetBtn.setClickable(false);
        }

        Button storeBtn = (Button)convertView.findViewById(R.id.detailestimate_company_detail_btn);
        storeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // app.storeID is set before the request, whether or not the store then loads.
                app.storeID = TypeUtil.toInt(detailEstimateData.get(position).get("store_id"));
                getStore(app.storeID);
            }

            private void getStore(final int id) {
                // The request runs off the main thread. A failed request gives an empty map, and
                // then the store screen does not open.
                new AsyncTask<String, Void, Boolean>() {
                    @Override
                    protected Boolean doInBackground(String... urls) {
                        // Making Data request
                        app.store = jParser.getMapObject(app.baseUrl + "api/v1/stores/" + id);

                        return !app.store.isEmpty();
                    }

                    @Override
                    protected void onPostExecute(Boolean isSuccess) {
                        if (isSuccess){
                            ((MainActivity) context).fragmentReplace(app.STORE_VID);
                        }
                    }
                }.execute(null, null, null);
            }
        });

        return convertView;
    }
}
