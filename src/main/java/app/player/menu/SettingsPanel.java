/*
 * Builds and drives a slide-in settings panel over a media3 player for subtitles, audio, quality
 * and speed, with rows rebuilt from the player's current tracks, local files and remote subtitle
 * entries. Each public entry point calls switchTab, which inflates the panel once, pauses playback
 * on a fresh open and bumps generation so late quality callbacks are dropped. Row clicks change
 * the player or the TrackSource and then call refreshItems to redraw selection state. In TV mode
 * the panel saves the outside focus, blocks focus inside the PlayerView while open, and restores
 * both on hidePanel.
 */
package app.player.menu;

import app.focus.FocusDrawables;
import app.links.LinkItem;
import app.links.SubtitleItem;
import app.player.MediaFileUtil;
import app.player.PlaybackController;
import app.player2.FormatUtils;
import app.settings2.PreferenceStore;
import app.ui2.RadioGroupSelector;
import app.ui2.TextDrawables;
import app.ui2.WidthCalculator;
import app.util.TextFormatter;

import androidx.media3.common.C;
import androidx.media3.common.Tracks;
import androidx.media3.common.Format;

import com.zenledor.android.R;
import com.zenledor.android.core.analytics.AnalyticsEvents;
import com.zenledor.android.core.config.SubtitlePrefs;
import com.zenledor.android.core.ui.SwatchRow;
import com.zenledor.android.data.local.LocalMediaStore;
import com.zenledor.android.feature.watch.WatchSections;

