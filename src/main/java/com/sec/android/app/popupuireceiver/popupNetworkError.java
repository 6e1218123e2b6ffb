/*
 * Shows a network-error alert chosen by the "network_err_type" extra and reports the answer back
 * through setResult. onCreate reads the extras into static fields and calls showDialog with the
 * type as the dialog id. onCreateDialog picks the title, text and buttons for that id, and
 * onPrepareDialog drops the cached dialog so the next showDialog builds it again. The checkbox
 * listener, the positive button and every exit path share the static isChecked flag, and each exit
 * resets it to false so a later popup starts unchecked. Type 3 builds no dialog and may hand off
 * to the system over-limit screen.
 */
package com.sec.android.app.popupuireceiver;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.enterprise.EnterpriseDeviceManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.INetworkPolicyManager;
import android.net.NetworkPolicy;
import android.net.NetworkTemplate;
import android.os.Bundle;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.SystemProperties;
import android.provider.Settings;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.TextView;

import com.android.internal.telephony.Phone;
import com.android.internal.telephony.PhoneFactory;

public class popupNetworkError extends Activity implements
        DialogInterface.OnDismissListener{
    /**
     * These fields are static, so all instances of this activity in the process share them and the
     * latest onCreate wins. The positive button reads popupType rather than the dialog id.
     */
    private static int popupType ;
    private static boolean mobileDataNetworkOnly ;
    /**
     * Keeps the checkbox state across dialog rebuilds. The checkbox sets it, the positive button
     * forces it true for id 4, and every exit resets it to false.
     */
    private static boolean isChecked = false;
    private AlertDialog dlg;
    private NetworkTemplate mTemplate;
           
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.nitzalert);
        Intent intent = getIntent();
        // A missing extra gives -1, which falls to the default case of onCreateDialog; that case
        // logs and finishes.
        popupType  = intent.getIntExtra("network_err_type",-1);
        mobileDataNetworkOnly  = intent.getBooleanExtra("mobile_data_only",false);
        Log.d("PopupuiReceiver", "Data Connection Fail : popupType:"+popupType+" mobileDataNetworkOnly:"+mobileDataNetworkOnly);
        showDialog(popupType);
    }
    
    /**
     * Marks data roaming as allowed in Secure settings for the current kind of roaming. On CDMA it
     * sets to 1 only the domestic or international key that matches the present roaming state. On
     * GSM or SIP it sets data_national_roaming_mode to 2 only while the service state reports
     * roaming. Any other phone type throws IllegalStateException. The positive button calls it
     * before TelephonyManager.setDataRoamingEnabled(true).
     */
    private void setCdmaGsmDataRoamingEnabled(){
        Phone phone = PhoneFactory.getDefaultPhone();
        int phoneType = phone.getPhoneType();
        if(phoneType == TelephonyManager.PHONE_TYPE_CDMA){
            if (phone.getServiceState().getDataRoamingType() == ServiceState.ROAMING_TYPE_DOMESTIC){
                Settings.Secure.putInt(
                        getContentResolver(),
                        "roam_setting_data_domestic",
                        1);
            } else if (phone.getServiceState().getDataRoamingType() == ServiceState.ROAMING_TYPE_INTERNATIONAL){
                Settings.Secure.putInt(
                        getContentResolver(),
                        "roam_setting_data_international",
                        1);
            }
        } 
        else if(phoneType == TelephonyManager.PHONE_TYPE_GSM || phoneType == TelephonyManager.PHONE_TYPE_SIP) {
            if (phone.getServiceState().getRoaming()){
                Settings.Secure.putInt(
                        getContentResolver(),
                        "data_national_roaming_mode",
                        2);
            }
        }
        else {
            throw new IllegalStateException("Unexpected phone type: " + phoneType);
        }
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Removing the dialog from the managed set means the next showDialog with this id calls
        // onCreateDialog again. The text and buttons then follow the current static extras instead
        // of a cached dialog.
        removeDialog(id);
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        String description   = null;
        String title         = null;
        String checkMsgTitle = null;
        int btnPositiveText = 0;
        int btnNegativeText = 0;
        boolean addNegativeButton = false;
        boolean addCheckBox = false;
        // hasCheckBox decides whether the checkbox row is shown and whether the positive button
        // changes any settings. It takes addCheckBox's value at this point, before the switch
        // runs.
        final boolean hasCheckBox = addCheckBox;
        // Read from the ro.product.model system property and used only to pick the flight-mode
        // text. It falls back to "Unknown" when the property is missing.
        String mProduct = SystemProperties.get("ro.product.model", "Unknown");
        
        LayoutInflater factory = LayoutInflater.from(this);
        final View popupEntryView = factory.inflate(R.layout.no_network, null);
        
        // Defaults shared by most cases; cases 4, 6 and 7 override some of them.
        title = getResources().getString(R.string.no_network_connection);
        btnPositiveText = R.string.btn_text_yes;
        btnNegativeText = R.string.btn_text_later;
        
        switch (id) {
            case 0:
                //Flight Mode
        	    if (mProduct.equals("GT-I9268")) {
                    // For the model matched here the without-Wi-Fi text is shown, whatever
                    // mobileDataNetworkOnly says.
                    description = getResources()
                    .getString(R.string.network_err_flight_mode_on_without_Wifi);
        	    }
        	    else if(mobileDataNetworkOnly){
	                description = getResources()
	                        .getString(R.string.network_err_flight_mode_on_without_Wifi);
          	    }
                else{
                    description = getResources()
                                  .getString(R.string.network_err_flight_mode_on);
                }
                
                addCheckBox = false;
                checkMsgTitle = getResources().getString(R.string.disable_flight_mode);
                break;
            case 1:
                //Data Disabled
                if(mobileDataNetworkOnly)
                {
	                description = getResources()
                    .getString(R.string.network_err_mobile_data_off_without_Wifi);
                }
                else {
	                description = getResources()
	                .getString(R.string.network_err_mobile_data_off);
                }
                
                addCheckBox = false;
                checkMsgTitle = getResources()
                			   .getString(R.string.network_err_enable_mobile_data);
                break;
            case 2:
                //Data Roaming Disabled
                if(mobileDataNetworkOnly) {
	                description = getResources()
                    .getString(R.string.network_err_data_roaming_off_without_Wifi);
                }
                else {
	                description = getResources()
	                .getString(R.string.network_err_data_roaming_off);
                }
                
                addCheckBox = false;
                checkMsgTitle = getResources().getString(R.string.enable_data_roaming);
                break;
            case 3:
                //Data usage limit reached
                boolean exceed = false;
                INetworkPolicyManager mPolicyMgr = INetworkPolicyManager.Stub
                        .asInterface(ServiceManager.getService(Context.NETWORK_POLICY_SERVICE));
                TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
                String subscriberId = telephony.getSubscriberId();
                
                // Without a subscriber id no policy can match, so the popup only logs and
                // finishes.
                if (!TextUtils.isEmpty(subscriberId)) {
                    NetworkPolicy[] policies = null;
                    try {
                        // A RemoteException leaves policies null, which the next check treats as
                        // having no policies.
                        policies = mPolicyMgr.getNetworkPolicies(getOpPackageName());
                    } catch (RemoteException e1) {
                        e1.printStackTrace();
                    }
                    if(policies !=null){
                        for ( NetworkPolicy policy : policies) {
                            if (subscriberId.equals(policy.template.getSubscriberId())
                                    && policy.template.getMatchRule() ==  NetworkTemplate.MATCH_MOBILE ) {
                                exceed = true;
                            }
                        }
                    }
                    if (exceed) {
                        //Start the network over limit activity
                        Intent i = new Intent();
                        // Hands off to the system UI over-limit screen and passes it a mobile-all
                        // template for this subscriber as an extra.
                        i.setComponent(new ComponentName("com.android.systemui", "com.android.systemui.net.NetworkOverLimitActivity"));
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mTemplate = NetworkTemplate.buildTemplateMobileAll(subscriberId);
                        i.putExtra("android.net.NETWORK_TEMPLATE", mTemplate);
                        startActivity(i);
                        Log.d("PopupuiReceiver", "Data Connection Fail -> start NetworkOverLimitActivity");
                    }
                    else {
                        Log.d("PopupuiReceiver", "Data Connection Fail -> hasPolicy false");
                    }
                }
                else {
                    Log.d("PopupuiReceiver", "Data Connection Fail -> subscriberID is null");
                }
                // Type 3 never builds a dialog: returning null makes showDialog show nothing.
                // finish() closes this activity whether or not the hand-off happened.
                finish();
                return null;
            case 4:
                //No Signal
                TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                // Both the ABSENT and UNKNOWN SIM states get the no-SIM text; any other state,
                // such as READY, gets the plain no-signal text.
                if (tm.getSimState() != TelephonyManager.SIM_STATE_ABSENT
                        && tm.getSimState() != TelephonyManager.SIM_STATE_UNKNOWN) {
                    description = getResources()
                            .getString(R.string.network_err_no_signal);
                }
                else {
                    description = getResources()
                            .getString(R.string.network_err_no_signal_no_sim);
                }
                
                // Example: with mobileDataNetworkOnly true the dialog has a single Yes button;
                // with it false it has Retry plus a Later negative button.
                if(mobileDataNetworkOnly){
                    btnPositiveText = R.string.btn_text_yes;
                }
                else{
                    btnPositiveText = R.string.btn_text_retry;
                }
                
                addCheckBox = false;
                
                if(mobileDataNetworkOnly){
                    addNegativeButton = false;
                }
                else{
                    addNegativeButton = true;
                }
                break;
            // Cases 5 to 7 keep the default button labels and add no negative button, so besides
            // Back the positive button is the only way out.
            case 5:
                description = getResources()
                .getString(R.string.network_err_no_signal);
                addCheckBox = false;
                break;
            case 6:
                title = getResources().getString(R.string.mobile_data_off_title_boot_VZW);
                description = getResources()
                .getString(R.string.network_err_mobile_data_off_boot_VZW);
                addCheckBox = false;
                break;
            case 7:
                title = getResources().getString(R.string.network_err_during_call);
                description = getResources().getString(R.string.network_err_during_call_description);
                addCheckBox = false;
                break;
            default:
                Log.d("PopupuiReceiver", "Data Connection Fail : invalid value");
                finish();
                return null;
        }
        
        TextView msg = (TextView)popupEntryView.findViewById(R.id.noti_text);
        msg.setText(description);
        
        final CheckBox checkBox = (CheckBox)popupEntryView.findViewById(R.id.skip);
        final TextView addMsg =(TextView)popupEntryView.findViewById(R.id.add_text);
        checkBox.setText(checkMsgTitle);
        
        // Only ids 1 and 2 have the extra notice about charges or roaming, and it is visible only
        // while the box is checked.
        if(id == 2){
            addMsg.setText(getResources().getString(R.string.allow_data_roaming));
        }
        else if(id == 1){
            addMsg.setText(getResources().getString(R.string.network_err_enable_mobile_data_will_incur_charges));
        }
        
        if(isChecked){
            checkBox.setChecked(true);
            if(id==2 || id==1){
            	addMsg.setVisibility(View.VISIBLE);
            } else {
            	addMsg.setVisibility(View.GONE);
            }
        }
        else{
            checkBox.setChecked(false);
            addMsg.setVisibility(View.GONE);
        }
        
        // On every click this copies the box state into the static isChecked, and for ids 1 and 2
        // it shows or hides the notice to match.
        View.OnClickListener onCheckClick = new View.OnClickListener(){
            public void onClick(View v) {
                if ( checkBox.isChecked() ) {
                    // update the check state info whenever checkbox is clicked.
                    isChecked = true;
                    if(id==2 || id==1)
                        addMsg.setVisibility(View.VISIBLE);
                }
                else {
                    isChecked = false;
                    if(id==2 || id==1)
                        addMsg.setVisibility(View.GONE);
                }
            }
        };
 
        checkBox.setOnClickListener(onCheckClick);
        addCheckBox = hasCheckBox;
        // When no checkbox is wanted its parent row is hidden as well, so the layout keeps no
        // empty row.
        if(addCheckBox==false) {
            checkBox.setVisibility(View.GONE);
            ((View)checkBox.getParent()).setVisibility(View.GONE);
        }
        else{
            ((View)checkBox.getParent()).setVisibility(View.VISIBLE);
            checkBox.setVisibility(View.VISIBLE);
        }
        
        EnterpriseDeviceManager mEDM;
         
        mEDM = (EnterpriseDeviceManager) getSystemService(EnterpriseDeviceManager.ENTERPRISE_POLICY_SERVICE);
        if (mEDM != null) {
        	// When the enterprise roaming policy disallows roaming data, the checkbox is disabled
        	// and the user cannot tick it even while it is shown.
        	checkBox.setEnabled(mEDM.getRoamingPolicy().isRoamingDataEnabled());     
        }
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(title)
                .setView(popupEntryView)
                .setCancelable(false)
                .setPositiveButton(btnPositiveText, new DialogInterface.OnClickListener() {
                         public void onClick(DialogInterface dialog, int whichButton) {
                        	 // For the no-signal dialog the answer always counts as accepted, so
                        	 // retVal below is true.
                        	 if(id == 4){
                        		 isChecked = true;
                        	 }
                        	 if(hasCheckBox == true){
                            // Acts on popupType, the static copy of the extra, not on id. Type 0
                            // turns airplane mode off and broadcasts the change, type 2 enables
                            // data roaming through setCdmaGsmDataRoamingEnabled and
                            // TelephonyManager, and type 1 enables mobile data.
                            if ( isChecked == true ) {
                                // Perform desired action if checkbox is checked.
                                if(popupType==0){
                                    Log.d("PopupuiReceiver", "Data Connection Fail -> Disable Flight mode");
                                    
                        			boolean enabled = false;
                        	   		Settings.Global.putInt(getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, enabled ? 1 : 0);
                        	   		Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
                        	   		intent.addFlags(Intent.FLAG_RECEIVER_REPLACE_PENDING);
                        	   		intent.putExtra("state", enabled);
                        	   		sendBroadcast(intent);
                                }
                                else if(popupType==2){
                                    Log.d("PopupuiReceiver", "Data Connection Fail -> Enable data roaming");

                                    TelephonyManager  tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
                                    
                                    setCdmaGsmDataRoamingEnabled();
                                    tm.setDataRoamingEnabled(true);  
                                }
                                else if(popupType==1){
                                	Log.d("PopupuiReceiver", "Data Connection Fail -> Enable mobile data");
                                    
                                	TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
                                	tm.setDataEnabled(true);
                                }
                                  
                            } 
                          }
                            Log.d("PopupuiReceiver", "Data Connection Fail : isChecked " + isChecked);
                            
                            // The result reuses the launching intent with retVal added, so the
                            // caller gets its own extras back with the answer. isChecked is
                            // cleared only after its value has been stored.
                            Intent resultIntent = getIntent();
                            resultIntent.putExtra("retVal", isChecked);
                	           	setResult(RESULT_OK, resultIntent);
                	           	isChecked = false;
                	            finish();
                         }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                    	isChecked = false;
                        finish();
                    }
                });
        
        // Only case 4 with mobileDataNetworkOnly false sets this flag, so every other dialog has
        // no negative button.
        if(addNegativeButton == true){
            builder.setNegativeButton(btnNegativeText, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                	isChecked = false;
                    finish();
                }
            });
        }
        // The dialog is not cancelable, so Back is handled here. On key down it clears isChecked,
        // finishes, and returns true to consume the event; key up and all other keys pass through.
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialog, int keyCode,
                    KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK
                        && event.getAction() == KeyEvent.ACTION_DOWN) {
                	isChecked = false;
                    finish();
                    return true;
                }
                return false;
            }
        });
        dlg = builder.create();
        return dlg;
    }
    
    @Override
    public void onDismiss(DialogInterface dialog) {
    	// Clears the shared flag whenever this listener is called.
    	isChecked = false;
    }
}
