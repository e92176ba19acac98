/*
 * Carries one star entry of the home content data, mapped by Gson from the image_url, star_name
 * and star_id keys and exposed through matching getters and setters.
 */
package com.zenledor.android.models.home_content;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PopularStars {

    @Expose
    @SerializedName("image_url")
    private String imageUrl;
    @Expose
    @SerializedName("star_name")
    private String starName;
    /**
     * Filled from the star_id key despite its Java name, and read back through getStartId.
     */
    @Expose
    @SerializedName("star_id")
    private String startId;

    public String getImageUrl() {
        return imageUrl;
    }

    public String getStarName() {
        return starName;
    }

    public String getStartId() {
        return startId;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setStarName(String starName) {
        this.starName = starName;
    }

    public void setStartId(String startId) {
        this.startId = startId;
    }

}
