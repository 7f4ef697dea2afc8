/*
 * Renders a news feed from a JSON array, one row per object, showing its "news" text. When an item
 * has an "additional_info" link other than "empty" (compared ignoring case), the row becomes
 * tappable and opens ImageURLLongTextDisplayActivity with type "url", the item id and the link.
 * The row also shows an icon whose address is built from the link's query parameters. Icons come
 * from the ApplicationInteractor image cache when present; otherwise a DownloadImageTask is
 * started for the row's ImageView.
 */
package com.calvovia.calvovia.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvovia.calvovia.R;
import com.calvovia.calvovia.activities.ImageURLLongTextDisplayActivity;
import com.calvovia.calvovia.helpers.ApplicationInteractor;
import com.calvovia.calvovia.tasks.DownloadImageTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsListAdaptar extends BaseAdapter {

	private Context mContext;

	private JSONArray data = null;

    /**
     * Shared singleton, used here for the icon cache lookup.
     */
    ApplicationInteractor applicationInteractor= ApplicationInteractor.getInstance();

    public NewsListAdaptar(Context c) {
		mContext = c;
	}

    public JSONArray getData() {
        return data;
    }

    public void setData(JSONArray data) {
        this.data = data;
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

	public View getView(final int position, View convertView, ViewGroup parent) {

		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Each call inflates a new row, so an icon from an earlier row never lingers on this one.
        View listItem = inflater.inflate(R.layout.news_list_item_layout,null);
		TextView newsTV = (TextView) listItem.findViewById(R.id.news_item_text_id);
		ImageView imageView = (ImageView) listItem.findViewById(R.id.news_item_image_id);
		try {
			// A missing "news" key stops the row here: the exception is logged and the row keeps
			// its layout defaults with no listener or icon.
			final JSONObject newsData = data.getJSONObject(position);
			String news;
			if(newsData != null) {
				news = newsData.getString("news");
				newsTV.setText(news);
				if(newsData.has("additional_info")) {
					if(!newsData.getString("additional_info").equalsIgnoreCase("empty")) {
						newsTV.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent intent = new Intent(v.getContext(), ImageURLLongTextDisplayActivity.class);
								intent.putExtra("type", "url");
								// If "id" or the link cannot be read at tap time, a fixed fallback
								// address is sent as "data" instead.
								try {
									intent.putExtra("news_id",newsData.getInt("id"));
									intent.putExtra("data", newsData.getString("additional_info"));
								} catch (JSONException e) {
									e.printStackTrace();
									intent.putExtra("data", "http://newsportal.example");
								}
								v.getContext().startActivity(intent);
							}
						});

                        String urlStr = newsData.getString("additional_info");
                        String idName = "";
                        String folderName = "";
                        // Pull the "id" and "foldername" query parameters out of the link to build the icon URL
                        if (urlStr.contains("?")) {
                            String[] questionArr = urlStr.split("\\?");
                            if(questionArr != null && questionArr.length > 1 && questionArr[1].contains("&")) {
                                String[] andArr = questionArr[1].split("&");
                                if(andArr != null && andArr.length > 1 && andArr[1].contains("=")) {
                                    String[] equalsArr1 = andArr[1].split("=");
                                    String[] equalArr0 = andArr[0].split("=");
                                    if (equalArr0 != null && equalArr0.length > 1 && equalArr0[0].equalsIgnoreCase("id")) {
                                        idName = equalArr0[1];
                                    }
                                    if (equalsArr1 != null && equalsArr1.length > 1 && equalsArr1[0].equalsIgnoreCase("foldername")) {
                                        folderName = equalsArr1[1];
                                    }
                                }
                            }
                        }

                        final String urlDisp = "http://newsportal.example/resources/" + idName+"/"+folderName+"/"+"icon.png";
                        // The cache is looked up by the full icon address; when the parameters are
                        // absent both parts are empty, so every such item maps to the same
                        // address.
                        if(applicationInteractor.getImageResource(urlDisp) == null) {
                            DownloadImageTask downloadImageTask = new DownloadImageTask(imageView);
                            downloadImageTask.execute(urlDisp);
                        } else {
                            imageView.setImageBitmap(applicationInteractor.getImageResource(urlDisp));
                        }
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return listItem;
	}
}
