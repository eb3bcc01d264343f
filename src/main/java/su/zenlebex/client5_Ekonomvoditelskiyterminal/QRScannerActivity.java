/*
 * Opens the camera as a barcode scanner and hands the first decoded text back to the calling
 * activity. The camera starts in onResume only after the CAMERA permission is granted, and stops
 * in onPause; a denial shows a toast and closes the screen.
 */
package su.zenlebex.client5_Ekonomvoditelskiyterminal;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.google.zxing.Result;
import com.nabinbhandari.android.permissions.PermissionHandler;
import com.nabinbhandari.android.permissions.Permissions;

import java.util.ArrayList;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class QRScannerActivity extends BaseActivity implements ZXingScannerView.ResultHandler {

    private ZXingScannerView scannerView;

    /**
     * Returns the decoded text as the "data" extra with RESULT_OK and finishes, so each launch
     * yields a single scan.
     */
    @Override
    public void handleResult(Result rawResult) {
        Log.d("skat", rawResult.getText());
        Log.d("skat", rawResult.getBarcodeFormat().toString());
        Intent result = new Intent();
        result.putExtra("data", rawResult.getText());
        setResult(RESULT_OK, result);
        finish();
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        scannerView = new ZXingScannerView(this);
        setContentView(scannerView);
    }

    @Override
    public void onPause() {
        super.onPause();
        scannerView.stopCamera();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on each resume, so the handler is set and the camera restarted after every pause.
        Permissions.check(this, "android.permission.CAMERA", null, new PermissionHandler() {
            @Override
            public void onGranted() {
                scannerView.setResultHandler(QRScannerActivity.this);
                scannerView.setAutoFocus(true);
                scannerView.startCamera();
            }

            @Override
            public void onDenied(Context context, ArrayList<String> deniedPermissions) {
                Toast.makeText(QRScannerActivity.this, QRScannerActivity.this.getString(R.string.insufficient_permissions), Toast.LENGTH_LONG).show();
                QRScannerActivity.this.finish();
            }
        });
    }
}
