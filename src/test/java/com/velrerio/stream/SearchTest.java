/*
 * Runs the search screen end to end against the server. Each test makes and logs in a user,
 * launches the app and opens Search from the first screen through StreamHost.search. The first
 * test finds another user's public stream by its unique name, clicks that row and checks that
 * StreamActivity opens with the stream's Schema.Event in the "currentEvent" extra. The second test
 * covers an empty query and a query that matches nothing.
 */
package com.velrerio.stream;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.velrerio.activity.StreamActivity;
import com.velrerio.app.liveshare.R;
import com.velrerio.network.Schema;

import org.junit.Test;

import java.util.concurrent.Callable;

/** Search streams by name from the options menu. */
public class SearchTest extends StreamHost {
    @Test
    public void findsAStreamByNameAndOpensIt() {
        String email = newEmail();
        remoteUser("Ann", "Lee", email, "secret1");
        long bob = remoteUser("Bob", "Ray", newEmail(), "secret2");
        // The nanoTime suffix makes the name unique, so only this stream can match the query and
        // row finds its position.
        String name = "Kite festival " + System.nanoTime();
        long stream = newStream(bob, name, true);
        logIn(email, "secret1");
        launch();
        Activity search = search(next(), name);
        int at = row(search, name);
        header(search, R.string.search_results);
        // The position comes from row, so the click lands on the matching stream even when other
        // results come before it.
        shadowOf((ListView) search.findViewById(android.R.id.list)).performItemClick(at);
        Activity gallery = next();
        assertEquals(StreamActivity.class, gallery.getClass());
        assertEquals(stream, ((Schema.Event) gallery.getIntent().getSerializableExtra("currentEvent")).eventid);
    }

    @Test
    public void saysSoWhenNothingMatchesAndIgnoresAnEmptyQuery() {
        String email = newEmail();
        remoteUser("Ann", "Lee", email, "secret1");
        logIn(email, "secret1");
        launch();
        Activity search = search(next(), "");
        // The empty query was still typed and sent by search, yet the results section stays
        // hidden.
        assertEquals(View.GONE, search.findViewById(R.id.containerSection).getVisibility());
        type(search, R.id.SearchField, "nothing like this " + System.nanoTime());
        click(search, R.id.SearchButton);
        header(search, R.string.no_search_results);
        assertEquals(0, ((ListView) search.findViewById(android.R.id.list)).getAdapter().getCount());
    }

    /**
     * Compares the resolved string, not the id, with the header text and polls through waitFor
     * until they match, so a header that never changes fails with this description.
     */
    private static void header(final Activity search, final int text) {
        waitFor("the header " + search.getString(text), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return search.getString(text).equals(((TextView) search.findViewById(R.id.currentSection)).getText().toString());
            }
        });
    }
}
