/*
 * Callback that receives the news array and popup object when news loading completes.
 */
package com.calvovia.calvovia.interfaces;

import org.json.JSONArray;
import org.json.JSONObject;

public interface NewsHandlerInterface {
    void newsTaskHandler(JSONArray news,JSONObject newsPopupData);
}
