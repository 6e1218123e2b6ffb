/*
 * Tells the user that the app named in the launching intent is disabled and offers to open that
 * app's info screen. onCreate stores the package name, then showDialog(0) has onCreateDialog build
 * the dialog, and both button handlers read the stored name. The dialog cannot be cancelled, so a
 * button press is the only way to close it.
 */
package com.sec.android.app.popupuireceiver;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.TextView;

public class DisableApp extends Activity implements DialogInterface.OnDismissListener{

    /**
     * Static, so every instance shares it; each onCreate overwrites it, and the dialog handlers
     * read whichever value was set last.
     */
    private static String package_Name;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.nitzalert);
        Intent intent = getIntent();
        // May be null when the extra is absent; string concatenation then starts the message with
        // the text null.
        package_Name = intent.getStringExtra("app_package_name");
        Log.d("PopupuiReceiver", "App Name: "+package_Name);
        showDialog(0);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        LayoutInflater factory = LayoutInflater.from(this);
        // Reuses the no_network layout; its checkbox and extra text are hidden below, so only the
        // message row shows.
        final View noNetworkView = factory.inflate(R.layout.no_network, null);

        //Replace text on TextViews
        String title = getResources().getString(R.string.disabled_app);
        int yesText = R.string.btn_text_yes;
        int appInfoText = R.string.open_app_info;

        CheckBox networkCheckbox = (CheckBox) noNetworkView.findViewById(R.id.skip);
        networkCheckbox.setVisibility(View.GONE);
        TextView addMsg = (TextView) noNetworkView.findViewById(R.id.add_text);
        addMsg.setVisibility(View.GONE);

        String permissionMsg = getResources().getString(R.string.disabled_app_description);
        TextView msg = (TextView) noNetworkView.findViewById(R.id.noti_text);
        // The raw package name, not an app label, is placed before the description text.
        msg.setText(package_Name +" " +permissionMsg);

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
        .setTitle(title).setView(noNetworkView).setCancelable(false).setPositiveButton(yesText,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Log.d("PopupuiReceiver", "click cancel");
                        finish();
                    }
                });
        builder.setNegativeButton(appInfoText, new
                DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        PackageManager mpm = getPackageManager();
                        // Reads the enabled setting when the button is clicked, not when the
                        // activity starts.
                        int state = mpm.getApplicationEnabledSetting(package_Name);
                        Log.d("PopupuiReceiver", "package name : " +package_Name);
                        Log.d("PopupuiReceiver", "state : "+state);
                        // Only a package disabled by the user opens its details screen. For
                        // enabled, default or otherwise disabled states nothing is started; the
                        // activity finishes either way.
                        if (state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER)
                        {
                            Log.d("PopupuiReceiver", "COMPONENT_ENABLED_STATE_DISABLED_USER");
                            Log.d("PopupuiReceiver", "Open Detatil Setting");
                            Intent intent2 = new Intent().setAction("android.settings.APPLICATION_DETAILS_SETTINGS").setData(Uri.fromParts("package", package_Name, null));
                            // NEW_TASK and EXCLUDE_FROM_RECENTS open Settings in its own task, and
                            // that task stays out of the recent-apps list.
                            intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                            startActivity(intent2);
                        }
                        finish();
                    }
                });

                return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {

    }

}
