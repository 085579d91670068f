/*
 * Base for the app's screens. On creation it takes the LocalContext and stores whether both SMS
 * permissions are granted, and it stores that again after any permission answer. Subclasses call
 * smsDialogFunction to ask for the permissions, registerAppReceiver to listen for an action sent
 * inside the app, and showProgress to show or hide one reused waiting dialog.
 */
package ru.solnovik.easystarttext.view.activity;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;

import ru.solnovik.easystarttext.service.LocalContext;

public class BaseActivity extends AppCompatActivity {
    /**
     * SMS counts as allowed only when both are granted; the request asks for them in this order.
     */
    private static final String[] SMS_PERMISSIONS = {
            Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS};

    protected LocalContext lContext;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // lContext is set only here, so subclasses and onRequestPermissionsResult need onCreate to
        // have run first.
        lContext = LocalContext.getInstance(this);
        lContext.setSmsGranted(isSmsGranted());
    }

    private boolean isSmsGranted() {
        // Returns false at the first permission that is missing.
        for (String permission : SMS_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    // Запрашивает разрешения на СМС, если они ещё не даны
    protected void smsDialogFunction() {
        if (!isSmsGranted()) {
            // Uses request code 1; the result handler below does not look at the code.
            ActivityCompat.requestPermissions(this, SMS_PERMISSIONS, 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Reads the real grant state again instead of using grantResults, so the stored flag
        // matches what the system now allows.
        lContext.setSmsGranted(isSmsGranted());
    }

    // Приёмник сообщений SmsListener для открытого экрана: слышит только это приложение
    protected void registerAppReceiver(BroadcastReceiver receiver, String action) {
        // From API 33 the flag keeps other apps' broadcasts from reaching the receiver; older
        // versions take no flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(receiver, new IntentFilter(action), Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(receiver, new IntentFilter(action));
    }

    protected void showProgress(boolean show) {
        if (show) {
            // Built once and reused, so repeated shows reuse one dialog; hiding before any show
            // does nothing.
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage("Ожидание ответа");
                progressDialog.setCanceledOnTouchOutside(false);
            }
            progressDialog.show();
        } else if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }
}
