/*
 * Describes one slider block of the home content: a type string plus the Slide items Gson reads
 * from the slide array.
 */
package com.zenledor.android.models.home_content;

import app.home.Slide;
import java.util.ArrayList;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Slider {

    @Expose
    @SerializedName("slider_type")
    private String sliderType;
    /**
     * Null when the JSON lacks a slide key; it is declared as ArrayList, so any list passed to the
     * setter must be that concrete type.
     */
    @Expose
    @SerializedName("slide")
    private ArrayList<Slide> slideArrayList = null;

    public ArrayList<Slide> getSlideArrayList() {
        return slideArrayList;
    }

    public String getSliderType() {
        return sliderType;
    }

    public void setSlideArrayList(ArrayList<Slide> slideArrayList) {
        this.slideArrayList = slideArrayList;
    }

    public void setSliderType(String sliderType) {
        this.sliderType = sliderType;
    }

}
