package com.oblarel.view;

import com.oblarel.datacenter.UserCenter;
import com.oblarel.net.BeanFactory;

import org.robolectric.RuntimeEnvironment;

/**
 * The account the tests sign in with, as the server describes it, and the two starting states a
 * test can need. The app keeps its signed-in user for the whole process, so each test sets the
 * state it starts from.
 */
public final class TestAccount {

    public static final long ID = 4711;

    /** The server's answer to a sign-in: a complete profile with its session token. */
    public static final String USER_JSON = "{\"id\":4711,\"name\":\"walker\","
            + "\"avatar_m\":\"http://img.example/walker_m.jpg\",\"avatar_s\":\"http://img.example/walker_s.jpg\","
            + "\"gender\":\"1\",\"user_desc\":\"on the road\",\"mobile\":\"13800000000\","
            + "\"access_token\":{\"access_token\":\"tok4711\",\"token_type\":\"Bearer\"}}";

    public static final String AUTHORIZATION = "Bearer tok4711";

    private TestAccount() {
    }

    /** Signs the account in as the sign-in screens do with the server's answer. */
    public static void signIn() {
        UserCenter users = UserCenter.getInstance(RuntimeEnvironment.getApplication());
        users.logout();
        users.loginUser(users.buildUserFromNetUserInfo(BeanFactory.parseUserInfo(USER_JSON)));
    }

    /** Starts without a signed-in user. */
    public static void signOut() {
        UserCenter.getInstance(RuntimeEnvironment.getApplication()).logout();
    }
}
