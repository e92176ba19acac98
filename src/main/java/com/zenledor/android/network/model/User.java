/*
 * Gson model of the signed-in user's profile, filled either by deserializing the user details
 * reply or field by field through its setters from a login answer. Each field maps one reply key.
 * Gender, join date, last login and the password flag have setters but no getters, so they can be
 * written here but not read back through this class.
 */
package com.zenledor.android.network.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Signed-in user profile, as sent by user_details_by_user_id and copied from a login response.
 */
public class User {

    @Expose
    @SerializedName("status")
    private String status;

    /**
     * Kept as the string sent; no number parsing happens here.
     */
    @Expose
    @SerializedName("user_id")
    private String userId;

    @Expose
    @SerializedName("name")
    private String name;

    @Expose
    @SerializedName("email")
    private String email;

    @Expose
    @SerializedName("phone")
    private String phone;

    @Expose
    @SerializedName("gender")
    private String gender;

    @Expose
    @SerializedName("join_date")
    private String joinDate;

    @Expose
    @SerializedName("last_login")
    private String lastLogin;

    @Expose
    @SerializedName("image_url")
    private String imageUrl;

    /**
     * A primitive, so a reply without "password_available" leaves it false rather than null.
     */
    @Expose
    @SerializedName("password_available")
    private boolean passwordAvailable;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public void setJoinDate(String joinDate) {
        this.joinDate = joinDate;
    }

    public void setLastLogin(String lastLogin) {
        this.lastLogin = lastLogin;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setPasswordAvailable(boolean passwordAvailable) {
        this.passwordAvailable = passwordAvailable;
    }
}
