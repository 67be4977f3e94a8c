/*
 * Opens the device camera once, and when the result comes back it saves the returned picture as a
 * JPEG at quality 90 in getFilesDir() under a time-stamped name. It then starts
 * VerifikasiAkun2Activity with that path in "file" and with this screen's "casefoto" passed on,
 * and it finishes after any result.
 */
package com.quasarix.otoreport;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Takes a photo through the device's camera app and hands it, saved as a JPEG file in the app's
 * storage, to VerifikasiAkun2Activity with the same "casefoto".
 */
public class CameraActivity extends AppCompatActivity {

    /**
     * onActivityResult only accepts results that carry this request code.
     */
    static final int REQUEST_IMAGE_CAPTURE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The bundle is non-null only when the activity is re-created, for example after rotation,
        // and the capture request is already out by then, so asking again would open a second
        // camera.
        if (savedInstanceState == null) {
            startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_IMAGE_CAPTURE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A different request code, a cancelled capture or a null intent each give a null picture,
        // which skips saving and goes straight to finish().
        Bitmap picture = (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK && data != null)
                ? (Bitmap) data.getParcelableExtra("data") : null;
        if (picture != null) {
            // A millisecond stamp keeps the names of successive shots apart.
            File photoFile = new File(getFilesDir(), "foto" + System.currentTimeMillis() + ".jpg");
            try (FileOutputStream out = new FileOutputStream(photoFile)) {
                picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
                Intent intent = new Intent(this, VerifikasiAkun2Activity.class);
                intent.putExtra("file", photoFile.getAbsolutePath());
                intent.putExtra("casefoto", getIntent().getStringExtra("casefoto"));
                startActivity(intent);
            } catch (IOException e) {
                // When the write fails, no photo screen is started, but the activity still
                // finishes below.
                e.printStackTrace();
            }
        }
        // Finishing in every case takes the camera screen off the back stack, so Back from the
        // photo screen skips it.
        finish();
    }
}
