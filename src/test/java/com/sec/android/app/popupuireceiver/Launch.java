/*
 * The start. Robolectric does here what a device's system does: it delivers broadcasts to
 * PopupuiReceiver through the manifest and opens the popups by their intents. Run it with
 *   mvn -q test -Dtest=Launch -Dam="STEP; STEP; ..."
 * (the README lists the steps). After each step it prints what a person would see and what
 * changed.
 */
package com.sec.android.app.popupuireceiver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioDeviceAttributes;
import android.media.IAudioService;
import android.net.INetworkPolicyManager;
import android.net.NetworkPolicy;
import android.net.NetworkTemplate;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs under Robolectric as a single test. The fields keep state across all steps of one run, so
 * each report can print only what changed since the previous step.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    private final Application app = RuntimeEnvironment.getApplication();
    private final TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);
    /**
     * Holds the activities opened by open that settle has not yet torn down. front only accepts
     * dialogs owned by one of these, so a popup removed from this list no longer counts as on
     * screen.
     */
    private final List<ActivityController<? extends Activity>> popups = new ArrayList<>();
    /**
     * Maps notification id to the title text printed at the previous report. report replaces the
     * whole map each time, so the next report compares against the latest state only.
     */
    private Map<Integer, String> posted = new HashMap<>();
    /**
     * Counts how many entries of the application's shown-toast list have been printed. report
     * resumes from this index, so each toast is printed exactly once over the whole run.
     */
    private int toastsSeen;

    /**
     * Registers the audio proxy once, then runs each step as step, settle and report, in that
     * order. Settle must come before report: it opens activities the step started and drops
     * finished ones before their dialogs are read.
     */
    @Test
    public void run() throws Exception {
        // The audio service, which popupAudio reports its HDMI device to.
        ShadowServiceManager.addBinderService(Context.AUDIO_SERVICE, IAudioService.class,
                service(IAudioService.class, "setWiredDeviceConnectionState", args -> {
                    // The first argument is the device attributes and the second the connection
                    // state. The internal device type is printed in hex.
                    AudioDeviceAttributes device = (AudioDeviceAttributes) args[0];
                    System.out.printf("  audio service: device 0x%x state %s name %s%n",
                            device.getInternalType(), args[1], device.getName());
                    return null;
                }));
        // Everything written to System.err is discarded for the rest of the run, so only the step
        // lines on standard output remain.
        System.setErr(new PrintStream(OutputStream.nullOutputStream())); // Robolectric's line a broadcast
        // Steps are separated by semicolons. With no "am" property the split yields one empty
        // string, which the blank check skips, so the run does nothing. For example, "press
        // positive; back" would give two steps if back were a verb; it is not, so step would
        // throw.
        for (String step : System.getProperty("am", "").split(";")) {
            if (step.isBlank()) continue;
            System.out.println("> " + step.trim());
            // Words are split on runs of whitespace, so w[0] is always the verb after trimming.
            step(step.trim().split("\\s+"));
            settle();
            report();
        }
    }

    private void step(String[] w) throws Exception {
        // For broadcast and start, the action or class is the third word and extras begin at the
        // fourth; the second word is never read. For start, the class is appended to the package
        // name, so it must begin with a dot, e.g. ".popupNITZ".
        switch (w[0]) {
            case "broadcast": app.sendBroadcast(extras(new Intent(w[2]), w)); break;
            case "start": open(extras(new Intent().setClassName(app, app.getPackageName() + w[2]), w)); break;
            // The item index defaults to 0 when no third word is given; only the item press uses
            // it.
            case "press": press(w[1], w.length > 2 ? Integer.parseInt(w[2]) : 0); break;
            case "setprop": ShadowSystemProperties.override(w[1], w[2]); break;
            case "data":
                // ConnectivityManager asks the TelephonyManager of the default data subscription.
                shadowOf(telephony).setTelephonyManagerForSubscriptionId(SubscriptionManager.getDefaultDataSubscriptionId(), telephony);
                // Data is on only for the exact word "on"; any other word turns it off.
                shadowOf(telephony).setDataEnabled(w[1].equals("on"));
                break;
            // Only the word "absent" gives an absent SIM; every other word gives a ready one.
            case "sim": shadowOf(telephony).setSimState(w[1].equals("absent")
                    ? TelephonyManager.SIM_STATE_ABSENT : TelephonyManager.SIM_STATE_READY); break;
            case "subscriber": shadowOf(telephony).setSubscriberId(w[1]); break;
            case "policy":
                // Each policy step registers a new proxy that answers getNetworkPolicies with just
                // this one mobile policy for the given subscriber id. Every other method returns
                // zero, false or null.
                NetworkPolicy policy = new NetworkPolicy(NetworkTemplate.buildTemplateMobileAll(w[1]),
                        1, "UTC", -1, -1, true);
                ShadowServiceManager.addBinderService(Context.NETWORK_POLICY_SERVICE, INetworkPolicyManager.class,
                        service(INetworkPolicyManager.class, "getNetworkPolicies", args -> new NetworkPolicy[] {policy}));
                break;
            case "disabled":
                // The package is installed first so the package manager knows it before its
                // enabled state is set.
                install(w[1]);
                app.getPackageManager().setApplicationEnabledSetting(w[1],
                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER, 0);
                break;
            // Replaces the resource qualifiers for the rest of the run, e.g. "mcc311-mnc480".
            case "config": RuntimeEnvironment.setQualifiers(w[1]); break;
            // An unknown verb throws, which ends the run at that step; later steps never run.
            default: throw new IllegalArgumentException("unknown step: " + w[0]);
        }
    }

    /** The --es, --ei and --ez extras of a broadcast or start step. */
    private static Intent extras(Intent intent, String[] w) {
        // Reads flag, key, value triples starting at w[3]. A trailing incomplete triple is dropped
        // by the loop bound. Example: "broadcast -a ACTION --ei state 1" has six words; at i=3,
        // 5<6, so it puts int extra state=1. A triple with any other flag is skipped, and a
        // non-numeric --ei value throws NumberFormatException.
        for (int i = 3; i + 2 < w.length; i += 3) {
            if (w[i].equals("--es")) intent.putExtra(w[i + 1], w[i + 2]);
            if (w[i].equals("--ei")) intent.putExtra(w[i + 1], Integer.parseInt(w[i + 2]));
            if (w[i].equals("--ez")) intent.putExtra(w[i + 1], Boolean.parseBoolean(w[i + 2]));
        }
        return intent;
    }

    private void press(String what, int item) {
        // Every press acts on the dialog front finds. front returns null when no popup shows one,
        // so a press then needs a dialog to be open.
        Dialog dialog = front();
        switch (what) {
            case "positive": ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick(); break;
            case "negative": ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); break;
            case "check": dialog.findViewById(R.id.skip).performClick(); break;
            // Clicks list position item, passing item as the row id as well.
            case "item": ((AlertDialog) dialog).getListView().performItemClick(null, item, item); break;
            case "touch":
                ViewGroup content = dialog.findViewById(android.R.id.content);
                // A single ACTION_DOWN goes to the first child of the dialog's content frame, the
                // view the dialog was given.
                content.getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
                break;
            case "back":
                // A down event followed by an up event, so the whole back key press is delivered.
                dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                break;
            default: throw new IllegalArgumentException("unknown press: " + what);
        }
    }

    /** Opens the activities that were started, as the system would, and closes finished ones. */
    private void settle() throws Exception {
        // Idling first runs work posted to the main looper. Broadcast delivery and any activity
        // starts it causes are therefore recorded before the started list is drained.
        shadowOf(Looper.getMainLooper()).idle();
        Deque<Intent> started = new ArrayDeque<>();
        // Each intent taken is put at the front of the deque, so the loop below walks them in the
        // reverse of the order getNextStartedActivity gave them.
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) started.addFirst(next);
        for (Intent intent : started) {
            System.out.println("  started: " + describe(intent));
            // Only intents aimed at this application's own package are opened. Others, such as
            // settings screens, are only printed.
            if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(app.getPackageName())) {
                // open calls settle again. A popup that starts another activity during setup is
                // therefore handled before this loop moves on.
                open(intent);
            }
        }
        // The loop walks a copy because popups is changed during it, by remove here and by nested
        // open calls.
        for (ActivityController<? extends Activity> popup : new ArrayList<>(popups)) {
            Activity finished = popup.get();
            if (!finished.isFinishing()) continue;
            Intent result = shadowOf(finished).getResultIntent();
            System.out.println("  finished: " + finished.getLocalClassName() + ", result code "
                    + shadowOf(finished).getResultCode()
                    + (result == null ? "" : ", retVal " + result.getExtras().get("retVal")));
            // Drives the finished activity through the rest of its lifecycle, as a device would
            // after finish. Removing it stops front from returning its dialogs.
            popup.pause().stop().destroy();
            popups.remove(popup);
        }
    }

    private void open(Intent intent) throws Exception {
        // The class comes from the intent's component. asSubclass throws ClassCastException if the
        // class is not an Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup creates, starts and resumes the activity, so a dialog shown in those callbacks is
        // already up when settle runs.
        popups.add(Robolectric.buildActivity(type, intent).setup());
        settle();
    }

    /** The newest dialog that shows over a popup still open. */
    private Dialog front() {
        // Shown dialogs are scanned in order, and the last one that still shows and belongs to an
        // open popup wins, so the newest is returned, or null.
        Dialog front = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            Context owner = dialog.getContext();
            while (!(owner instanceof Activity) && owner instanceof ContextWrapper) owner = ((ContextWrapper) owner).getBaseContext();
            for (ActivityController<? extends Activity> popup : popups) {
                if (popup.get() == owner && dialog.isShowing()) front = dialog;
            }
        }
        return front;
    }

    private void report() {
        Dialog dialog = front();
        if (dialog != null) {
            List<String> seen = new ArrayList<>();
            shown(dialog.getWindow().getDecorView(), seen);
            // List items are added after the view walk because shown skips AdapterViews. The
            // checked position is marked "(o)".
            ListView list = dialog instanceof AlertDialog ? ((AlertDialog) dialog).getListView() : null;
            for (int i = 0; list != null && i < list.getCount(); i++) {
                seen.add((list.getCheckedItemPosition() == i ? "(o) " : "( ) ") + list.getItemAtPosition(i));
            }
            System.out.println("  dialog: " + String.join(" | ", seen));
        }
        List<Toast> toasts = shadowOf(app).getShownToasts();
        for (; toastsSeen < toasts.size(); toastsSeen++) {
            Toast toast = toasts.get(toastsSeen);
            // Robolectric's toast has no view; a device's has its text in one, which is off the
            // screen again by the next step.
            TextView view = new TextView(app);
            // The toast's text is read by reflection from the shadow's "text" field.
            view.setText(ReflectionHelpers.<String>getField(shadowOf(toast), "text"));
            toast.setView(view);
            System.out.println("  toast (" + (toast.getDuration() == Toast.LENGTH_LONG ? "long" : "short") + "): " + view.getText());
        }
        Map<Integer, String> now = new HashMap<>();
        for (StatusBarNotification n : notifications.getActiveNotifications()) {
            Notification note = n.getNotification();
            // The entry holds the title plus " (ongoing)" when the ongoing flag is set, so a
            // change of either is printed as a new posting.
            now.put(n.getId(), note.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + ((note.flags & Notification.FLAG_ONGOING_EVENT) != 0 ? " (ongoing)" : ""));
        }
        // An id that is new, or whose text differs from last time, is printed as posted. An id
        // present last time but absent now is printed as cancelled.
        now.forEach((id, text) -> { if (!text.equals(posted.get(id))) System.out.println("  notification posted: " + text); });
        posted.forEach((id, text) -> { if (!now.containsKey(id)) System.out.println("  notification cancelled: " + text); });
        posted = now;
        // "-111" is what shows when no MCC is stored. registerReceiver with a null receiver
        // returns the current sticky intent for the action, or null, which tells whether the exit
        // broadcast was sent sticky. Settings read as null until written.
        System.out.println("  stored MCC " + app.getSharedPreferences("mccstrcmp", 0).getString("mccstrcmp", "-111")
                + ", sticky exit broadcast " + (app.registerReceiver(null, new IntentFilter("forexit.action.NITZPOPUP")) != null ? "yes" : "no")
                + ", hdmi_audio_output " + Settings.System.getString(app.getContentResolver(), "hdmi_audio_output")
                + ", auto_time " + Settings.Global.getString(app.getContentResolver(), Settings.Global.AUTO_TIME)
                + ", auto_time_zone " + Settings.Global.getString(app.getContentResolver(), Settings.Global.AUTO_TIME_ZONE));
    }

    /** The texts that show on screen below view, in order: buttons in brackets, boxes ticked or not. */
    private static void shown(View view, List<String> seen) {
        // Hidden views and AdapterViews stop the walk for their whole subtree. The walk is
        // pre-order and depth-first, so texts come out in layout order.
        if (view == null || view.getVisibility() != View.VISIBLE || view instanceof AdapterView) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String text = ((TextView) view).getText().toString();
            // CheckBox is tested before Button because a CheckBox is also a Button; the other
            // order would print ticked boxes as plain buttons.
            seen.add(view instanceof CheckBox ? (((CheckBox) view).isChecked() ? "[x] " : "[ ] ") + text
                    : view instanceof Button ? "[" + text + "]" : text);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            shown(((ViewGroup) view).getChildAt(i), seen);
        }
    }

    private static String describe(Intent intent) {
        // Uses the short component name, or the action when there is no component. Extras are
        // listed sorted by key through TreeSet, so the output does not depend on bundle order.
        StringBuilder s = new StringBuilder(intent.getComponent() != null
                ? intent.getComponent().flattenToShortString() : intent.getAction());
        if (intent.getData() != null) s.append(" data ").append(intent.getData());
        Bundle extras = intent.getExtras();
        for (String key : extras == null ? new TreeSet<String>() : new TreeSet<>(extras.keySet())) {
            s.append(' ').append(key).append('=').append(extras.get(key));
        }
        return s.toString();
    }

    /** Installs an app with nothing in it but its package name. */
    static void install(String packageName) {
        // The ApplicationInfo is filled in too, so calls keyed by package name, such as
        // setApplicationEnabledSetting, find the package.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /**
     * Answers the one proxied method, given that call's arguments; it may throw.
     */
    interface Call { Object answer(Object[] args) throws Exception; }

    /** A system service that answers method with call and every other method with nothing. */
    static <T> T service(Class<T> type, String method, Call call) {
        // Methods are matched by name only, so every overload of that name goes to call. Other
        // methods return the zero value of a primitive return type, read from a new one-element
        // array (0 for int, false for boolean), and null for void or object types.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, m, args) ->
                m.getName().equals(method) ? call.answer(args)
                        : m.getReturnType().isPrimitive() && m.getReturnType() != void.class
                        ? Array.get(Array.newInstance(m.getReturnType(), 1), 0) : null));
    }
}
