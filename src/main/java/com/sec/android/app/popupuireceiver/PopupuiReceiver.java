/*
 * Turns system broadcasts into popups, toasts and notifications. onReceive dispatches on the
 * action string. Time-zone and MCC events compare the newest mobile country code with the last one
 * stored in SharedPreferences to decide whether popupNITZ is shown, and NITZ time events send a
 * sticky exit broadcast. The other actions launch popupAudio, BatteryCover or popupNetworkError,
 * or post and cancel ongoing notifications. Every branch except the battery-cover and dock code
 * swallows exceptions, so a failure there only skips that action.
 */
package com.sec.android.app.popupuireceiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.SystemProperties;
import android.util.Log;
import android.widget.Toast;

import com.sec.android.app.CscFeature;

public class PopupuiReceiver extends BroadcastReceiver {

    /**
     * Static, so one toast reference survives across receiver instances in the process; the
     * sound-off and ear-protect branches share it so their toasts do not stack.
     */
    private static Toast  mToast = null;

    /**
     * A receiver context has no task of its own, so starting an activity from it needs
     * FLAG_ACTIVITY_NEW_TASK.
     */
    void showNITZpopup(Context context) {
        Intent puintent;
        Log.d("PopupuiReceiver", "showNITZpopup()");
        puintent = new Intent(context, popupNITZ.class);
        puintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(puintent);
    }

    /**
     * Passes the HDMI state and channel count to popupAudio as the AudioState and Audiochannels
     * extras.
     */
    void showAudiopopup(Context context, int state, int nAudiochannels) {

        Intent puintent = new Intent(context, popupAudio.class);
        puintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        puintent.putExtra("AudioState", state);
        puintent.putExtra("Audiochannels", nAudiochannels);
        context.startActivity(puintent);
    }

    /**
     * Used both as the SharedPreferences file name and as the key inside that file; the stored
     * value is the last MCC, and -111 means none.
     */
    private String MCCkey = "mccstrcmp";
    /**
     * Overwritten from preferences before every read, so the initial value is never used in a
     * comparison.
     */
    private String prevMCCvalue = "0";

