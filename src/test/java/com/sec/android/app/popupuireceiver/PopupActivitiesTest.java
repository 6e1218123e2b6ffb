/*
 * Exercises each popup activity directly: a test builds the activity with Robolectric, reads the
 * latest alert dialog's title, text and buttons, presses one, then checks the effects. These
 * include global and system settings, the MCC preference, toasts, the next started intent, the
 * activity's result and whether it is finishing. Audio tests swap in a proxy audio service from
 * Launch.service that records each report in a static list. Data-limit tests register a proxy
 * network policy service the same way. Because every helper reads the latest dialog, a test that
 * opens several popups always inspects the one opened last.
 */
package com.sec.android.app.popupuireceiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioDeviceAttributes;
import android.media.AudioManager;
import android.media.AudioSystem;
import android.media.IAudioService;
import android.net.INetworkPolicyManager;
import android.net.NetworkPolicy;
import android.net.NetworkTemplate;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PopupActivitiesTest {
    /** What popupAudio reported to the audio service: device, state, name. */
    private static final List<String> reported = new ArrayList<>();

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Sets the intent's class to type, which changes the intent passed in. setup runs create,
     * start and resume, so the popup's dialog shows on return.
     */
    private static <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent.setClass(RuntimeEnvironment.getApplication(), type)).setup();
    }

    private static AlertDialog dialog() {
        // Returns the newest alert dialog of the whole test, including one from a popup opened
        // earlier in it.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String title() {
        // The title is read from the shadow, not from a view.
        return shadowOf(dialog()).getTitle().toString();
    }

    private static String text() {
        // The body text is read from the noti_text view inside the dialog.
        return ((TextView) dialog().findViewById(R.id.noti_text)).getText().toString();
    }

    private static String button(int which) {
        View button = dialog().getButton(which);
        // Returns null for a button that is not visible, which is how tests assert that a dialog
        // has no such button.
        return button.getVisibility() == View.VISIBLE ? ((TextView) button).getText().toString() : null;
    }

    private static void press(int which) {
        dialog().getButton(which).performClick();
        // Idling after the click runs the toasts, starts and finishing it causes before the
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent nextStarted() {
        // Takes one started intent per call; null once none are left.
        return shadowOf(app).getNextStartedActivity();
    }

    private String setting(boolean global, String name) {
        // true reads the global settings table, false the system table.
        return global ? Settings.Global.getString(app.getContentResolver(), name)
                : Settings.System.getString(app.getContentResolver(), name);
    }

    @Test
    public void nitzYesTurnsOffAutomaticTimeAndOpensDateSettings() {
        // On Yes the test expects automatic time and time zone both set to "0", the time zone
        // toast, a start of the date settings screen, and the popup finishing.
        Activity popup = open(popupNITZ.class, new Intent()).get();
        assertEquals(app.getString(R.string.popup_name), title());
        assertEquals(app.getString(R.string.text_discription), text());
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("0", setting(true, Settings.Global.AUTO_TIME));
        assertEquals("0", setting(true, Settings.Global.AUTO_TIME_ZONE));
        assertEquals(app.getString(R.string.timezone_toast), ShadowToast.getTextOfLatestToast());
        assertEquals(Settings.ACTION_DATE_SETTINGS, nextStarted().getAction());
        assertTrue(popup.isFinishing());
    }

    @Test
    public void nitzNoForgetsStoredMcc() {
        // Stores "450" with commit before opening. After No, reading with a null default must give
        // "-111", so the popup must write that value, not merely remove the key.
        app.getSharedPreferences("mccstrcmp", 0).edit().putString("mccstrcmp", "450").commit();
        Activity popup = open(popupNITZ.class, new Intent()).get();
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("-111", app.getSharedPreferences("mccstrcmp", 0).getString("mccstrcmp", null));
        assertTrue(popup.isFinishing());
        // No must start nothing.
        assertNull(nextStarted());
    }

    private static void reportAudio() {
        // The proxy appends "internal type, state, name" for each setWiredDeviceConnectionState
        // call to reported.
        ShadowServiceManager.addBinderService(Context.AUDIO_SERVICE, IAudioService.class,
                Launch.service(IAudioService.class, "setWiredDeviceConnectionState", args -> {
                    AudioDeviceAttributes device = (AudioDeviceAttributes) args[0];
                    return reported.add(device.getInternalType() + " " + args[1] + " " + device.getName());
                }));
        // With the cached service cleared, the next AudioManager lookup finds this proxy.
        ReflectionHelpers.setStaticField(AudioManager.class, "sService", null); // AudioManager keeps the service it found first
        // reported is static and outlives each test instance, so it is emptied here before each
        // audio test.
        reported.clear();
    }

    @Test
    public void audioMultichannelChoiceIsStoredAndReported() {
        reportAudio();
        // The first launch has no stored choice, so its dialog lists the two soundoption entries.
        // Item 1 is chosen, the skip box ticked, then positive pressed.
        ActivityController<popupAudio> popup = open(popupAudio.class, new Intent());
        assertEquals(2, dialog().getListView().getCount());
        assertEquals(app.getResources().getStringArray(R.array.soundoption)[1], dialog().getListView().getItemAtPosition(1));
        dialog().getListView().performItemClick(null, 1, 1);
        dialog().findViewById(R.id.skip).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("1", setting(false, "hdmi_audio_output"));
        assertTrue(popup.get().isFinishing());
        popup.pause();
        // Nothing is reported until pause; the exact name string is compared as written.
        assertEquals(List.of(AudioSystem.DEVICE_OUT_AUX_DIGITAL + " 1 hdmi;32;16;48000"), reported);
        open(popupAudio.class, new Intent()).pause();
        // A second launch after a stored choice reports the same line again on pause, giving two
        // equal entries.
        assertEquals(reported.get(0), reported.get(1)); // the stored choice is reported again
    }

    @Test
    public void audioFirstItemStoresZeroAndAStoredChoiceEndsTheNextLaunch() {
        reportAudio();
        // With no item clicked, positive stores "0", and the report carries a different name than
        // for item 1. The third launch finishes at once because a choice is stored.
        ActivityController<popupAudio> popup = open(popupAudio.class, new Intent());
        dialog().findViewById(R.id.skip).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        popup.pause();
        assertEquals("0", setting(false, "hdmi_audio_output"));
        assertEquals(List.of(AudioSystem.DEVICE_OUT_AUX_DIGITAL + " 1 hdmi;2;16;48000"), reported);
        assertTrue(open(popupAudio.class, new Intent()).get().isFinishing());
    }

    @Test
    public void hdmiOffClosesAudioPopupAndIsReported() {
        reportAudio();
        ActivityController<popupAudio> popup = open(popupAudio.class, new Intent());
        // A state 0 broadcast closes the open popup. Its pause then reports state 0, and the
        // setting stays unwritten, so it reads null.
        app.sendBroadcast(new Intent("android.intent.action.ACTION_HDMI_AUDIO_CH_POPUP").putExtra("state", 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(popup.get().isFinishing());
        popup.pause();
        assertEquals(List.of(AudioSystem.DEVICE_OUT_AUX_DIGITAL + " 0 hdmi;2;16;48000"), reported);
        assertNull(setting(false, "hdmi_audio_output"));
    }

    @Test
    public void batteryCoverShowsAndClosesOnTouchDismissOrLeaving() {
        // The cover is the first child of the dialog's content frame. Each of three fresh popups
        // closes a different way: a touch down, a dismiss, and the user leaving.
        Activity touched = open(BatteryCover.class, new Intent()).get();
        ViewGroup content = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        TextView cover = (TextView) content.getChildAt(0);
        assertEquals(app.getString(R.string.battery_cover), cover.getText().toString());
        cover.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertTrue(touched.isFinishing());

        Activity dismissed = open(BatteryCover.class, new Intent()).get();
        ShadowDialog.getLatestDialog().dismiss();
        // Dismiss listeners run from a posted message, so the looper is idled before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dismissed.isFinishing());

        ActivityController<BatteryCover> left = open(BatteryCover.class, new Intent());
        left.userLeaving();
        assertTrue(left.get().isFinishing());
    }

    private static Intent networkError(int type, boolean mobileDataOnly) {
        // Only the two extras the network error popup reads are set.
        return new Intent().putExtra("network_err_type", type).putExtra("mobile_data_only", mobileDataOnly);
    }

    @Test
    public void noSignalRetryReturnsOkWithRetVal() {
        // Type 4 offers Retry with a Later button. Retry finishes with RESULT_OK, retVal true and
        // the error type echoed back in the result.
        Activity popup = open(popupNetworkError.class, networkError(4, false)).get();
        assertEquals(app.getString(R.string.no_network_connection), title());
        assertEquals(app.getString(R.string.network_err_no_signal), text());
        assertEquals(app.getString(R.string.btn_text_later), button(AlertDialog.BUTTON_NEGATIVE));
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(popup.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(popup).getResultCode());
        Intent result = shadowOf(popup).getResultIntent();
        assertTrue(result.getBooleanExtra("retVal", false));
        assertEquals(4, result.getIntExtra("network_err_type", -1));
    }

    @Test
    public void networkErrorTextAndButtonsPerType() {
        // Each row gives type, mobile_data_only, expected title resource and expected text
        // resource. Every row expects a yes button only. Rows open one after another, and dialog()
        // reads the newest each time.
        Object[][] cases = {
            {0, false, R.string.no_network_connection, R.string.network_err_flight_mode_on},
            {0, true, R.string.no_network_connection, R.string.network_err_flight_mode_on_without_Wifi},
            {1, false, R.string.no_network_connection, R.string.network_err_mobile_data_off},
            {1, true, R.string.no_network_connection, R.string.network_err_mobile_data_off_without_Wifi},
            {2, false, R.string.no_network_connection, R.string.network_err_data_roaming_off},
            {2, true, R.string.no_network_connection, R.string.network_err_data_roaming_off_without_Wifi},
            {5, false, R.string.no_network_connection, R.string.network_err_no_signal},
            {6, true, R.string.mobile_data_off_title_boot_VZW, R.string.network_err_mobile_data_off_boot_VZW},
            {7, false, R.string.network_err_during_call, R.string.network_err_during_call_description},
        };
        for (Object[] c : cases) {
            open(popupNetworkError.class, networkError((int) c[0], (boolean) c[1]));
            String label = "type " + c[0] + " mobile_data_only " + c[1];
            assertEquals(label, app.getString((int) c[2]), title());
            assertEquals(label, app.getString((int) c[3]), text());
            assertEquals(label, app.getString(R.string.btn_text_yes), button(AlertDialog.BUTTON_POSITIVE));
            assertNull(label, button(AlertDialog.BUTTON_NEGATIVE));
        }
    }

    @Test
    public void noSignalWithoutSimOrMobileDataOnly() {
        // An absent SIM with type 4 and mobile data only gives the no-SIM text with yes alone. An
        // unknown SIM state without the flag also gives the no-SIM text, but with a Retry button.
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        Activity popup = open(popupNetworkError.class, networkError(4, true)).get();
        assertEquals(app.getString(R.string.network_err_no_signal_no_sim), text());
        assertEquals(app.getString(R.string.btn_text_yes), button(AlertDialog.BUTTON_POSITIVE));
        assertNull(button(AlertDialog.BUTTON_NEGATIVE));

        shadowOf(app.getSystemService(TelephonyManager.class)).setSimState(TelephonyManager.SIM_STATE_UNKNOWN);
        open(popupNetworkError.class, networkError(4, false));
        assertEquals(app.getString(R.string.network_err_no_signal_no_sim), text());
        assertEquals(app.getString(R.string.btn_text_retry), button(AlertDialog.BUTTON_POSITIVE));
    }

    @Test
    public void networkErrorLaterBackAndOtherTypesEndWithoutRetVal() {
        // Later finishes with RESULT_CANCELED. For type 5, a back key down alone finishes the
        // popup, and yes gives RESULT_OK with retVal false. The default of true in that read makes
        // a missing extra fail the assert.
        Activity later = open(popupNetworkError.class, networkError(4, false)).get();
        press(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(later.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(later).getResultCode());

        Activity back = open(popupNetworkError.class, networkError(5, false)).get();
        dialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(back.isFinishing());

        Activity yes = open(popupNetworkError.class, networkError(5, false)).get();
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Activity.RESULT_OK, shadowOf(yes).getResultCode());
        assertFalse(shadowOf(yes).getResultIntent().getBooleanExtra("retVal", true));
    }

    private static void policyFor(String subscriberId) {
        // The proxy returns one mobile policy for subscriberId from getNetworkPolicies.
        NetworkPolicy[] policies = {new NetworkPolicy(NetworkTemplate.buildTemplateMobileAll(subscriberId), 1, "UTC", -1, -1, true)};
        ShadowServiceManager.addBinderService(Context.NETWORK_POLICY_SERVICE, INetworkPolicyManager.class,
                Launch.service(INetworkPolicyManager.class, "getNetworkPolicies", args -> policies));
    }

    @Test
    public void dataLimitOpensOverLimitScreenOnlyForMatchingPolicy() {
        // Type 3 with a policy matching the device's subscriber id finishes the popup and starts
        // the system over-limit screen, whose template carries that id. A policy for another id,
        // or a null subscriber id, finishes the popup with nothing started.
        shadowOf(app.getSystemService(TelephonyManager.class)).setSubscriberId("310260000000001");
        policyFor("310260000000001");
        Activity popup = open(popupNetworkError.class, networkError(3, false)).get();
        assertTrue(popup.isFinishing());
        Intent overLimit = nextStarted();
        assertEquals("com.android.systemui/.net.NetworkOverLimitActivity", overLimit.getComponent().flattenToShortString());
        NetworkTemplate template = overLimit.getParcelableExtra("android.net.NETWORK_TEMPLATE");
        assertEquals("310260000000001", template.getSubscriberId());

        policyFor("310260000000002");
        assertTrue(open(popupNetworkError.class, networkError(3, false)).get().isFinishing());
        assertNull(nextStarted());

        shadowOf(app.getSystemService(TelephonyManager.class)).setSubscriberId(null);
        assertTrue(open(popupNetworkError.class, networkError(3, false)).get().isFinishing());
        assertNull(nextStarted());
    }

    @Test
    public void unknownOrMissingTypeFinishesWithoutDialog() {
        // Type 9, or an intent with no type at all, finishes the popup without any dialog being
        // shown.
        assertTrue(open(popupNetworkError.class, networkError(9, false)).get().isFinishing());
        assertTrue(open(popupNetworkError.class, new Intent()).get().isFinishing());
        assertNull(dialog());
    }

    private static Intent disabledApp(String packageName) {
        return new Intent().putExtra("app_package_name", packageName);
    }

    @Test
    public void disabledAppYesFinishes() {
        Activity popup = open(DisableApp.class, disabledApp("com.example.notes")).get();
        assertEquals(app.getString(R.string.disabled_app), title());
        // The text is expected to be the package name, a space, then the description.
        assertEquals("com.example.notes " + app.getString(R.string.disabled_app_description), text());
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(popup.isFinishing());
    }

    @Test
    public void appInfoOpensOnlyForPackageDisabledByUser() {
        // The package is installed so that the package manager can report its enabled state. While
        // it is enabled, No starts nothing. Once it is disabled by the user, No opens its app
        // details screen with a "package:" data URI. Both cases finish the popup.
        Launch.install("com.example.notes");

        Activity enabled = open(DisableApp.class, disabledApp("com.example.notes")).get();
        press(AlertDialog.BUTTON_NEGATIVE);
        assertNull(nextStarted());
        assertTrue(enabled.isFinishing());

        app.getPackageManager().setApplicationEnabledSetting("com.example.notes",
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER, 0);
        Activity disabled = open(DisableApp.class, disabledApp("com.example.notes")).get();
        press(AlertDialog.BUTTON_NEGATIVE);
        Intent details = nextStarted();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:com.example.notes", details.getDataString());
        assertTrue(disabled.isFinishing());
    }

    @Test
    public void customizableKeyAssignOpensSettingsAndNoFinishes() {
        // Assign starts the customizable key settings action and finishes. No finishes and starts
        // nothing.
        Activity assign = open(popupCustomizeKey.class, new Intent()).get();
        assertEquals(app.getString(R.string.title_customizable_key), title());
        assertEquals(app.getString(R.string.description_customizable_key), text());
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("com.android.settings.CUSTOMIZABLE_KEY_SETTINGS", nextStarted().getAction());
        assertTrue(assign.isFinishing());

        Activity no = open(popupCustomizeKey.class, new Intent()).get();
        press(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(no.isFinishing());
        assertNull(nextStarted());
    }
}
