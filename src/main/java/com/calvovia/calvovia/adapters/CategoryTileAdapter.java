/*
 * Feeds a grid or list of category tiles from a list of CategoryData, showing each item's image
 * resource and name; a null list counts as empty.
 */
package com.calvovia.calvovia.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvovia.calvovia.R;
import com.calvovia.calvovia.models.CategoryData;

import java.util.ArrayList;

public class CategoryTileAdapter extends BaseAdapter {

	private Context mContext;

	private ArrayList<CategoryData> data;

    public ArrayList<CategoryData> getData() {
        return data;
    }

    public void setData(ArrayList<CategoryData> data) {
        this.data = data;
    }

    public CategoryTileAdapter(Context c) {
		mContext = c;
	}

    public int getCount() {
        return data!=null?data.size():0;
	}

    public CategoryData getItem(int position) {
        // Missing data or a position past the end gives null here and 0 from getItemId rather than
        // an exception.
        return data!=null && position<data.size()?data.get(position):null;
	}

	public long getItemId(int position) {
        return data!=null && position<data.size()?data.get(position).getId():0;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {

		// Stays an empty placeholder view when no CategoryData exists at this position; otherwise
		// it is replaced by a freshly inflated tile.
		View categoryTileView = new View(mContext);
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		CategoryData categoryData = data!=null && position<data.size()?data.get(position):null;
		if(categoryData != null) {
			categoryTileView = inflater.inflate(R.layout.category_tile_layout, null);
			ImageView categoryLogo = (ImageView) categoryTileView.findViewById(R.id.category_tile_image);
			TextView categoryName = (TextView) categoryTileView.findViewById(R.id.category_tile_text);

			// getImageSource must return a drawable resource id, since it is passed straight to
			// setImageResource.
			categoryLogo.setImageResource(categoryData.getImageSource());
			categoryName.setText(categoryData.getName());
		}

		return categoryTileView;
	}
}
