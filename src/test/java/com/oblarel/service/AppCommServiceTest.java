/*
 * Binds twice to one created AppCommService and checks that data put through the first binder can
 * be read and removed through the second. The data is a list of tracks under a key and a string.
 */
package com.oblarel.service;

import android.content.Intent;

import com.oblarel.bean.Track;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class AppCommServiceTest {

    @Test
    public void aBoundScreenHandsDataToTheNextThroughTheService() throws Exception {
        AppCommService service = Robolectric.buildService(AppCommService.class).create().get();
        // onBind is called directly, so no real binding takes place; asInterface gives the service
        // interface over the returned binder.
        IService store = IService.Stub.asInterface(service.onBind(new Intent()));
        Track track = new Track();
        track.notes = "sunrise";
        store.putTracks("trip_812", Collections.singletonList(track));
        store.putString("title", "Coast");

        IService reader = IService.Stub.asInterface(service.onBind(new Intent()));
        assertEquals("sunrise", reader.getTracks("trip_812").get(0).notes);
        assertEquals("Coast", reader.getData("title"));
        // After remove, the key yields null rather than an empty list.
        reader.remove("trip_812");
        assertNull(reader.getTracks("trip_812"));
    }
}
