package com.quasarix.otoreport;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.quasarix.otoreport.library.DatabaseHelper;

/**
 * The app's main screen. Opened with the "logout" extra set to true, it removes the stored user.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().getBooleanExtra("logout", false)) {
            // Deletes every row of the user table. Without the extra the stored user is kept.
            DatabaseHelper.getInstance(this).getWritableDatabase().delete("user", null, null);
        }
    }
}
