/*
 * Drives the settings screen, the in-app web page, the feedback form and the rating prompt as
 * Robolectric activities. A local ApiServer supplies update info and receives feedback. Each test
 * opens a screen and clicks views by id, idling through TestApps. It then reads the next started
 * activity, the latest toast or the latest dialog. Tests that need the server start it themselves,
 * and tearDown stops it after each test.
 */
package com.talrobex.dualspaceprox.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.talrobex.apiserver.ApiServer;
import com.talrobex.dualspaceprox.R;
import com.talrobex.dualspaceprox.TestApps;
import com.talrobex.dualspaceprox.feedback.FeedbackActivity;
import com.talrobex.dualspaceprox.pkgmgr.AccountPrefs;
import com.talrobex.dualspaceprox.pkgmgr.AppSettings;
import com.talrobex.dualspaceprox.ui.dialog.UpgradeDialog;
import com.talrobex.dualspaceprox.ui.widget.HintView;
import com.talrobex.dualspaceprox.updatemgr.UpdateHelper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.concurrent.TimeUnit;

/** Settings, web page, feedback and rating jobs J22-J25, each from the start the app uses. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
    /**
     * A message long enough to pass the form's checks, used for both the successful and the failed
     * upload.
     */
    private static final String MESSAGE = "Cloned chat app crashes when I open the camera.";

    private Application app;
    /**
     * Robolectric's record of the application, from which the activities the screens start are
     * popped one intent at a time, oldest first.
     */
    private ShadowApplication shadowApp;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowApp = Shadows.shadowOf(app);
        // Lets pending main-thread work finish and calls TestApps.online before any screen opens.
        TestApps.idle();
        TestApps.online(app);
    }

    @After
    public void tearDown() {
        // Called even for tests that never started the server.
        ApiServer.stop();
    }

    /**
     * setup takes the activity through create, start and resume with the given intent (null for a
     * plain launch), then idles so work it posted has run before any assertion.
     */
    private <T extends android.app.Activity> T open(Class<T> screen, Intent intent) {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        TestApps.idle();
        return activity;
    }

    /**
     * Clicks the view, idles and pops one started intent, or null when none is waiting; an
     * unconsumed earlier start would come out here before the click's own.
     */
    private Intent click(android.app.Activity screen, int id) {
        screen.findViewById(id).performClick();
        TestApps.idle();
        return shadowApp.getNextStartedActivity();
    }

    @Test
    public void j22_settingsRows() throws Exception {
        SettingActivity settings = open(SettingActivity.class, null);
        // Without a subscription the subscription row is hidden.
        assertEquals(View.GONE, settings.findViewById(R.id.subscription_ll).getVisibility());
        assertEquals(FeedbackActivity.class.getName(), click(settings, R.id.feedback_ll).getComponent().getClassName());
        Intent privacy = click(settings, R.id.privacy_ll);
        assertEquals(WebActivity.class.getName(), privacy.getComponent().getClassName());
        assertEquals(app.getString(R.string.privacy_policy), privacy.getStringExtra(WebActivity.EXTRA_TITLE));
        assertTrue(click(settings, R.id.term_server_ll).getStringExtra(WebActivity.EXTRA_URL).endsWith("terms-of-service.html"));
        // No newer version announced: the toast.
        assertNull(click(settings, R.id.upgrade_ll));
        assertEquals(app.getString(R.string.label_no_need_update), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());

        // The API server announces a newer version; the app's update check fetches it.
        ApiServer.start(18765);
        ApiServer.setUpdateInfo(new JSONObject().put("versionCode", 47).put("versionName", "2.0")
                .put("url", "").put("desc", "Faster cloning").put("force", false));
        // The check fetches in the background, so the test polls until the info arrives, then
        // reopens settings so the new screen reflects it.
        UpdateHelper.checkUpdate();
        TestApps.waitFor(() -> UpdateHelper.getLatestInfo() != null);
        settings = open(SettingActivity.class, null);
        assertEquals(View.VISIBLE, settings.findViewById(R.id.red_dot_upgrade).getVisibility());
        // Tapping upgrade now shows UpgradeDialog and the shadow view, and hides the red dot.
        click(settings, R.id.upgrade_ll);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof UpgradeDialog && dialog.isShowing());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.shadow).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.red_dot_upgrade).getVisibility());

        // A subscribed VIP gets the subscription row, which opens the manage page.
        TestApps.buy("vip_1_year");
        // After TestApps.buy, a freshly opened settings screen shows the subscription row, which
        // starts SubscriptionActivity.
        settings = open(SettingActivity.class, null);
        assertEquals(View.VISIBLE, settings.findViewById(R.id.subscription_ll).getVisibility());
        assertEquals(SubscriptionActivity.class.getName(),
                click(settings, R.id.subscription_ll).getComponent().getClassName());
    }

    @Test
    public void j23_webPageErrorAndRetry() {
        String url = "https://www.app.example/cms/guoji/html/privilege.html";
        WebActivity web = open(WebActivity.class, WebActivity.newIntent(url, "Privacy policy"));
        assertEquals("Privacy policy", ((Toolbar) web.findViewById(R.id.toolbar)).getTitle());
        WebView webView = web.findViewById(R.id.webview);
        ShadowWebView shadowWeb = Shadows.shadowOf(webView);
        // The screen loads the URL from its intent and puts the title on the toolbar.
        assertEquals(url, shadowWeb.getLastLoadedUrl());

        // The page fails: the error view with its retry text.
        WebViewClient client = shadowWeb.getWebViewClient();
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "no host", url);
        client.onPageFinished(webView, url);
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS); // the hint shows its error after 100 ms
        HintView hint = web.findViewById(R.id.hint);
        assertEquals(View.VISIBLE, hint.getVisibility());
        assertEquals(app.getString(R.string.network_loading_error), ((TextView) hint.findViewById(R.id.errorMessage)).getText().toString());

        // Retry loads the page again; a clean finish hides the error view.
        webView.loadUrl("about:blank");
        hint.performClick();
        assertEquals(url, shadowWeb.getLastLoadedUrl());
        client.onPageFinished(webView, url);
        // A finish with no error in between hides the hint.
        assertEquals(View.GONE, hint.getVisibility());
    }

    /**
     * Opens a new feedback screen, fills message and contact, and taps send, returning the screen
     * so callers can check whether it finished.
     */
    private FeedbackActivity send(String message, String contact) {
        FeedbackActivity feedback = open(FeedbackActivity.class, FeedbackActivity.createStartIntent());
        ((EditText) feedback.findViewById(R.id.editor)).setText(message);
        ((EditText) feedback.findViewById(R.id.editor_contact)).setText(contact);
        click(feedback, R.id.btn_send);
        return feedback;
    }

    @Test
    public void j24_feedbackChecksThenUploads() throws Exception {
        // A whitespace-only message counts as empty, "Too short" gets the lack-of-words text
        // formatted with 11, and 1001 characters get the limit text, all before any server runs.
        send("  ", "");
        assertEquals(app.getString(R.string.empty_feedback), ShadowToast.getTextOfLatestToast());
        send("Too short", "");
        assertEquals(app.getString(R.string.feedback_lack_words, 11), ShadowToast.getTextOfLatestToast());
        send(new String(new char[1001]).replace('\0', 'a'), "");
        assertEquals(app.getString(R.string.feedback_limit_words), ShadowToast.getTextOfLatestToast());

        ApiServer.start(18765);
        // With the server up, a valid message uploads and the server stores message and contact,
        // and AccountPrefs keeps the contact.
        final FeedbackActivity sent = send(MESSAGE, "me@example.com");
        // The upload is asynchronous, so the test polls until the screen finishes.
        TestApps.waitFor(sent::isFinishing);
        assertEquals(app.getString(R.string.feedback_suc), ShadowToast.getTextOfLatestToast());
        JSONObject stored = ApiServer.getFeedback().get(0);
        assertEquals(MESSAGE, stored.getString("message"));
        assertEquals("me@example.com", stored.getString("contact"));
        assertEquals("me@example.com", AccountPrefs.getContact());

        ApiServer.stop();
        // With the server stopped, the same message fails: the fail toast appears and the screen
        // stays open for another try.
        final FeedbackActivity failed = send(MESSAGE, "me@example.com");
        TestApps.waitFor(() -> app.getString(R.string.feedback_fail).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(failed.isFinishing());
    }

    private Dialog rate(float stars) {
        // Under Robolectric, start only records the intent, so the helper builds the activity from
        // it, then sets the stars on the dialog's rating bar and taps the positive button.
        FiveStarActivity.start();
        open(FiveStarActivity.class, shadowApp.getNextStartedActivity());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((RatingBar) dialog.findViewById(R.id.dlg_rating_bar)).setRating(stars);
        dialog.findViewById(R.id.dlg_positive).performClick();
        TestApps.idle();
        return dialog;
    }

    @Test
    public void j25_ratingPrompt() throws Exception {
        // Checked before each of ten recorded clone launches, the prompt stays off, and after the
        // tenth it still waits for the Play Store package.
        for (int i = 0; i < 10; i++) {
            assertFalse(FiveStarActivity.shouldShowRating());
            AppSettings.recordCloneLaunch();
        }
        assertFalse(FiveStarActivity.shouldShowRating()); // no Play Store
        PackageInfo play = new PackageInfo();
        play.packageName = "com.android.vending";
        // Installing a package with the Play Store's name into the shadow package manager is
        // enough for the prompt to show.
        Shadows.shadowOf(app.getPackageManager()).installPackage(play);
        assertTrue(FiveStarActivity.shouldShowRating());

        // A low rating opens feedback; the prompt then waits its interval.
        rate(2);
        // Two stars sends the user to feedback and records no rating, after which the prompt is
        // off again.
        assertEquals(FeedbackActivity.class.getName(), shadowApp.getNextStartedActivity().getComponent().getClassName());
        assertFalse(FiveStarActivity.shouldShowRating());
        assertFalse(AccountPrefs.hasRated());

        // A high rating opens this app's store page and records the rating.
        rate(5);
        // Five stars opens the market URI for this app's package, pinned to the Play Store
        // package, and records the rating.
        Intent store = shadowApp.getNextStartedActivity();
        assertEquals("market://details?id=com.talrobex.dualspaceprox", store.getDataString());
        assertEquals("com.android.vending", store.getPackage());
        assertTrue(AccountPrefs.hasRated());
    }
}
