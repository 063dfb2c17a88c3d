/*
 * Drives the location-confirm screen under Robolectric with native graphics. The test packs a
 * place into an intent with AMapLocationUtility, adds a mode extra, types a name, presses OK and
 * unpacks the result intent with the same utility. The round trip shows that the coordinates come
 * back within 1e-4 of those sent, and that the typed name comes back with them as search_name.
 */
package com.oblarel.view;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.amap.api.maps2d.model.LatLng;
import com.oblarel.R;
import com.oblarel.host.AppHost;
import com.oblarel.utility.AMapLocationUtility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AMapVerifyLocationActivityTest {

    @Test
    public void theWaypointsPlaceIsConfirmedFromTheMapInGpsCoordinates() throws Exception {
        AppHost.prepareDevice();
        // The device fix is 0.0021 degrees from the packed latitude, which is well outside the
        // 1e-4 tolerance used below. So the assertions can only pass if the returned place comes
        // from the intent, not from the current location.
        AppHost.locate(24.45, 118.08);
        // the add-way-point screen's location row: the nearest track's place, mode 12
        Intent intent = AMapLocationUtility.toIntent(new LatLng(24.4479, 118.0819));
        intent.setClass(RuntimeEnvironment.getApplication(), AMapVerifyLocationActivity.class);
        intent.putExtra("mode", 12);
        Activity verify = AppHost.start(intent);
        // The one-second wait lets the map screen settle before its buttons are read.
        AppHost.wait(1000);
        assertEquals(View.GONE, verify.findViewById(R.id.btnDel).getVisibility());

        // the typed name goes back with the place (a search would wait on the host's geocoder)
        EditText search = (EditText) verify.findViewById(R.id.etSearch);
        search.setText("Gulangyu");
        assertEquals(View.VISIBLE, verify.findViewById(R.id.btnClose).getVisibility());

        // OK must finish the screen at once, so isFinishing can be checked without a further wait.
        verify.findViewById(R.id.btnOK).performClick();
        assertTrue(verify.isFinishing());
        assertEquals(1, shadowOf(verify).getResultCode());
        Intent result = shadowOf(verify).getResultIntent();
        LatLng place = AMapLocationUtility.fromIntent(result);
        assertNotNull(place);
        assertEquals(24.4479, place.latitude, 1e-4);
        assertEquals(118.0819, place.longitude, 1e-4);
        assertEquals("Gulangyu", result.getStringExtra("search_name"));
    }
}
