/*
 * Adapts the app's repositories to the presenter's data-source interface. Each method starts one
 * asynchronous repository call and turns its ApiCallback into the presenter's DataCallback: on
 * success it passes on the mapped response, and on failure it calls a bare onError. Details go
 * through DetailsMapper, season links are reduced to their episode list, related content goes
 * through the injected RelatedContentMapper, and the favorite check and both rating calls share
 * favoriteCallback's boolean status mapping. No state is kept beyond the injected collaborators,
 * so calls can run in any order.
 */
package app.details2;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.api.DetailsRepository;
import app.api.FavoriteRatingRepository;
import app.api.FavoritesFolderRepository;
import app.api.LinksRepository;
import app.network.ApiCallback;
import app.network.LoadError;

import com.zenledor.android.models.links.EpisodeDto;
import com.zenledor.android.models.links.LinksResponse;
import com.zenledor.android.network.model.FavoriteModel;
import com.zenledor.android.network.model.details.DetailsResponse;
import com.zenledor.android.network.model.details.RelatedResponse;

import java.util.Collections;
import java.util.List;

/**
 * Repository-backed {@link DetailsPresenter.DetailsDataSource}.
 */
final class DetailsDataSource implements DetailsPresenter.DetailsDataSource {

    @NonNull
    private final DetailsRepository detailsService;
    @NonNull
    private final LinksRepository linksService;
    @NonNull
    private final FavoriteRatingRepository watchlistService;
    @NonNull
    private final FavoritesFolderRepository favoriteService;
    @NonNull
    private final RelatedContentMapper relatedMapper;

    DetailsDataSource(@NonNull DetailsRepository detailsService,
                      @NonNull LinksRepository linksService,
                      @NonNull FavoriteRatingRepository watchlistService,
                      @NonNull FavoritesFolderRepository favoriteService,
                      @NonNull RelatedContentMapper relatedMapper) {
        this.detailsService = detailsService;
        this.linksService = linksService;
        this.watchlistService = watchlistService;
        this.favoriteService = favoriteService;
        this.relatedMapper = relatedMapper;
    }

    /**
     * Errors reach the callback without the LoadError, so callers cannot tell failures apart.
     */
    @Override
    public void loadDetails(@NonNull String type, @NonNull String id,
                            @NonNull final DetailsPresenter.DataCallback callback) {
        // The repository takes the id before the type, the reverse of this method's parameter
        // order.
        detailsService.fetchDetails(id, type, new ApiCallback<DetailsResponse>() {
            @Override
            public void onSuccess(DetailsResponse response) {
                // DetailsMapper receives the requested type along with the response.
                callback.onSuccess(DetailsMapper.toDetails(type, response));
            }

            @Override
            public void onError(LoadError error) {
                callback.onError();
            }
        });
    }

    @Override
    public void loadSeasonEpisodes(@NonNull String id, long subFileId,
                          @NonNull final DetailsPresenter.DataCallback callback) {
        linksService.seasonLinks(id, subFileId, new ApiCallback<LinksResponse>() {
            @Override
            public void onSuccess(LinksResponse response) {
                List<EpisodeDto> episodes = response.getEpisodes();
                // A missing episode list becomes an empty immutable list, so a successful call
                // never hands the presenter null.
                callback.onSuccess(episodes == null ? Collections.emptyList() : episodes);
            }

            @Override
            public void onError(LoadError error) {
                callback.onError();
            }
        });
    }

    @Override
    public void loadComments(@NonNull String id,
                            @NonNull final DetailsPresenter.DataCallback callback) {
        // Comments come from the related-content endpoint. The mapper turns the whole response
        // into a DetailsPage, which carries the comment preview along with recommendations,
        // similars and gallery.
        detailsService.fetchRelated(id, new ApiCallback<RelatedResponse>() {
            @Override
            public void onSuccess(RelatedResponse response) {
                callback.onSuccess(relatedMapper.map(response));
            }
            @Override
            public void onError(LoadError error) {
                callback.onError();
            }
        });
    }

    /** Maps the favorite endpoint's {@code success} status onto the data callback. */
    @NonNull
    private static ApiCallback<FavoriteModel> favoriteCallback(
            @NonNull final DetailsPresenter.DataCallback callback) {
        return new ApiCallback<FavoriteModel>() {
            @Override
            public void onSuccess(FavoriteModel response) {
                // Any status other than "success" (case ignored, and including a null status) is
                // reported as a successful call with false, not as an error. For example,
                // "SUCCESS" gives true and "failed" gives false.
                callback.onSuccess("success".equalsIgnoreCase(response.getStatus()));
            }

            @Override
            public void onError(LoadError error) {
                callback.onError();
            }
        };
    }

    /**
     * The favorite check goes through verifyFavoriteList with the same status mapping.
     */
    @Override
    public void checkAccess(@NonNull String id,
                            @NonNull final DetailsPresenter.DataCallback callback) {
        // The callback receives true only when the folder endpoint answers with a success status.
        favoriteService.verifyFavoriteList(id, favoriteCallback(callback));
    }

    @Override
    public void setVote(@NonNull String id, @Nullable Boolean watched,
                             @NonNull final DetailsPresenter.DataCallback callback) {
        // One callback instance serves both branches, so removing and setting a rating report
        // their results the same way.
        ApiCallback<FavoriteModel> apiCallback = favoriteCallback(callback);
        // null removes the rating, otherwise it is sent as "1" / "0".
        if (watched == null) {
            watchlistService.removeVideoRating(id, apiCallback);
        } else {
            watchlistService.addVideoRating(id, watched ? "1" : "0", apiCallback);
        }
    }
}
