/*
 * Shows one activity item's photo with like, comment and flag-or-delete buttons. onResume reads
 * the item from the intent and reloads the image and buttons when its high-density URL changes.
 * updateButtons picks the icons and works out whether the signed-in user is the author, which
 * decides whether flag or delete is shown. Server calls run through Core.postWorkTask, and their
 * results return through Core.postUiTask before any view is touched. A like is shown at once and
 * is reverted if login is cancelled or the request fails.
 */
package com.velrerio.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.velrerio.activity.shared.LiveShareActivity;
import com.velrerio.activity.utils.ActivityLauncher;
import com.velrerio.app.liveshare.R;
import com.velrerio.core.shared.Core;
import com.velrerio.core.shared.SessionManager;
import com.velrerio.network.LiveShareServerAdapter;
import com.velrerio.network.Schema;

public class PhotoViewerActivity extends LiveShareActivity {
  private ImageView mImageView;
  private ImageButton mFlag;
  private ImageButton mLike;
  private ImageButton mComment;
  private ImageButton mDelete;
  private String mContentUrl;
  private Schema.ActivityItem mItem;
  /**
   * Set by updateButtons and read by the flag/delete handler to choose the dialog text and the
   * server call; it is false until updateButtons runs.
   */
  private Boolean mUserIsAuthor = false;

  @Override
  public int getBreadcrumbResource() {
    return R.drawable.title_photo;
  }

  @Override
  public void onAuthSucceeded() {
    // Posted to the UI thread because updateButtons changes views; after sign-in, the author check
    // can swap which of flag and delete is visible.
    Core.postUiTask(new Runnable() {
      @Override
      public void run() {
        updateButtons();
      }
    });
  }

  @Override
  public void onCreate(Bundle icicle) {
    super.onCreate(icicle);
    setContentView(R.layout.photoviewer);
    mImageView = (ImageView) findViewById(R.id.photoviewer_imagecontainer);
    mFlag = (ImageButton) findViewById(R.id.photoviewer_flagbutton);
    mDelete = (ImageButton) findViewById(R.id.photoviewer_deletebutton);
    mLike = (ImageButton) findViewById(R.id.photoviewer_likebutton);
    mComment = (ImageButton) findViewById(R.id.photoviewer_commentbutton);
    setupEventHandlers();
  }

  public void setupEventHandlers() {
    mFlag.setOnClickListener(mFlagClicked);
    // Both buttons share one listener, which acts on mUserIsAuthor and not on which view was
    // clicked.
    mDelete.setOnClickListener(mFlagClicked);
    mLike.setOnClickListener(mLikeClicked);
    mComment.setOnClickListener(mCommentClicked);
  }

  @Override
  public void onResume() {
    super.onResume();
    // The launching intent must carry a Schema.ActivityItem under "item"; it is read again on
    // every resume.
    mItem = (Schema.ActivityItem) getIntent().getSerializableExtra("item");
    String contentUrl = mItem.getContentUrl(Schema.RequestedResolution.HIGH_DENSITY_SCREEN);
    // When the URL is unchanged, for example on return from comments, neither the image nor the
    // buttons are refreshed here.
    if (mContentUrl == null || !mContentUrl.equals(contentUrl)) {
      switchImage(contentUrl);
    }
  }

  private void switchImage(String contentUrl) {
    mContentUrl = contentUrl;
    updateImage();
    updateButtons();
  }

  private void updateImage() {
    Core.getImageDecoder().decodeImage(mImageView, mContentUrl, null, false, false);
  }

  private void updateButtons() {
    mLike.setImageResource((mItem.myranking > 0 ? R.drawable.icon_liked : R.drawable.icon_like));
    mComment.setImageResource((mItem.commentcount > 0 ? R.drawable.icon_commented : R.drawable.icon_comment));
    Schema.AuthUser authUser = SessionManager.getAuthUser();
    // User ids are compared with ==; with no one signed in the check is false, so the flag button
    // shows.
    mUserIsAuthor = authUser != null && mItem.user.userid == authUser.userid;
    mDelete.setVisibility(mUserIsAuthor ? View.VISIBLE : View.GONE);
    // Exactly one of delete and flag is visible, the opposite of the delete button's state.
    mFlag.setVisibility(mUserIsAuthor ? View.GONE : View.VISIBLE);
    mFlag.setImageResource(mItem.myflag > 0 ? R.drawable.icon_flagged : R.drawable.icon_flag);
  }

