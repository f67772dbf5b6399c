/*
 * Classifies an incoming Intent once, in the constructor, into an IntentType and pulls out the
 * stream id, media id and token from liveshare or livesharev2 view URIs. Callers then read the
 * getters and pick an action. launchGallery opens a stream or media item, launchMyStreams opens
 * the stream list with the original URI forwarded, and handleToken either merges accounts or
 * starts an invitation session. generateUrl builds the reverse form of a stream URI for a stream
 * id and optional media id.
 */
package com.velrerio.activity.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.velrerio.activity.PrivateEventListActivity;
import com.velrerio.core.shared.Core;
import com.velrerio.core.shared.SessionManager;
import com.velrerio.network.LiveShareServerAdapter;
import com.velrerio.network.Schema;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class IntentUriParser {
	
	private static final String PROTOCOL_LIVESHAREV1 = "liveshare";
	private static final String PROTOCOL_LIVESHAREV2 = "livesharev2";
	
	private Intent mIntent = null;
	
	private String mAction;

	private Bundle mExtras;

	private Uri mUri;

	/**
	 * Stays INTENTTYPE_NONE unless one of the constructor's rules fully matches, for example a
	 * view URI with no stream id path segment.
	 */
	private IntentType mIntentType = IntentType.INTENTTYPE_NONE;
	private String mStreamId;
	private String mMediaId;
	private String mToken;
	
	public enum IntentType {
		INTENTTYPE_NONE,
		INTENTTYPE_MAIN,
		INTENTTYPE_SHARE,
		INTENTTYPE_VIEWSTREAM,
		INTENTTYPE_VIEWSTREAM_WITH_TOKEN,
		INTENTTYPE_FRE,
	}
	
	public IntentUriParser(Activity activity, Intent receivedIntent) {
		if (receivedIntent != null) {
			mIntent = receivedIntent;
			mAction = receivedIntent.getAction();
			// A blank action returns early, so mExtras, mUri and the ids stay null.
			if (StringUtils.isBlank(mAction)) {
				return;
			}
			mExtras = receivedIntent.getExtras();
			if (Intent.ACTION_MAIN.equals(mAction)) {
				mIntentType = IntentType.INTENTTYPE_MAIN;
			} else if (Intent.ACTION_SEND.equals(mAction) || Intent.ACTION_SEND_MULTIPLE.equals(mAction)) {
				// A send intent counts as a share only if it carries EXTRA_STREAM.
				if (mExtras != null && mExtras.containsKey(Intent.EXTRA_STREAM)) {
					mIntentType = IntentType.INTENTTYPE_SHARE;
				}
			} else if (Intent.ACTION_VIEW.equals(mAction)) {
				mUri = receivedIntent.getData();
				if (mUri != null && isSchemeValid()) {
					String host = StringUtils.defaultString(mUri.getHost());
					if (host.startsWith("stream")) {
						mStreamId = parseStreamID(mUri);
						if (!StringUtils.isBlank(mStreamId)) {
							mMediaId = parseMediaID(mUri);
							mToken = parseInviteToken(mUri);
							if (StringUtils.isBlank(mToken)) {
								mIntentType = IntentType.INTENTTYPE_VIEWSTREAM;
							} else {
								mIntentType = IntentType.INTENTTYPE_VIEWSTREAM_WITH_TOKEN;
							}
						}
					} else if (host.startsWith("fre")) {
						Map<String, String> map = parseBulkTokens(mUri);
						Collection<String> bulkStreamsCollection = map.keySet();
						if (bulkStreamsCollection.isEmpty()) {
							return;
						}
						ArrayList<String> bulkStreams = new ArrayList<String>(bulkStreamsCollection);
						// The map is a HashMap, whose iteration order is unspecified, so with
						// several pairs the chosen stream is not tied to its position in the
						// query.
						mStreamId = bulkStreams.get(bulkStreams.size() - 1);
						mToken = map.get(mStreamId);
						if (StringUtils.isNotBlank(mStreamId) && StringUtils.isNotBlank(mToken)) {
							mIntentType = IntentType.INTENTTYPE_FRE;
						}
					}
				}
			} 
		}  
	}
	
	public IntentType getIntentType() {
		return mIntentType;
	}
	
	public Bundle getExtras() {
		// Reads the stored intent, not mExtras, and needs the constructor to have been given a
		// non-null intent.
		return mIntent.getExtras();
	}
	
	public String getAction () {
	    return mAction;
	}
	
	public String getStreamId () {
	    return mStreamId;
    }

    public String getMediaId () {
        return mMediaId;
    }

    public String getToken () {
        return mToken;
    }
	
	/**
	 * Checks if URI's scheme (aka protocol) is from within known list.
	 */
	private boolean isSchemeValid() {
		// Called only after mUri has been checked for null.
		final String scheme = mUri.getScheme();
        return scheme.equals(PROTOCOL_LIVESHAREV1) || scheme.equals(PROTOCOL_LIVESHAREV2);
    }
	
	public void launchGallery(final Activity activity) {
		if (mIntentType == IntentType.INTENTTYPE_VIEWSTREAM
			|| mIntentType == IntentType.INTENTTYPE_VIEWSTREAM_WITH_TOKEN
			|| mIntentType == IntentType.INTENTTYPE_FRE) {
			// Both server lookups run on the calling thread; only the activity launch is posted to
			// the UI task.
			final Schema.Event stream = LiveShareServerAdapter.getEvent(activity, mStreamId);
			if (Schema.Event.isValidStream(stream)) {
				Schema.ActivityItem item = null;
				if (StringUtils.isNotBlank(mMediaId)) {
					final ArrayList<Schema.ActivityItem> items = LiveShareServerAdapter.getMediaItem(activity, mMediaId);
					// A media item is passed on only when exactly one result comes back; otherwise
					// the gallery opens on the stream alone.
					if (items != null && items.size() == 1) {
						item = items.get(0);
					}
				}
				final Schema.ActivityItem mediaItem = item;
				// Do all the launchy things.
				Core.postUiTask(new Runnable() {
					@Override
					public void run() {
						ActivityLauncher.startGalleryActivity(activity, stream, mediaItem);
					}
				});
			}
		}
	}

	public void launchMyStreams (final Activity activity) {
		if (SessionManager.isSessionValid(true)) {
			if (StringUtils.isNotBlank(mStreamId)) {
				// Forwards the original view URI so the stream list receives the same link data.
				Intent intent = new Intent(activity, PrivateEventListActivity.class);
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(mUri);
				ActivityLauncher.startMyStreamsActivity(activity, false, intent, false);
			} else {
				ActivityLauncher.startMyStreamsActivity(activity);
			}
		}
	}
	
	public void handleToken (Activity activity) {
		if (SessionManager.isSessionValid()) {
			// With a valid session the token may switch accounts; without one, it seeds an
			// invitation session instead.
			mergeUserIfNecessary(activity, mToken);
		} else {
			SessionManager.setInvitationSession(activity, mToken);
		}
	}
	
	/**
	 * For AuthUser, an invite token is like a password. So invitedUser wants to
	 * "merge" with currUser, means "login" as the other user.
	 * 
	 * Call this function only when currUser is already a valid user.
	 * 
	 * @param activity the calling activity
	 * @param token invite token
	 */
	private static void mergeUserIfNecessary(Activity activity, String token) {
		final Schema.AuthUser invitedUser = LiveShareServerAdapter.authenticateUser(activity, SessionManager.SESSIONTYPE_INVITATION, token);
		final Schema.AuthUser currUser = SessionManager.getAuthUser();
	    // Merges only when both users are known with distinct non-zero ids. For example, current
	    // id 5 and invited id 9 calls mergeUsers with 9 then 5.
	    if (currUser != null && currUser.userid != 0 && 
	            invitedUser != null && invitedUser.userid != 0 && 
	            currUser.userid != invitedUser.userid) {
	    	LiveShareServerAdapter.mergeUsers(activity, invitedUser.userid, currUser.userid, invitedUser);
	    }
	}
	
	/**
	 * Accepts URIs that have these paths:
	 * 		(1) /{streamid}
	 * 		(2) /{streamid}/{mediaid}
	 */
	private static String parseStreamID(Uri link) {
		List<String> li = link.getPathSegments();
		// Path /abc/xyz yields segments [abc, xyz], so this returns abc and parseMediaID returns
		// xyz. A bare / returns null here.
		return li.size() == 0 ? null : li.get(0);
	}
	
	private static String parseMediaID(Uri link) {
		List<String> li = link.getPathSegments();
		return li.size() <= 1 ? null : li.get(1);
	}	
	
	/**
	 * Parses Query parameter "tokens=abc.123,def.456" format and returns tokens of each stream.
	 */
	private static Map<String,String> parseBulkTokens (Uri link) {
		Map<String, String> tokenStreamMap = new HashMap<String, String>();
		String value = link.getQueryParameter("tokens");
		if (StringUtils.isBlank(value)) {
			return tokenStreamMap;
		}
		// "abc.123,def.456" maps abc to 123 and def to 456. An entry such as "ghi", which does not
		// split into exactly two parts, is skipped.
		String[] tokenStreamPairs = StringUtils.split(value, ',');
		for (String s : tokenStreamPairs) {
			String[] splitPair = StringUtils.split(s, '.');
			if (splitPair != null && splitPair.length == 2) {
				try {
					tokenStreamMap.put(splitPair[0], splitPair[1]);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
		}			
		return tokenStreamMap;
	}
	
	/**
	 * Parses "invite_token" field.
	 */
	private static String parseInviteToken (Uri link) {
			return link.getQueryParameter("invite_token");
	}

	/**
	 * Generates URI for streamid and mediaid.
	 */
	public static String generateUrl (String streamId, String mediaId) {
        String url = null;
        if (StringUtils.isNotBlank(streamId)) {
            StringBuilder sb = new StringBuilder();
            sb.append(PROTOCOL_LIVESHAREV1).append("://stream/").append(streamId);
            if (StringUtils.isNotBlank(mediaId)) {
                sb.append("/").append(mediaId);
            }
            url = sb.toString();
        }
        return url;
	}		
}
