/*
 * Offers to assign the customizable key. onCreateDialog builds a dialog with a title and a
 * description; Assign opens the customizable-key settings screen and No closes the popup. Every
 * path ends by finishing the activity, which only hosts the dialog.
 */
package com.sec.android.app.popupuireceiver;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

public class popupCustomizeKey extends Activity implements DialogInterface.OnDismissListener{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.nitzalert);

        showDialog(3);
    }


    @Override
    protected Dialog onCreateDialog(int id) {
        LayoutInflater factory = LayoutInflater.from(this);
        // The nitzdlg layout is reused; only its noti_text view gets the description.
        final View popupView = factory.inflate(R.layout.nitzdlg, null);

        //Replace text on TextViews
        int title = R.string.title_customizable_key;
        int description = R.string.description_customizable_key;
        int assignText = R.string.btn_text_assign;
        int noText = R.string.btn_text_no;

        TextView descriptionView = (TextView) popupView.findViewById(R.id.noti_text);
        descriptionView.setText(description);

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
        .setTitle(title).setView(popupView).setCancelable(false).setPositiveButton(assignText,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Open the customizable key settings
                        Intent intent = new Intent("com.android.settings.CUSTOMIZABLE_KEY_SETTINGS");
                        startActivity(intent);
                        // Finishing after startActivity keeps this popup out of the back stack
                        // beneath the settings screen.
                        finish();
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener(){
                    public void onCancel(DialogInterface dlg){
                        finish();
                    }
                });
        builder.setNegativeButton(noText, new
                DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        finish();
                    }
                });

        return builder.create();
    }

    public void onDismiss(DialogInterface dialog) {

    }

}
