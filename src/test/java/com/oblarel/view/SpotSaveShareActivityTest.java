/*
 * Drives the long-picture share screen for a story in three ways: opened from a trip with its
 * name, author, share URL and the trip itself; opened with only the story's preview items; and
 * recreated after a share to Weibo. Each test starts a stub server with no answers, prepares the
 * device and signs the test account in. It then builds the intent from the first story of the
 * first day of the trip fixture. The first test finds the rendered page by walking the view tree
 * for a WebView and reads the HTML last loaded into it.
 */
package com.oblarel.view;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.oblarel.bean.ISpotPreviewItem;
import com.oblarel.bean.SpotList;
import com.oblarel.bean.TripNew;
import com.oblarel.host.AppHost;
import com.oblarel.sharepreferences.SpotOfflineCachePreference;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Collections;

import okhttp3.mockwebserver.MockWebServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SpotSaveShareActivityTest {

    @Test
    public void aStoryIsLaidOutAsALongPictureWithItsTripAuthorAndQrCode() throws Exception {
        MockWebServer server = AppHost.serve(Collections.<String, String>emptyMap());
        AppHost.prepareDevice();
        TestAccount.signIn();

        // As the trip view's share menu opens the long picture of a story.
        TripNew lakes = new TripNew(new JSONObject(SpotFixture.TRIP).optString("data"));
        SpotList spot = lakes.getDayList().get(0).getSpots().get(0);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SpotSaveShareActivity.class);
        // The preview items are built the way the story detail screen builds them, and the cast is
        // there because putParcelableArrayListExtra takes an ArrayList.
        intent.putParcelableArrayListExtra(SpotSaveShareActivity.KEY_DATA,
                (ArrayList<ISpotPreviewItem>) SpotDisplaysDetailsActivity.buildPreviewItems(spot));
        intent.putExtra("name", lakes.getName());
        // The trip's user is converted to its network form and cast to Parcelable so that the
        // putExtra overload taking a Parcelable is the one chosen.
        intent.putExtra("user", (android.os.Parcelable) lakes.getUser().toNetUser());
        intent.putExtra(SpotSaveShareActivity.KEY_LAUNCH_TYPE, 0);
        intent.putExtra(SpotSaveShareActivity.KEY_SHARE_URL, spot.getShareUrl());
        intent.putExtra(SpotSaveShareActivity.KEY_TARGET_URL, "");
        intent.putExtra(SpotSaveShareActivity.KEY_TARGET_TITLE, "");
        intent.putExtra(SpotSaveShareActivity.KEY_TRIP_NEW, lakes);
        Activity share = AppHost.start(intent);
        AppHost.wait(2000);

        WebView page = firstWebView(share.getWindow().getDecorView());
        assertNotNull(AppHost.describe(share), page);
        // The shadow keeps the data last passed to loadDataWithBaseURL, so the checks read the
        // HTML the screen assembled, not anything drawn.
        String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("Boats at dawn") && html.contains("Lakes") && html.contains("walker")
                && html.contains("West Lake") && html.contains("http://img.example/d1.jpg") && html.contains("Mist"));
        // The QR code of the story's page is drawn into the picture.
        assertTrue(html, html.contains("base64,iVBOR"));
        server.shutdown();
    }

    @Test
    public void aStorySavedOutsideATripGetsItsLongPicture() throws Exception {
        MockWebServer server = AppHost.serve(Collections.<String, String>emptyMap());
        AppHost.prepareDevice();
        TestAccount.signIn();

        SpotSaveShareActivity share = (SpotSaveShareActivity) AppHost.start(savedOutsideATrip());
        AppHost.wait(1000);

        // Even with no trip extras, the screen must attach a fragment tagged "longpicture"; only
        // its presence is checked, not what it shows.
        assertNotNull(share.getSupportFragmentManager().findFragmentByTag("longpicture"));
        server.shutdown();
    }

    /** As the story editor's save opens the screen, with no trip to take the cover or name from. */
    private static Intent savedOutsideATrip() throws Exception {
        SpotList spot = new TripNew(new JSONObject(SpotFixture.TRIP).optString("data")).getDayList().get(0).getSpots().get(0);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SpotSaveShareActivity.class);
        intent.putParcelableArrayListExtra(SpotSaveShareActivity.KEY_DATA,
                (ArrayList<ISpotPreviewItem>) SpotDisplaysDetailsActivity.buildPreviewItems(spot));
        return intent;
    }

    @Test
    public void aStorySavedOutsideATripIsSharedToWeiboAndKeepsOneLongPictureWhenRecreated() throws Exception {
        MockWebServer server = AppHost.serve(Collections.<String, String>emptyMap());
        AppHost.prepareDevice();
        TestAccount.signIn();
        // The intent from savedOutsideATrip has no share URL extra, so a stored share URL is put
        // in place before the screen starts.
        SpotOfflineCachePreference.getInstance(RuntimeEnvironment.getApplication()).setSpotShareUrl("http://web.travel.example/spots/77/");
        // Keeping the controller, rather than only the activity, lets the same screen be recreated
        // further down.
        ActivityController<SpotSaveShareActivity> screen = Robolectric.buildActivity(SpotSaveShareActivity.class, savedOutsideATrip()).setup();
        AppHost.wait(1000);

        screen.get().onShareWeibo();
        assertEquals(OblaRelShareActivity.class.getName(), shadowOf(screen.get()).getNextStartedActivity().getComponent().getClassName());

        // turned on its side, the screen is built again around the picture it had
        screen.recreate();
        AppHost.wait(500);
        int pictures = 0;
        for (Fragment fragment : screen.get().getSupportFragmentManager().getFragments()) {
            pictures += fragment instanceof PreviewLongPictureActivity ? 1 : 0;
        }
        assertEquals(1, pictures);
        server.shutdown();
    }

    /**
     * Depth-first search that returns the first WebView met in child order, or null when the tree
     * holds none, which the assertNotNull above reports along with the screen's description.
     */
    private static WebView firstWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = firstWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
