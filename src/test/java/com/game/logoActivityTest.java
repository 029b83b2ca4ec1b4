/*
 * Tests the launcher activity's start-up under Robolectric: the splash view, the consent dialog
 * and the two text dialogs it opens, stored consent, which runtime permissions are requested, the
 * outcome when phone and storage are granted or not, and the delayed hand-over to the game
 * activity. ChannelTool's static switches choose the launcher's path, so each test begins from
 * reset values and changes only what it needs. The tests call onRequestPermissionsResult
 * themselves and move the main looper's clock forward by hand to pass the splash delay.
 */
package com.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gallelia.meta.R;
import com.xstargame.sdk.ChannelTool;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class logoActivityTest {
    /**
     * These are the five permissions in the order the launcher asks for them when none is granted.
     * The order matters because several tests compare whole lists.
     */
    private static final String[] FIVE = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_CALENDAR, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The runner does not reset static fields between tests. So before each test the consent
     * dialog is switched on, the splash ad off, and the success flag is cleared.
     */
    @Before
    public void reset() {
        ChannelTool.showYS = true;
        ChannelTool.kpSwitch = false;
        ChannelTool.isSuccessKP = false;
    }

    /**
     * Runs the tasks that are already due on the main looper but does not advance its clock, so
     * the splash delay has not yet passed when this returns.
     */
    private logoActivity launch() {
        logoActivity activity = Robolectric.buildActivity(logoActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static String[] requested(logoActivity activity) {
        // Returns the permissions of the latest requestPermissions call. It throws
        // NullPointerException if no call was made, so tests that expect no request check
        // getLastRequestedPermission directly.
        return shadowOf(activity).getLastRequestedPermission().requestedPermissions;
    }

    /** After the 3 s splash delay, the game screen is the one activity started, and the splash finishes. */
    private static void assertGoesHome(logoActivity activity) {
        // getNextStartedActivity returns the first intent not yet consumed. If any other activity
        // had been started first, the class check would fail.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(UnityPlayerActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void launchShowsTheSplash() {
        logoActivity activity = launch();
        // The splash is the first child of the content frame. Its background must be a
        // ColorDrawable, or the cast throws.
        View splash = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(activity.getColor(R.color.splash_background), ((ColorDrawable) splash.getBackground()).getColor());
        assertEquals(activity, logoActivity.getActivity());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void launchThatBringsTheTaskToFrontFinishes() {
        // FLAG_ACTIVITY_BROUGHT_TO_FRONT marks a launch into a task that already exists. The
        // launcher finishes at once, before it shows any dialog.
        Intent intent = new Intent(app, logoActivity.class).addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        logoActivity activity = Robolectric.buildActivity(logoActivity.class, intent).setup().get();
        assertTrue(activity.isFinishing());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void consentDialogInPortrait_untickedConfirmStays_tickedConfirmStoresConsentAndAsksPermissions() {
        logoActivity activity = launch();
        Dialog dialog = ShadowDialog.getLatestDialog();
        View confirm = dialog.findViewById(R.id.qc_confirm);
        // Under the default portrait resources the confirm button's parent is vertical. The
        // landscape test checks the horizontal layout.
        assertEquals(LinearLayout.VERTICAL, ((LinearLayout) confirm.getParent()).getOrientation());

        // Without the agreement tick, confirm only shows a toast. The dialog stays open and no
        // permission is requested.
        confirm.performClick();
        assertEquals("请阅读和同意用户协议和隐私政策", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertNull(shadowOf(activity).getLastRequestedPermission());

        // Ticking the box makes the same confirm click close the dialog, store the consent flag
        // and request all five permissions in order.
        dialog.findViewById(R.id.qc_checkBox_yd).performClick();
        confirm.performClick();
        assertFalse(dialog.isShowing());
        assertTrue(app.getSharedPreferences("Notification_Permission", Context.MODE_PRIVATE).getBoolean("mIshavePermission", false));
        assertEquals(Arrays.asList(FIVE), Arrays.asList(requested(activity)));
    }

    @Test
    @Config(qualifiers = "land")
    public void consentDialogInLandscapeUsesTheLandscapeLayout() {
        launch();
        View confirm = ShadowDialog.getLatestDialog().findViewById(R.id.qc_confirm);
        assertEquals(LinearLayout.HORIZONTAL, ((LinearLayout) confirm.getParent()).getOrientation());
    }

    @Test
    public void storedConsentSkipsTheDialog() {
        // commit writes the flag before it returns, so the activity reads it as soon as it starts.
        app.getSharedPreferences("Notification_Permission", Context.MODE_PRIVATE).edit().putBoolean("mIshavePermission", true).commit();
        logoActivity activity = launch();
        assertNull(ShadowDialog.getLatestDialog());
        // With consent stored, the permission request follows straight away. The test app holds
        // none of the five, so all five are asked for.
        assertEquals(5, requested(activity).length);
    }

    @Test
    public void agreementAndPolicyButtonsOpenTitledDialogsThatConfirmCloses() {
        launch();
        Dialog consent = ShadowDialog.getLatestDialog();
        int[] buttons = {R.id.qc_button_yhxy, R.id.qc_button_yszc};
        String[] titles = {"用户协议", "隐私政策"};
        // Each button opens a second dialog on top. Its confirm closes only that dialog and leaves
        // the consent dialog showing.
        for (int i = 0; i < buttons.length; i++) {
            consent.findViewById(buttons[i]).performClick();
            Dialog text = ShadowDialog.getLatestDialog();
            assertTrue(text.isShowing());
            assertEquals(titles[i], ((TextView) text.findViewById(R.id.qc_yhxy_title)).getText().toString());
            text.findViewById(R.id.qc_yhxy_confirm).performClick();
            assertFalse(text.isShowing());
            assertTrue(consent.isShowing());
        }
    }

    @Test
    public void onlyMissingPermissionsAreRequested() {
        // With showYS off, the consent dialog is skipped and the permission check runs at once.
        ChannelTool.showYS = false;
        // Granted permissions are left out of the request, and the remaining three keep their
        // relative order.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_CALENDAR);
        logoActivity activity = launch();
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION), Arrays.asList(requested(activity)));
    }

    @Test
    public void phoneAndStorageGrantedGoesOnToInitAndHome() {
        ChannelTool.showYS = false;
        logoActivity activity = launch();
        // new int[5] holds five zeros, which equal PERMISSION_GRANTED. The denied test passes the
        // same array yet expects the settings path, so the outcome depends on the app's real phone
        // and storage grants, which are set here after launch.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(100, FIVE, new int[5]);
        assertGoesHome(activity);
    }

    @Test
    public void phoneOrStorageDeniedOpensAppSettingsAndFinishes() {
        ChannelTool.showYS = false;
        logoActivity activity = launch();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        activity.onRequestPermissionsResult(100, FIVE, new int[5]);
        // Lets any work posted by the result callback run before the toast and intent are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("应用缺少SDK运行必须的电话、使用存储空间两个权限"));
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings intent points at this app's own package through a package: URI.
        assertEquals(Uri.parse("package:com.gallelia.meta"), settings.getData());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void allGrantedInitsTheSdkAndOpensTheGameAfterTheSplash() throws Exception {
        ChannelTool.showYS = false;
        shadowOf(app).grantPermissions(FIVE);
        logoActivity activity = launch();
        // With everything already granted, no permission request is made at all.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertGoesHome(activity);
        // The xyb log stays empty here because kpSwitch is off. In the splash-ad test, the failed
        // ad call leaves entries under that tag.
        assertTrue(ShadowLog.getLogsForTag("xyb").isEmpty());
        // The worker thread's 1800 ms timer runs on Robolectric's clock: advance it until onSuccess.
        for (long deadline = System.currentTimeMillis() + 15000; !ChannelTool.isSuccessKP && System.currentTimeMillis() < deadline; ) {
            // The sleep gives the worker real time to reach its timer. Each round then moves
            // Robolectric's clock 100 ms, and the 15 s wall-clock bound stops a hang from stalling
            // the run.
            Thread.sleep(50);
            ShadowSystemClock.advanceBy(Duration.ofMillis(100));
        }
        assertTrue(ChannelTool.isSuccessKP);
    }

    @Test
    public void leavingTheSplashBeforeTheDelayOpensNoGame() {
        ChannelTool.showYS = false;
        shadowOf(app).grantPermissions(FIVE);
        // The controller is set up without idling and then paused, stopped and destroyed, so the 3
        // s delay elapses only after the activity is gone.
        ActivityController<logoActivity> controller = Robolectric.buildActivity(logoActivity.class).setup();
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }

    @Test
    public void splashAdThatThrowsFallsBackToTheGame() {
        ChannelTool.showYS = false;
        // kpSwitch on makes the launcher call AdModel.doKaipingAD, which throws. The launcher logs
        // under xyb and still opens the game after the delay.
        ChannelTool.kpSwitch = true;
        shadowOf(app).grantPermissions(FIVE);
        logoActivity activity = launch();
        assertGoesHome(activity);
        assertFalse(ShadowLog.getLogsForTag("xyb").isEmpty());
    }

    @Test
    public void getStringReadsEveryLineWithANewline() {
        // Every line, including a last line with no terminator, gets a trailing newline. Empty
        // input gives an empty string.
        assertEquals("a\nb\n", logoActivity.getString(new ByteArrayInputStream("a\nb".getBytes(StandardCharsets.UTF_8))));
        assertEquals("", logoActivity.getString(new ByteArrayInputStream(new byte[0])));
    }
}