  private View.OnClickListener mFlagClicked = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      AlertDialog.Builder builder = new AlertDialog.Builder(PhotoViewerActivity.this);
      builder.setTitle(mUserIsAuthor ? R.string.photo_delete : R.string.photo_flag);
      builder.setMessage(mUserIsAuthor ? R.string.photo_delete_confirm : R.string.photo_flag_confirm);
      builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
          Core.postWorkTask(new Runnable() {
            @Override
            public void run() {
              // Whether to go on is decided afterwards by isSessionValid, not by whether authUser
              // came back.
              Schema.AuthUser authUser = SessionManager.loginRequired(PhotoViewerActivity.this, R.string.loginrequired_flag);
              if (!SessionManager.isSessionValid()) {
                Core.postUiTask(new Runnable() {
                  @Override
                  public void run() {
                    Toast.makeText(PhotoViewerActivity.this, mUserIsAuthor ? R.string.photo_delete_canceled : R.string.photo_flag_canceled,
                        Toast.LENGTH_SHORT).show();
                  }
                });
              } else {
                if (mUserIsAuthor) {
                  // Once this call returns, the UI task shows the deleted message and closes the
                  // viewer; the call's result is not read.
                  LiveShareServerAdapter.setMediaDeleted(PhotoViewerActivity.this, authUser, mItem.mediaid, true);
                  Core.postUiTask(new Runnable() {
                    @Override
                    public void run() {
                      Toast.makeText(PhotoViewerActivity.this, R.string.photoviewer_photodeleted, Toast.LENGTH_SHORT).show();
                      PhotoViewerActivity.this.finish();
                    }
                  });
                } else {
                  LiveShareServerAdapter.setMediaFlag(PhotoViewerActivity.this, authUser, mItem.mediaid, true);
                  Core.postUiTask(new Runnable() {
                    @Override
                    public void run() {
                      Toast.makeText(PhotoViewerActivity.this, R.string.photoviewer_photoflagged, Toast.LENGTH_SHORT).show();
                      PhotoViewerActivity.this.finish();
                    }
                  });
                }
              }
            }
          });
          // The dialog closes straight after the work is posted; the request goes on in the
          // background.
          dialog.dismiss();
        }
      });
      builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
          dialog.cancel();
        }
      });
      builder.show();
    }
  };

  private View.OnClickListener mLikeClicked = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      // Kept so that a cancelled login or a failed request can restore what was shown. For
      // example, 0 flips to 1 and shows liked, and a false result sets it back to 0.
      final int currentRanking = mItem.myranking;
      // Any nonzero ranking becomes 0, so a 2 is sent as 0 and is restored as 2 on failure.
      mItem.myranking = (mItem.myranking == 0 ? 1 : 0); // flip-flop between 0 and 1
      updateButtons();
      Core.postWorkTask(new Runnable() {
        @Override
        public void run() {
          Schema.AuthUser userAuth = SessionManager.loginRequired(PhotoViewerActivity.this, R.string.loginrequired_like);
          if (!SessionManager.isSessionValid()) {
            Core.postUiTask(new Runnable() {
              @Override
              public void run() {
                // Nothing was sent, so the ranking shown goes back as a failed request's does.
                mItem.myranking = currentRanking;
                updateButtons();
                Toast.makeText(PhotoViewerActivity.this, R.string.photoviewer_likelogincancelled, Toast.LENGTH_SHORT).show();
              }
            });
          } else {
            // Sends mItem.myranking as read on the worker thread, which is the already flipped
            // value.
            final boolean success = LiveShareServerAdapter.setMediaRanking(PhotoViewerActivity.this, userAuth, mItem.eventid,
                mItem.mediaid, mItem.myranking);
            Core.postUiTask(new Runnable() {
              @Override
              public void run() {
                if (success) {
                  // On success the message follows the new value: 1 gives liked, 0 gives unliked.
                  Toast.makeText(PhotoViewerActivity.this,
                      (mItem.myranking == 1 ? R.string.photoviewer_photoliked : R.string.photoviewer_photounliked),
                      Toast.LENGTH_SHORT).show();
                } else {
                  mItem.myranking = currentRanking;
                  updateButtons();
                  Toast.makeText(PhotoViewerActivity.this, R.string.photoviewer_likefailed, Toast.LENGTH_SHORT).show();
                }
              }
            });
          }
        }
      });
    }
  };

  private View.OnClickListener mCommentClicked = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      // Opens the comments screen for this same item; the third argument is passed as null.
      ActivityLauncher.startCommentsActivity(PhotoViewerActivity.this, mItem, null);
    }
  };

}
