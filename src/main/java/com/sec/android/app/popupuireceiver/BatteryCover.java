/*
 * Shows the battery_cover layout in a dialog over an otherwise plain activity, and closes the
 * activity on any way out: a touch on the layout, dismissing the dialog, or the user leaving. The
 * activity exists only to host that dialog.
 */
package com.sec.android.app.popupuireceiver;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

public class BatteryCover extends Activity {
    private AlertDialog dialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nitzalert);

        showPopupBatteryCover();
    }

    private void showPopupBatteryCover() {
        View view = View.inflate(getBaseContext(), R.layout.battery_cover, null);
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                dialog.dismiss();
                finish();
                // Returns false so the touch is not consumed; dismiss() and finish() end the
                // popup.
                return false;
            }
        });
        dialog = new AlertDialog.Builder(this).create();
        dialog.show();
        // Set after show(), because the AlertDialog installs its own layout when it is first shown
        // and would replace a view set earlier.
        dialog.setContentView(view);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true); // if touched outside finish activity
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                finish();
            }
        });

    }

    @Override
    public void onUserLeaveHint() {
        dialog.dismiss();
        finish();
    }
}
