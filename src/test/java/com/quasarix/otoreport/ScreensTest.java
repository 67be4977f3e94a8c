/*
 * Follows the user's path across the screens: the start button opens the camera, the camera's
 * result reaches the photo screen, and logout on the main screen removes the stored user. Each
 * test drives the activities through Robolectric's lifecycle and reads the intents they would have
 * started from their shadows instead of launching them.
 */
package com.quasarix.otoreport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.widget.ImageView;


import com.otoreport.app238reload.R;
import com.quasarix.otoreport.library.DatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Test
    public void startOpensTheCameraForTheIdCard() {
        VerifikasiAkunActivity start = Robolectric.setupActivity(VerifikasiAkunActivity.class);
        start.findViewById(R.id.btnAmbilFoto).performClick();
        Intent camera = shadowOf(start).getNextStartedActivity();
        // VerifikasiAkunActivity picks Camera2Activity from SDK M on, so this expectation holds
        // only when Robolectric runs at that level or later.
        assertEquals(Camera2Activity.class.getName(), camera.getComponent().getClassName());
        assertEquals("idcard", camera.getStringExtra("casefoto"));
    }

    @Test
    public void cameraHandsThePictureToThePhotoScreen() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Camera2Activity.class)
                .putExtra("casefoto", "idcard");
        // setup() runs onCreate with no saved state, so the capture request is issued and recorded
        // by the shadow.
        Camera2Activity camera = Robolectric.buildActivity(Camera2Activity.class, intent).setup().get();
        ShadowActivity shadow = shadowOf(camera);
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.getAction());

        // The 8×6 size matters: reading width 8 back from the saved JPEG shows the file holds this
        // picture.
        Bitmap picture = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
        // Delivers the result with the request code that was recorded, so onActivityResult passes
        // its request check.
        shadow.receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra("data", picture));
        Intent photoScreen = shadow.getNextStartedActivity();
        assertEquals(8, BitmapFactory.decodeFile(photoScreen.getStringExtra("file")).getWidth());
        assertEquals("idcard", photoScreen.getStringExtra("casefoto"));
        assertTrue(camera.isFinishing());
        // Opens the photo screen with the very intent the camera screen built, so the preview has
        // to load the file written above.
        VerifikasiAkun2Activity screen = Robolectric.buildActivity(VerifikasiAkun2Activity.class, photoScreen).setup().get();
        assertNotNull(((ImageView) screen.findViewById(R.id.fotonya)).getDrawable());
    }

    @Test
    public void logoutRemovesTheStoredUser() {
        // MainActivity reaches the same helper, because getInstance keys it on the application
        // context.
        DatabaseHelper database = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
        ContentValues user = new ContentValues();
        // No id is given, so SQLite assigns the INTEGER PRIMARY KEY.
        user.put("idmem", "M001");
        database.getWritableDatabase().insert("user", null, user);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("logout", true);
        Robolectric.buildActivity(MainActivity.class, intent).setup();
        // An empty map means the delete removed every user row.
        assertTrue(database.getUserDetails().isEmpty());
    }
}
