/*
 * Lists searchable JSON items, each with a name, a favorite star and buttons that open
 * ExpandedDataActivity with the item's name, code and id and the adapter's type. setData fixes
 * rawData as the source. filter narrows data by a case-insensitive name match and filterFavorite
 * keeps the items whose "favorite" is 1, and both rebuild from rawData. Star taps are passed to
 * the hosting context, which must implement SearchAddRemoveFavoriteInterface, and updateFavorite
 * flips the stored flag in place.
 */
package com.calvovia.calvovia.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.calvovia.calvovia.R;
import com.calvovia.calvovia.activities.ExpandedDataActivity;
import com.calvovia.calvovia.helpers.ApplicationInteractor;
import com.calvovia.calvovia.interfaces.SearchAddRemoveFavoriteInterface;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchListAdaptar extends BaseAdapter {

	private Context mContext;

	private JSONArray data = null;

    private JSONArray rawData = null;

	/**
	 * Sent unchanged as the "type" extra on every row tap; it is null until setType is called.
	 */
	private String type;

    public SearchListAdaptar(Context c) {
		mContext = c;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

    public JSONArray getData() {
        return data;
    }

    public void setData(JSONArray data) {
        this.data = data;
        this.rawData = data;
    }

    @Override
    public int getCount() {
        return data!=null?data.length():0;
    }

    @Override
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

    @Override
    public long getItemId(int position) {
        if (data != null) {
            try {
                return data.getJSONObject(position).getLong("id");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * Flips the item at a position in the shown array: 1 becomes 0 and any other value becomes 1.
     * A missing "favorite" key is logged and leaves the item unchanged, but the list is still
     * refreshed.
     */
    public void updateFavorite(int position) {
        if(data != null) {
            try {
                JSONObject jsonObject = data.getJSONObject(position);
                if(jsonObject.getInt("favorite") == 1) {
                    jsonObject.put("favorite",0);
                } else {
                    jsonObject.put("favorite",1);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        notifyDataSetChanged();
    }

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View listView = inflater.inflate(R.layout.search_list_item_layout, null);
        TextView nameTV = (TextView) listView.findViewById(R.id.search_list_item_text);
		ImageButton nextImgBtn = (ImageButton) listView.findViewById(R.id.search_list_item_next_btn);
        ImageButton favoriteImgBtn = (ImageButton) listView.findViewById(R.id.search_list_item_favorite_btn);
        try {

			// Every key read here is required; if any is missing, the exception is logged and the
			// row keeps its layout defaults with no listeners.
			JSONObject itemData = data.getJSONObject(position);
			final String dataName = itemData.getString("name");
			final String dataCode = itemData.getString("code");
            final long id = itemData.getLong("id");
            final int favorite = itemData.getInt("favorite");

            // Only the value 1 switches to the gold star; otherwise the image comes from the
            // layout, and since rows are freshly inflated no star carries over.
            if(favorite == 1) {
                favoriteImgBtn.setImageResource(R.drawable.gold_star);
            }

			nameTV.setText(dataName);
            favoriteImgBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Requires a signed-in user model; without one a short toast is shown and
                    // nothing is sent.
                    if(ApplicationInteractor.getInstance().getUserModel() != null) {
                        // favorite was captured when the row was bound, so the requested value is
                        // its opposite: 1 asks for 0, and anything else asks for 1.
                        if (favorite == 1) {
                            ((SearchAddRemoveFavoriteInterface) mContext).addRemoveFavorite(id,0,position);
                        } else {
                            ((SearchAddRemoveFavoriteInterface) mContext).addRemoveFavorite(id,1,position);
                        }

                    } else {
                        Toast temp = Toast.makeText(mContext, "Please register first to use this facility.", Toast.LENGTH_SHORT);
                        temp.show();
                    }
                }
            });
			// The name text and the next button start the same activity with identical extras.
			nameTV.setOnClickListener(new View.OnClickListener() {
                @Override
				public void onClick(View v) {
                    Intent intent = new Intent(mContext, ExpandedDataActivity.class);
                    intent.putExtra("name", dataName);
                    intent.putExtra("code", dataCode);
                    intent.putExtra("type", type);
					intent.putExtra("id",id);
                    mContext.startActivity(intent);
				}
			});
			nextImgBtn.setOnClickListener(new View.OnClickListener() {

                @Override
				public void onClick(View v) {
                    Intent intent = new Intent(mContext, ExpandedDataActivity.class);
                    intent.putExtra("name", dataName);
                    intent.putExtra("code", dataCode);
                    intent.putExtra("type", type);
					intent.putExtra("id",id);
                    mContext.startActivity(intent);
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return listView;
	}

    public void filterFavorite() {
        // Starts from rawData rather than the current data, so any text filter in effect is
        // dropped; setData must have been called first.
        this.data = new JSONArray();

        for (int i = 0; i < rawData.length(); i++) {
            try {
                JSONObject searchItem = rawData.getJSONObject(i);
                if(searchItem.getInt("favorite")==1) {
                    this.data.put(searchItem);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        notifyDataSetChanged();
    }

    public void filter(String charText) {
        // Matching is a lowercase substring test in the default locale; for example "cal" keeps
        // "Calvovia Road" but not "Via".
        charText = charText.toLowerCase(Locale.getDefault());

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
            // The same objects as rawData, so updateFavorite reaches filterFavorite and later
            // searches.
            this.data = rawData;
        }
        notifyDataSetChanged();
    }
}
