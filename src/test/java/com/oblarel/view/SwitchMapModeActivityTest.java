/*
 * Checks the screen that picks AMap or Google Maps for navigation. It reads each option's check
 * state from the resource id its image was created from, and the stored choice from
 * Utility.useWebNavigation. Tapping Google Maps raises a notice dialog, and only its negative
 * button commits the switch; backing out leaves AMap both checked and stored.
 */
package com.oblarel.view;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;

import com.oblarel.R;
import com.oblarel.host.AppHost;
import com.oblarel.utility.Utility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SwitchMapModeActivityTest {

    /**
     * Returns the resource id the shadow recorded for the image's drawable, so a box is compared
     * with check_box_new_checked or check_box_new_unchecked by id rather than by pixels.
     */
    private static int checkBox(Activity screen, int image) {
        return shadowOf(((android.widget.ImageView) screen.findViewById(image)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void choosingGoogleMapsAfterTheNoticeSendsNavigationToTheWebAndAMapTakesItBack() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SwitchMapModeActivity.class);
        Activity modes = AppHost.start(intent);
        assertEquals(R.drawable.check_box_new_checked, checkBox(modes, R.id.ivAmapPrecedence));
        assertFalse(Utility.useWebNavigation());

        modes.findViewById(R.id.rlGoogleMapPrecedence).performClick();
        AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
        assertFalse(Utility.useWebNavigation());
        // The setting is still off right after the tap; pressing the notice's negative button is
        // what turns web navigation on.
        notice.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.wait(100);
        assertTrue(Utility.useWebNavigation());

        // A second start reads the stored choice back, so the Google Maps box shows checked
        // without any tap.
        Activity again = AppHost.start(intent);
        assertEquals(R.drawable.check_box_new_checked, checkBox(again, R.id.ivGoogleMapPrecedence));
        assertEquals(R.drawable.check_box_new_unchecked, checkBox(again, R.id.ivAmapPrecedence));
        again.findViewById(R.id.rlAmapPrecedence).performClick();
        assertFalse(Utility.useWebNavigation());
    }

    @Test
    public void leavingTheNoticeWithTheBackKeyKeepsAMapShownAsStored() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SwitchMapModeActivity.class);
        Activity modes = AppHost.start(intent);

        modes.findViewById(R.id.rlGoogleMapPrecedence).performClick();
        ShadowDialog.getLatestDialog().onBackPressed();
        AppHost.wait(100);
        assertFalse(Utility.useWebNavigation());
        assertEquals(R.drawable.check_box_new_checked, checkBox(modes, R.id.ivAmapPrecedence));
        assertEquals(R.drawable.check_box_new_unchecked, checkBox(modes, R.id.ivGoogleMapPrecedence));
    }
}
