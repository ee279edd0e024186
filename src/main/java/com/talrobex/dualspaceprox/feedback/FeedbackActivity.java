/*
 * Collects a feedback message and an optional contact, checks them, and then either uploads them
 * with device details through the network layer or hands the message to a feedback channel.
 * Accepted text is copied into the static lastMessage and lastContact before sending, because
 * FeedbackUploadRequest.buildPayload and the channel sender read those fields rather than the
 * editors. A non-empty contact, or having no channels, leads to the upload path, which shows a
 * spinning indicator until responseCallback or onResume hides it. With exactly one channel the
 * message goes straight to it, and with more than one a chooser dialog lets onItemPicked pick one;
 * the submitted flag lets back navigation skip the discard prompt once a send has started.
 */
package com.talrobex.dualspaceprox.feedback;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.gyf.immersionbar.ImmersionBar;
import com.talrobex.dualspaceprox.R;
import com.talrobex.dualspaceprox.application.SuperBoostApplication;
import com.talrobex.dualspaceprox.base.BaseActivity;
import com.talrobex.dualspaceprox.network.ApiRequest;
import com.talrobex.dualspaceprox.network.NetworkManager;
import com.talrobex.dualspaceprox.payinapp.VipManager;
import com.talrobex.dualspaceprox.pkgmgr.AccountPrefs;
import com.talrobex.dualspaceprox.updatemgr.versionlink.VersionLinkManager;
import com.talrobex.dualspaceprox.util.CpuInfo;
import com.talrobex.dualspaceprox.util.keylog.KeyLogReporter;
import com.talrobex.dualspaceprox.util.keylog.KeyLogger;
import com.talrobex.dualspaceprox.util.keylog.PageOpenLogger;
import com.talrobex.dualspaceprox.util.statics.StaticsReporter2;
import com.talrobex.framework.utils.ContextHolder;
import com.talrobex.framework.utils.DensityUtils;
import com.talrobex.framework.utils.NetworkUtils;
import com.talrobex.framework.utils.SignatureUtils;
import com.talrobex.framework.utils.log.Logger;

import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import function.Func;
import viewinject.BindView;
import viewinject.ViewInjector;

public class FeedbackActivity extends BaseActivity implements View.OnClickListener, FeedbackChooserDialog.ChooserListener {
    /**
     * Static so the nested static FeedbackUploadRequest can read it when building its payload; it
     * outlives the activity, is overwritten on each accepted submit, and is set to an empty string
     * after a failed upload response.
     */
    private static String lastMessage;
    private static String lastContact;

    @BindView(R.id.nav_back)
    View navBack;

    @BindView(R.id.editor)
    EditText feedbackEditor;
    @BindView(R.id.editor_contact)
    EditText contactEditor;
    @BindView(R.id.btn_send)
    Button sendButton;
    @BindView(R.id.ll_sending_tips)
    View sendingTips;
    @BindView(R.id.iv_circle)
    ImageView circleIcon;
    @BindView(R.id.tv_facebook_join)
    TextView facebookJoinText;

    /**
     * Created on the first showChooser call and reused after that; dismissed in onStop.
     */
    private FeedbackChooserDialog chooserDialog;
    /**
     * Set once validation passes and never reset, so from then on back navigation finishes without
     * the discard prompt, even if the send failed.
     */
    private boolean submitted;

