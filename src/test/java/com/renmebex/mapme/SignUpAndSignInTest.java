/*
 * Drives account creation and sign-in through the real screens against the local server, reading
 * the results from the "Creds" preferences the app writes. The first test goes from
 * LoginActivity's register button into registerActivity, creates an account, sees a second sign-up
 * with the same name refused, then signs in with a wrong password and with the right one. The
 * second test submits forms that fail local checks and confirms that each shows its own toast and
 * sends nothing. Because Robolectric records activity starts without running them, each next
 * screen is built from the recorded intent.
 */
package com.renmebex.mapme;

import static com.renmebex.mapme.TestSupport.PASSWORD;
import static com.renmebex.mapme.TestSupport.app;
import static com.renmebex.mapme.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1 and 3: sign up through registerActivity, then sign in through LoginActivity. */
@RunWith(RobolectricTestRunner.class)
public class SignUpAndSignInTest {

    /**
     * The same preferences the app writes on sign-up and sign-in, so the tests can see what it
     * stored.
     */
    private final SharedPreferences creds = app().getSharedPreferences("Creds", Context.MODE_PRIVATE);

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
    }

    private static void type(android.app.Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Only the user name, password and confirmation vary between forms; the other fields are
     * filled the same way each time.
     */
    private static void fillForm(registerActivity activity, String userName, String password, String confirmation) {
        type(activity, R.id.firstName, "Ada");
        type(activity, R.id.lastName, "Lovelace");
        type(activity, R.id.userName, userName);
        type(activity, R.id.email, "ada@example.com");
        type(activity, R.id.password, password);
        type(activity, R.id.PassConf, confirmation);
    }

    @Test
    public void signsUpThenSignsIn() throws Exception {
        String name = TestSupport.uniqueName("ada");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.registerButton).performClick();
        // Robolectric records the start instead of running it, so registerActivity is built from
        // this intent below.
        Intent started = shadowOf(login).getNextStartedActivity();
        assertEquals(registerActivity.class.getName(), started.getComponent().getClassName());

        registerActivity register = Robolectric.buildActivity(registerActivity.class, started).setup().get();
        fillForm(register, name, PASSWORD, PASSWORD);
        register.findViewById(R.id.registerButton).performClick();
        // "Userid" is written only after the server's reply is handled, so its presence marks a
        // finished sign-up.
        waitFor("the new account", () -> creds.contains("Userid"));
        assertEquals(name, creds.getString("Username", null));
        assertEquals(MainActivity.class.getName(), shadowOf(register).getNextStartedActivity().getComponent().getClassName());
        assertTrue(register.isFinishing());
        assertTrue("the finish broadcast closes LoginActivity", login.isFinishing());
        // The fallback 0 is never used, since the wait above ensured that "Userid" exists.
        int id = creds.getInt("Userid", 0);

        // The name is taken now: the server's message is toasted
        registerActivity again = Robolectric.buildActivity(registerActivity.class).setup().get();
        fillForm(again, name, PASSWORD, PASSWORD);
        again.findViewById(R.id.registerButton).performClick();
        waitFor("the refusal", () -> "That user name is taken".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(again.isFinishing());

        // Emptying Creds means that anything found there afterwards was written by the sign-in
        // below.
        creds.edit().clear().commit();
        LoginActivity signIn = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(signIn, R.id.usernameTxt, name);
        type(signIn, R.id.passwordTxt, "wrong!");
        signIn.findViewById(R.id.loginButton).performClick();
        waitFor("the refusal", () -> "Wrong user name or password".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(creds.contains("Userid"));
        // After a refusal nothing is stored and the button is enabled again, so the user can try
        // once more.
        assertTrue(signIn.findViewById(R.id.loginButton).isEnabled());

        type(signIn, R.id.passwordTxt, PASSWORD);
        signIn.findViewById(R.id.loginButton).performClick();
        waitFor("the sign-in", () -> creds.contains("Userid"));
        // Signing in stores the same id that the sign-up returned, together with the password.
        assertEquals(id, creds.getInt("Userid", 0));
        assertEquals(PASSWORD, creds.getString("Password", null));
        assertFalse("no picture yet", creds.contains("profile pic"));
        assertEquals(MainActivity.class.getName(), shadowOf(signIn).getNextStartedActivity().getComponent().getClassName());
        assertTrue(signIn.isFinishing());
    }

    @Test
    public void badFormsAreToastedAndNotSent() {
        registerActivity register = Robolectric.buildActivity(registerActivity.class).setup().get();
        // Forms and expected toasts pair by index: an empty user name, a name with '|', a
        // five-character password, and a confirmation that differs by one character.
        String[][] forms = {
                {"", PASSWORD, PASSWORD}, {"ada|l", PASSWORD, PASSWORD}, {"ada", "short", "short"},
                {"ada", PASSWORD, PASSWORD + "x"}};
        int[] toasts = {R.string.fields_empty, R.string.invalid_username, R.string.password_too_short,
                R.string.password_doesnt_match};
        for (int i = 0; i < forms.length; i++) {
            fillForm(register, forms[i][0], forms[i][1], forms[i][2]);
            register.findViewById(R.id.registerButton).performClick();
            // These checks run before any request and show their toast at once, so no wait is
            // needed.
            assertEquals(app().getString(toasts[i]), ShadowToast.getTextOfLatestToast());
            // The progress bar staying hidden shows that no request was started for a refused
            // form.
            assertEquals(View.GONE, register.findViewById(R.id.progressBar).getVisibility());
        }

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // A space in the user name is refused locally with its own toast, and no activity is
        // started.
        type(login, R.id.usernameTxt, "ada lovelace");
        type(login, R.id.passwordTxt, PASSWORD);
        login.findViewById(R.id.loginButton).performClick();
        assertEquals(app().getString(R.string.remove_space), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, login.findViewById(R.id.progressBar).getVisibility());
        assertNull(shadowOf(login).getNextStartedActivity());
    }
}
