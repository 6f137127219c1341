/*
 * Sets a row's track as a system sound through the activity's row context menu and checks the
 * result in the media store. The permission steps run in order. When write settings is refused, a
 * dialog leads to the settings screen, whose result comes back to the activity. A rationale dialog
 * then leads to the storage permission request, and after both steps the track is copied into the
 * public folder for its type and made the default. Refusals end in toasts, and a declined dialog
 * leaves no pending request. Judged by the assertions, context item groups 1, 2 and 3 give the
 * ringtone, the notification sound and the alarm sound.
 */
package com.bradator.badbunnynewsongs;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.media.RingtoneManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import stubserver.StreamHostServer;

/** A row's track as ringtone, notification sound or alarm sound. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private TestApp host;
    private Audio266829 activity;

    @Before
    public void launch() {
        // Set before launch, so the activity starts with external storage available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = new TestApp();
        activity = host.launch();
    }

    @Test
    public void soundsAreSetToCopiesOfTheTracksAfterBothPermissionSteps() throws Exception {
        // With write settings denied and a rationale due for storage, both dialogs come up in
        // turn.
        allowWriteSettings(false);
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        activity.onContextItemSelected(host.contextItem(0, 1));
        // The positive button on the first dialog starts the settings screen for a result, which
        // is handed back below once the op is allowed.
        click(DialogInterface.BUTTON_POSITIVE);
        allowWriteSettings(true);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        click(DialogInterface.BUTTON_POSITIVE);
        // The positive click on the rationale dialog made the permission request whose code and
        // permissions are read here.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // 0 is PackageManager.PERMISSION_GRANTED.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {0});
        host.settle();
        // The default ringtone must hold the exact bytes of row 0's asset, track_one.wav.
        assertSound(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, host.app.getAssets().open("Audio266829/track_one.wav").readAllBytes());

        // Row 2's track is fetched over HTTP, so the server runs only around that request and is
        // stopped even if the request fails.
        StreamHostServer server = new StreamHostServer(StreamHostServer.DEFAULT_PORT, new File("stubs/data"), 5).start();
        try {
            activity.onContextItemSelected(host.contextItem(2, 2));
            host.settle();
        } finally {
            server.stop();
        }
        assertSound(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, Files.readAllBytes(new File("stubs/data/remote_track.wav").toPath()));

        // No permission steps follow now, because both were granted above.
        activity.onContextItemSelected(host.contextItem(1, 3));
        host.settle();
        assertSound(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, host.app.getAssets().open("Audio266829/track_two.wav").readAllBytes());
    }

    @Test
    public void refusalsShowTheirToastsAndADeclinedDialogDropsTheRequest() {
        shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        activity.onContextItemSelected(host.contextItem(3, 2));
        // Row 3 is a live stream, and setting it as a sound is refused with this message.
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());

        android.view.MenuItem ringtone = host.contextItem(0, 1);
        // PHONE_TYPE_NONE makes the device a non-phone, so a ringtone is refused with its own
        // message.
        shadowOf(activity.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        activity.onContextItemSelected(ringtone);
        assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        activity.onContextItemSelected(host.contextItem(0, 3));
        assertEquals(activity.getString(R.string.unable_to_set_no_external_storage, activity.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Both a negative click and a cancel, passed as 0, must drop the request.
        for (int which : new int[] {DialogInterface.BUTTON_NEGATIVE, 0}) {
            allowWriteSettings(false);
            activity.onContextItemSelected(host.contextItem(0, 2));
            click(which);
            // A settings result arriving afterwards finds no pending request.
            allowWriteSettings(true);
            activity.onActivityResult(50, Activity.RESULT_OK, null);
            // No started service means the late result found nothing to carry out.
            assertNull(shadowOf(host.app).getNextStartedService());
        }
    }

    private void allowWriteSettings(boolean allowed) {
        // MODE_ERRORED refuses the write-settings app-op for this uid and package, and
        // MODE_ALLOWED grants it.
        shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Clicks the latest dialog's button, or cancels the dialog for 0. */
    private void click(int which) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // 0 is free to mean cancel because the DialogInterface BUTTON_ constants are all negative.
        if (which == 0) {
            dialog.cancel();
        } else {
            dialog.getButton(which).performClick();
        }
        host.settle();
    }

    private void assertSound(int type, String folder, byte[] track) throws Exception {
        // The default sound for the type, read back through the content resolver.
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
        ContentResolver resolver = host.app.getContentResolver();
        try (InputStream in = resolver.openInputStream(sound)) {
            assertArrayEquals(track, in.readAllBytes());
        }
        // Picks the flag column that matches the type: IS_RINGTONE, IS_ALARM or IS_NOTIFICATION.
        String flag = type == RingtoneManager.TYPE_RINGTONE ? MediaStore.Audio.AudioColumns.IS_RINGTONE
                : type == RingtoneManager.TYPE_ALARM ? MediaStore.Audio.AudioColumns.IS_ALARM : MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
        try (Cursor row = resolver.query(sound, new String[] {MediaStore.MediaColumns.RELATIVE_PATH, flag}, null, null, null)) {
            row.moveToFirst();
            // RELATIVE_PATH must start with the public folder for the type, such as
            // Environment.DIRECTORY_RINGTONES, and the type's flag must be 1.
            assertTrue(row.getString(0).startsWith(folder));
            assertEquals(1, row.getInt(1));
        }
    }
}