    /**
     * Built from the application instance rather than an activity, so FLAG_ACTIVITY_NEW_TASK is
     * needed for the intent to be started from a non-activity context.
     */
    public static Intent createStartIntent() {
        Intent intent = new Intent(SuperBoostApplication.getInstance(), FeedbackActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    private void logPageOpen() {
        PageOpenLogger.log();
    }

    /**
     * Does nothing if the chooser was never created or is not showing.
     */
    private void dismissChooser() {
        if (chooserDialog == null) {
            return;
        }

        if (!chooserDialog.isShowing()) {
            return;
        }

        chooserDialog.dismiss();
    }

    /**
     * Uses the decor view's window token so the keyboard closes whichever editor has focus;
     * skipped if the service lookup returns null.
     */
    private void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (inputManager != null) {
            inputManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
        }
    }

    private void setupViews() {
        // The app name is wrapped in font-colour and underline markup, and Html.fromHtml turns
        // that markup into styled text for the label.
        String facebookJoinTip = getString(R.string.feedback_gz_facebook) + "<font color='#19affe'> <u>" + getString(R.string.app_name) + "</u></font>";
        facebookJoinText.setText(Html.fromHtml(facebookJoinTip));

        // Pre-fills the contact saved by an earlier submit so it need not be retyped.
        String contactCache = AccountPrefs.getContact();
        if (!TextUtils.isEmpty(contactCache)) {
            contactEditor.setText(contactCache);
        }

        navBack.setOnClickListener(this);
        sendButton.setOnClickListener(this);
        facebookJoinText.setOnClickListener(this);
    }

    /**
     * getPackageInfo throws when the checked package is not installed, and the catch then opens
     * the web page instead; an exception from the first startActivity also falls through to the
     * browser.
     */
    public static void openFacebookPage(Context context) {
        StaticsReporter2.getInstance().reportEvent("FEEDBACK", "gz_feedback_click", false);

        final Intent intent = new Intent(Intent.ACTION_VIEW);
        try {
            context.getPackageManager().getPackageInfo("com.facebook.katana", 0);
            intent.setData(Uri.parse("fb://page/100000000000000"));
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            context.startActivity(intent);
        } catch (Exception e) {    // Facebook is not installed. Open the browser
            intent.setData(Uri.parse("https://www.facebook.com/exampleapp/"));
            context.startActivity(intent);
        }
    }

    /**
     * Only reached when no contact was entered. Example: a null or empty list falls back to a
     * direct upload, one channel sends lastMessage without asking, and two or more open the
     * chooser.
     */
    private void submitToChannel() {
        List<FeedbackChannel> channels = FeedbackChannelManager.getInstance().getChannels();
        if (channels == null || channels.size() == 0) {
            submitDirectly();
            return;
        }
        if (channels.size() == 1) {
            FeedbackChannelManager.getInstance().sendVia(channels.get(0), lastMessage);
        } else {
            showChooser();
        }
    }

    /**
     * The request gets a wrapper that reads responseCallback when the response arrives rather than
     * capturing it up front, so a response that comes in after onDestroy has nulled the field is
     * dropped.
     */
    private void submitDirectly() {
        StaticsReporter2.getInstance().reportEvent("FEEDBACK", "self_feedback_click", false);
        KeyLogger.record();
        FeedbackUploadRequest req = new FeedbackUploadRequest(new Func<JSONObject, Void>() {
            @Override
            public Void apply(JSONObject param) {
                Func<JSONObject, Void> callback = responseCallback;
                if (callback != null) {
                    callback.apply(param);
                }
                return null;
            }
        });
        NetworkManager.getInstance().send(req);
        StaticsReporter2.getInstance().reportEvent("FEEDBACK", "feedback_submit", false);
        // The indicator starts right after the request is queued and stays until the response
        // callback or onResume hides it.
        showSendingAnimation();
    }

    /**
     * Works as a toggle: a call while the dialog is visible dismisses it instead of showing it
     * again.
     */
    private void showChooser() {
        if (chooserDialog == null) { // create once
            chooserDialog = new FeedbackChooserDialog(this);
            chooserDialog.setChooserListener(this);
        }

        if (chooserDialog.isShowing()) {
            chooserDialog.dismiss();
            return;
        }

        chooserDialog.show();
    }

    private void showSendingAnimation() {
        sendingTips.setVisibility(View.VISIBLE);
        // A pivot at 0.5 of the view's own width and height spins the icon about its centre, one
        // turn per 1000 ms, restarting forever at linear speed so there is no easing pause between
        // turns.
        RotateAnimation animation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5F,
                Animation.RELATIVE_TO_SELF, 0.5F);
        animation.setDuration(1000);
        animation.setRepeatMode(Animation.RESTART);
        animation.setRepeatCount(Animation.INFINITE);
        animation.setInterpolator(new LinearInterpolator());
        circleIcon.startAnimation(animation);
    }

