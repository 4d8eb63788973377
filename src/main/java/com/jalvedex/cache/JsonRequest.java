/*
 * Builds a non-cacheable URL request from a JSON config. "url" gives the address, and each array
 * entry of "data" becomes a POST parameter.
 */
package com.jalvedex.cache;

import org.json.JSONArray;
import org.json.JSONObject;

public final class JsonRequest extends UrlRequest {
   public JSONObject config;

   public JsonRequest(JSONObject config) {
      this.config = config;
      this.url = NetUtils.createURL(config.optString("url"));
      this.cacheable = false;
      JSONArray params;
      if((params = config.optJSONArray("data")) != null) {
         int count = params.length();

         for(int i = 0; i < count; ++i) {
            JSONArray param;
            if((param = params.optJSONArray(i)) != null) {
               // Passes elements 1 and 2 as strings and element 0 as an int defaulting to 0.
               // Entries that are not arrays are skipped.
               this.addPostParam(param.optString(1), param.optString(2), param.optInt(0, 0));
            }
         }
      }

   }

   public final String getID() {
      return this.config.optString("id", "");
   }
}
