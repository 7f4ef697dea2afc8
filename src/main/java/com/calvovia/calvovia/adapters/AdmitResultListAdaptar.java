/*
 * Backs a list of named links held in a JSON array. Each row shows an item's "name" and, when
 * tapped with a connection available, opens ImageURLLongTextDisplayActivity with the item's "url"
 * as the "data" extra. setData fixes the unfiltered source, and filter rebuilds the shown array
 * from it by a case-insensitive substring match on "name", so setData must come before filter.
 */
package com.calvovia.calvovia.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.calvovia.calvovia.R;
import com.calvovia.calvovia.activities.ImageURLLongTextDisplayActivity;
import com.calvovia.calvovia.helpers.ApplicationInteractor;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdmitResultListAdaptar extends BaseAdapter {

	private Context mContext;

	private JSONArray data = null;

    /**
     * Unfiltered source for filter; data is either this same array or an array derived from it.
     */
    private JSONArray rawData = null;

	private String type;

    public AdmitResultListAdaptar(Context c) {
		mContext = c;
	}

    public void setData(JSONArray data) {
        this.data = data;
        this.rawData = data;
    }

    public int getCount() {
        return data!=null?data.length():0;
	}

	public Object getItem(int position) {
		if (data != null) {
			try {
				return data.getJSONObject(position);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	public long getItemId(int position) {
		if (data != null) {
			try {
				// A null data, or a row without a numeric "id" key, gives 0.
				return data.getJSONObject(position).getLong("id");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return 0;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {

		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A fresh row is inflated on every call and convertView is not reused, so no text or
		// listener carries over between rows.
		View listView = inflater.inflate(R.layout.activity_ral_item_layout, null);
        TextView nameTV = (TextView) listView.findViewById(R.id.activity_ral_item_text);

        try {

            // If "name" or "url" is missing, the exception is logged and the row is returned with
            // its layout text and no click listener.
            JSONObject itemData = data.getJSONObject(position);
            final String dataName = itemData.getString("name");
            final String dataURL = itemData.getString("url");

            nameTV.setText(dataName);

            nameTV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Connectivity is checked at tap time; without it a long toast is shown and no
                    // activity starts.
                    if(ApplicationInteractor.getInstance().isConnectionAvailable(v.getContext())) {
                        Intent intent = new Intent(v.getContext(), ImageURLLongTextDisplayActivity.class);
                        intent.putExtra("data", dataURL);
                        mContext.startActivity(intent);
                    } else {
                        Toast toast = Toast.makeText(v.getContext(),"No Internet connection available.",Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return listView;
	}

    public void filter(String charText) {
        charText = charText.toLowerCase(Locale.getDefault());

        // Example: the query "Ad" becomes "ad" and keeps an item named "Admit Card" but not
        // "Result".
        if (charText.length() != 0) {
            this.data = new JSONArray();

            for (int i = 0; i < rawData.length(); i++) {
                try {
                    JSONObject searchItem = rawData.getJSONObject(i);
                    String name = searchItem.getString("name");

                    if (name.toLowerCase(Locale.getDefault()).contains(charText)) {
                        this.data.put(searchItem);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        } else if (charText.length() == 0) {
            try {
                // An empty query brings back every source item by reparsing rawData's text, so
                // data then holds copies rather than the source objects.
                this.data = new JSONArray(rawData.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        notifyDataSetChanged();
    }
}
