/*
 * Exercises the broadcast receiver through the manifest: each test sends a broadcast from the
 * application and idles the main looper so the receiver runs. It then checks the stored MCC
 * preference, started activities, toasts, posted notifications and sticky broadcasts. System
 * properties, telephony state, a feature file and resource qualifiers are set before sending to
 * select the branch under test.
 */
package com.sec.android.app.popupuireceiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PopupuiReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);

    private void send(Intent intent) {
        app.sendBroadcast(intent);
        // Idling runs the receiver and any work it posts before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void send(String action) {
        send(new Intent(action));
    }

    private void sendMcc(String mcc) {
        send(new Intent("android.intent.action.MCC_SET_TIME").putExtra("MCC", mcc));
    }

    private String storedMcc() {
        // "-111" is what this returns when nothing is stored, and it is also the value tests
        // expect after a reset.
        return app.getSharedPreferences("mccstrcmp", 0).getString("mccstrcmp", "-111");
    }

    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    private void timeZoneFrom(String operator) {
        // The time zone broadcast is sent after the operator property is overridden, so the
        // receiver sees the new value.
        ShadowSystemProperties.override("gsm.operator.numeric", operator);
        send("android.intent.action.NETWORK_SET_TIMEZONE");
    }

    @Test
    public void timeZoneChangeResetsStoredMccOnlyForAnotherCountry() {
        // After storing "450", operators "45005" and "45" both leave it unchanged, while "31026"
        // resets it to "-111".
        sendMcc("450");
        timeZoneFrom("45005");
        assertEquals("450", storedMcc());
        timeZoneFrom("45");
        assertEquals("450", storedMcc());
        timeZoneFrom("31026");
        assertEquals("-111", storedMcc());
    }

    @Test
    public void newMccIsStoredAndOpensNitzPopupOnce() {
        // A second broadcast with the same MCC must start nothing.
        sendMcc("450");
        assertEquals("450", storedMcc());
        assertEquals(popupNITZ.class.getName(), nextStarted().getComponent().getClassName());
        sendMcc("450");
        assertNull(nextStarted());
    }

    @Test
    public void cscFeatureKeepsNitzPopupClosed() throws Exception {
        // The property points at a temporary feature file that sets the manual time popup flag.
        // The finally block clears the property and deletes the file even if sending throws. The
        // MCC is still stored, but no popup starts.
        File config = File.createTempFile("csc", ".txt");
        Files.writeString(config.toPath(), "CscFeature_Common_DisableManualTimeGuidePopup=TRUE\n");
        System.setProperty("csc.features", config.getPath());
        try {
            sendMcc("310");
        } finally {
            System.clearProperty("csc.features");
            config.delete();
        }
        assertEquals("310", storedMcc());
        assertNull(nextStarted());
    }

    @Test
    public void nitzTimeSendsStickyExitThatClosesNitzPopup() {
        // The popup is set up before the broadcast. NITZ_SET_TIME must leave a sticky exit intent
        // and make the open popup finish.
        popupNITZ popup = Robolectric.buildActivity(popupNITZ.class).setup().get();
        send("android.intent.action.NITZ_SET_TIME");
        assertNotNull(app.registerReceiver(null, new IntentFilter("forexit.action.NITZPOPUP")));
        assertTrue(popup.isFinishing());
    }

    @Test
    public void toastsDoNotStackWhileOneShows() {
        send("android.intent.action.SOUND_OFF_TOAST");
        Toast shown = ShadowToast.getLatestToast();
        assertEquals(app.getString(R.string.sound_off_toast), ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_SHORT, shown.getDuration());
        // Robolectric's toast has no view: give it one on the screen, as a device's has.
        View view = new TextView(app);
        shown.setView(view);
        WindowManager windows = app.getSystemService(WindowManager.class);
        windows.addView(view, new WindowManager.LayoutParams());
        send("android.intent.action.SOUND_OFF_TOAST");
        send("android.intent.action.EAR_PROTECT_TOAST");
        assertEquals(1, ShadowToast.shownToastCount());
        windows.removeView(view);
        send("android.intent.action.EAR_PROTECT_TOAST");
        assertEquals(app.getString(R.string.ear_protect_toast), ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
    }

    private void mobileData(boolean on) {
        TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
        // Maps the default data subscription to this same manager, so setDataEnabled applies to
        // the one the data check resolves to.
        shadowOf(telephony).setTelephonyManagerForSubscriptionId(SubscriptionManager.getDefaultDataSubscriptionId(), telephony);
        shadowOf(telephony).setDataEnabled(on);
    }

    @Test
    @Config(qualifiers = "mcc311-mnc480")
    public void bootWithDataOffOpensNetworkErrorAndBatteryCover() {
        mobileData(false);
        ShadowSystemProperties.override("persist.sys.setupwizard", "FINISH");
        send(Intent.ACTION_BOOT_COMPLETED);
        assertEquals(BatteryCover.class.getName(), nextStarted().getComponent().getClassName());
        Intent error = nextStarted();
        assertEquals(popupNetworkError.class.getName(), error.getComponent().getClassName());
        assertEquals(6, error.getIntExtra("network_err_type", -1));
        assertTrue(error.getBooleanExtra("mobile_data_only", false));
    }

    @Test
    public void bootOpensNothingOutsideThatCarrierWithDataOnOrBeforeSetupEnds() {
        // Boot starts nothing under the default qualifiers with data off. It also starts nothing
        // under the given qualifiers with data on. The setup wizard property is never set in this
        // test.
        mobileData(false);
        send(Intent.ACTION_BOOT_COMPLETED);
        assertNull(nextStarted());
        RuntimeEnvironment.setQualifiers("mcc311-mnc480");
        mobileData(true);
        send(Intent.ACTION_BOOT_COMPLETED);
        assertNull(nextStarted());
    }

    @Test
    public void setupWizardCompleteOpensBatteryCover() {
        send("com.sec.android.app.secsetupwizard.SETUPWIZARD_COMPLETE");
        assertEquals(BatteryCover.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void hdmiAudioOpensPopupUnlessStateIsZero() {
        // State 1 opens the audio popup with state and channels copied into AudioState and
        // Audiochannels. State 0 starts nothing.
        send(new Intent("android.intent.action.ACTION_HDMI_AUDIO_CH_POPUP").putExtra("state", 1).putExtra("channels", 6));
        Intent audio = nextStarted();
        assertEquals(popupAudio.class.getName(), audio.getComponent().getClassName());
        assertEquals(1, audio.getIntExtra("AudioState", -1));
        assertEquals(6, audio.getIntExtra("Audiochannels", -1));
        send(new Intent("android.intent.action.ACTION_HDMI_AUDIO_CH_POPUP").putExtra("state", 0).putExtra("channels", 6));
        assertNull(nextStarted());
    }

    private Notification posted(int id) {
        // Looks a posted notification up by id; tests pass drawable resource ids as the ids.
        return shadowOf(notifications).getNotification(id);
    }

    @Test
    public void headsetPlugPostsAndCancelsEarphoneNotification() {
        // State 1 posts an ongoing earphone notification, and state 0 cancels it.
        send(new Intent("com.sec.android.contextaware.HEADSET_PLUG").putExtra("state", 1));
        Notification earphone = posted(R.drawable.stat_sys_earphone);
        assertEquals(app.getString(R.string.contextualpage_noti_earphone_title),
                earphone.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertTrue((earphone.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        send(new Intent("com.sec.android.contextaware.HEADSET_PLUG").putExtra("state", 0));
        assertNull(posted(R.drawable.stat_sys_earphone));
    }

    private Intent dock(int state) {
        return new Intent(Intent.ACTION_DOCK_EVENT).putExtra(Intent.EXTRA_DOCK_STATE, state);
    }

    @Test
    public void deskDockPostsDockNotification() {
        send(dock(Intent.EXTRA_DOCK_STATE_DESK));
        Notification desk = posted(R.drawable.stat_notify_desk_cradle);
        assertEquals(app.getString(R.string.contextualpage_noti_dock_title),
                desk.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertTrue((desk.flags & Notification.FLAG_ONGOING_EVENT) != 0);
    }

    @Test
    public void dockStatesThatPostAndThoseThatCancel() {
        // Undocking before each state makes every state post anew rather than keep an earlier
        // notification. Each listed state must post the desk notification. Car dock then cancels
        // it, and so does a dock event with no state extra.
        for (int state : new int[] {Intent.EXTRA_DOCK_STATE_LE_DESK, Intent.EXTRA_DOCK_STATE_HE_DESK, 7}) {
            send(dock(Intent.EXTRA_DOCK_STATE_UNDOCKED));
            send(dock(state));
            assertNotNull("state " + state, posted(R.drawable.stat_notify_desk_cradle));
        }
        send(dock(Intent.EXTRA_DOCK_STATE_CAR));
        assertNull(posted(R.drawable.stat_notify_desk_cradle));
        send(dock(Intent.EXTRA_DOCK_STATE_DESK));
        send(new Intent(Intent.ACTION_DOCK_EVENT));
        assertNull(posted(R.drawable.stat_notify_desk_cradle));
    }
}
