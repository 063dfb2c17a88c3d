/*
 * Checks that NetIdDBManager keeps local-to-server id pairs separately for each type number: local
 * id 7 maps to 70007 for type 0 and to 90009 for type 4. A lookup that matches no pair gives -1,
 * and deleting one pair leaves the other in place. Separate manager instances read the same stored
 * pairs.
 */
package com.oblarel.database;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class NetIdDBManagerTest {

    @Test
    public void serverIdsOfLocalRowsAreKeptPerTypeAndForgottenWhenThePairIsDeleted() {
        Context context = RuntimeEnvironment.getApplication();
        // As the sync service records a created trip (type 0) and a hotel screen an uploaded stay (type 4).
        assertEquals(1, new NetIdDBManager(context).insertIdPair(7, 70007, 0));
        assertEquals(1, new NetIdDBManager(context).insertIdPair(7, 90009, 4));

        NetIdDBManager reader = new NetIdDBManager(context);
        assertEquals(70007, reader.getNetId(7, 0));
        assertEquals(90009, reader.getNetId(7, 4));
        assertEquals(7, reader.getLocalId(70007, 0));
        assertEquals(-1, reader.getNetId(8, 0));
        // 90009 is stored only under type 4, so looking it up under type 0 finds nothing.
        assertEquals(-1, reader.getLocalId(90009, 0));

        assertEquals(1, reader.deleteIdPair(7, 0));
        assertEquals(-1, reader.getNetId(7, 0));
        assertEquals(90009, reader.getNetId(7, 4));
        // The pair is already gone, so the second delete removes no row.
        assertEquals(0, reader.deleteIdPair(7, 0));
    }
}
