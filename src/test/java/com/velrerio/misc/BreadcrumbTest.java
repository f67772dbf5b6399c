/*
 * Walks from My Streams to the user's own profile and then to search, reading each screen's
 * breadcrumb bar as the drawable resource ids of its image children. The trail grows by an arrow
 * and a title for every screen. Tapping a crumb finishes the screens above it, so the screen it
 * names shows again.
 */
package com.velrerio.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.velrerio.AppHost;
import com.velrerio.activity.ProfileActivity;
import com.velrerio.activity.SearchStreamActivity;
import com.velrerio.app.liveshare.R;

import org.junit.Test;

/** Breadcrumb bar: each screen's title ends the trail of the last screens, whose crumbs lead back. */
public class BreadcrumbTest extends AppHost {
    private static int[] crumbs(Activity screen) {
        ViewGroup bar = (ViewGroup) screen.findViewById(R.id.liveshare_breadcrumbbar);
        int[] ids = new int[bar.getChildCount()];
        for (int i = 0; i < ids.length; i++) {
            // Robolectric's drawable shadow records the resource a drawable was built from, so
            // crumbs compare as plain ids.
            ids[i] = shadowOf(((ImageView) bar.getChildAt(i)).getDrawable()).getCreatedFromResId();
        }
        return ids;
    }

    private static void tapCrumb(Activity screen, int index) {
        ((ViewGroup) screen.findViewById(R.id.liveshare_breadcrumbbar)).getChildAt(index).performClick();
    }

    @Test
    public void screensShowTitlesAndTrailLeadsBack() {
        String email = newEmail();
        remoteUser("Bree", "Crumb", email, "secret1");
        Activity home = Lists.myStreams(this, email);
        click(home, R.id.button_myprofile);
        Activity profile = next();
        assertEquals(ProfileActivity.class, profile.getClass());
        int arrow = R.drawable.breadcrumb_arrow;
        assertArrayEquals(new int[] { R.drawable.breadcrumb_home, arrow, R.drawable.title_myprofile }, crumbs(profile));
        shadowOf(profile).clickMenuItem(R.id.menuitem_search);
        Activity search = next();
        assertEquals(SearchStreamActivity.class, search.getClass());
        assertArrayEquals(new int[] { R.drawable.breadcrumb_home, arrow, R.drawable.title_myprofile, arrow,
                R.drawable.title_search }, crumbs(search));

        // Index 2 is the profile title in the search trail, so only the search screen finishes and
        // the profile stays.
        tapCrumb(search, 2);
        assertTrue(search.isFinishing());
        assertFalse(profile.isFinishing());
        // The finished search screen is taken down before the profile's own crumb is tapped.
        destroyFinished();
        // Crumb 0 is the home crumb, which closes the profile and leaves My Streams open.
        tapCrumb(profile, 0);
        assertTrue(profile.isFinishing());
        assertFalse(home.isFinishing());
    }

    /**
     * Compares through Arrays.toString so a failure prints both arrays; this takes the place of
     * JUnit's array assertion, which is not imported here.
     */
    private static void assertArrayEquals(int[] expected, int[] actual) {
        assertEquals(java.util.Arrays.toString(expected), java.util.Arrays.toString(actual));
    }
}
