/*
 * Builds a row of breadcrumb icons from the tracked activity history and lets taps on them unwind
 * that history. update() clears the row, walks the history from newest to oldest and inserts each
 * shown activity's icon plus an arrow separator, then adds a fixed home icon. Every view is
 * inserted at index 0, so the newest activity ends up rightmost and the home icon leftmost. Each
 * breadcrumb icon keeps its Breadcrumbable as its view tag. setBreadcrumbResource uses that tag to
 * find the icon, and click handling uses it to know where to stop finishing activities.
 */
package com.velrerio.activity.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.velrerio.activity.shared.ActivityTracker;
import com.velrerio.activity.shared.BreadcrumbBar;
import com.velrerio.activity.shared.Breadcrumbable;
import com.velrerio.app.liveshare.R;
import com.velrerio.core.shared.PixelDensity;

import java.util.ArrayList;

public class BreadcrumbBarImpl implements BreadcrumbBar {
	private static final String TAG = "BreadcrumbBar";

	public static final int BREADCRUMB_NORMAL = 0;
	public static final int BREADCRUMB_HOME = 1;
	public static final int BREADCRUMB_EPHEMERAL = 2;
	
	private LinearLayout mRoot;
	
	private Context mContext;
	
	/**
	 * Horizontal margin applied to both sides of every icon and separator; with a density of 2.0
	 * this is 8 px per side, so neighbouring views sit 16 px apart.
	 */
	private int mSpacing;
	
	/**
	 * Counts only drawn breadcrumbs. Because the counter is checked after being incremented from 1
	 * upward, a value of 0 or below never matches and leaves the trail unlimited.
	 */
	private int mMaxDepth = Integer.MAX_VALUE;
	
	public BreadcrumbBarImpl(Context context, LinearLayout root) {
		this.mRoot = root;
		this.mContext = context;
		
		// Minimum spacing is the number of pixels in 4dp.
        mSpacing = (int) (4 * PixelDensity.PIXEL_DENSITY);
	}
	
	@Override
	public void setMaxDepth(int maxDepth){
		this.mMaxDepth = maxDepth;
	}

	@Override
	public void update() {
		// Order matters: the home icon is added after the trail so that, being inserted at index
		// 0, it lands at the far left.
		mRoot.removeAllViews();
		buildBreadcrumbs();
		addHomeIcon();
	}

	@Override
	public void setBreadcrumbResource(Breadcrumbable b, int resource) {
		// Only the first icon whose tag matches is updated. Separators and the home icon carry no
		// tag, so their null tags are skipped.
		for (int i = 0; i < mRoot.getChildCount(); i++) {
			ImageView image = (ImageView) mRoot.getChildAt(i);
			// If this view is a breadcrumb and has this breadcrumbable object...
			Breadcrumbable candidate = (Breadcrumbable) image.getTag();
			// This should be safe to check since both impls are canonical and aren't equalable.
			if (candidate != null && candidate.equals(b)) {
				image.setImageResource(resource);
				break;
			}
		}
	}
	
	private Breadcrumbable getBreadcrumbable(Activity activity) {
		return activity instanceof Breadcrumbable ? (Breadcrumbable) activity : null;
	}
	
	private void buildBreadcrumbs() {
		ArrayList<Activity> history = ActivityTracker.getActivityHistory();
		// Iterate backwards through the history so that we go stack at a time.
		// The earlist homescreen activities come last.
		int breadcrumbCount = 0;
		// Example: history [A, B, C] of normal breadcrumbs gives, after each insert at index 0,
		// [C], [>, C], [B, >, C] and so on, ending with [>, A, >, B, >, C] before the home icon is
		// prepended.
		for (int i = history.size() - 1; i >= 0; i--) {
			Activity activity = history.get(i);
			Breadcrumbable b = getBreadcrumbable(activity);
			if (b == null) {
				continue;
			}
			// Breadcrumb has no icon, do not show it in the breadcrumb trail
			int resId = b.getBreadcrumbResource();
			if(resId == -1){
				continue;
			}
			boolean isHome = b.getBreadcrumbType() == BREADCRUMB_HOME;
			boolean isEphemeral = b.getBreadcrumbType() == BREADCRUMB_EPHEMERAL;
			// Ephemeral and home entries are drawn only when they are the newest activity. A home
			// entry on top also ends the walk, so nothing older is shown.
			if (isEphemeral && i == (history.size() - 1)) {
				addIcon(resId, b);
				addSeparator();
			} else if (isHome && i == (history.size() - 1)) {
				addIcon(resId, b);
				break;
			} else if (!isHome && !isEphemeral) {
				addIcon(resId, b);
				addSeparator();
			} else {
				// Not drawn, so it does not count towards the maximum depth.
				continue;
			}
			breadcrumbCount++;
			if(breadcrumbCount == mMaxDepth){
				break;
			}
		}
	}
	
	private void addHomeIcon() {
		int resId = R.drawable.breadcrumb_home;
		addIcon(resId, null);
	}
	
	private void addSeparator() {
		addIcon(R.drawable.breadcrumb_arrow, null, true);
	}
	
	private void addIcon(int resId, Breadcrumbable b) {
		addIcon(resId, b, false);
	}	
	
	private void addIcon(int resId, Breadcrumbable b, boolean separator) {
		ImageView view = new ImageView(mContext);
		view.setImageResource(resId);
		if (!separator) {
			setClickListenerAndTag(b, view);
		}
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		params.setMargins(mSpacing, 0, mSpacing, 0);
		
		// Index 0 insertion reverses the walk order, which is what puts older activities to the
		// left.
		mRoot.addView(view, 0, params);
	}
	
	private void setClickListenerAndTag(final Breadcrumbable b, ImageView view) {
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBreadcrumbClicked(b);
			}
		});
		view.setTag(b);
	}

	private void onBreadcrumbClicked(Breadcrumbable b) {
		
		ArrayList<Activity> history = ActivityTracker.getActivityHistory();
		int i;
		// Finishes activities from the newest downward, stopping at the first home-type breadcrumb
		// or at the activity equal to the clicked one. Index 0 is never finished. The home icon
		// passes a null breadcrumbable, so it unwinds to the nearest home-type activity or the
		// bottom of the history.
		for (i = history.size() - 1; i > 0; i--) {
			Activity activity = history.get(i);
			final Breadcrumbable candidate = getBreadcrumbable(activity);
			
			if ((candidate != null && candidate.getBreadcrumbType() == BREADCRUMB_HOME) || activity.equals(b)){
				break;
			}
			
			activity.finish();
		}
	}
}
