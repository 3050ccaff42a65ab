/*
 * Starts the app as the manifest defines it and checks the application class, the API base URL,
 * the session singleton and the launcher screen. The login screen is built from the real launch
 * intent and its inputs and buttons are checked. The whole window is then drawn into a bitmap and
 * saved as a PNG, with NATIVE graphics mode giving real rendered pixels.
 */
package com.soltelix.mtpc.passenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.soltelix.mtpc.passenger.ui.LoginActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The app starts from its manifest; the launcher is the login screen. Saves its picture. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @Test
    public void startsAtLoginScreen() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof App);
        // During tests the app talks to a server on the loopback address.
        assertTrue(AppConfig.getApiBaseUrl().startsWith("http://127.0.0.1:"));
        assertNotNull(AppSession.getInstance());

        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(BuildConfig.APPLICATION_ID);
        assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
        // Runs whatever the screen posted during setup before its views are checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.findViewById(R.id.phone_edit) instanceof EditText);
        assertTrue(activity.findViewById(R.id.icode_edit) instanceof EditText);
        assertTrue(activity.findViewById(R.id.get_icode_button) instanceof Button);
        // isShown is true only when the button and all its parents are visible and attached.
        assertTrue(activity.findViewById(R.id.login_button).isShown());

        View root = activity.getWindow().getDecorView();
        // createBitmap rejects a zero width or height, so this relies on setup having laid out the
        // window.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screenshots");
        // The result is ignored because the directory may already exist.
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "login.png"))) {
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
        }
    }
}