import android.content.Context;
import android.net.Uri;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class SettingsPanel {
  private final ViewGroup container;
  private final PlaybackController playerHost;
  private final PlayerView playerView;
  private final PreferenceStore prefs;
  private final Context context;
  private final boolean tvMode;
  private View panelView;
  private ImageView modeIcon;
  private TextView modeTitle;
  private TextView countLabel;
  private View trackGroup;
  private RadioGroupSelector radioSelector;
  private View subtitleBlock;
  private View audioBlock;
  private View speedBlock;
  private View languageRow;
  private LinearLayout subtitleList;
  private TextView messageView;
  private RecyclerView listView;
  private SettingsAdapter adapter;
  private View qualityRow;
  private View closeButton;
  private TextView headerTitle;
  private SeekController seekController;
  private MiniControls miniControls;
  /**
   * Current tab; refreshItems, refreshTabHeader and goBack all branch on it, and a change of tab
   * clears the adapter in switchTab.
   */
  private SettingsTab tab = SettingsTab.SUBTITLES;
  /**
   * Starts as EMPTY_SOURCE so header and list code can call it before show supplies a real source.
   */
  private TrackSource source = EMPTY_SOURCE;
  private LinkSelectionListener qualitySource;
  /**
   * 0 shows the track list block, 1 shows the mini controls block; onSubModeChanged only sets 1 on
   * the subtitles tab.
   */
  private int subMode = 0;
  /**
   * Counter bumped on every tab switch, hide and quality request; async quality callbacks compare
   * their captured value to it and return when it has moved on.
   */
  private int generation;
  /**
   * Set when TV focus should move into the panel; requestInitialFocus clears it so focus is placed
   * at most once per request.
   */
  private boolean pendingFocus;
  /**
   * Whether playback was running at a fresh open, so hideIfShowing resumes it only in that case.
   */
  private boolean resumeAfter;
  /**
   * PlayerView focusability saved on a fresh TV open and put back by restoreFocusState.
   */
  private int savedDescendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS;
  /**
   * Focused view outside the panel at a fresh TV open; null when focus was inside the panel or
   * absent.
   */
  private View savedFocus;

  public SettingsPanel(ViewGroup container, PlaybackController playerHost, PlayerView playerView, PreferenceStore prefs, boolean tvMode) {
    this.container = container;
    this.playerHost = playerHost;
    this.playerView = playerView;
    this.prefs = prefs;
    this.context = container.getContext();
    this.tvMode = tvMode;
  }

  /**
   * Joins with " · " only between entries: ["1080p", "Dubbed"] gives "1080p · Dubbed", one entry
   * gives itself, an empty list gives "".
   */
  private static String joinLabels(List<String> labels) {
    StringBuilder result = new StringBuilder();
    for (String label : labels) {
      if (result.length() > 0) {
        result.append(" · ");
      }
      result.append(label);
    }
    return result.toString();
  }

  /**
   * Returns the text after the last dot, or null when there is no dot: "movie.en.srt" gives "srt".
   */
  private static String baseName(String path) {
    int index = path.lastIndexOf('.');
    return index < 0 ? null : path.substring(index + 1);
  }

  /**
   * Any tab not matched, including SUBTITLES, falls back to the subtitles title; tabIconRes below
   * does the same for the icon.
   */
  private static int tabTitleRes(SettingsTab tab) {
    switch (tab) {
      case AUDIO: return R.string.player_settings_audio;
      case QUALITY: return R.string.player_quality_title;
      case SPEED: return R.string.player_speed_title;
      case SUBTITLES:
      default: return R.string.player_settings_subtitles;
    }
  }

  private static int tabIconRes(SettingsTab tab) {
    switch (tab) {
      case AUDIO: return R.drawable.lr_mic;
      case QUALITY: return R.drawable.lr_format;
      case SPEED: return R.drawable.lr_timer;
      case SUBTITLES:
      default: return R.drawable.lr_subtitle;
    }
  }

  /**
   * Runs at most once per panel view; release sets panelView to null so the next switchTab
   * inflates a new one.
   */
  private void inflatePanel() {
    if (panelView != null) {
      return;
    }
    LayoutInflater inflater = LayoutInflater.from(context);
    panelView = inflater.inflate(R.layout.player_settings_panel, container, false);
    container.addView(panelView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    modeIcon = panelView.findViewById(R.id.modeIcon);
    modeTitle = panelView.findViewById(R.id.modeTitle);
    countLabel = panelView.findViewById(R.id.countLabel);
    trackGroup = panelView.findViewById(R.id.trackGroup);
    subtitleBlock = panelView.findViewById(R.id.subtitleBlock);
    audioBlock = panelView.findViewById(R.id.audioBlock);
    speedBlock = panelView.findViewById(R.id.speedBlock);
    languageRow = panelView.findViewById(R.id.languageRow);
    subtitleList = panelView.findViewById(R.id.subtitleList);
    messageView = panelView.findViewById(R.id.messageView);
    qualityRow = panelView.findViewById(R.id.qualityRow);
    closeButton = panelView.findViewById(R.id.closeButton);
    headerTitle = panelView.findViewById(R.id.headerTitle);
    listView = panelView.findViewById(R.id.playerSettingsList);
    listView.setLayoutManager(new LinearLayoutManager(context));
    adapter = new SettingsAdapter(tvMode);
    listView.setAdapter(adapter);
    // Change animations are turned off so resubmitting the list after each selection rebinds rows
    // without animating them.
    if (listView.getItemAnimator() instanceof SimpleItemAnimator) {
      ((SimpleItemAnimator) listView.getItemAnimator()).setSupportsChangeAnimations(false);
    }
    miniControls = new MiniControls(panelView.findViewById(R.id.miniControls), prefs, playerView);
    radioSelector = new RadioGroupSelector((RadioGroup) trackGroup, this::onSubModeChanged);
    seekController = new SeekController(panelView.findViewById(R.id.speedGroup), playerHost, this::hideIfShowing);
    if (tvMode) {
      prepareTvLayout(panelView);
    }
    panelView.setOnClickListener(view -> onRootClick(view));
    closeButton.setOnClickListener(view -> onCloseClick(view));
    qualityRow.setOnClickListener(view -> onBackClick(view));
    // The panel starts GONE, so isShowing is false until switchTab makes it visible.
    panelView.setVisibility(View.GONE);
  }

  /**
   * The close button starts hidden on TV; requestInitialFocus shows it only as a fallback focus
   * target when the quality row is hidden.
   */
  private void prepareTvLayout(View root) {
    closeButton.setVisibility(View.GONE);
    FocusDrawables.applyFocusBackground(closeButton, 999.0F);
    RadioGroup radioGroup = (RadioGroup) trackGroup;
    for (int index = 0; index < radioGroup.getChildCount(); index += 1) {
      FocusDrawables.applyFocusBackground(radioGroup.getChildAt(index), 999.0F);
    }
    FocusDrawables.applyFocusBackground(qualityRow, 999.0F);
    dimTouchTargets(root.findViewById(R.id.speedGroup));
    dimTouchTargets(root.findViewById(R.id.miniControls));
  }

  /**
   * Walks the tree: SwatchRow children get a focus foreground, other groups are recursed into, and
   * clickable leaves or SeekBars get a focus background (999 radius for SeekBars, 16 for others).
   */
  private static void dimTouchTargets(View view) {
    if (view instanceof SwatchRow) {
      for (int index = 0; index < ((ViewGroup) view).getChildCount(); index += 1) {
        FocusDrawables.applyFocusForeground(((ViewGroup) view).getChildAt(index), 999.0F);
      }
    } else if (view instanceof ViewGroup) {
      for (int index = 0; index < ((ViewGroup) view).getChildCount(); index += 1) {
        dimTouchTargets(((ViewGroup) view).getChildAt(index));
      }
    } else if (view.isClickable() || view instanceof SeekBar) {
      FocusDrawables.applyFocusBackground(view, view instanceof SeekBar ? 999.0F : 16.0F);
    }
  }

  /**
   * Only a fresh open records the outside focus and blocks PlayerView descendants, so switching
   * tabs while open keeps the first saved state instead of saving panel focus.
   */
  private void enterFocusMode(boolean freshOpen) {
    if (freshOpen) {
      View current = container.findFocus();
      savedFocus = current != null && !isInsidePanel(current) ? current : null;
      savedDescendantFocusability = playerView.getDescendantFocusability();
      playerView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
    }
    pendingFocus = true;
    View panel = panelView.findViewById(R.id.settingsPanel);
    panel.requestFocus();
  }

  /**
   * Falls back to the PlayerView when no outside view was saved or the saved one is no longer
   * shown.
   */
  private void restoreFocusState() {
    pendingFocus = false;
    playerView.setDescendantFocusability(savedDescendantFocusability);
    View restore = savedFocus;
    savedFocus = null;
    if (restore == null || !restore.isShown()) {
      restore = playerView;
    }
    restore.requestFocus();
  }

  /**
   * Climbs getParent links until it meets panelView or a non-View parent such as the view root.
   */
  private boolean isInsidePanel(View view) {
    View current = view;
    while (current != null) {
      if (current == panelView) {
        return true;
      }
      current = current.getParent() instanceof View ? (View) current.getParent() : null;
    }
    return false;
  }

  /**
   * A fresh open (panel not visible) records play state and pauses; later tab switches while open
   * leave resumeAfter unchanged.
   */
  private void switchTab(SettingsTab newTab) {
    inflatePanel();
    boolean freshOpen = !isShowing();
    if (freshOpen) {
      androidx.media3.common.Player playback = playerHost.getPlayer();
      resumeAfter = playback != null && playback.getPlayWhenReady();
      playerHost.pause();
    }
    if (tab != newTab) {
      // Clearing the adapter stops rows of the old tab from showing under the new title until the
      // new list arrives.
      adapter.submit(null);
    }
    tab = newTab;
    // Invalidates any quality callback still pending from an earlier request.
    generation += 1;
    sizePanel();
    modeTitle.setText(tabTitleRes(tab));
    modeIcon.setImageResource(tabIconRes(tab));
    trackGroup.setVisibility(View.GONE);
    messageView.setVisibility(View.GONE);
    speedBlock.setVisibility(View.GONE);
    panelView.setVisibility(View.VISIBLE);
    if (tvMode) {
      closeButton.setVisibility(View.GONE);
      enterFocusMode(freshOpen);
    }
  }

  /**
   * Does nothing without a player; otherwise stores the source, then resets the sub-mode, language
   * chips and rows for the requested tab.
   */
  public void show(SettingsTab tab, TrackSource source) {
    if (playerHost.getPlayer() == null) {
      return;
    }
    this.source = source;
    switchTab(tab);
    trackGroup.setVisibility(this.tab == SettingsTab.SUBTITLES ? View.VISIBLE : View.GONE);
    // Sub-mode is reset to the first entry and onSubModeChanged is called directly so blocks and
    // header match it for this tab.
    radioSelector.select(0);
    onSubModeChanged(0);
    rebuildSubtitleList();
    refreshItems();
  }

  /**
   * Shows a loading message, then asks the source for link sections; both callbacks return early
   * unless this request is still current, the panel is visible and the tab is still QUALITY.
   */
  public void showQualityPicker(LinkSelectionListener source, boolean preferResolution) {
    this.qualitySource = source;
    switchTab(SettingsTab.QUALITY);
    resetSubMode(true);
    refreshTabHeader();
    adapter.submit(Collections.emptyList());
    countLabel.setText("");
    showMessage(R.string.player_quality_loading);
    // Captured after switchTab's own bump, so a later switch or hide makes this request stale.
    int requestedGeneration = ++generation;
    source.requestLinkChoice(new LinkSelectionListener.Callback() {
      @Override
      public void onUnavailable() {
        if (requestedGeneration != generation
            || !isShowing()
            || tab != SettingsTab.QUALITY) {
          return;
        }
        showMessage(R.string.player_quality_refresh_loading);
        qualityRow.setVisibility(View.VISIBLE);
        requestInitialFocus(-1);
      }

      @Override
      public void onSections(WatchSections sections) {
        if (requestedGeneration != generation
            || !isShowing()
            || tab != SettingsTab.QUALITY) {
          return;
        }
        showQualityOptions(sections, preferResolution);
      }
    });
  }

  /**
   * In TV mode pendingFocus is cleared so no list focus request later overrides the focus the seek
   * controller takes.
   */
  public void showSpeedPicker() {
    switchTab(SettingsTab.SPEED);
    subtitleBlock.setVisibility(View.GONE);
    audioBlock.setVisibility(View.GONE);
    speedBlock.setVisibility(View.VISIBLE);
    qualityRow.setVisibility(View.GONE);
    countLabel.setText("");
    seekController.reset();
    if (tvMode) {
      pendingFocus = false;
      seekController.enable();
    }
  }

  /**
   * Only the subtitles and audio tabs have track rows; other tabs and an uninflated panel return
   * without changes.
   */
  public void refreshItems() {
    if (panelView == null || tab != SettingsTab.SUBTITLES && tab != SettingsTab.AUDIO) {
      return;
    }
    List<SettingsItem> items = tab == SettingsTab.SUBTITLES ? buildSubtitleItems() : buildAudioItems();
    if (tvMode && pendingFocus) {
      adapter.submitAndFocus(items, () -> restoreFocus(items));
    } else {
      adapter.submit(items);
    }
    // The subtitles list always starts with an "off" row, which is not counted: off plus 3 tracks
    // gives 4 items and a label of 3. Math.max keeps the empty list returned without a player at
    // 0, not -1.
    int count = items.size();
    if (tab == SettingsTab.SUBTITLES) {
      count -= 1;
    }
    countLabel.setText(context.getString(R.string.player_subtitle_count, TextFormatter.formatNumber(Math.max(0, count))));
  }

  /**
   * Returns true when it closed the panel, resuming playback only if it was playing at the fresh
   * open.
   */
  public boolean hideIfShowing() {
    if (!isShowing()) {
      return false;
    }
    hidePanel();
    if (resumeAfter) {
      playerHost.play();
    }
    return true;
  }

  /**
   * Does not resume playback; callers that want that use hideIfShowing. The generation bump drops
   * any pending quality callback.
   */
  public void hidePanel() {
    boolean wasShowing = isShowing();
    if (panelView != null) {
      panelView.setVisibility(View.GONE);
    }
    generation += 1;
    if (tvMode && wasShowing) {
      restoreFocusState();
    }
  }

  public boolean isShowing() {
    return panelView != null && panelView.getVisibility() == View.VISIBLE;
  }

  /**
   * Ignored while hidden because the next fresh open overwrites resumeAfter anyway.
   */
  public void setResumeAfter(boolean resumeAfter) {
    if (isShowing()) {
      this.resumeAfter = resumeAfter;
    }
  }

  /**
   * Hides first, which may resume playback, then detaches the view so a later show inflates a
   * fresh panel.
   */
  public void release() {
    if (panelView == null) {
      return;
    }
    if (isShowing()) {
      hideIfShowing();
    }
    container.removeView(panelView);
    panelView = null;
  }

  /**
   * Language chips keep first-appearance order; off the subtitles tab the map stays empty, so no
   * chips are added and the row is hidden.
   */
  private void rebuildSubtitleList() {
    subtitleList.removeAllViews();
    Map<Long, String> groups = new LinkedHashMap<>();
    if (tab == SettingsTab.SUBTITLES) {
      for (SubtitleItem subtitle : source.getSubtitleTracks()) {
        if (!groups.containsKey(subtitle.languageId)) {
          groups.put(subtitle.languageId, subtitle.languageName);
        }
      }
    }
    // A single language needs no chooser, so the row appears only for two or more.
    languageRow.setVisibility(groups.size() > 1 ? View.VISIBLE : View.GONE);
    long selectedLanguageId = preferredLanguageKey(groups);
    LayoutInflater inflater = LayoutInflater.from(context);
    for (Map.Entry<Long, String> entry : groups.entrySet()) {
      TextView view = (TextView) inflater.inflate(R.layout.player_settings_language_item, subtitleList, false);
      view.setText(entry.getValue());
      view.setSelected(entry.getKey() == selectedLanguageId);
      if (tvMode) {
        FocusDrawables.applyFocusBackground(view, 999.0F);
      }
      view.setOnClickListener(clicked -> selectPreferredLanguage(entry, clicked));
      subtitleList.addView(view);
    }
  }

  /**
   * Row order is the off row, local subtitle files, remote tracks of the preferred language, then
   * embedded text tracks of the current media.
   */
  private List<SettingsItem> buildSubtitleItems() {
    ExoPlayer player = playerHost.getPlayer();
    List<SettingsItem> items = new ArrayList<>();
    if (player == null) {
      return items;
    }
    // Subtitles count as off when the text track type is disabled in the player's selection
    // parameters; then no other row is marked selected.
    boolean offSelected = player.getTrackSelectionParameters().disabledTrackTypes.contains(C.TRACK_TYPE_TEXT);
    String activeSubtitleUrl = playerHost.getSubtitleUrl();
    items.add(new SettingsItem(
        context.getString(R.string.player_settings_subtitles_off),
        "",
        offSelected,
        () -> selectSubtitlesOff()));
    for (LocalMediaStore.RecentMedia track : source.getTracks(LocalMediaStore.MediaKind.SUBTITLE)) {
      String trackName = track.name;
      String fileName = baseName(trackName);
      TrackLabels labels = TrackLabels.create(trackName, null, false, fileName, true);
      String title = labels.title;
      String subtitle = joinLabels(labels.parts);
      // A local file is selected when its uri equals the host's active subtitle URL.
      boolean selected = !offSelected && track.uri.equals(activeSubtitleUrl);
      items.add(new SettingsItem(
          title,
          subtitle,
          selected,
          () -> selectExternalSubtitle(track, player)));
    }
    Map<Long, String> preferredGroup = indexByGroup(source.getSubtitleTracks());
    long preferredId = preferredLanguageKey(preferredGroup);
    for (SubtitleItem subtitleTrack : source.getSubtitleTracks()) {
      // Only remote tracks in the chosen language are listed; preferredLanguageKey returns the
      // first language when the stored one is absent.
      if (subtitleTrack.languageId != preferredId) {
        continue;
      }
      TrackLabels labels = TrackLabels.create(
          subtitleTrack.name, subtitleTrack.quality, subtitleTrack.dubbed, subtitleTrack.format, false);
      String title = labels.title.isEmpty() ? subtitleTrack.languageName : labels.title;
      String subtitle = labels.parts.isEmpty() ? subtitleTrack.languageName : joinLabels(labels.parts);
      boolean selected = !offSelected && subtitleTrack.url.equals(activeSubtitleUrl);
      items.add(new SettingsItem(title, subtitle, selected, () -> selectRemoteSubtitle(player, subtitleTrack)));
    }
    int embeddedIndex = 0;
    for (Tracks.Group group : player.getCurrentTracks().getGroups()) {
      // embedded text tracks only
      if (group.getType() != C.TRACK_TYPE_TEXT || PlaybackController.isExternalSubtitle(group)) {
        continue;
      }
      // Counter is 1-based and counts only embedded text groups, giving trackLabel its fallback
      // number.
      embeddedIndex += 1;
      String title = trackLabel(group.getTrackFormat(0), embeddedIndex);
      String subtitle = context.getString(R.string.player_settings_embedded);
      // An embedded track shows as selected only when no external or remote subtitle URL is
      // active.
      boolean selected = !offSelected && activeSubtitleUrl == null && group.isSelected();
      items.add(new SettingsItem(title, subtitle, selected, () -> selectEmbeddedSubtitle(player, group)));
    }
    return items;
  }

  /**
   * Lists embedded audio groups of the current media, a default row when there are none, then
   * local audio files with their sizes.
   */
  private List<SettingsItem> buildAudioItems() {
    ExoPlayer player = playerHost.getPlayer();
    List<SettingsItem> items = new ArrayList<>();
    if (player == null) {
      return items;
    }
    Uri externalAudioUri = playerHost.getMediaUri();
    int embeddedIndex = 0;
    for (Tracks.Group group : player.getCurrentTracks().getGroups()) {
      if (group.getType() != C.TRACK_TYPE_AUDIO || PlaybackController.isExternalAudio(group)) {
        continue;
      }
      embeddedIndex += 1;
      Format format = group.getTrackFormat(0);
      String audioInfo = FormatUtils.audioDescription(format.sampleMimeType, format.channelCount);
      String title = trackLabel(format, embeddedIndex);
      if (!audioInfo.isEmpty()) {
        title = title + " · " + audioInfo;
      }
      String subtitle = context.getString(R.string.player_settings_embedded);
      // While an external audio uri is set, no embedded group is marked selected.
      boolean selected = externalAudioUri == null && group.isSelected();
      items.add(new SettingsItem(title, subtitle, selected, () -> selectAudioTrack(player, group)));
    }
    // The default row appears only when no embedded audio group was found, and is selected when no
    // external audio uri is set.
    if (embeddedIndex == 0) {
      items.add(new SettingsItem(
          context.getString(R.string.player_settings_audio_default),
          "",
          externalAudioUri == null,
          () -> clearAudioTrack()));
    }
    List<LocalMediaStore.RecentMedia> audioTracks = source.getTracks(LocalMediaStore.MediaKind.AUDIO);
    for (LocalMediaStore.RecentMedia track : audioTracks) {
      String fileSize = FormatUtils.formatSize(source.getFileSize(track.uri));
      String subtitle = fileSize.isEmpty()
          ? context.getString(R.string.player_settings_audio_local)
          : context.getString(R.string.player_settings_audio_local_size, fileSize);
      // The external uri is compared as a string with the stored track uri.
      boolean selected = externalAudioUri != null && track.uri.equals(externalAudioUri.toString());
      items.add(new SettingsItem(track.name, subtitle, selected, () -> selectExternalAudio(track)));
    }
    return items;
  }

  /**
   * Before the first layout the container width is 0, so the display width is used instead.
   */
  private void sizePanel() {
    View panel = panelView.findViewById(R.id.settingsPanel);
    int parentWidth = container.getWidth() > 0
        ? container.getWidth()
        : context.getResources().getDisplayMetrics().widthPixels;
    ViewGroup.LayoutParams layout = panel.getLayoutParams();
    layout.width = WidthCalculator.computeWidth(
        context.getResources(), parentWidth, dpToPx(300), dpToPx(420), tvMode);
    panel.setLayoutParams(layout);
    // On TV, 16dp is taken off the screen padding at start, top and bottom; the end padding is 0.
    if (tvMode) {
      int horizontal = context.getResources().getDimensionPixelSize(R.dimen.screen_padding_horizontal);
      int vertical = context.getResources().getDimensionPixelSize(R.dimen.screen_padding_vertical);
      panel.setPaddingRelative(
          horizontal - dpToPx(16),
          vertical - dpToPx(16),
          0,
          vertical - dpToPx(16));
    }
  }

  /**
   * The cast truncates: 300dp at density 2.0 gives 600, at 1.33 gives 399.
   */
  private int dpToPx(int dp) {
    return (int) TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
  }

  private void showMessage(int message) {
    messageView.setText(message);
    messageView.setVisibility(View.VISIBLE);
  }

  /**
   * Returns if qualitySource was cleared; otherwise builds rows from the sections and decides
   * which row to scroll to and focus.
   */
  private void showQualityOptions(WatchSections sections, boolean preferResolution) {
    LinkSelectionListener source = qualitySource;
    if (source == null) {
      return;
    }
    countLabel.setText(context.getString(R.string.player_quality_count, TextFormatter.formatNumber(sections.count())));
    List<SettingsItem> items = QualityOptions.build(
        context, sections, source.getPlaybackMode(), source.createLinkRouter(sections),
        item -> onQualitySelected(sections, source, item));
    // With one profile or fewer, a message explains there is no choice and the quality row is
    // shown.
    boolean singleProfile = sections.count() <= 1;
    if (singleProfile) {
      showMessage(R.string.player_quality_single);
    } else {
      messageView.setVisibility(View.GONE);
    }
    qualityRow.setVisibility(singleProfile ? View.VISIBLE : View.GONE);
    // With preferResolution and secondary entries, the list scrolls to the selected index and
    // focuses the row after it: index 2 scrolls to 2 and focuses 3. Otherwise it scrolls to 0 and
    // focuses the selected row.
    int qualityTarget = preferResolution && sections.hasSecondary()
        ? QualityOptions.selectedIndex(sections)
        : 0;
    int focusIndex = preferResolution && sections.hasSecondary()
        ? qualityTarget + 1
        : SettingsItem.selectedIndexOf(items);
    adapter.submitAndFocus(items, () -> scrollToSelected(qualityTarget, focusIndex));
  }

  /**
   * Scrolls the target to the top edge, then focuses only if a TV focus request is still pending.
   */
  private void scrollToSelected(int position, int focusIndex) {
    ((LinearLayoutManager) listView.getLayoutManager()).scrollToPositionWithOffset(position, 0);
    requestInitialFocus(focusIndex);
  }

  /**
   * Clears mini controls mode; the flag decides whether the subtitle block stays visible.
   */
  private void resetSubMode(boolean resetSelectorChecked) {
    subMode = 0;
    subtitleBlock.setVisibility(resetSelectorChecked ? View.VISIBLE : View.GONE);
    audioBlock.setVisibility(View.GONE);
    languageRow.setVisibility(View.GONE);
  }

  private void onRootClick(View view) {
    hideIfShowing();
  }

  private void onCloseClick(View view) {
    hideIfShowing();
  }

  private void onBackClick(View view) {
    goBack();
  }

  /**
   * Sets the header and the quality row visibility for the state goBack handles: quality tab, mini
   * controls, or a track tab where the row is shown only when the source enables it.
   */
  private void refreshTabHeader() {
    if (tab == SettingsTab.QUALITY) {
      qualityRow.setVisibility(View.GONE);
      headerTitle.setText(R.string.player_quality_section);
      TextDrawables.setStartDrawable(headerTitle, R.drawable.lr_arrow_back, 18.0F, R.color.tint_on_surface);
    } else if (subMode == 1) {
      qualityRow.setVisibility(View.VISIBLE);
      headerTitle.setText(R.string.player_mini_controls_title);
      TextDrawables.setStartDrawable(headerTitle, R.drawable.lr_tune, 18.0F, R.color.tint_on_surface);
    } else {
      qualityRow.setVisibility(source.isTrackMenuEnabled() ? View.VISIBLE : View.GONE);
      headerTitle.setText(tab == SettingsTab.SUBTITLES
          ? R.string.player_settings_subtitles_clear : R.string.player_settings_audio_clear);
      TextDrawables.setStartDrawable(headerTitle, R.drawable.lr_close, 18.0F, R.color.tint_on_surface);
    }
  }

  /**
   * Any checked id other than 1, or any tab other than subtitles, maps to sub-mode 0.
   */
  private void onSubModeChanged(int checkedId) {
    subMode = tab == SettingsTab.SUBTITLES && checkedId == 1 ? 1 : 0;
    subtitleBlock.setVisibility(subMode == 0 ? View.VISIBLE : View.GONE);
    audioBlock.setVisibility(subMode == 0 ? View.GONE : View.VISIBLE);
    if (subMode != 0) {
      miniControls.show();
    }
    refreshTabHeader();
  }

  /**
   * qualityRow clicks land here. On the quality tab it closes and dismisses the source, in mini
   * controls mode it hides them, otherwise it opens the file picker for the current tab's track kind.
   */
  private void goBack() {
    if (tab == SettingsTab.QUALITY) {
      LinkSelectionListener source = qualitySource;
      hidePanel();
      if (source != null) {
        source.onBackToLinks();
      }
    } else if (subMode == 1) {
      miniControls.hide();
    } else {
      source.pickTrack(tab == SettingsTab.SUBTITLES
          ? LocalMediaStore.MediaKind.SUBTITLE : LocalMediaStore.MediaKind.AUDIO);
    }
  }

  /**
   * TV only and only once per pending request. A negative index focuses the quality row when
   * visible, otherwise it shows the hidden close button and focuses that.
   */
  private void requestInitialFocus(int settingsItemIndex) {
    if (!tvMode || !pendingFocus || !isShowing()) {
      return;
    }
    pendingFocus = false;
    if (settingsItemIndex < 0) {
      View target = qualityRow.getVisibility() == View.VISIBLE ? qualityRow : closeButton;
      if (target == closeButton) {
        closeButton.setVisibility(View.VISIBLE);
      }
      target.requestFocus();
      return;
    }
    // Posted so the adapter has bound the new rows before a holder is looked up.
    listView.post(() -> scrollAndFocus(settingsItemIndex));
  }

  private void scrollAndFocus(int index) {
    // When findViewHolderForAdapterPosition yields no holder for the row, scrollToPosition is called and focusing is retried on a later posted
    // pass. focusItem gives up if there is still no holder or the panel has closed.
    if (listView.findViewHolderForAdapterPosition(index) == null) {
      listView.scrollToPosition(index);
      listView.post(() -> focusRowDeferred(index));
      return;
    }
    focusItem(index);
  }

  private void focusRowDeferred(int index) {
    focusItem(index);
  }

  /**
   * Silently skipped when no holder is bound or the panel closed in the meantime.
   */
  private void focusItem(int index) {
    RecyclerView.ViewHolder holder = listView.findViewHolderForAdapterPosition(index);
    if (holder != null && isShowing()) {
      holder.itemView.requestFocus();
    }
  }

  /**
   * Runs after the adapter applies the list; the focused row is the one marked selected.
   */
  private void restoreFocus(List<SettingsItem> items) {
    requestInitialFocus(SettingsItem.selectedIndexOf(items));
  }

  /**
   * With an external audio uri set, clearing it returns playback to the embedded tracks and no
   * override is applied; otherwise the group's first track is forced. Either way the source's
   * saved audio choice is cleared.
   */
  private void selectAudioTrack(ExoPlayer player, Tracks.Group group) {
    if (playerHost.getMediaUri() != null) {
      playerHost.updateUri(null);
    } else {
      player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
          .setOverrideForType(new androidx.media3.common.TrackSelectionOverride(group.getMediaTrackGroup(), 0))
          .build());
    }
    source.setSelectedTrack(LocalMediaStore.MediaKind.AUDIO, null);
    refreshItems();
  }

  private void clearAudioTrack() {
    if (playerHost.getMediaUri() != null) {
      playerHost.updateUri(null);
    }
    source.setSelectedTrack(LocalMediaStore.MediaKind.AUDIO, null);
    refreshItems();
  }

  /**
   * Sets the player's extra media uri and remembers the file in the source before redrawing rows.
   */
  private void selectExternalAudio(LocalMediaStore.RecentMedia track) {
    playerHost.updateUri(android.net.Uri.parse(track.uri));
    source.setSelectedTrack(LocalMediaStore.MediaKind.AUDIO, track.uri);
    refreshItems();
  }

  /**
   * Stores the language, moves chip selection to the clicked view, then redraws rows so only
   * tracks of that language appear.
   */
  private void selectPreferredLanguage(Map.Entry<Long, String> entry, View clicked) {
    new SubtitlePrefs(prefs).setSubtitleLanguageId(entry.getKey());
    for (int index = 0; index < subtitleList.getChildCount(); index += 1) {
      subtitleList.getChildAt(index).setSelected(subtitleList.getChildAt(index) == clicked);
    }
    refreshItems();
  }

  /**
   * Picking the profile already playing just closes (and may resume); another profile hides
   * without resuming and hands the item to the source.
   */
  private void onQualitySelected(WatchSections sections, LinkSelectionListener source, LinkItem item) {
    if (item.id == sections.profileId) {
      hideIfShowing();
      return;
    }
    hidePanel();
    source.onPlaybackStatus(item);
  }

  /**
   * Turns text back on, forces the group's first track, then drops any external subtitle so the
   * embedded one is used.
   */
  private void selectEmbeddedSubtitle(ExoPlayer player, Tracks.Group group) {
    setSubtitlesEnabled(false);
    player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
        .setOverrideForType(new androidx.media3.common.TrackSelectionOverride(group.getMediaTrackGroup(), 0))
        .build());
    playerHost.clearSubtitles();
    source.setSelectedTrack(LocalMediaStore.MediaKind.SUBTITLE, null);
    refreshItems();
  }

  private void selectSubtitlesOff() {
    setSubtitlesEnabled(true);
    source.setSelectedTrack(LocalMediaStore.MediaKind.SUBTITLE, null);
    refreshItems();
  }

  /**
   * A file whose mime type cannot be resolved changes nothing, but rows are still redrawn.
   */
  private void selectExternalSubtitle(LocalMediaStore.RecentMedia track, ExoPlayer player) {
    String mimeType = MediaFileUtil.subtitleMimeType(track.name);
    if (mimeType != null) {
      disableSubtitles(player);
      playerHost.addExternalSubtitle(android.net.Uri.parse(track.uri), mimeType, false);
      source.setSelectedTrack(LocalMediaStore.MediaKind.SUBTITLE, track.uri);
    }
    refreshItems();
  }

  private void selectRemoteSubtitle(ExoPlayer player, SubtitleItem subtitle) {
    disableSubtitles(player);
    playerHost.setSubtitleUrl(subtitle.url, false);
    AnalyticsEvents.trackSubtitleSelect(subtitle.languageName, false);
    source.setSelectedTrack(LocalMediaStore.MediaKind.SUBTITLE, null);
    refreshItems();
  }

  /**
   * Passing true turns subtitles off both in the host and in the stored preference.
   */
  private void setSubtitlesEnabled(boolean disabled) {
    playerHost.setSubtitlesDisabled(disabled);
    new SubtitlePrefs(prefs).setSubtitlesOff(disabled);
  }

  /**
   * Turns text back on and removes the text override set by selectEmbeddedSubtitle before an
   * external or remote subtitle is applied.
   */
  private void disableSubtitles(ExoPlayer player) {
    setSubtitlesEnabled(false);
    player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon().clearOverridesOfType(C.TRACK_TYPE_TEXT).build());
  }

  /**
   * Keeps the stored language when present; otherwise uses the first key. With an empty map the
   * stored id is returned unchanged: stored 7, keys {3, 5} gives 3.
   */
  private long preferredLanguageKey(Map<Long, String> languages) {
    long selectedLanguageId = new SubtitlePrefs(prefs).getSubtitleLanguageId();
    if (!languages.containsKey(selectedLanguageId) && !languages.isEmpty()) {
      selectedLanguageId = languages.keySet().iterator().next();
    }
    return selectedLanguageId;
  }

  /**
   * Maps each language id to the name of its first track, in first-appearance order.
   */
  private static Map<Long, String> indexByGroup(List<SubtitleItem> tracks) {
    Map<Long, String> result = new LinkedHashMap<>();
    for (SubtitleItem track : tracks) {
      if (!result.containsKey(track.languageId)) {
        result.put(track.languageId, track.languageName);
      }
    }
    return result;
  }

  private String trackLabel(Format format, int position) {
    // Label order is a non-empty label, then the Persian display name of the language
    // (skipping "und"), then the embedded-track text followed by the position number.
    if (format.label != null && !format.label.isEmpty()) {
      return format.label;
    }
    if (format.language != null && !format.language.isEmpty() && !"und".equals(format.language)) {
      String locale = new Locale(format.language).getDisplayLanguage(new Locale("fa"));
      if (!locale.isEmpty()) {
        return locale;
      }
    }
    return context.getString(R.string.player_settings_embedded_track) + " " + TextFormatter.formatNumber(position);
  }

  /**
   * Source used before show: no tracks, no-op callbacks and a disabled track menu, so the quality
   * row stays hidden on track tabs.
   */
  public static final TrackSource EMPTY_SOURCE = new TrackSource() {
    @Override
    public List<SubtitleItem> getSubtitleTracks() {
      return java.util.Collections.emptyList();
    }

    @Override
    public List<LocalMediaStore.RecentMedia> getTracks(LocalMediaStore.MediaKind kind) {
      return java.util.Collections.emptyList();
    }

    @Override
    public void setSelectedTrack(LocalMediaStore.MediaKind kind, String uri) {
    }

    @Override
    public void pickTrack(LocalMediaStore.MediaKind kind) {
    }

    @Override
    public boolean isTrackMenuEnabled() {
      return false;
    }
  };

  /**
   * Supplies track lists and receives selection changes; setSelectedTrack gets null when no local
   * file is chosen.
   */
  public interface TrackSource {
    List<SubtitleItem> getSubtitleTracks();
    List<LocalMediaStore.RecentMedia> getTracks(LocalMediaStore.MediaKind value);
    void setSelectedTrack(LocalMediaStore.MediaKind value, String id);
    void pickTrack(LocalMediaStore.MediaKind value);
    boolean isTrackMenuEnabled();

    default long getFileSize(String uri) {
      return TrackSourceDefaults.defaultFileSize(this, uri);
    }
  }

  /**
   * QUALITY and SPEED are opened by showQualityPicker and showSpeedPicker; show handles SUBTITLES
   * and AUDIO.
   */
  public enum SettingsTab {
    SUBTITLES,
    AUDIO,
    QUALITY,
    SPEED
  }
}
