/*
 * Gson model for a season reference, mapping its JSON id, number and title fields.
 */
package com.zenledor.android.models.single_details;

import com.google.gson.annotations.SerializedName;

public class SeasonRef {

    @SerializedName("id") public long id;
    @SerializedName("number") public int number;
    @SerializedName("title") public String title;
}