    private void hideSendingAnimation() {
        // The null checks let this run from onResume or from the response callback whatever the
        // view state is.
        if (circleIcon != null) {
            circleIcon.clearAnimation();
        }
        if (sendingTips != null) {
            sendingTips.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onAfterCreate() {
        // Paints the status and navigation bars white with dark icons, and passes nav_bar as the
        // title bar that ImmersionBar lays out under the status bar.
        ImmersionBar.with(this).statusBarDarkFont(true).statusBarColor(R.color.white)
                .navigationBarColor(R.color.white).navigationBarDarkIcon(true).fitsSystemWindows(true)
                .titleBar(findViewById(R.id.nav_bar)).init();
    }

    void submitFeedback() {
        // The checks run in this order, and each failure shows a toast and stops: network, empty,
        // too short, too long.
        if (!NetworkUtils.isNetworkAvailable()) {
            Toast.makeText(this, getString(R.string.network_send_error), Toast.LENGTH_SHORT).show();
            return;
        }

        // Both fields are trimmed first, so leading and trailing spaces count toward neither the
        // emptiness check nor the length limits.
        String message = feedbackEditor.getText().toString().trim();
        String contact = contactEditor.getText().toString().trim();

        if (TextUtils.isEmpty(message)) {
            Toast.makeText(this, getString(R.string.empty_feedback), Toast.LENGTH_SHORT).show();
            return;
        }

        // Example: a trimmed message of 12 characters gives diff 8, which is formatted into the
        // lack-words string.
        if (message.length() < 20) {
            int diff = 20 - message.length();
            Toast.makeText(this, String.format(getString(R.string.feedback_lack_words), diff), Toast.LENGTH_SHORT).show();
            return;
        }

        // Messages of exactly 20 or exactly 1000 characters pass; only 1001 and above are rejected
        // here.
        if (message.length() > 1000) {
            Toast.makeText(this, getString(R.string.feedback_limit_words), Toast.LENGTH_SHORT).show();
            return;
        }

        // mark submitted to prevent dialog confirm exit
        submitted = true;

        // Stored before any sending because both the request payload and the channel send read
        // these static fields.
        lastMessage = message;
        lastContact = contact;
        AccountPrefs.saveContact(contact);

        hideKeyboard();
        // A non-empty contact selects MODE_SELF, the direct upload whose payload carries
        // lastContact; an empty one selects MODE_CHANNEL.
        int mode = FeedbackActivity.MODE_CHANNEL;
        if (!TextUtils.isEmpty(contact)) {
            mode = FeedbackActivity.MODE_SELF;
        }

        switch (mode) {
            case MODE_CHANNEL:
                submitToChannel();
                break;
            case MODE_SELF:
                submitDirectly();
                break;
        }
    }

    @Override
    public void finish() {
        // Every exit path goes through here, including the back key, the dialog's confirm button
        // and a successful response.
        hideKeyboard();
        super.finish();
    }

    @Override
    public void onBackPressed() {
        // Because of the trim, whitespace-only text counts as empty and exits without the prompt.
        final String message = feedbackEditor.getText().toString().trim();
        // if submitted or nothing entered
        if (submitted || TextUtils.isEmpty(message)) {
            finish();
            return;
        }

        // Yes finishes and discards the text; Cancel has an empty handler, so the dialog just
        // closes and the screen stays open.
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(R.string.feedback_exit_prompt_msg)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .create();
        // The button colours are set once the dialog is shown, because getButton only returns the
        // buttons after the dialog has set up its views.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(SuperBoostApplication.getInstance().getResources().getColor(R.color.green));
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(SuperBoostApplication.getInstance().getResources().getColor(R.color.green));
            }
        });
        dialog.show();
    }

    private static final int MODE_CHANNEL = 1;
    private static final int MODE_SELF = 2;

    /**
     * Routes clicks for the three views registered in setupViews.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.nav_back:
                onBackPressed();
                break;
            case R.id.btn_send:
                submitFeedback();
                break;
            case R.id.tv_facebook_join:
                openFacebookPage(this);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setContentView must come before ViewInjector.inject so the bound ids exist, and the
        // injection must come before setupViews, which uses those views.
        setContentView(R.layout.activity_feedback);
        ViewInjector.inject(this);
        setupViews();
        logPageOpen();
    }

    /**
     * Receives the upload response. Success is judged only by the presence of an "errno" key,
     * whatever its value; then the "data" string is reported and the activity finishes. A null
     * response, or one without errno, shows the failure toast and clears lastMessage; nothing at
     * all happens if the activity is already finishing.
     */
    Func<JSONObject, Void> responseCallback = new Func<JSONObject, Void>() {
        @Override
        public Void apply(JSONObject jsonResp) {

            // activity is already finishing
            if (FeedbackActivity.this.isFinishing()) {
                return null;
            }

            hideSendingAnimation();

            if (jsonResp != null && jsonResp.has("errno")) {
                // 增加反馈返回的数值统计
                String ticket = jsonResp.optString("data");
                KeyLogReporter.getInstance().report("feedback", ticket, null);

                // The toast uses the application instance so it stays valid after the finish call
                // below.
                Toast.makeText(SuperBoostApplication.getInstance(), getString(R.string.feedback_suc), Toast.LENGTH_SHORT).show();
                finish();
            } else {
                // Until the next accepted submit, a later channel send through onItemPicked uses
                // this empty string.
                lastMessage = "";
                Toast.makeText(SuperBoostApplication.getInstance(), getString(R.string.feedback_fail), Toast.LENGTH_SHORT).show();
            }
            return null;
        }
    };

    /**
     * Its payload comes from the static lastMessage and lastContact rather than from constructor
     * arguments, so those must be set before the payload is built.
     */
    public static class FeedbackUploadRequest implements ApiRequest {
        private static final String TAG = "FeedbackModule";
        public static final String API_NAME = "uploadUserFeedback";
        private Func<JSONObject, Void> callback;

        public FeedbackUploadRequest(Func<JSONObject, Void> callback) {
            this.callback = callback;
        }

        @Override
        public boolean onResult(boolean success, JSONObject jsonResp) {
            if (callback != null) {
                callback.apply(jsonResp);
            }
            return true;
        }

        @Override
        public String getMethodName() {
            return API_NAME;
        }

        @Override
        public JSONObject buildPayload() {
            JSONObject payload = new JSONObject();

            // All puts share one try, so a JSONException stops filling at that key; the partly
            // filled payload is still returned after the error is logged.
            try {
                payload.put("firmware_info", "");
                payload.put("sys_version", Build.VERSION.RELEASE);
                // Example: a 1080 by 2340 screen gives "1080x2340"; Locale.ENGLISH keeps the
                // digits ASCII whatever the device locale is.
                payload.put("screen_resolution", String.format(Locale.ENGLISH, "%dx%d", DensityUtils.getScreenWidth(ContextHolder.getContext()), DensityUtils.getScreenHeight(ContextHolder.getContext())));
                payload.put("update_log", VersionLinkManager.getInstance().getUpdateLog());
                payload.put("cpu_core", CpuInfo.getCpuCore());
                payload.put("cpu_model", CpuInfo.getCpuModel());
                payload.put("cpu_freq", CpuInfo.getCpuFreq());
                payload.put("cpu_hd", CpuInfo.getCpuHd());
                payload.put("message", lastMessage);
                payload.put("contact", lastContact);
                payload.put("is_vip", VipManager.getInstance().isVip());
                payload.put("gpu", "");
                payload.put("signature",SignatureUtils.getSignature());
            } catch (JSONException e) {
                Logger.error(TAG, Log.getStackTraceString(e));
            }

            return payload;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Nulling the field makes the wrapper built in submitDirectly ignore any response that
        // arrives after destruction.
        responseCallback = null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Routing the back key through onBackPressed keeps the discard prompt; returning true
        // consumes the event.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears any spinner left showing whenever the screen becomes active again.
        hideSendingAnimation();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Closes the chooser once the activity is no longer visible.
        dismissChooser();
    }

    @Override
    public void onItemPicked(FeedbackChannel channel) {
        // A null pick is ignored; any other pick sends the current lastMessage through that
        // channel.
        if (channel == null) {
            return;
        }
        FeedbackChannelManager.getInstance().sendVia(channel, lastMessage);
    }
}