    @Override
    public void onReceive(final Context context, Intent intent) {
        Log.d("PopupuiReceiver", "onReceive() getAction : " + intent.getAction());
        // A null context returns at once; otherwise the theme is set before any toast is built
        // from this context.
        if (context != null) {
            context.setTheme(R.style.ShortcutToast);
        } else {
            Log.e("PopupuiReceiver", "onReceive(): context is null");
            return;
        }

        if (intent.getAction().equals("android.intent.action.NETWORK_SET_TIMEZONE")) {
            try {
                // Example: a stored 450 and an operator code 45005 give 450, which is equal, so
                // nothing changes. An operator code 31026 gives 310, so the stored MCC is reset to
                // -111, and the next MCC_SET_TIME with 450 will show the popup again.
                SharedPreferences prefs = context.getSharedPreferences(MCCkey, Context.MODE_PRIVATE);
                prevMCCvalue = prefs.getString(MCCkey, "-111");
                Log.d("PopupuiReceiver", "NETWORK_SET_TIME prevMCCvalue : " + prevMCCvalue);

                String operatorMCC = null;
                if (SystemProperties.get("gsm.operator.numeric") != null)
                {
                    // A code shorter than three characters makes substring throw; the empty catch
                    // below absorbs this, and the comparison is skipped.
                    operatorMCC = SystemProperties.get("gsm.operator.numeric").substring(0, 3);
                    Log.d("PopupuiReceiver", "gsm.operator.numeric : " + operatorMCC);
                } else {
                    operatorMCC = "-111";
                    Log.d("PopupuiReceiver", "gsm.operator.numeric is null : " + operatorMCC);
                }

                if (prevMCCvalue.equals(operatorMCC)) {
                    Log.d("PopupuiReceiver", "SAME to prevMCCvalue : " + MCCkey); //do not display
               } else if (!prevMCCvalue.equals(operatorMCC)) {
                    // Clears any sticky forexit.action.NITZPOPUP left by an earlier NITZ_SET_TIME,
                    // so receivers registered afterwards no longer get it.
                    context.removeStickyBroadcast(new Intent("forexit.action.NITZPOPUP"));
                    SharedPreferences prefsSave = context.getSharedPreferences(MCCkey, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefsSave.edit();
                    editor.putString(MCCkey, "-111");
                    editor.commit();
                    Log.d("PopupuiReceiver", "MCC init : " + MCCkey);
                }
            } catch(Exception e) {}
        }
        else if (intent.getAction().equals("android.intent.action.MCC_SET_TIME")) {
            try {
                String currentMCCvalue = null;
                // Removes the sticky copy of this broadcast so it is not redelivered to later
                // registrants.
                context.removeStickyBroadcast(new Intent("android.intent.action.MCC_SET_TIME"));
                SharedPreferences prefs = context.getSharedPreferences(MCCkey, Context.MODE_PRIVATE);

                prevMCCvalue = prefs.getString(MCCkey, "-111");
                Log.d("PopupuiReceiver", "ACTION_MCC_SET_TIME prevMCCvalue" + prevMCCvalue);
                /* read MCC value */
                currentMCCvalue = intent.getStringExtra("MCC");
                Log.d("PopupuiReceiver", "ACTION_MCC_SET_TIME read MCC = " + currentMCCvalue);

                // Example: a stored -111 and an extra of 450 differ, so 450 is saved and the popup
                // is shown; a repeated 450 is equal and shows nothing. A missing MCC extra never
                // equals the stored string, so it counts as a change.
                if (prevMCCvalue.equals(currentMCCvalue)) {
                    Log.d("PopupuiReceiver", "SAME to prevMCCvalue : do not display");
                } else if (!prevMCCvalue.equals(currentMCCvalue)) {
                    /* Display Popup */
                    context.removeStickyBroadcast(new Intent("forexit.action.NITZPOPUP"));
                    SharedPreferences prefsSave = context.getSharedPreferences(MCCkey, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefsSave.edit();
                    editor.putString(MCCkey, currentMCCvalue);
                    editor.commit();
                    // The popup is skipped when the CSC flag disables the manual-time guide, but
                    // the new MCC has already been stored.
                    if (!CscFeature.getInstance().getEnableStatus("CscFeature_Common_DisableManualTimeGuidePopup")){
                        showNITZpopup(context);
                    }
                }
            } catch (Exception e) {}
        } else if (intent.getAction().equals("android.intent.action.NITZ_SET_TIME")) {
            // forexit popup
            try {
                Log.d("PopupuiReceiver", "sendStickyBroadcast QUIT_NITZ_ACTION");
                // Sticky, so the close signal stays available to receivers that register later,
                // until the next MCC or time-zone change removes it.
                context.sendStickyBroadcast(new Intent("forexit.action.NITZPOPUP"));
                context.removeStickyBroadcast(new Intent("android.intent.action.NITZ_SET_TIME"));
            } catch (Exception e) {}
        } else if (intent.getAction().equals("android.intent.action.SOUND_OFF_TOAST")) {
            try {
                // A new toast is made only when none exists or the last toast's view is no longer
                // on screen, so repeats are dropped while one is showing. A previous toast with no
                // view also blocks new ones.
                if (mToast == null
                        || (mToast.getView() != null && !mToast.getView().isShown())) {
                    mToast = Toast.makeText(context, R.string.sound_off_toast,
                            Toast.LENGTH_SHORT);
                    mToast.show();
                }
            } catch (Exception e) {}
        } else if (intent.getAction().equals("android.intent.action.EAR_PROTECT_TOAST")) {
            try {
                if (mToast == null
                        || (mToast.getView() != null && !mToast.getView().isShown())) {
                    // Same rule as the sound-off toast, but with the long duration.
                    mToast = Toast.makeText(context, R.string.ear_protect_toast,
                            Toast.LENGTH_LONG);
                    mToast.show();
                }
            } catch (Exception e) {}
        } else if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            // Only where allow_data_limit_vzw_enable is true, and only when mobile data is off,
            // popupNetworkError is opened with error type 6, limited to mobile data.
            if (context.getResources().getBoolean(R.bool.allow_data_limit_vzw_enable)) {
                try {
                    ConnectivityManager conMger = 
                        (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

                    if(conMger != null) {
                        if(!conMger.getMobileDataEnabled()) {
                            Intent permitIntent = new Intent();
                            permitIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            permitIntent.setClassName("com.sec.android.app.popupuireceiver",
                                "com.sec.android.app.popupuireceiver.popupNetworkError");
                            permitIntent.putExtra("network_err_type", 6);
                            permitIntent.putExtra("mobile_data_only", true);
                            context.startActivity(permitIntent);
                        }
                    } else {
                        Log.d("PopupuiReceiver", "ConnectivityManager is null");
                    }
                } catch(Exception e) {}
            }
            if (context.getResources().getBoolean(R.bool.display_battery_cover_popup)) 
            {
                 String setupwizardValue = SystemProperties.get("persist.sys.setupwizard");
                 // After boot the popup appears only if setup has already finished; otherwise the
                 // SETUPWIZARD_COMPLETE branch below shows it when setup ends.
                 if(setupwizardValue.equals("FINISH")) //only when the setup wizard is already done
                 {
                     Intent intentCoverPopup = new Intent(context, BatteryCover.class);
                     intentCoverPopup.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                     context.startActivity(intentCoverPopup);
                 }
            }
        } else if (intent.getAction().equals("com.sec.android.app.secsetupwizard.SETUPWIZARD_COMPLETE")) {
            if (context.getResources().getBoolean(R.bool.display_battery_cover_popup)) {
                Intent intentCoverPopup = new Intent(context, BatteryCover.class);
                intentCoverPopup.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intentCoverPopup);
            }
        } else if (intent.getAction().equals("android.intent.action.ACTION_HDMI_AUDIO_CH_POPUP")) {
            try {
                int state = intent.getIntExtra("state", 0);
                int channel = intent.getIntExtra("channels", 0);
                Log.v("PopupuiReceiver", "Broadcast Receiver: Got ACTION_HDMI_AUDIO, state = "+state+"channels = "+channel);
                // State 0 opens no popup; any other state is forwarded, with the channel count,
                // unchanged.
                if (state != 0) {
                    /* Display Popup */
                    showAudiopopup(context, state, channel);
                }
            } catch (Exception e) {
            }
        } else if (intent.getAction().equals("com.sec.android.contextaware.HEADSET_PLUG")) {
            try {
                // Only a state extra of exactly 1 counts as connected; a missing extra defaults to
                // 0 and cancels the notification.
                boolean connected = (intent.getIntExtra("state", 0) == 1);

                final NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                if (connected) {
                    Notification mEarphoneNotification = new Notification(R.drawable.stat_sys_earphone, context.getResources().getString(R.string.contextualpage_noti_earphone_title), System.currentTimeMillis());
                    mEarphoneNotification.setLatestEventInfo(context, context.getResources().getString(R.string.contextualpage_noti_earphone_title), null, null);
                    mEarphoneNotification.flags |= Notification.FLAG_ONGOING_EVENT;
                    // The drawable id doubles as the notification id, so the cancel call below
                    // removes exactly this ongoing notification.
                    nm.notify(R.drawable.stat_sys_earphone, mEarphoneNotification);
                } else {
                    nm.cancel(R.drawable.stat_sys_earphone);
                }
            } catch (Exception e) {
            }
        } else if (intent.getAction().equals("android.intent.action.DOCK_EVENT")) {
            final NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // A missing dock extra defaults to undocked, which falls to the default case and
            // cancels the dock notification.
            int state = intent.getIntExtra(Intent.EXTRA_DOCK_STATE, Intent.EXTRA_DOCK_STATE_UNDOCKED);

            boolean connected = false;
            switch (state) {
                case Intent.EXTRA_DOCK_STATE_DESK:
                case Intent.EXTRA_DOCK_STATE_LE_DESK:
                case Intent.EXTRA_DOCK_STATE_HE_DESK:
                // The three desk states and state 7 show the notification; every other state, car
                // dock included, clears it.
                case 7:
                    connected = true;
                    break;
                default:
                    connected = false;
            }
            if (connected){
                Notification mDockNotification = new Notification(R.drawable.stat_notify_desk_cradle, context.getResources().getString(R.string.contextualpage_noti_dock_title), System.currentTimeMillis());
                mDockNotification.setLatestEventInfo(context, context.getResources().getString(R.string.contextualpage_noti_dock_title), null, null);
                mDockNotification.flags |= Notification.FLAG_ONGOING_EVENT;
                nm.notify(R.drawable.stat_notify_desk_cradle, mDockNotification);
            }
            else {
                nm.cancel(R.drawable.stat_notify_desk_cradle);
            }

        }
    }
}
