/*
 * Checks the path from the splash screen through login to the main screen, and what login leaves
 * behind in stored settings and on the test server. The tests cover the token, push registration,
 * refused input, and a password with characters that are special in URL-encoded forms. One test
 * appends a user to the server's users file and writes the original back in finally.
 */
package org.fenvatro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import org.fenvatro.android.controls.SaveControl;
import org.fenvatro.android.utils.RegisterMyReciever;

public class LoginTest extends AppTest {

    @Test
    public void splashOpensLogin() {
        SplashActivity splash = start(SplashActivity.class, new Intent());
        // Advances the main looper by two seconds of virtual time so the splash screen's delayed
        // step runs without a real wait.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue(splash.isFinishing());
        next(splash, LoginActivity.class);
    }

    @Test
    public void rightPasswordOpensMainScreenAndIsRemembered() throws Exception {
        MainActivity main = login();
        assertEquals(USER, new SaveControl(main).getUserName());
        // Starting login again after a successful login finishes at once and opens the main
        // screen, because the user name was saved.
        LoginActivity again = start(LoginActivity.class, new Intent());
        assertTrue(again.isFinishing());
        next(again, MainActivity.class);
    }

    @Test
    public void wrongPasswordShowsServerMessage() throws Exception {
        LoginActivity login = start(LoginActivity.class, new Intent());
        ((EditText) login.findViewById(R.id.edt_idlogin)).setText(USER);
        ((EditText) login.findViewById(R.id.edt_pass)).setText("wrong");
        login.findViewById(R.id.btn_login).performClick();
        // Waits for any toast first, because the server's answer arrives in the background. Then
        // it checks that the toast is the invalid user or password text.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(login.getString(R.string.error_invalid_user_pas), ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
    }

    @Test
    public void emptyUserOrPasswordIsRefused() {
        LoginActivity login = start(LoginActivity.class, new Intent());
        EditText user = login.findViewById(R.id.edt_idlogin);
        EditText pass = login.findViewById(R.id.edt_pass);
        // Clicking with both fields empty reports only the user field. The password error appears
        // only once a user name is filled in.
        login.findViewById(R.id.btn_login).performClick();
        assertEquals(login.getString(R.string.login_nousername), String.valueOf(user.getError()));
        user.setText(USER);
        login.findViewById(R.id.btn_login).performClick();
        assertEquals(login.getString(R.string.login_nopass), String.valueOf(pass.getError()));
        assertFalse(login.isFinishing());
    }

    @Test
    public void loginFetchesTokenAndRegistersForPush() throws Exception {
        MainActivity main = login();
        SaveControl save = new SaveControl(main);
        waitFor(() -> {
            // The token is written from the background, so the saved values are reloaded on each
            // check before the token is compared with the one the server issued.
            save.reload();
            return server.tokens.get(USER) != null && server.tokens.get(USER).equals(save.getAccessToken());
        });
        RegisterMyReciever register = new RegisterMyReciever(main);
        // Holds once the device has a registration id and the server lists that same id under the
        // user.
        waitFor(() -> !register.getRegistrationId(main).isEmpty()
                && server.registrations.getOrDefault(USER, java.util.Set.of()).contains(register.getRegistrationId(main)));
    }

    @Test
    public void passwordWithReservedCharactersRegistersAndUnregisters() throws Exception {
        java.io.File users = new java.io.File(serverData, "users.properties");
        String before = java.nio.file.Files.readString(users.toPath());
        // The password holds '&', '+' and a space. In an URL-encoded body these would split or
        // change the value unless they are encoded.
        java.nio.file.Files.writeString(users.toPath(), before + "\nsam=a&b+c d\n");
        try {
            android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
            SaveControl save = new SaveControl(app);
            save.setUserName("sam");
            save.setPassword("a&b+c d");
            RegisterMyReciever register = new RegisterMyReciever(app);
            register.registerInBackground();
            waitFor(() -> !server.registrations.getOrDefault("sam", java.util.Set.of()).isEmpty());
            register.UnRegisterDevice(app, "sam", "a&b+c d");
            // get("sam") cannot return null here, because the wait above only ended once a
            // registration existed for sam.
            waitFor(() -> server.registrations.get("sam").isEmpty());
        } finally {
            java.nio.file.Files.writeString(users.toPath(), before);
        }
    }
}
