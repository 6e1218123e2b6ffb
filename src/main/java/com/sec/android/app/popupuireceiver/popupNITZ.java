/*
 * Shows one non-cancelable alert asking whether to set the time by hand, and closes itself once
 * the user answers or a "forexit.action.NITZPOPUP" broadcast arrives. onCreate calls
 * showDialog(1), and onCreateDialog registers NITZQUITReceiver before it builds the dialog. Every
 * exit path shares the receiver field: each unregisters it and sets it to null, so whichever path
 * runs first does the unregistering and the later ones skip it.
 */
package com.sec.android.app.popupuireceiver;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

public class popupNITZ extends Activity implements 
	DialogInterface.OnDismissListener{
	
	/**
	 * Used both as the shared-preferences file name and as the key that the No button writes.
	 */
	private String  MCCkey = "mccstrcmp";
	
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.nitzalert);
        showDialog(1);
    }
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		if(NITZQUITReceiver != null)
		{
			unregisterReceiver(NITZQUITReceiver);
			NITZQUITReceiver = null;
			Log.d("PopupuiReceiver", "popupNITZ.java: onDestroy() unReigister NITZQUITReceiver");
		}
	}
	
	/**
	 * Registered in onCreateDialog. On any delivered broadcast it unregisters itself, clears the
	 * sticky exit broadcast when that is the action, and finishes the activity.
	 */
	BroadcastReceiver NITZQUITReceiver = new BroadcastReceiver(){
	  	@Override
	  	public void onReceive(Context context, Intent intent) {
		  	Log.d("PopupuiReceiver", "popupNITZ.java: Received " + intent.getAction());
		  	if(NITZQUITReceiver != null)
		  	{
			  	unregisterReceiver(NITZQUITReceiver);
			  	NITZQUITReceiver = null;
		  	}
		  	
		  	// Sticky broadcasts are redelivered to every new registration, so removing this one
		  	// keeps the next popup from closing as soon as it registers.
		  	if(intent.getAction().equals("forexit.action.NITZPOPUP"))
		  	{
			  	context.removeStickyBroadcast(intent);
			  	Log.d("PopupuiReceiver", "popupNITZ.java: remove QUIT_NITZ_ACTION");
		  	}
		  	finish();
		  	
	  	}
	};
	
    protected Dialog onCreateDialog(int id) { 	
	    
    	// Registration happens while the dialog is built, so the exit broadcast can close the
    	// popup before the user answers.
    	IntentFilter filter = new IntentFilter();
		filter.addAction("forexit.action.NITZPOPUP");
		registerReceiver(NITZQUITReceiver, filter);
 
    	LayoutInflater factory = LayoutInflater.from(this);
    	final View popupEntryView = factory.inflate(R.layout.nitzdlg, null);
		TextView msg = (TextView)popupEntryView.findViewById(R.id.noti_text);
		msg.setText(R.string.text_discription);
			        
	    return new AlertDialog.Builder(this)
	        .setTitle(R.string.popup_name)
	        .setView(popupEntryView)
	        .setCancelable(false)
	        .setOnDismissListener(this)
	        .setPositiveButton(R.string.btn_text_yes, new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int whichButton) {
		        	
		        	Intent dateSettingsIntent = 
		        		new Intent(Settings.ACTION_DATE_SETTINGS);
			    	dateSettingsIntent.setFlags(
			    		Intent.FLAG_ACTIVITY_NEW_TASK | 
			    		Intent.FLAG_ACTIVITY_CLEAR_TOP |
			    		Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED 
			    		);

			    	// Automatic time and automatic time zone are both switched off before the date
			    	// settings screen opens, so the user can set both by hand there.
			    	Settings.Global.putInt(getContentResolver(), Settings.Global.AUTO_TIME, 0);
			    	
		        	Settings.Global.putInt(getContentResolver(), Settings.Global.AUTO_TIME_ZONE, 0);
			    	
		        	Toast toast = Toast.makeText(getApplicationContext(), R.string.timezone_toast, Toast.LENGTH_LONG);
		        	toast.show();
			    	
			    	startActivity(dateSettingsIntent);
			    	
			    	Log.d("PopupuiReceiver", "popupNITZ.java: OK button");
			    	if(NITZQUITReceiver != null)
			    	{
				    	unregisterReceiver(NITZQUITReceiver);
				    	NITZQUITReceiver = null;
				    	Log.d("PopupuiReceiver", "popupNITZ.java: OK btn unReigister NITZQUITReceiver");
			    	}
			    	finish();
		        }
			})
	  	.setOnCancelListener(new DialogInterface.OnCancelListener() {
		 	public void onCancel(DialogInterface dialog) {
		    	finish();
		  	}
	  	})
		    .setNegativeButton(R.string.btn_text_no, new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int whichButton) {
		        try {
		        	// Declining stores -111 under the key MCCkey in the preferences file of the
		        	// same name. commit() writes synchronously, before the receiver is
		        	// unregistered and the activity finishes.
		        	SharedPreferences initToMCC = getSharedPreferences(MCCkey, MODE_PRIVATE);
					SharedPreferences.Editor initToMCCedit = initToMCC.edit();
					initToMCCedit.putString(MCCkey, "-111");
					initToMCCedit.commit(); 
		        	
			    	Log.d("PopupuiReceiver", "popupNITZ.java: cancel button");
			    	if(NITZQUITReceiver != null)
			    	{
				    	unregisterReceiver(NITZQUITReceiver);
				    	NITZQUITReceiver = null;
				    	Log.d("PopupuiReceiver", "popupNITZ.java: cancel btn unReigister NITZQUITReceiver");
			    	}
			    	finish();
		        } catch (Exception e) {
		        }
		        }
		    })
		.create();
	}
}
