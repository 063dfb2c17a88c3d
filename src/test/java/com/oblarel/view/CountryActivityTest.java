/*
 * Tests the country picker that the phone sign-in screen starts for a result. The test finds the
 * list entry with calling code "81", taps it, and delivers the picker's result back by hand. It
 * then checks that the sign-in screen shows that country's name and "+81".
 */
package com.oblarel.view;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.oblarel.R;
import com.oblarel.bean.CountryCode;
import com.oblarel.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CountryActivityTest {

    @Test
    public void picksTheCallingCodeForThePhoneSignIn() {
        Activity phoneLogin = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), PhoneLoginActivity.class));
        phoneLogin.findViewById(R.id.tv_reigst_country).performClick();
        // The started intent is read before follow, so that the same intent can be passed to
        // receiveResult later.
        Intent pickerIntent = shadowOf(phoneLogin).peekNextStartedActivityForResult().intent;
        Activity picker = AppHost.follow(phoneLogin);

        ListView list = (ListView) picker.findViewById(android.R.id.list);
        // The loop scans every adapter entry; the last entry with code "81" wins, and -1 stays if
        // none matches.
        int japan = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if ("81".equals(((CountryCode) list.getAdapter().getItem(i)).getCode())) {
                japan = i;
            }
        }
        // No row view is passed; both the position and the id are the matching index.
        list.performItemClick(null, japan, japan);
        ShadowActivity shadowPicker = shadowOf(picker);
        assertEquals(Activity.RESULT_OK, shadowPicker.getResultCode());
        // The result is not delivered between the two screens automatically, so it is fed to the
        // sign-in screen through its shadow.
        shadowOf(phoneLogin).receiveResult(pickerIntent, shadowPicker.getResultCode(), shadowPicker.getResultIntent());

        assertEquals("日本", ((TextView) phoneLogin.findViewById(R.id.tv_reigst_country)).getText().toString());
        // The calling code is shown with a leading "+" added to the stored code "81".
        assertEquals("+81", ((TextView) phoneLogin.findViewById(R.id.tv_country_phonenum)).getText().toString());
    }
}
