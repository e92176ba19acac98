/*
 * Binds an inflated player screen, a RelativeLayout, to typed fields for its overlays, text
 * labels, media views and panels, so later code reads them directly. bind resolves every required
 * child in a fixed nested order, and the first lookup that returns null ends in a
 * NullPointerException naming that ID. Two fields are not plain lookups. overlay is a nested
 * ProgressItemBinding built from the child whose ID is controls. errorContainer is the root layout
 * itself, so it and getRoot return the same view. The private constructor only stores what bind
 * found.
 */
package app.ui.binding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.media3.ui.PlayerView;
import androidx.media3.ui.SubtitleView;

import com.zenledor.android.R;
import com.zenledor.android.feature.player.BufferRingView;

import androidx.viewbinding.ViewBindings;

public final class PlayerLayoutBinding {
  @NonNull public final TextView titleView;
  @NonNull public final FrameLayout topOverlay;
  @NonNull public final TextView timeText;
  @NonNull public final LinearLayout controlsBar;
  @NonNull public final TextView durationText;
  @NonNull public final BufferRingView bufferRing;
  @NonNull public final RelativeLayout loadingOverlay;
  @NonNull public final FrameLayout surfaceContainer;
  /**
   * A nested binding, not a view: bind finds the child with ID R.id.controls and wraps it with
   * ProgressItemBinding.bind, so its widgets are reached through this object's fields.
   */
  @NonNull public final ProgressItemBinding overlay;
  /**
   * Holds the root RelativeLayout rather than a separate child; showing or hiding it affects the
   * whole player layout.
   */
  @NonNull public final RelativeLayout errorContainer;
  @NonNull public final FrameLayout adContainer;
  @NonNull public final VideoView videoView;
  @NonNull public final LinearLayout infoPanel;
  @NonNull public final TextView infoText;
  @NonNull public final RelativeLayout castContainer;
  @NonNull public final SubtitleView subtitles;
  @NonNull public final ImageView posterImage;
  @NonNull public final LinearLayout trailerPanel;
  @NonNull public final TextView trailerText;
  @NonNull public final PlayerView playerView;
  @NonNull public final ImageView thumbnail;
  @NonNull public final LinearLayout hintPanel;
  @NonNull public final TextView hintText;

  /**
   * The bound view; private and exposed through getRoot, and the same reference as errorContainer.
   */
  private final RelativeLayout root;

  /**
   * Used only by bind, after every lookup and the nested bind have succeeded; argument order must
   * match bind's call, where root fills both the first and the errorContainer positions.
   */
  private PlayerLayoutBinding(@NonNull RelativeLayout root, @NonNull TextView titleView, @NonNull FrameLayout topOverlay, @NonNull TextView timeText,
                              @NonNull LinearLayout controlsBar, @NonNull TextView durationText,
                              @NonNull BufferRingView bufferRing,
                              @NonNull RelativeLayout loadingOverlay, @NonNull FrameLayout surfaceContainer,
                              @NonNull ProgressItemBinding overlay, @NonNull RelativeLayout errorContainer,
                              @NonNull FrameLayout adContainer, @NonNull VideoView videoView, @NonNull LinearLayout infoPanel,
                              @NonNull TextView infoText, @NonNull RelativeLayout castContainer,
                              @NonNull SubtitleView subtitles, @NonNull ImageView posterImage,
                              @NonNull LinearLayout trailerPanel, @NonNull TextView trailerText,
                              @NonNull PlayerView playerView,
                              @NonNull ImageView thumbnail, @NonNull LinearLayout hintPanel,
                              @NonNull TextView hintText) {
    this.root = root;
    this.titleView = titleView;
    this.topOverlay = topOverlay;
    this.timeText = timeText;
    this.controlsBar = controlsBar;
    this.durationText = durationText;
    this.bufferRing = bufferRing;
    this.loadingOverlay = loadingOverlay;
    this.surfaceContainer = surfaceContainer;
    this.overlay = overlay;
    this.errorContainer = errorContainer;
    this.adContainer = adContainer;
    this.videoView = videoView;
    this.infoPanel = infoPanel;
    this.infoText = infoText;
    this.castContainer = castContainer;
    this.subtitles = subtitles;
    this.posterImage = posterImage;
    this.trailerPanel = trailerPanel;
    this.trailerText = trailerText;
    this.playerView = playerView;
    this.thumbnail = thumbnail;
    this.hintPanel = hintPanel;
    this.hintText = hintText;
  }

  /**
   * Returns the same object held in errorContainer.
   */
  @NonNull
  public RelativeLayout getRoot() { return root; }

