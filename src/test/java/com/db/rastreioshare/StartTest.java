/*
 * Checks where SplashScreenActivity sends the user: to ProvidersLoginActivity when nobody is
 * signed in, and to MainActivity once signUp has made a user. In the second case the invite link's
 * id and token are passed on as extras. The signed-in path starts its activity asynchronously, so
 * that test polls nextStarted until an intent appears.
 */
package com.db.rastreioshare;

import static com.db.rastreioshare.AppTestSupport.*;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The launcher opens sign-in or, once signed in, MainActivity with what it passes on. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() {
        reset();
    }

    @Test
    public void nobodySignedInOpensSignIn() {
        SplashScreenActivity splash = launch(SplashScreenActivity.class);
        assertEquals(ProvidersLoginActivity.class.getName(),
                nextStarted(splash).getComponent().getClassName());
    }

    @Test
    public void signedInOpensMainWithInviteLink() {
        signUp();
        Intent link = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://tracker.example/invite?id=G1&token=T1"));
        SplashScreenActivity splash = launch(SplashScreenActivity.class, link);
        // A one-element array lets the lambda keep the intent it found, since locals captured by a
        // lambda must be effectively final.
        final Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = nextStarted(splash)) != null);
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
        assertEquals("G1", next[0].getStringExtra("argument.groupId"));
        assertEquals("T1", next[0].getStringExtra("argument.inciteToke"));
    }
}
