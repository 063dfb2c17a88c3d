/*
 * Tests sign-in through UserCenter with a server answer parsed by BeanFactory, and what
 * UserDBManager reads back as a later start of the app would. It checks the stored server id,
 * token, name, avatar and bindings. It also checks that signing in again with the same account
 * updates the existing row, that clearing the Sina binding is stored, and that after logout no
 * user is in use.
 */
package com.oblarel.database;

import android.content.Context;

import com.oblarel.bean.User;
import com.oblarel.datacenter.UserCenter;
import com.oblarel.net.BeanFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UserDBManagerTest {

    /**
     * A sign-in answer for server id 9001 with the Sina binding on, the QQ binding off and
     * is_hunter set.
     */
    private static final String SIGN_IN = "{\"user_info\":{\"id\":9001,\"name\":\"Mira\",\"avatar_m\":\"http://img/m.jpg\","
            + "\"avatar_s\":\"http://img/s.jpg\",\"is_hunter\":true,\"sns_sync\":{\"sina\":true,\"qq\":false},"
            + "\"access_token\":{\"access_token\":\"abc\",\"token_type\":\"Bearer\"}}}";

    @Test
    public void signInStoresTheServerIdTokenNameAndBindingsThatTheNextStartReadsBack() {
        Context context = RuntimeEnvironment.getApplication();
        UserCenter center = UserCenter.getInstance(context);
        center.logout();
        assertTrue(center.loginUser(center.buildUserFromNetUserInfo(BeanFactory.parseUserInfo(SIGN_IN))));

        // What a new start of the app loads.
        User stored = new UserDBManager(context).getUsingUser();
        assertEquals(9001, stored.userId);
        // The stored token joins token_type and access_token with a space.
        assertEquals("Bearer abc", stored.token);
        assertEquals("Mira", stored.name);
        assertEquals("http://img/m.jpg", stored.avatarNorm);
        assertTrue(stored.isBindSina && stored.isHunter && !stored.isBindQq);
        assertEquals(stored.id, center.getLocalUserId());
        assertEquals(9001, center.getNetUserId());

        // Signing in again with the same account updates its row instead of adding one.
        center.logout();
        // Only the access token changes, from abc to def.
        User again = center.buildUserFromNetUserInfo(BeanFactory.parseUserInfo(SIGN_IN.replace("abc", "def")));
        assertTrue(center.loginUser(again));
        // The row found for the account Mira keeps the first sign-in's id, so no second row was
        // added.
        assertEquals(stored.id, new UserDBManager(context).getUserByAccount("Mira").id);
        assertEquals("Bearer def", new UserDBManager(context).getUsingUser().token);

        center.setSinaBind(false);
        // setSinaBind writes the change to the row in use.
        assertEquals(false, new UserDBManager(context).getUsingUser().isBindSina);

        center.logout();
        assertNull(new UserDBManager(context).getUsingUser());
    }
}
