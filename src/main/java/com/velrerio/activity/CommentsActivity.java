/*
 * Shows the comments and rankings for one media item, passed in the intent extras, and lets the
 * user post, delete or flag comments. While resumed, two worker-thread loaders poll the server:
 * comments every 4 seconds and rankings every 2. Each loader merges results into lock-guarded
 * staging state, then posts a main-thread runnable that updates the views and schedules the next
 * poll. onPause cancels pending callbacks and clears all staged and displayed data, so each resume
 * starts from an empty list and refetches everything.
 */
package com.velrerio.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnKeyListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TextView.BufferType;
import android.widget.Toast;

import com.velrerio.activity.shared.FriendInfo;
import com.velrerio.activity.shared.LiveShareListActivity;
import com.velrerio.activity.utils.ActivityLauncher;
import com.velrerio.app.liveshare.R;
import com.velrerio.core.shared.Core;
import com.velrerio.core.shared.SessionManager;
import com.velrerio.network.LiveShareServerAdapter;
import com.velrerio.network.Schema.AuthUser;
import com.velrerio.network.Schema.Comments.Comment;
import com.velrerio.network.Schema.Rankings.Ranking;
import com.velrerio.utils.DateTimeUtils;
import com.velrerio.utils.StrUtils;
import com.velrerio.utils.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Fields marked with a lock are touched by both the worker thread and the main thread, and must
 * only be accessed while holding that lock.
 */
public class CommentsActivity extends LiveShareListActivity {
    private static final String TAG = "CommentsActivity";
    /**
     * Upper bound handed to StrUtils.formatRankingText together with the rankings list.
     */
    private static final int MAXLIKES = 7;

    // Comment list to display.
    private CommentsAdapter mAdapter;
    private Bundle mExtras;
    private String mUsername;
    private String mUserImageUrl;

    // Comment adapter storage.
    private Object mCommentsLock = new Object();
    /**
     * Comments fetched by the worker but not yet given to the adapter; commentsLoaded drains this
     * list on every run.
     */
    private ArrayList<Comment> mComments = new ArrayList<Comment>();

    // Ranking storage.
    private Object mRankingsLock = new Object();
    /**
     * Every distinct ranking seen since the last resume. Unlike mComments, it is not drained after
     * rendering, only cleared in onPause.
     */
    private ArrayList<Ranking> mRankings = new ArrayList<Ranking>();
    /**
     * Number of rankings shown by the last render, compared with the deduper size to tell whether
     * the text needs redoing.
     */
    private int rankingsCount = 0;

    // Polls are scheduled only while resumed, so a load still running at onPause polls no further.
    private boolean mResumed = false;

    @Override
    public int getBreadcrumbResource() {
        return R.drawable.title_comments;
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.comments);

        mAdapter = new CommentsAdapter(this, R.layout.comments_row, new ArrayList<Comment>());
        setListAdapter(mAdapter);

