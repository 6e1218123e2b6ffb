/*
 * Asks the user how HDMI audio should be output, then reports the HDMI device's connection state
 * and format to AudioManager. onCreateDialog sets the state to 1 and the channels to 2, the list
 * choice changes the channel count, and onPause builds a descriptor from these fields for
 * setWiredDeviceConnectionState. A receiver active between onResume and onPause closes the
 * activity when HDMI reports state 0. A checked box stores the choice in the hdmi_audio_output
 * setting, and any stored value makes later launches finish and report that choice.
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
import android.media.AudioManager;
import android.media.AudioSystem;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;

public class popupAudio extends Activity {
    /**
     * The connection state passed to AudioManager in onPause; it is set to 1 when the dialog is
     * built and to the broadcast state by the receiver.
     */
    private int nAudiostate;
    /**
     * 2 for the first list item and 32 for the second; any value other than 2 forces the format to
     * 16 in onPause.
     */
    private int nAudiochannels;
    private int nAudioFormat;
    private int nAudioSampleRate;
    CheckBox checkboxAgain;
    private AudioManager mAudioManager;

    /**
     * nAudiostate is updated before finish(), so the onPause that follows reports the
     * disconnection.
     */
    BroadcastReceiver mHdmiAudioReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("android.intent.action.ACTION_HDMI_AUDIO_CH_POPUP")) {
                nAudiostate = intent.getIntExtra("state", 0);
                Log.d("PopupAudio", "Audio Receiver onReceive() getAction : " + intent.getAction());
                if (nAudiostate == 0)
                    finish();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.audioalert);

        // -1 means no choice is stored; 0 or 1 means one was saved with the checkbox.
        int nAudioOutput = Settings.System.getInt(getContentResolver(), "hdmi_audio_output", -1);
        mAudioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        Log.d("PopupAudio", "System.getInt(hdmi_audio_output) = " + nAudioOutput);
        Intent intentParent = getIntent();
        // The format defaults to 16 and the sample rate to 48000 when the launcher supplies no
        // extras.
        nAudioFormat = intentParent.getIntExtra("AudioFormat", 16);
        nAudioSampleRate = intentParent.getIntExtra("AudioSampleRate", 48000); //default value 48k
        Log.d("PopupAudio", "onCreate  state : " + nAudiostate + "  channels : " + nAudiochannels +  " nAudioFormat:" + nAudioFormat + " nAudioSampleRate:" +  nAudioSampleRate);

        // finish() does not return from onCreate, so the dialog is still requested; the activity
        // then closes, and onPause reports the state set in onCreateDialog with the stored choice.
        if (nAudioOutput != -1)
            finish();
        showDialog(2);
        if (nAudioOutput == 1)
            nAudiochannels = 32;
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        removeDialog(2);
    }
    @Override
    public void onResume(){
        super.onResume();
        IntentFilter intentfilter = new IntentFilter();
        intentfilter.addAction("android.intent.action.ACTION_HDMI_AUDIO_CH_POPUP");
        // Registered here and unregistered in onPause, so the receiver is active only while the
        // activity is in the foreground.
        registerReceiver(mHdmiAudioReceiver, intentfilter);
    }
    @Override
    public void onPause(){
        super.onPause();
        Log.d("PopupAudio", "sendBroadcast : ACTION_HDMI_AUDIO  state : " + nAudiostate + "  channels : " + nAudiochannels +  " nAudioFormat:" + nAudioFormat + " nAudioSampleRate:" +  nAudioSampleRate);
        if (nAudiochannels != 2){
            nAudioFormat = 16; 
        }
        // Example: channels 2, format 16 and rate 48000 give hdmi;2;16;48000. The second list item
        // gives channels 32, and with the format forced to 16 the result is hdmi;32;16;48000.
        String deviceName = "hdmi" + ";" + nAudiochannels + ";" + nAudioFormat + ";" + nAudioSampleRate; 
        // Runs on every pause, not only after Done, so leaving the activity any way still reports
        // the current state and channels.
        mAudioManager.setWiredDeviceConnectionState(AudioSystem.DEVICE_OUT_AUX_DIGITAL, nAudiostate, "", deviceName);
        unregisterReceiver(mHdmiAudioReceiver);
    }
    @Override
    protected Dialog onCreateDialog(int id) {
        int nAudioOutputSelect = 0;
        nAudiostate = 1;
        nAudiochannels = 2;
        LayoutInflater factory = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View dialogView = factory.inflate(R.layout.do_not_show_checkbox, null);
        checkboxAgain = (CheckBox) dialogView.findViewById(R.id.skip);
        checkboxAgain.setChecked(false); //default skip value is false.

        return new AlertDialog.Builder(this)
            .setTitle(R.string.popup_name)
            .setCancelable(true)
            .setView(dialogView)
            .setSingleChoiceItems(R.array.soundoption, nAudioOutputSelect, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichCheck) {
                    switch (whichCheck) {
                    case 0:
                        nAudiochannels = 2;
                        break;
                    case 1:
                        nAudiochannels = 32;
                        break;
                    }
                }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener(){
                @Override
                public void onCancel(DialogInterface dialog){
                    finish();
                }
            })
            .setPositiveButton(R.string.btn_text_Done, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    /* User clicked OK so do some stuff */
                    if (checkboxAgain.isChecked()) {
                        if(nAudiochannels == 2) {
                            Settings.System.putInt(getContentResolver(), "hdmi_audio_output", 0);
                            Log.d("PopupAudio", "System.putInt(hdmi_audio_output) = 0");
                        }
                        if(nAudiochannels == 32) {
			    Settings.System.putInt(getContentResolver(), "hdmi_audio_output", 1);
                            Log.d("PopupAudio", "System.putInt(hdmi_audio_output) = 1");
                        }
                    }
                    finish();
                }

            }).create();
    }
}
