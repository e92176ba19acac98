/*
 * Shows one title's comments in a bottom sheet dialog. The dialog holds a RecyclerView fed by
 * CommentsAdapter and driven by a CommentsController built for the title. The controller reports
 * each new CommentsState through onStateChanged, which sets the loading, message, retry and list
 * views and hands the items to the adapter. show() loads the first page, and scrolling near the
 * end or tapping retry calls loadMore. An adapter reply action stores the parent comment id, and
 * send() posts it with the text through the shared repository. After a successful post, send()
 * clears the composer, refreshes the controller and tells the Listener.
 */
package comments;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.zenledor.android.R;
import com.zenledor.android.models.GetCommentsModel;
import com.zenledor.android.utils.ToastHelper;

import app.api.CommentsRepository;
import app.network.ApiCallback;
import app.network.LoadError;
import app.util.TextFormatter;
import container.AppContainer;

/**
 * Phone comments sheet for one title: the paged comment list with reply threads and, when posting
 * is enabled, a composer that posts a comment or a reply to the chosen comment.
 */
public final class CommentsSheet implements CommentsController.CommentsListener,
        CommentsAdapter.CommentActionListener {

    /** Told when a post changed the title's comments, or when posting needs a signed-in user. */
    public interface Listener {
        /**
         * Called after a successful post, once controller.refresh() has run, so the caller can
         * update its own comment count or details.
         */
        void onRefresh();

        /**
         * The Runnable is send itself, so running it after login re-reads the box, checks login
         * again and posts.
         */
        void onLoginRequired(Runnable onLoggedIn);
    }

    private final Activity activity;
    private final String videoId;
    private final Listener listener;
    /**
     * The same repository instance backs both the controller's page loads and send's postComment.
     */
    private final CommentsRepository repository;
    /**
     * Built with this as its listener, so page results reach onStateChanged and onPageLoaded.
     */
    private final CommentsController controller;
    /**
     * Initialised at declaration with this as its action listener, so it already exists when the
     * constructor calls list.setAdapter.
     */
    private final CommentsAdapter adapter = new CommentsAdapter(this);
    private final BottomSheetDialog dialog;
    private final TextView titleView;
    private final View loadingView;
    private final TextView messageView;
    private final View retryView;
    private final RecyclerView list;
    private final View composer;
    private final EditText input;
    private final CheckBox spoilerBox;
    private final TextView replyHint;
    private final View sendButton;
    /** Id of the comment being answered, or null for a top-level comment. */
    private String replyParent;
    /**
     * True from the moment a post is sent until either callback returns; while true, send()
     * returns early, so a second tap cannot post twice.
     */
    private boolean sending;

    /**
     * Only builds views and wiring; nothing is loaded or shown until show() is called.
     */
    public CommentsSheet(Activity activity, String videoId, Listener listener) {
        this.activity = activity;
        this.videoId = videoId;
        this.listener = listener;
        this.repository = AppContainer.getInstance().getCommentsRepository();
        this.controller = CommentsController.create(repository, videoId, 100, this);
        // Inflated without a parent because setContentView on the dialog attaches the root later.
        View root = LayoutInflater.from(activity).inflate(R.layout.sheet_comments, null, false);
        titleView = root.findViewById(R.id.comments_title);
        loadingView = root.findViewById(R.id.comments_loading);
        messageView = root.findViewById(R.id.comments_message);
        retryView = root.findViewById(R.id.comments_retry);
        list = root.findViewById(R.id.comments_list);
        composer = root.findViewById(R.id.comment_composer);
        input = root.findViewById(R.id.comment_input);
        spoilerBox = root.findViewById(R.id.comment_spoiler);
        replyHint = root.findViewById(R.id.comment_reply_hint);
        sendButton = root.findViewById(R.id.comment_send);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                LinearLayoutManager lm = (LinearLayoutManager) recyclerView.getLayoutManager();
                // Fetches more only on downward scrolls once the last visible row is within three
                // rows of the end; with 20 items, last position 17 meets 17 >= 20 - 3 and triggers
                // loadMore.
                if (dy > 0 && lm != null && lm.findLastVisibleItemPosition() >= adapter.getItemCount() - 3) {
                    controller.loadMore();
                }
            }
        });
        // Retry calls the same loadMore as scrolling, not a full refresh.
        retryView.setOnClickListener(v -> controller.loadMore());
        // Tapping the reply hint drops the reply target, so the next post is top-level.
        replyHint.setOnClickListener(v -> setReplyParent(null, null));
        sendButton.setOnClickListener(v -> send());
        dialog = new BottomSheetDialog(activity);
        dialog.setContentView(root);
        // Any dismissal, by back, swipe or outside tap, destroys the controller that this sheet
        // created.
        dialog.setOnDismissListener(d -> controller.destroy());
    }

    /** Shows the sheet with the title and count, and loads the first page. */
    public void show(String title, int commentsCount, boolean postEnabled) {
        // A count of 1234 is passed through TextFormatter into comments_title_count; a count of 0
        // or less shows the plain comments label without a number.
        String label = commentsCount > 0
                ? activity.getString(R.string.comments_title_count, TextFormatter.formatNumber(commentsCount))
                : activity.getString(R.string.details_action_comments);
        // A null or empty title leaves the label alone; otherwise the result reads "label ·
        // title".
        titleView.setText(title == null || title.isEmpty() ? label : label + " · " + title);
        // The composer and each of its controls get the same visibility, so focusComposer can
        // judge posting from the input's visibility alone.
        int composerVisibility = postEnabled ? View.VISIBLE : View.GONE;
        composer.setVisibility(composerVisibility);
        input.setVisibility(composerVisibility);
        spoilerBox.setVisibility(composerVisibility);
        sendButton.setVisibility(composerVisibility);
        // Clears any reply target left from an earlier showing.
        setReplyParent(null, null);
        dialog.show();
        // Called after dialog.show(), so the loading state appears in a visible sheet.
        controller.loadMore();
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    /** Moves focus to the comment box and opens the keyboard. */
    public void focusComposer() {
        // Does nothing when posting is disabled, because show() hid the input.
        if (input.getVisibility() != View.VISIBLE) return;
        input.requestFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * A null key hides the hint and makes the next post top-level; a null user name shows as an
     * empty name in the hint.
     */
    private void setReplyParent(String parentKey, String userName) {
        replyParent = parentKey;
        replyHint.setVisibility(parentKey == null ? View.GONE : View.VISIBLE);
        if (parentKey != null) {
            replyHint.setText(activity.getString(R.string.comments_reply_to, userName == null ? "" : userName));
        }
    }

    /** Posting needs a signed-in user; otherwise login runs first and the post follows it. */
    private void send() {
        // Text is trimmed, so a box holding only spaces counts as empty and posts nothing.
        String text = input.getText().toString().trim();
        if (text.isEmpty() || sending) return;
        if (!AppContainer.getInstance().getAuthStore().isLoggedIn()) {
            // The login path leaves sending false and the button enabled, so no state needs
            // undoing if login never completes.
            listener.onLoginRequired(this::send);
            return;
        }
        sending = true;
        sendButton.setEnabled(false);
        // replyParent is null for a top-level comment; the spoiler flag comes from the checkbox as
        // it is when the post is sent.
        repository.postComment(videoId, text, replyParent, spoilerBox.isChecked(), new ApiCallback() {
            @Override
            public void onSuccess(Object response) {
                sending = false;
                sendButton.setEnabled(true);
                // Clears the box, the spoiler flag and the reply target before reloading, so the
                // refreshed list starts from an empty composer.
                input.setText("");
                spoilerBox.setChecked(false);
                setReplyParent(null, null);
                new ToastHelper(activity).showSuccess(activity.getString(R.string.comments_posted));
                controller.refresh();
                listener.onRefresh();
            }

            @Override
            public void onError(LoadError error) {
                sending = false;
                sendButton.setEnabled(true);
                // A null or empty server message falls back to the generic comments_post_failed
                // text.
                String message = error.getMessage();
                new ToastHelper(activity).showError(message != null && !message.isEmpty()
                        ? message : activity.getString(R.string.comments_post_failed));
            }
        });
    }

    /**
     * The isFinishing check keeps the toast from showing on an activity that is closing.
     */
    @Override
    public void onPageLoaded() {
        // The controller calls this when a page request failed.
        if (!activity.isFinishing()) {
            new ToastHelper(activity).showError(activity.getString(R.string.comments_load_failed));
        }
    }

    @Override
    public void onStateChanged(CommentsState state) {
        loadingView.setVisibility(state.loading ? View.VISIBLE : View.GONE);
        // When both error and empty are set, the error text wins, because the text is chosen on
        // state.error alone.
        messageView.setVisibility(state.error || state.empty ? View.VISIBLE : View.GONE);
        messageView.setText(state.error ? R.string.comments_load_failed : R.string.comments_empty_online);
        retryView.setVisibility(state.error ? View.VISIBLE : View.GONE);
        // Each view's visibility follows its own flag, so the list can stay visible next to an
        // error message when earlier comments were kept.
        list.setVisibility(state.hasComments ? View.VISIBLE : View.GONE);
        adapter.submitList(state.items);
    }

    @Override
    public void onReplyActionClick(GetCommentsModel model) {
        // The reply target is stored even when the composer is hidden; focusComposer then returns
        // without focusing.
        setReplyParent(model.getCommentsId(), model.getUserName());
        focusComposer();
    }

    @Override
    public void onRevealSpoiler(String commentKey) {
        controller.revealSpoiler(commentKey);
    }

    @Override
    public void onRetryReplies(String parentKey) {
        controller.loadReplies(parentKey);
    }

    @Override
    public void onToggleReplies(String parentKey) {
        controller.toggleReplies(parentKey);
    }
}