        setupEventHandlers();
    }

    @Override
    public void onResume() {
        super.onResume();

        final Intent i = this.getIntent();
        // The intent must carry extras. The mediaid key read here is used later by both loaders
        // and when posting a comment.
        mExtras = i.getExtras();

        mUsername = mExtras.getString("username");
        mUserImageUrl = mExtras.getString("imageurl");

        ImageView imagePreview = (ImageView) findViewById(R.id.comment_image_source);
        Core.getImageDecoder().decodeImage(imagePreview, mExtras.getString("contenturi"));

        ImageView userTile = (ImageView) findViewById(R.id.comment_author_usertile);
        // A missing image URL falls back to the bundled placeholder instead of being passed to the
        // decoder.
        if (mUserImageUrl == null) {
            userTile.setImageBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.fb_pic_placeholder));
        } else {
            Core.getImageDecoder().decodeImage(userTile, mUserImageUrl);
        }

        if (mExtras.containsKey("eventname")) {
            final TextView tv = (TextView) findViewById(R.id.comment_stream_name);
            tv.setText(mExtras.getString("eventname"));
        }
        final TextView tv = (TextView) findViewById(R.id.comment_author_username);
        tv.setText(mUsername);
        Log.d(TAG, "Loading comments data.");

        // Start the loaders.
        mResumed = true;
        // mResumed is set before posting, so the first completed loads are allowed to schedule the
        // following polls.
        Core.getWorkerThreadHandler().post(loadComments);
        Core.getWorkerThreadHandler().post(loadRankings);

        // Update the text.
        final TextView empty = (TextView) findViewById(R.id.comment_empty_text);
        empty.setText(R.string.comments_loading);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stop the loaders.
        mResumed = false;
        // Pending callbacks are dropped, but a load already running on the worker can't be stopped
        // here. It still posts its completion, and schedulePoll then refuses to queue another
        // poll.
        Core.getMainThreadHandler().removeCallbacks(commentsLoaded);
        Core.getMainThreadHandler().removeCallbacks(rankingsLoaded);
        Core.getWorkerThreadHandler().removeCallbacks(loadComments);
        Core.getWorkerThreadHandler().removeCallbacks(loadRankings);
        final TextView empty = (TextView) findViewById(R.id.comment_empty_text);
        empty.setText("");

        // The dedupe state is cleared along with the lists, so the next resume treats every server
        // item as new and rebuilds the list from scratch.
        synchronized (mCommentsLock) {
            mComments.clear();
            mCommentDeduper.clear();
        }
        synchronized (mRankingsLock) {
            mRankings.clear();
            mRankingDeduper.clear();
            rankingsCount = 0;
        }
        // The adapter's rows are discarded too, so a returning user never sees stale rows next to
        // the refetched ones.
        mAdapter.clear();
    }

    /**
     * Initialize the listeners for the author image and the new comment input box.
     */
    private void setupEventHandlers() {
        /*
         * Author Avatar Handler.
         */
        final ImageView authorImage = (ImageView) findViewById(R.id.comment_author_usertile);
        authorImage.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // The friend info is read from the intent at click time, not cached in onCreate.
                FriendInfo user = (FriendInfo) CommentsActivity.this.getIntent().getExtras().getParcelable("friendinfo");
                ActivityLauncher.startProfileActivity(CommentsActivity.this, user);
            }
        });

        /*
         * Input Box Handlers.
         */
        final EditText newComment = (EditText) findViewById(R.id.comment_input);
        newComment.setOnFocusChangeListener(new OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    ViewUtils.hideSoftKeyboard(CommentsActivity.this, v);
                }
            }
        });
        newComment.setOnKeyListener(new OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down Enter is handled, so one press posts once. Returning true
                // consumes the key so Enter doesn't reach the text box.
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    // The box stays disabled while the post is in flight to stop a second submit.
                    // Every branch below re-enables it on the main thread.
                    newComment.setEnabled(false);
                    Core.getWorkerThreadHandler().post(new Runnable() {
                        public void run() {

                            AuthUser authuser = SessionManager.loginRequired(CommentsActivity.this, R.string.loginrequired_comments, 0);
                            final String commentText = newComment.getText().toString();

                            // The session is checked again after loginRequired. If it is still
                            // invalid, or the text is blank, nothing is sent and the box is simply
                            // re-enabled.
                            if (!SessionManager.isSessionValid() || StringUtils.isBlank(commentText)) {
                                // Error.
                                Core.getMainThreadHandler().post(new Runnable() {
                                    public void run() {
                                        newComment.setEnabled(true);
                                    }
                                });
                            } else {
                                ViewUtils.hideSoftKeyboard(CommentsActivity.this, newComment);
                                // A result of -1 means the post failed. On success the comment is
                                // not added locally; it appears when the next loadComments poll
                                // returns it.
                                final long commentid = LiveShareServerAdapter.addMediaComment(CommentsActivity.this, authuser, mExtras.getLong("mediaid"), commentText);
                                Core.getMainThreadHandler().post(new Runnable() {
                                    public void run() {
                                        newComment.setEnabled(true);
                                        if (commentid == -1) {
                                            Toast.makeText(CommentsActivity.this, R.string.comments_postfailed, Toast.LENGTH_LONG).show();
                                        } else {
                                            newComment.setText("");
                                            Toast.makeText(CommentsActivity.this, R.string.comments_commentposted, Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                            }
                        }
                    });
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Comment adapter to display the list view.
     */
    private class CommentsAdapter extends ArrayAdapter<Comment> {
        private static final String TAG = "CommentsAdapter";
        private ArrayList<Comment> mItems;

        /**
         * Linear scan over the displayed rows. Returns null when the id isn't shown.
         */
        public Comment getCommentById(long commentid) {
            for (final Comment c : mItems) {
                if (c.commentid == commentid)
                    return c;
            }
            return null;
        }

        public CommentsAdapter(final Context context, final int textViewResourceId, final ArrayList<Comment> comments) {
            super(context, textViewResourceId, comments);
            // The adapter uses this same list, so inserts and removes made through the adapter are
            // visible to getCommentById.
            mItems = comments;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // Recycled rows are reused, and only fresh ones are inflated.
            if (convertView == null) {
                final LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = vi.inflate(R.layout.comments_row, null);
            }

            final Comment c = mItems.get(position);
            if (c == null) {
                Log.e(TAG, "! getView: Comment was null.");
            } else {
                String prettyDate = DateTimeUtils.getUserFriendlyDateTime(getContext(), c.updatedatetime);
                // Uses the first name unless it is blank, otherwise the last name, and turns null
                // into an empty string. For example, firstname "  " and lastname "Lee" give "Lee".
                String prettyName = StringUtils.defaultString(StringUtils.isNotBlank(c.user.firstname) ? c.user.firstname : c.user.lastname);
                final TextView comment = (TextView) convertView.findViewById(R.id.comment_text);
                comment.setText(prettyName + ": " + c.text + " (" + prettyDate + ")", BufferType.SPANNABLE);
                Spannable s = (Spannable) comment.getText();
                // Bolds only the name prefix. For name "Ana", characters 0 to 3 of "Ana: hi (…)"
                // are styled.
                s.setSpan(new StyleSpan(Typeface.BOLD), 0, prettyName.length(), 0);

                ImageView userimage = (ImageView) convertView.findViewById(R.id.comment_user_image);
                Core.getImageDecoder().decodeImage(userimage, c.user.imageurl);
                userimage.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        ActivityLauncher.startProfileActivity(CommentsAdapter.this.getContext(), c.user);
                    }
                });

                if (SessionManager.isSessionValid()) {
                    // Save them as final so the runnable can read them.
                    final long userid = SessionManager.getAuthUser().userid;
                    // The owner of a comment is offered delete, and anyone else is offered flag.
                    final boolean userOwnsComment = userid == c.user.userid;
                    convertView.setOnLongClickListener(new OnLongClickListener() {
                        public boolean onLongClick(View v) {
                            int titleId, messageId;
                            if (userOwnsComment) {
                                titleId = R.string.comments_delete;
                                messageId = R.string.comments_delete_text;
                            } else {
                                titleId = R.string.comments_flag;
                                messageId = R.string.comments_flag_text;
                            }

                            ViewUtils.buildAlertDialogOKCancel(CommentsAdapter.this.getContext(), titleId, messageId, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // The server call runs off the main thread. The row disappears
                                    // only when a later poll stops returning the comment or
                                    // returns it flagged.
                                    Core.postWorkTask(new Runnable() {
                                        public void run() {
                                            if (userOwnsComment) {
                                                LiveShareServerAdapter.setMediaCommentDeleted(CommentsAdapter.this.getContext(), userid, c.commentid, true);
                                            } else {
                                                LiveShareServerAdapter.setMediaCommentFlag(CommentsAdapter.this.getContext(), userid, c.commentid, true);
                                            }
                                        }
                                    });
                                }
                            }, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                            // Don't consume.
                            return false;
                        }
                    });
                }
            }
            return convertView;
        }
    }

    /**
     * Removing before posting keeps at most one pending poll per loader, even if a load started
     * before a pause finishes after the resume.
     */
    private void schedulePoll(Runnable r, int delayMS) {
        if (mResumed) {
            // One poll of each loader at a time, also when a load from before a pause finishes.
            Core.getWorkerThreadHandler().removeCallbacks(r);
            Core.getWorkerThreadHandler().postDelayed(r, delayMS);
        }
    }

    private final Runnable loadRankings = new Runnable() {
        public void run() {
            // Fetches the full ranking list each time. Only rankingids not seen before are added.
            final ArrayList<Ranking> newRankings = LiveShareServerAdapter.getMediaRankings(CommentsActivity.this, mExtras.getLong("mediaid"));
            synchronized (mRankingsLock) {
                for (final Ranking r : newRankings) {
                    if (!mRankingDeduper.contains(r.rankingid)) {
                        mRankings.add(r);
                        mRankingDeduper.add(r.rankingid);
                    }
                }
            }
            // Posted even when nothing was added; rankingsLoaded decides whether to redraw.
            Core.getMainThreadHandler().post(rankingsLoaded);
        }
    };

    HashSet<Long> mRankingDeduper = new HashSet<Long>();

    private final Runnable rankingsLoaded = new Runnable() {
        public void run() {
            ArrayList<Ranking> newRankings = new ArrayList<Ranking>();

            boolean thereIsWorkToDo = true;
            synchronized (mRankingsLock) {
                assert rankingsCount <= mRankingDeduper.size();

                // Check for items that haven't been processed yet.
                if (rankingsCount == mRankingDeduper.size()) {
                    thereIsWorkToDo = false;
                } else {
                    // Copies the whole accumulated list, not just the additions. For example, with
                    // 3 rendered and 2 new, the size is 5, which differs from 3, so all 5 are
                    // rendered and rankingsCount becomes 5.
                    for (int i = 0; i < mRankings.size(); ++i) {
                        newRankings.add(mRankings.get(i));
                    }

                }
            }

            if (!thereIsWorkToDo) {
                schedulePoll(loadRankings, 2000);
            } else {
                String rankingText = StrUtils.formatRankingText(CommentsActivity.this, newRankings, MAXLIKES);
                TextView t = (TextView) findViewById(R.id.comment_admirers);
                t.setText(rankingText);
                t.setVisibility(View.VISIBLE);
                rankingsCount = newRankings.size();
                schedulePoll(loadRankings, 2000);
            }
        }
    };

    private final Runnable loadComments = new Runnable() {
        public void run() {
            // Fetches every comment for the media on each poll. The set is reconciled below
            // instead of being appended blindly.
            final ArrayList<Comment> newComments = LiveShareServerAdapter.getMediaComments(CommentsActivity.this, mExtras.getLong("mediaid"), 0);

            synchronized (mCommentsLock) {
                // Set all existing to false.
                for (Map.Entry<Long, Boolean> e : mCommentDeduper.entrySet()) {
                    mCommentDeduper.put(e.getKey(), false);
                }
                // For each new item: if we don't already have it AND it's not flagged ...
                for (final Comment c : newComments) {
                    // If a flag was not returned.
                    if (c.myflag <= 0) {
                        // Add the item to our list if I've never seen it before.
                        final boolean containsKey = mCommentDeduper.containsKey(c.commentid);
                        mCommentDeduper.put(c.commentid, true);
                        // Only unseen ids are queued, so a comment already on screen isn't added
                        // twice.
                        if (!containsKey) {
                            mComments.add(c);
                        }
                    }
                }
            }
            Core.getMainThreadHandler().post(commentsLoaded);
        }
    };

    /**
     * Maps comment id to whether it appeared unflagged in the latest fetch. Guarded by
     * mCommentsLock.
     */
    HashMap<Long, Boolean> mCommentDeduper = new HashMap<Long, Boolean>();

    private final Runnable commentsLoaded = new Runnable() {
        public void run() {
            final ArrayList<Comment> newComments = new ArrayList<Comment>();
            final ArrayList<Long> deletedComments = new ArrayList<Long>();

            synchronized (mCommentsLock) {
                // Duplicate the comments.
                for (final Comment c : mComments) {
                    newComments.add(c);
                }
                // Clear them from the original list.
                mComments.clear();

                // Grab the items we are removing.
                for (Map.Entry<Long, Boolean> e : mCommentDeduper.entrySet()) {
                    if (!e.getValue()) {
                        deletedComments.add(e.getKey());
                    }
                }
                // Remove the deleted items.
                for (Long l : deletedComments) {
                    mCommentDeduper.remove(l);
                }
            }

            // Remove the deleted items.
            for (Long l : deletedComments) {
                // Removal goes through the displayed list. An id with no matching row yields null.
                mAdapter.remove(mAdapter.getCommentById(l));
            }

            // Add the new items.
            for (final Comment c : newComments) {
                // Each item is inserted at position 0, so a batch ends up reversed on top. Server
                // order A, B displays as B, A above older rows.
                mAdapter.insert(c, 0);
            }

            mAdapter.notifyDataSetChanged();
            if (mAdapter.getCount() == 0) {
                final TextView empty = (TextView) findViewById(R.id.comment_empty_text);
                empty.setText(R.string.comments_bethefirst);
            }

            // The next comment poll is scheduled only after the list has been updated, so polls
            // never overlap.
            schedulePoll(loadComments, 4000);
        }
    };
}
