package com.quasarix.otoreport;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.otoreport.app238reload.R;

/**
 * The account-verification screen and the app's start: its button opens the camera for a photo of
 * the ID card.
 */
public class VerifikasiAkunActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verifikasi_akun);
        findViewById(R.id.btnAmbilFoto).setOnClickListener(view -> {
            // Camera2Activity from API 23 on, CameraActivity below. Either one gets "idcard" as
            // casefoto and passes it on.
            Intent cameraActivityIntent = new Intent(this, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    ? Camera2Activity.class : CameraActivity.class);
            cameraActivityIntent.putExtra("casefoto", "idcard");
            startActivity(cameraActivityIntent);
        });
    }
}
