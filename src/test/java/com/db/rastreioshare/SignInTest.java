/*
 * Drives the e-mail and password sign-in screen under Robolectric, reading the results from
 * FirebaseAuth and the screen's views. submit fills both fields, clicks the given button and
 * idles, so the auth callback and UI updates have run before any assertion. status reads the
 * status line. The tests cover the whole create, sign-out, sign-in and verify cycle,
 * required-field checks that never sign anyone in, and failures for a wrong password and an
 * address already taken.
 */
package com.db.rastreioshare;

import static com.db.rastreioshare.AppTestSupport.*;
import static org.junit.Assert.*;

import android.view.View;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Sign-in screen, e-mail and password account. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @Before
    public void setUp() {
        reset();
    }

    private static void submit(UserPasswordLoginActivity login, String email, String password, int button) {
        login.emailField.setText(email);
        login.passwordField.setText(password);
        login.findViewById(button).performClick();
        // Assertions made right after submit depend on this idle, which lets the queued auth
        // callbacks run first.
        idle();
    }

    private static String status(UserPasswordLoginActivity login) {
        return login.statusText.getText().toString();
    }

    @Test
    public void createSignOutSignInAndVerify() {
        // The providers screen's e-mail button starts UserPasswordLoginActivity.
        ProvidersLoginActivity providers = launch(ProvidersLoginActivity.class);
        providers.findViewById(R.id.providers_login_email).performClick();
        assertEquals(UserPasswordLoginActivity.class.getName(),
                nextStarted(providers).getComponent().getClassName());

        UserPasswordLoginActivity login = launch(UserPasswordLoginActivity.class);
        // nanoTime makes the address unique per run, so creating the account never meets an
        // existing one.
        String email = "new-" + System.nanoTime() + "@example.com";
        submit(login, email, "pass1234", R.id.emailCreateAccountButton);
        assertEquals(email, FirebaseAuth.getInstance().getCurrentUser().getEmail());
        assertTrue(status(login).contains(email));
        // After creation the user is signed in, the status names the address, the signed-in
        // buttons show and the progress dialog is dismissed.
        assertEquals(View.VISIBLE, login.findViewById(R.id.signedInButtons).getVisibility());
        assertFalse(login.progressDialog.isShowing());

        // Sign-out takes effect with no idle: the user is cleared and the signed-in buttons hide
        // at once.
        login.findViewById(R.id.signOutButton).performClick();
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals(login.getString(R.string.signed_out), status(login));
        assertEquals(View.GONE, login.findViewById(R.id.signedInButtons).getVisibility());

        submit(login, email, "pass1234", R.id.emailSignInButton);
        assertEquals(email, FirebaseAuth.getInstance().getCurrentUser().getEmail());
        assertEquals(View.VISIBLE, login.findViewById(R.id.signedInButtons).getVisibility());

        login.findViewById(R.id.verifyEmailButton).performClick();
        idle();
        assertEquals("Verification email sent to " + email, ShadowToast.getTextOfLatestToast());
        // The verify button is enabled again once the request has completed.
        assertTrue(login.findViewById(R.id.verifyEmailButton).isEnabled());

        // Back on the providers screen with a user, the splash screen takes over.
        ProvidersLoginActivity back = launch(ProvidersLoginActivity.class);
        // With a current user, the providers screen forwards to SplashScreenActivity and finishes
        // itself.
        assertEquals(SplashScreenActivity.class.getName(),
                nextStarted(back).getComponent().getClassName());
        assertTrue(back.isFinishing());
    }

    @Test
    public void emptyFieldsAreRequired() {
        UserPasswordLoginActivity login = launch(UserPasswordLoginActivity.class);
        // Empty fields set "Required." errors and nobody is signed in. progressDialog stays null
        // because no request was started.
        submit(login, "", "", R.id.emailCreateAccountButton);
        assertEquals("Required.", login.emailField.getError());
        assertEquals("Required.", login.passwordField.getError());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(login.progressDialog);

        // A filled e-mail clears its earlier error, while the empty password still blocks the
        // request.
        submit(login, "someone@example.com", "", R.id.emailSignInButton);
        assertNull(login.emailField.getError());
        assertEquals("Required.", login.passwordField.getError());
        assertNull(login.progressDialog);
    }

    @Test
    public void wrongPasswordAndTakenEmailFail() {
        // signUp leaves the account in place, and signing out makes the next sign-in start from
        // nobody.
        String email = signUp();
        FirebaseAuth.getInstance().signOut();
        UserPasswordLoginActivity login = launch(UserPasswordLoginActivity.class);

        // A wrong password leaves no user, sets the auth_failed status, shows the toast and hides
        // the progress dialog.
        submit(login, email, "wrong-password", R.id.emailSignInButton);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals(login.getString(R.string.auth_failed), status(login));
        assertEquals("Authentication failed.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, login.findViewById(R.id.signedInButtons).getVisibility());
        assertFalse(login.progressDialog.isShowing());

        // Creating an account with a taken address also fails, but the status reads signed_out and
        // the e-mail and password fields stay visible.
        submit(login, email, "other-password", R.id.emailCreateAccountButton);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals(login.getString(R.string.signed_out), status(login));
        assertEquals(View.VISIBLE, login.findViewById(R.id.emailPasswordFields).getVisibility());
    }
}
