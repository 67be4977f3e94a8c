/*
 * Checks VerifikasiAkun2Activity: the preview and ID-card form for each photo case, retaking and
 * discarding the photo, and the upload answers from a local UploadServer that reads its members
 * from stubs/members.csv. Each test writes a fresh 8×6 PNG, opens the screen with its path and a
 * "casefoto", and for uploads stores a user row whose member id and key decide the server's
 * answer. tearDown stops the server whenever a test started one.
 */
package com.quasarix.otoreport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.otoreport.app238reload.R;
import com.quasarix.otoreport.library.DatabaseHelper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import server.UploadServer;

@RunWith(RobolectricTestRunner.class)
public class VerifikasiAkun2ActivityTest {

    /**
     * setUp recreates the file for each test, and several tests expect the screen to delete it.
     */
    File photo;
    UploadServer server;

    @Before
    public void setUp() throws Exception {
        photo = File.createTempFile("foto", ".png");
        // An 8-pixel width lets tests confirm the preview shows this file.
        ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "png", photo);
    }

    @After
    public void tearDown() {
        // Only send() with a non-null version sets server, so tests without one skip stop().
        if (server != null) {
            server.stop();
        }
    }

    private ActivityController<VerifikasiAkun2Activity> open(String photoCase) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VerifikasiAkun2Activity.class)
                .putExtra("file", photo.getAbsolutePath()).putExtra("casefoto", photoCase);
        // setup() takes the screen through create, start and resume, so it is visible and
        // clickable.
        return Robolectric.buildActivity(VerifikasiAkun2Activity.class, intent).setup();
    }

    @Test
    public void showsThePhotoAndTheIdCardFormOnlyForIdCards() {
        VerifikasiAkun2Activity activity = open("idcard").get();
        ImageView preview = activity.findViewById(R.id.fotonya);
        assertEquals(8, ((BitmapDrawable) preview.getDrawable()).getBitmap().getWidth());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutform).getVisibility());
        assertNotNull(((Toolbar) activity.findViewById(R.id.toolbar)).getNavigationIcon());

        // Any case other than "idcard", here "selfie", hides the ID-number form.
        assertEquals(View.GONE, open("selfie").get().findViewById(R.id.layoutform).getVisibility());
    }

    @Test
    public void retakeDeletesThePhotoAndOpensTheCamera() {
        VerifikasiAkun2Activity activity = open("idcard").get();
        activity.findViewById(R.id.btnUlangFoto).performClick();

        // Retake deletes the file, reopens the camera with the same case and finishes the screen.
        assertFalse(photo.exists());
        Intent camera = shadowOf(activity).getNextStartedActivity();
        assertEquals(Camera2Activity.class.getName(), camera.getComponent().getClassName());
        assertEquals("idcard", camera.getStringExtra("casefoto"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void leavingOrClosingDeletesThePhoto() throws Exception {
        VerifikasiAkun2Activity activity = open("idcard").get();
        ((Toolbar) activity.findViewById(R.id.toolbar)).getChildAt(1).performClick();
        // Child 1 of the toolbar, clicked above, is taken to be the navigation button, and it
        // deletes the photo and closes the screen.
        assertFalse(photo.exists());
        assertTrue(activity.isFinishing());

        // Recreates the photo deleted above for the second half.
        setUp();
        // Leaving through the lifecycle alone, with no click, must also delete the file.
        open("idcard").pause().stop().destroy();
        assertFalse(photo.exists());
    }

    private void storeUser(String memberId, String key) {
        ContentValues user = new ContentValues();
        // Fixes the row's id at 1 instead of letting SQLite pick one.
        user.put("id", 1);
        user.put("idmem", memberId);
        user.put("kunci", key);
        DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase().insert("user", null, user);
    }

    /** Sends the photo to a stand-in (none for a null minVersion) and returns the last dialog shown. */
    private AlertDialog send(VerifikasiAkun2Activity activity, String minVersion, String idNumber) throws Exception {
        // With a null version nothing listens, which is how the no-reply case is produced.
        if (minVersion != null) {
            // The relative paths resolve against the test run's working directory.
            server = new UploadServer(new File("stubs/members.csv"), minVersion, new File("target/uploads"));
            server.start(8765);
        }
        ((EditText) activity.findViewById(R.id.nomorktp)).setText(idNumber);
        activity.findViewById(R.id.btnKirimFoto).performClick();
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        // Waits at most 500 rounds of 20 ms, about 10 s; each round idles the main looper so
        // callbacks posted from the upload thread can run.
        for (int i = 0; i < 500 && progress.isShowing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(progress.isShowing());
        // With a server, 100 means the whole request body was written; with none nothing was
        // written and progress stays at 0.
        assertEquals(minVersion == null ? 0 : 100, progress.getProgress());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static void clickOk(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the click's follow-up work, such as deleting the file or starting a screen,
        // run before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void acceptedUploadUpdatesTheUserAndReturnsToVerification() throws Exception {
        storeUser("M001", "kunci-budi");
        VerifikasiAkun2Activity activity = open("idcard").get();
        // Version 1.0.0 is not above what the app sends, so the request passes the server's
        // version check and reaches the member lookup for M001.
        AlertDialog dialog = send(activity, "1.0.0", "3174012345");

        Map<String, String> user = DatabaseHelper.getInstance(activity).getUserDetails();
        // These values come from the server's reply, taken from M001's row, and the screen writes
        // them into the stored user.
        assertEquals("150000", user.get("saldo"));
        assertEquals("Budi Santoso", user.get("nama"));
        // The server builds this text from the case and the ID number, and the screen shows it
        // after decrypting it.
        assertEquals("Foto idcard diterima, nomor KTP 3174012345.", text(dialog, android.R.id.message));
        clickOk(dialog);
        // OK deletes the photo and returns to VerifikasiAkunActivity.
        assertFalse(photo.exists());
        assertEquals(VerifikasiAkunActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void refusedUploadShowsTheServersReason() throws Exception {
        storeUser("M002", "kunci-sari");
        // An "idcard" photo with an empty ID number makes the server refuse with status "01" and
        // this reason.
        AlertDialog dialog = send(open("idcard").get(), "1.0.0", "");
        assertEquals("Nomor KTP belum diisi.", text(dialog, android.R.id.message));
        assertEquals("Gagal", shadowOf(dialog).getTitle().toString());
    }

    @Test
    public void unknownKeyLogsTheUserOut() throws Exception {
        // M001 exists, but this key is not its key, so the server's key check fails and it answers
        // with the session-ended reply, status "04".
        storeUser("M001", "kunci-lama");
        VerifikasiAkun2Activity activity = open("idcard").get();
        AlertDialog dialog = send(activity, "1.0.0", "3174012345");
        assertEquals("Silakan masuk kembali.", text(dialog, android.R.id.message));
        clickOk(dialog);
        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // MainActivity clears the stored user when it gets this extra.
        assertTrue(main.getBooleanExtra("logout", false));
    }

    @Test
    public void olderAppIsSentToTheStore() throws Exception {
        storeUser("M001", "kunci-budi");
        VerifikasiAkun2Activity activity = open("idcard").get();
        // A minimum of 8.54.0 is above the version the app sends, so the server returns the update
        // reply, and OK opens the app's store page.
        clickOk(send(activity, "8.54.0", "3174012345"));
        assertEquals("market://details?id=com.otoreport.app238reload",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void noReplyShowsTheFailure() throws Exception {
        storeUser("M001", "kunci-budi");
        AlertDialog dialog = send(open("idcard").get(), null, "3174012345");
        // Not being a ProgressDialog shows that a new dialog replaced the progress one.
        assertFalse(dialog instanceof ProgressDialog);
        assertEquals("Foto gagal dikirim. Silakan coba lagi.", text(dialog, android.R.id.message));
    }

    @Test
    public void missingPhotoIsNotSent() {
        VerifikasiAkun2Activity activity = open("idcard").get();
        // Deleting the file after the screen opens shows the check runs at click time: no progress
        // dialog appears and only the error is shown.
        photo.delete();
        activity.findViewById(R.id.btnKirimFoto).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertFalse(dialog instanceof ProgressDialog);
        assertEquals("Foto tidak ditemukan", text(dialog, android.R.id.message));
    }
}
