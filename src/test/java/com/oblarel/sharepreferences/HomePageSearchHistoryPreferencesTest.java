/*
 * Checks the search history kept in preferences. After clearing, six keywords are added and only
 * the five newest remain, newest first. Adding a keyword that is already listed moves it to the
 * front instead of adding it twice, and destinations have a separate list.
 */
package com.oblarel.sharepreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class HomePageSearchHistoryPreferencesTest {

    @Test
    public void theSearchHistoryKeepsTheFiveLatestDistinctKeywordsNewestFirst() {
        // The application is created before getInstance, which takes no context.
        RuntimeEnvironment.getApplication();
        HomePageSearchHistoryPreferences history = HomePageSearchHistoryPreferences.getInstance();
        history.clearAll();
        for (String keyword : new String[]{"Kyoto", "Lhasa", "Oslo", "Quito", "Hanoi", "Lima"}) {
            history.add(keyword);
        }
        assertEquals(Arrays.asList("Lima", "Hanoi", "Quito", "Oslo", "Lhasa"), history.getSearchHistory());
        history.add("Oslo");
        // Oslo moves to the front and Lhasa stays, because the list still holds five distinct
        // entries.
        assertEquals(Arrays.asList("Oslo", "Lima", "Hanoi", "Quito", "Lhasa"), history.getSearchHistory());
        // Destinations have their own list.
        history.addDestinationKey("Tibet");
        assertEquals(Arrays.asList("Tibet"), history.getDestinationHistory());
    }
}
