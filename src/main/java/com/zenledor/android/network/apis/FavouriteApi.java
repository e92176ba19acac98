/*
 * Retrofit service for favorites. Reads send query parameters, writes are form posts, and every
 * method returns a Call that the caller must execute or enqueue. Folder calls take int ids, while
 * favorite calls take the content id and the folder as strings.
 */
package com.zenledor.android.network.apis;

import retrofit2.Call;

import com.zenledor.android.models.Movie;
import com.zenledor.android.network.model.FavoriteModel;
import com.zenledor.android.network.model.favorites.FolderListResponse;
import com.zenledor.android.network.model.favorites.FolderResult;

import java.util.List;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

// Favorites, favorite folders and video ratings.
public interface FavouriteApi {

    @GET("favorite/folders")
    Call<FolderListResponse> folders();

    /**
     * Create, rename and delete all answer with FolderResult; rename and delete name the folder by
     * its int id.
     */
    @FormUrlEncoded
    @POST("favorite/folders/create")
    Call<FolderResult> createFolder(@Field("name") String name);

    @FormUrlEncoded
    @POST("favorite/folders/rename")
    Call<FolderResult> renameFolder(@Field("id") int folderId, @Field("name") String name);

    /**
     * deleteContents is 1 to delete the folder's favorites with it, 0 to move them to no folder.
     */
    @FormUrlEncoded
    @POST("favorite/folders/delete")
    Call<FolderResult> deleteFolder(@Field("id") int folderId, @Field("delete_items") int deleteContents);

    /**
     * folderId is 0 for every favorite and -1 for the favorites in no folder. The third argument
     * is the type filter: "movie", "series" or "all".
     */
    @GET("favorite/list")
    Call<List<Movie>> getFavoriteList(@Query("folder_id") int folderId, @Query("sort") String sort,
                                      @Query("type") String type, @Query("page") int page);

    /**
     * An empty folderId files the favorite in no folder; an existing favorite moves.
     */
    @FormUrlEncoded
    @POST("favorite/add")
    Call<FavoriteModel> addToFavorite(@Field("id") String contentId, @Field("folder_id") String folderId);

    /**
     * Takes only the content id, so removal does not depend on the folder.
     */
    @FormUrlEncoded
    @POST("favorite/remove")
    Call<FavoriteModel> removeFromFavorite(@Field("id") String contentId);

    /**
     * Status "success" when the title is a favorite, with its folder_id.
     */
    @GET("favorite/verify")
    Call<FavoriteModel> verifyFavoriteList(@Query("id") String contentId);

    /**
     * The rating is sent as a string field. The rating comes first and the content id second,
     * unlike the other calls.
     */
    @FormUrlEncoded
    @POST("favorite/rate")
    Call<FavoriteModel> addvideorating(@Field("rating") String rating, @Field("id") String contentId);

    /**
     * Sends no rating value, only the content id.
     */
    @FormUrlEncoded
    @POST("favorite/unrate")
    Call<FavoriteModel> removevideorating(@Field("id") String contentId);
}