  @NonNull
  public static PlayerLayoutBinding bind(@NonNull View view) {
    // ID of the view being looked up, reported if it is missing
    int missingId = R.id.titleView;
    // findChildViewById infers its return type from the declared variable, so a child with this ID
    // but the wrong class throws ClassCastException here instead of returning null.
    TextView titleView = ViewBindings.findChildViewById(view, R.id.titleView);
    if (titleView != null) {
      missingId = R.id.topOverlay;
      FrameLayout topOverlay = ViewBindings.findChildViewById(view, R.id.topOverlay);
      if (topOverlay != null) {
        missingId = R.id.timeText;
        TextView timeText = ViewBindings.findChildViewById(view, R.id.timeText);
        if (timeText != null) {
          missingId = R.id.controlsBar;
          LinearLayout controlsBar = ViewBindings.findChildViewById(view, R.id.controlsBar);
          if (controlsBar != null) {
            missingId = R.id.durationText;
            TextView durationText = ViewBindings.findChildViewById(view, R.id.durationText);
            if (durationText != null) {
              missingId = R.id.bufferRing;
              BufferRingView bufferRing = ViewBindings.findChildViewById(view, R.id.bufferRing);
              if (bufferRing != null) {
                missingId = R.id.loadingOverlay;
                RelativeLayout loadingOverlay = ViewBindings.findChildViewById(view, R.id.loadingOverlay);
                if (loadingOverlay != null) {
                  missingId = R.id.surfaceContainer;
                  FrameLayout surfaceContainer = ViewBindings.findChildViewById(view, R.id.surfaceContainer);
                  if (surfaceContainer != null) {
                    // The reported ID here is controls, the layout ID, not the field name overlay.
                    missingId = R.id.controls;
                    // The overlay view is fetched as a plain View and handed to
                    // ProgressItemBinding.bind, which builds the nested binding from it.
                    View controlsView = ViewBindings.findChildViewById(view, R.id.controls);
                    if (controlsView != null) {
                      // Runs only when the controls child exists; nothing here catches exceptions,
                      // so any failure inside the nested bind propagates out of this method as it
                      // is.
                      ProgressItemBinding overlay = ProgressItemBinding.bind(controlsView);
                      // Reached after the first eight lookups and the nested bind; if the bound
                      // view is not a RelativeLayout this throws ClassCastException rather than
                      // the missing-view error.
                      RelativeLayout root = (RelativeLayout) view;
                      missingId = R.id.adContainer;
                      // Every lookup from here on happens after the root cast, so a failure below
                      // still reports through missingId as usual.
                      FrameLayout adContainer = ViewBindings.findChildViewById(view, R.id.adContainer);
                      if (adContainer != null) {
                        missingId = R.id.videoView;
                        VideoView videoView = ViewBindings.findChildViewById(view, R.id.videoView);
                        if (videoView != null) {
                          missingId = R.id.infoPanel;
                          LinearLayout infoPanel = ViewBindings.findChildViewById(view, R.id.infoPanel);
                          if (infoPanel != null) {
                            missingId = R.id.infoText;
                            TextView infoText = ViewBindings.findChildViewById(view, R.id.infoText);
                            if (infoText != null) {
                              missingId = R.id.castContainer;
                              RelativeLayout castContainer = ViewBindings.findChildViewById(view, R.id.castContainer);
                              if (castContainer != null) {
                                missingId = R.id.subtitles;
                                SubtitleView subtitles = ViewBindings.findChildViewById(view, R.id.subtitles);
                                if (subtitles != null) {
                                  missingId = R.id.posterImage;
                                  ImageView posterImage = ViewBindings.findChildViewById(view, R.id.posterImage);
                                  if (posterImage != null) {
                                    missingId = R.id.trailerPanel;
                                    LinearLayout trailerPanel = ViewBindings.findChildViewById(view, R.id.trailerPanel);
                                    if (trailerPanel != null) {
                                      missingId = R.id.trailerText;
                                      TextView trailerText = ViewBindings.findChildViewById(view, R.id.trailerText);
                                      if (trailerText != null) {
                                        missingId = R.id.playerView;
                                        PlayerView playerView = ViewBindings.findChildViewById(view, R.id.playerView);
                                        if (playerView != null) {
                                          missingId = R.id.thumbnail;
                                          ImageView thumbnail = ViewBindings.findChildViewById(view, R.id.thumbnail);
                                          if (thumbnail != null) {
                                            missingId = R.id.hintPanel;
                                            LinearLayout hintPanel = ViewBindings.findChildViewById(view, R.id.hintPanel);
                                            if (hintPanel != null) {
                                              missingId = R.id.hintText;
                                              TextView hintText = ViewBindings.findChildViewById(view, R.id.hintText);
                                              if (hintText != null) {
                                                // root appears twice, as the root and in the
                                                // errorContainer slot; overlay is the nested binding
                                                // built above.
                                                return new PlayerLayoutBinding(root, titleView, topOverlay,
                                                    timeText, controlsBar, durationText, bufferRing, loadingOverlay,
                                                    surfaceContainer, overlay, root, adContainer, videoView,
                                                    infoPanel, infoText, castContainer, subtitles, posterImage,
                                                    trailerPanel, trailerText, playerView, thumbnail,
                                                    hintPanel, hintText);
                                              }
                                            }
                                          }
                                        }
                                      }
                                    }
                                  }
                                }
                              }
                            }
                          }
                        }
                      }
                    }
                  }
                }
              }
            }
          }
        }
      }
    }
    // missingId is whatever was assigned just before the failed check. For example, if all
    // children through surfaceContainer exist but controls is absent, it is R.id.controls, and
    // adContainer and everything after it are never searched. getResourceName converts the integer
    // ID into the resource name shown in the message.
    String resourceName = view.getResources().getResourceName(missingId);
    throw new NullPointerException("Missing required view with ID: " + resourceName);
  }
}
