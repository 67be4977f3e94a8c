/*
 * Shows a photo taken on a camera screen and lets the user either retake it or upload it with an
 * ID number and device details. Sending reads the ID number field and runs UploadTask on a
 * BackgroundTask, which posts a multipart request with encrypted member fields, cell location, app
 * settings and the photo file. Upload progress flows through ProgressEntity to the progress dialog
 * on the UI thread. The response string returns through postResponse to handleResponse, which
 * updates the user row and opens one of several dialogs. Those dialogs lead to the next
 * verification screen, the store listing or a logout. The photo file is deleted on back, retake,
 * confirmed success and destroy.
 */
package com.quasarix.otoreport;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.quasarix.otoreport.library.BackgroundTask;
import com.quasarix.otoreport.library.CipherHelper;
import com.quasarix.otoreport.library.DatabaseHelper;
import com.quasarix.otoreport.library.GlobalVariables;
import com.quasarix.otoreport.library.ProgressEntity;
import com.quasarix.otoreport.library.setting;
import com.otoreport.app238reload.R;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.Callable;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class VerifikasiAkun2Activity extends AppCompatActivity {

    DatabaseHelper databaseHelper;
    /**
     * Starts empty but is replaced by getUserDetails in onCreate and again in UploadTask.call.
     */
    HashMap<String, String> session = new HashMap<String, String>();
    /**
     * Read from the session keys "idmem" and "kunci"; the background task reloads both before each
     * upload.
     */
    String memberId, secretKey;
    GlobalVariables globals;
    /**
     * Set once in onCreate from the "file" extra; each deletion path checks exists first, so
     * repeated deletes do nothing.
     */
    File photoFile;
    /**
     * Taken from the "casefoto" extra, or "" when it is absent; it decides whether the form shows,
     * is sent in the upload and is passed back to the camera on retake.
     */
    String photoCase = "";
    /**
     * Filled only when send is pressed, so the upload carries the field's text from that moment;
     * stays "" until then.
     */
    String idCardNumber = "";
    CipherHelper cipher = new CipherHelper();
    setting settings;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_verifikasi_akun2);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(view -> onNavigateBack(view));

        globals = (GlobalVariables) getApplicationContext();
        globals.setCurrentActivity(this);
        settings = new setting(this);

        databaseHelper = DatabaseHelper.getInstance(getApplicationContext());
        session = databaseHelper.getUserDetails();
        memberId = session.get("idmem");
        secretKey = session.get("kunci");

        Intent intent = getIntent();
        // Without a "file" extra this is null and new File(null) throws NullPointerException, so
        // the screen needs the extra.
        String photoFilePath = intent.getStringExtra("file");
        photoCase = (intent.hasExtra("casefoto")) ? intent.getStringExtra("casefoto") : "";

        photoFile = new File(photoFilePath);
        if (photoFile.exists()) {
            // decodeFile gives null for data it cannot decode, which leaves the image view empty
            // rather than failing.
            Bitmap takenImage = BitmapFactory.decodeFile(photoFile.getAbsolutePath());
            ImageView imageView = findViewById(R.id.fotonya);
            imageView.setImageBitmap(takenImage);
        }

        LinearLayout layoutForm = findViewById(R.id.layoutform);
        // The ID number form shows only when photoCase is exactly "idcard"; when hidden, sendPhoto
        // still reads its (usually empty) text.
        layoutForm.setVisibility((photoCase.equals("idcard")) ? View.VISIBLE : View.GONE);

        Button btnUlangFoto = findViewById(R.id.btnUlangFoto);
        btnUlangFoto.setOnClickListener(view -> retakePhoto(view));

        Button btnKirimFoto = findViewById(R.id.btnKirimFoto);
        btnKirimFoto.setOnClickListener(view -> sendPhoto(view));

    }


    private void startUpload() {
        // The dialog cannot be cancelled, so the user waits until handleResponse dismisses it; max
        // 100 treats listener values as percentages.
        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setTitle(getApplicationContext().getString(R.string.mengupload));
        dialog.setMessage(getApplicationContext().getString(R.string.proses));
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setIndeterminate(false);
        dialog.setCancelable(false);
        dialog.setMax(100);
        dialog.show();

        BackgroundTask backgroundTask = new BackgroundTask();
        // The callback goes through postResponse, which moves to the UI thread, so it works
        // whichever thread BackgroundTask uses for the result.
        backgroundTask.execute(new UploadTask(this, dialog), (response) -> {
            postResponse(dialog, response);

        });
    }

    /**
     * An inner class, so it reads and overwrites the activity's fields (session, memberId,
     * photoFile, settings) directly from the background thread.
     */
    class UploadTask implements Callable<String> {
        private final Context context;
        private final ProgressDialog dialog;

        public UploadTask(Context context, ProgressDialog dialog) {
            this.context = context;
            this.dialog = dialog;
        }

        private void updateProgress(float progress) {
            // The cast truncates, so 42.9 shows as 42.
            dialog.setProgress((int) progress);
        }

        private void publishProgress(float progress) {
            // Progress arrives on the thread writing the request body, and the dialog may only be
            // touched on the UI thread.
            runOnUiThread(() -> {
                updateProgress(progress);
            });
        }

        @Override
        public String call() {
            HttpClient httpclient = new DefaultHttpClient();
            // Reloading here makes the credentials match the database row at upload time, not at
            // screen creation.
            databaseHelper = DatabaseHelper.getInstance(getApplicationContext());
            session = databaseHelper.getUserDetails();
            memberId = session.get("idmem");
            secretKey = session.get("kunci");

            // Defaults stay unless both permissions are granted, the phone is GSM, the operator
            // string is non-empty and a cell location exists.
            String cellId = "0";
            String lacName = "0";
            String mcc = "";
            String mnc = "";

            int canPhoneState = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_PHONE_STATE);
            int canCoarseLocation = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION);

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            String registrationId = preferences.getString("regID", null);

            if (canCoarseLocation == PackageManager.PERMISSION_GRANTED && canPhoneState == PackageManager.PERMISSION_GRANTED) {
                TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                int phoneType = telephonyManager.getPhoneType();

                if (phoneType == TelephonyManager.PHONE_TYPE_GSM) {

                    String networkOperator = telephonyManager.getNetworkOperator();

                    if (networkOperator != null && !networkOperator.equals(""))
                    {

                        // The cast holds because the phone type was checked as GSM above.
                        GsmCellLocation gsmCellLocation = (GsmCellLocation) telephonyManager.getCellLocation();

                        if (gsmCellLocation != null) {
                            int cid = gsmCellLocation.getCid();
                            int lac = gsmCellLocation.getLac();

                            // Keeps only the low 16 bits, so a LAC of -1 is sent as 65535.
                            int lac1 = lac & 0xffff;

                            // The first three characters become mcc and the rest mnc, e.g. "12345"
                            // gives "123" and "45"; a shorter string gives both "".
                            if (networkOperator.length() >= 3) {
                                mcc = networkOperator.substring(0, 3);
                                mnc = networkOperator.substring(3);
                            } else {
                                mcc = "";
                                mnc = "";
                            }

                            cellId = Integer.toString(cid);
                            lacName = Integer.toString(lac1);

                        }
                    }
                }
            }

            try {
                String memberId_e = "";
                String keychain_e = "";
                String regid_e = "";
                // Location values stay as they are unless they are encrypted below
                String cellId_e = cellId;
                String lacName_e = lacName;
                String mcc_e = mcc;
                String mnc_e = mnc;

                try {
                    // If any encryption throws, the later values keep their defaults: the three
                    // member fields stay "" and location values stay unencrypted.
                    memberId_e = CipherHelper.encode(cipher.encrypt(memberId,""));
                    // Unlike the other fields, this one passes secretKey to encrypt.
                    keychain_e = CipherHelper.encode(cipher.encrypt(memberId,secretKey));
                    regid_e = CipherHelper.encode(cipher.encrypt(registrationId,""));

                    if (cellId != null && !cellId.equals("")) {
                        cellId_e = CipherHelper.encode(cipher.encrypt(cellId,""));
                    }

                    if (lacName != null && !lacName.equals("")) {
                        lacName_e = CipherHelper.encode(cipher.encrypt(lacName,""));
                    }

                    // Empty mcc or mnc are sent as "" without encryption.
                    if (mcc != null && !mcc.equals("")) {
                        mcc_e = CipherHelper.encode(cipher.encrypt(mcc,""));
                    }

                    if (mnc != null && !mnc.equals("")) {
                        mnc_e = CipherHelper.encode(cipher.encrypt(mnc,""));
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Text parts carry the encrypted fields, photo case, ID number, app settings and
                // three fixed values; the photo goes as the file part "file".
                HttpPost httppost = new HttpPost(settings.serverUrl);
                MultipartEntityBuilder builder = MultipartEntityBuilder.create();
                builder.addPart("D0001", new StringBody("10106", ContentType.TEXT_PLAIN));
                builder.addPart("1001", new StringBody(memberId_e, ContentType.TEXT_PLAIN));
                builder.addPart("1011", new StringBody(keychain_e, ContentType.TEXT_PLAIN));
                builder.addPart("1111", new StringBody(regid_e, ContentType.TEXT_PLAIN));
                builder.addPart("2020", new StringBody(cellId_e, ContentType.TEXT_PLAIN));
                builder.addPart("2121", new StringBody(lacName_e, ContentType.TEXT_PLAIN));
                builder.addPart("2222", new StringBody(mcc_e, ContentType.TEXT_PLAIN));
                builder.addPart("1212", new StringBody(mnc_e, ContentType.TEXT_PLAIN));

                builder.addPart("1222", new StringBody(photoCase,ContentType.TEXT_PLAIN));
                builder.addPart("1221", new StringBody(idCardNumber,ContentType.TEXT_PLAIN));

                builder.addPart("K0101", new StringBody(settings.appKey, ContentType.TEXT_PLAIN));
                builder.addPart("N0101", new StringBody(settings.appId, ContentType.TEXT_PLAIN));
                builder.addPart("N0111", new StringBody(settings.appName, ContentType.TEXT_PLAIN));
                builder.addPart("V1001", new StringBody("8", ContentType.TEXT_PLAIN));
                builder.addPart("V1002", new StringBody("53", ContentType.TEXT_PLAIN));
                builder.addPart("V1003", new StringBody("1", ContentType.TEXT_PLAIN));
                builder.addPart("file", new FileBody(photoFile));

                ProgressEntity.ProgressListener listener = (num) -> {
                    publishProgress(num);
                };

                HttpEntity entity = builder.build();
                // Wrapping the built entity lets the listener see progress as execute writes the
                // body.
                httppost.setEntity(new ProgressEntity(entity, listener));
                HttpResponse httpResponse;

                // Blocks this background thread until the server answers or an IOException is
                // thrown.
                httpResponse = httpclient.execute(httppost);

                HttpEntity responseEntity = httpResponse.getEntity();
                int statuscode = httpResponse.getStatusLine().getStatusCode();

                // Only status 200 returns the body. Any other status, and an IOException (""),
                // yield text that is not JSON, so handleResponse shows the failure dialog after
                // closing the progress dialog.
                if (statuscode == HttpStatus.SC_OK) {
                    return EntityUtils.toString(responseEntity);
                }

                return "Error occurred! Http Status Code: " + statuscode;

            } catch (IOException e) {
                e.printStackTrace();
                return "";
            } finally {
                // Runs on every return path, so each call's new client releases its connections.
                httpclient.getConnectionManager().shutdown();
            }

        }

    }

    /**
     * Uses FROM_HTML_MODE_LEGACY on API 24 and later, and the one-argument form on older versions.
     */
    public static Spanned toSpanned(String htmlString) {
        Spanned result;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            result = Html.fromHtml(htmlString, Html.FROM_HTML_MODE_LEGACY);
        } else {
            result = Html.fromHtml(htmlString);
        }
        return result;
    }

    private void postResponse(final ProgressDialog dialog, final String response) {
        runOnUiThread(() -> handleResponse(dialog, response));
    }

    /**
     * The photo is deleted before moving on; this activity stays on the back stack.
     */
    private void goToAccountVerification(DialogInterface dialog, int id) {
        dialog.cancel();
        if (photoFile.exists()) {
            photoFile.delete();
        }

        Intent profileVerificationIntent = new Intent(getApplicationContext(), VerifikasiAkunActivity.class);
        startActivity(profileVerificationIntent);
    }

    private void handleResponse(final ProgressDialog dialog, final String response) {
        // Dismissing first means every branch, including the failure dialog in the catch, shows
        // without the progress bar.
        dialog.dismiss();

        try {
            // Branches are checked in order: a reply with both "0001" and "saldo" never reaches
            // the version branch, and one with "0101", "0102" and "0103" takes the version branch
            // even when "0001" is "04".
            JSONObject json = new JSONObject(response);

            // isNull is true both for a missing key and for a JSON null.
            if (!json.isNull("0001") && !json.isNull("saldo")) {
                databaseHelper = DatabaseHelper.getInstance(getApplicationContext());
                // Every value is escaped with sqlEscapeString. A missing "komisi", "poin", "nama"
                // or "flashnews" throws before the update runs, so the row is unchanged and the
                // failure dialog shows.
                databaseHelper.update("user", "" +
                        "saldo=" + DatabaseUtils.sqlEscapeString(json.getString("saldo")) + ", " +
                        "komisi=" + DatabaseUtils.sqlEscapeString(json.getString("komisi")) + ", " +
                        "poin=" + DatabaseUtils.sqlEscapeString(json.getString("poin")) + ", " +
                        "nama=" + DatabaseUtils.sqlEscapeString(json.getString("nama")) + ", " +
                        "flashnews=" + DatabaseUtils.sqlEscapeString(json.getString("flashnews")), "1");

                // Only "00" and "01" open a dialog; any other code updates the row and closes the
                // progress dialog with nothing else shown.
                final String statusCode = json.getString("0001");

                if (statusCode.equals("00")) {
                    String infoMessage = "";

                    try {
                        // If getString succeeds but decrypt throws, the message keeps the raw
                        // undecrypted text; if the key is missing, it stays "".
                        infoMessage = json.getString("0011");
                        infoMessage = new String(cipher.decrypt(infoMessage,""));
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }

                    try {
                        // Only this dialog's OK leads to deleting the photo and opening the next
                        // verification screen.
                        new AlertDialog.Builder(this)
                                .setTitle(getApplicationContext().getString(R.string.berhasil))
                                .setMessage(toSpanned(infoMessage))
                                .setPositiveButton("OK", (dialog2, id) -> goToAccountVerification(dialog2, id))
                                .show();
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }


                } else if (statusCode.equals("01")) {
                    String errorMessage = "";

                    try {
                        errorMessage = json.getString("0011");
                        errorMessage = new String(cipher.decrypt(errorMessage,""));
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }

                    try {
                        new AlertDialog.Builder(this)
                                .setTitle(getApplicationContext().getString(R.string.gagal))
                                .setMessage(toSpanned(errorMessage))
                                .setPositiveButton("OK", (dialog3, id) -> dialog3.cancel())
                                .show();
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }

                }
            } else if (!json.isNull("0101") && !json.isNull("0102") && !json.isNull("0103")) {
                try {
                    // A failure on any of the three values skips the dialog entirely, so nothing
                    // is shown after the progress closes.
                    final String newVersionTitle = new String(cipher.decrypt(json.getString("0101"),""));
                    final String newVersionMessage = new String(cipher.decrypt(json.getString("0102"),""));
                    final String buttonUpdateText = new String(cipher.decrypt(json.getString("0103"),""));

                    new AlertDialog.Builder(this)
                            .setTitle(newVersionTitle)
                            .setMessage(toSpanned(newVersionMessage))
                            .setPositiveButton(buttonUpdateText, (dialog2, id) -> openStoreListing(dialog2, id))
                            .show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (!json.isNull("0001") && !json.isNull("0101") && !json.isNull("0102") && json.getString("0001").equals("04")) {
                try {
                    final String alertTitle = new String(cipher.decrypt(json.getString("0101"),""));
                    final String alertMessage = new String(cipher.decrypt(json.getString("0102"),""));
                    // The title and message come from the server, but the button text is a local
                    // string.
                    final String buttonOKText = getString(R.string.ok);

                    new AlertDialog.Builder(this)
                            .setTitle(alertTitle)
                            .setMessage(toSpanned(alertMessage))
                            .setPositiveButton(buttonOKText, (dialog2, id) -> logoutAndGoHome(dialog2, id))
                            .show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Reached for non-JSON text, including "" from an IOException, a non-200 status
            // message or a missing user field.
            new AlertDialog.Builder(this)
                    .setTitle(getApplicationContext().getString(R.string.gagal))
                    .setMessage(getApplicationContext().getString(R.string.uploadgagal))
                    .setPositiveButton("OK", (dialog3, id) -> dialog3.cancel())
                    .show();
        }
    }

    private void openStoreListing(DialogInterface dialog, int id) {
        dialog.cancel();
        String appPackageName = this.getPackageName();

        try {
            // Tries the store app URI first; if no activity handles it, the web listing opens
            // instead.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    private void logoutAndGoHome(DialogInterface dialog, int id) {
        dialog.cancel();
        Intent mainActivityIntent = new Intent(getApplicationContext(), MainActivity.class);
        // Sets the "logout" extra to true for MainActivity.
        mainActivityIntent.putExtra("logout", true);
        startActivity(mainActivityIntent);
    }


    private void onNavigateBack(View view) {
        onBackPressed();
    }

    /**
     * Deletes the current photo, so a new capture starts clean.
     */
    private void retakePhoto(View view) {
        if (photoFile.exists()) {
            photoFile.delete();
        }

        Intent cameraActivityIntent;
        // Camera2Activity is used on API 23 and later, CameraActivity on older versions; photoCase
        // is passed so the retaken photo returns with the same case.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            cameraActivityIntent = new Intent(getApplicationContext(), Camera2Activity.class);
        } else {
            cameraActivityIntent = new Intent(getApplicationContext(), CameraActivity.class);
        }
        cameraActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        cameraActivityIntent.putExtra("casefoto", photoCase);
        startActivity(cameraActivityIntent);
        // Finishing stops this screen from coming back with a deleted file.
        finish();
    }

    private void sendPhoto(View view) {
        EditText nomorKtp = findViewById(R.id.nomorktp);
        // Read here, not in the task, so the value is fixed before the background work starts.
        idCardNumber = nomorKtp.getText().toString();

        // A missing file opens the failure dialog instead of starting an upload.
        if (photoFile.exists()) {
            startUpload();
        } else {
            new AlertDialog.Builder(this)
                    .setTitle(getApplicationContext().getString(R.string.gagal))
                    .setMessage(getApplicationContext().getString(R.string.fototidakditemukan))
                    .setPositiveButton("OK", (dialog, id) -> dialog.cancel())
                    .show();
        }
    }

    @Override
    public void onBackPressed() {
        // Deleting before super means leaving by back or the toolbar arrow discards the photo.
        if (photoFile.exists()) {
            photoFile.delete();
        }

        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The photo is deleted when the screen is destroyed. A pause (screen lock, a call, another
        // app) keeps it, so the upload and a later send still find it.
        if (photoFile.exists()) {
            photoFile.delete();
        }
    }
}
