/*
 * One class serves both steps, chosen by its step argument; the step 2 instance is a new fragment
 * that replaces step 1 on the back stack. A click sends a CodeRequest through NetworkManager and
 * disables the button; the request's onResult calls onAnswer, which re-enables it and either moves
 * on or shows a toast. The email is read from AccountPrefs each time the view is built. When the
 * activity finishes, whether or not a password was saved, setLockEnabled(true) runs from
 * onActivityResult or onDestroy.
 */
package com.talrobex.dualspaceprox.applock.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.talrobex.dualspaceprox.R;
import com.talrobex.dualspaceprox.applock.AppLockController;
import com.talrobex.dualspaceprox.applock.AppLockManager;
import com.talrobex.dualspaceprox.network.ApiRequest;
import com.talrobex.dualspaceprox.network.NetworkManager;
import com.talrobex.dualspaceprox.pkgmgr.AccountPrefs;
import com.talrobex.dualspaceprox.ui.activity.lock.BaseLockCreateActivity;
import com.talrobex.dualspaceprox.ui.activity.lock.RetrievePwdActivity;
import com.talrobex.dualspaceprox.util.ToastUtil;
import com.talrobex.framework.utils.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Retrieving a forgotten password. Step 1 sends a code to the security email (API method
 * sendVerifyCode); step 2, pushed on the back stack, checks the code the user types
 * (checkVerifyCode); a right code opens the create screen (step 3, operation 4) and a saved new
 * password turns the lock back on and closes the page. The lock, turned off by RetrievePwdActivity
 * meanwhile, is turned on again whenever the page closes.
 */
public class RetrieveFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = "RetrieveFragment";
    private static final String ARG_STEP = "retrieve_step";
    static final int STEP_SEND = 1;
    static final int STEP_CHECK = 2;
    /**
     * Request code for the create screen; only this code together with RESULT_OK counts as a saved
     * password.
     */
    static final int REQUEST_NEW_PASSWORD = 1004;

    private TextView messageView;
    private EditText codeInput;
    private Button actionButton;
    private String email;

    private int getStep() {
        // Without arguments the fragment is step 1, which is how the first instance is built.
        return getArguments() == null ? STEP_SEND : getArguments().getInt(ARG_STEP, STEP_SEND);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_retrieve_pwd, container, false);
        messageView = view.findViewById(R.id.retrieve_message);
        codeInput = view.findViewById(R.id.retrieve_code);
        actionButton = view.findViewById(R.id.retrieve_action);
        actionButton.setOnClickListener(this);
        email = AccountPrefs.getSecurityEmail();
        // Step 2 shows the code field with the button enabled; step 1 hides the field and keeps
        // the button disabled when no security email is stored, so no send can start without an
        // address.
        if (getStep() == STEP_CHECK) {
            messageView.setText(getString(R.string.retrieve_code_sent, email));
            actionButton.setText(R.string.retrieve_verify_code);
        } else {
            codeInput.setVisibility(View.GONE);
            boolean hasEmail = !TextUtils.isEmpty(email);
            messageView.setText(hasEmail ? getString(R.string.retrieve_send_to, email)
                    : getString(R.string.retrieve_no_email));
            actionButton.setText(R.string.retrieve_send_code);
            actionButton.setEnabled(hasEmail);
        }
        return view;
    }

    @Override
    public void onClick(View v) {
        if (getStep() == STEP_CHECK) {
            String code = codeInput.getText().toString().trim();
            // The code is trimmed, so a blank or spaces-only entry is refused here without a
            // request.
            if (code.isEmpty()) {
                ToastUtil.show(getString(R.string.retrieve_wrong_code));
                return;
            }
            // The button stays disabled while a request is pending, so a second click cannot send
            // another; onAnswer enables it again.
            actionButton.setEnabled(false);
            NetworkManager.getInstance().send(new CodeRequest("checkVerifyCode", email, code));
        } else {
            actionButton.setEnabled(false);
            NetworkManager.getInstance().send(new CodeRequest("sendVerifyCode", email, null));
        }
    }

    private void onAnswer(String method, boolean ok) {
        // The answer can arrive after the fragment was removed; this check keeps the getString and
        // view calls below from running on a detached fragment.
        if (!isAdded()) {
            return;
        }
        actionButton.setEnabled(true);
        // The method name, not the step, tells the two answers apart, since each request carries
        // its own.
        if ("sendVerifyCode".equals(method)) {
            if (ok) {
                showCheckStep();
            } else {
                ToastUtil.show(getString(R.string.retrieve_send_failed));
            }
        } else if (ok) {
            startNewPassword();
        } else {
            // A wrong code empties the field so the user types the code again.
            codeInput.setText("");
            ToastUtil.show(getString(R.string.retrieve_wrong_code));
        }
    }

    private void showCheckStep() {
        RetrieveFragment next = new RetrieveFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_STEP, STEP_CHECK);
        next.setArguments(args);
        // Replaces this step in the activity's container and keeps it on the back stack, so Back
        // returns to the send step to ask for another code.
        getParentFragmentManager().beginTransaction()
                .replace(R.id.container, next)
                .addToBackStack(null)
                .commit();
    }

    /** Step 3: the create screen, which may switch between pattern and PIN. */
    @SuppressWarnings("deprecation")
    private void startNewPassword() {
        Intent intent = new Intent(getActivity(),
                AppLockController.getInstance().getConfig().lockActivities.createActivityClass);
        // Opens the create screen on the current lock type, marked as a reset, passing on whether
        // the lock page serves another app; the fragment must be hosted by RetrievePwdActivity or
        // the cast throws.
        intent.putExtra(BaseLockCreateActivity.KEY_LOCK_PWD_TYPE, AppLockManager.getInstance().getPwdType());
        intent.putExtra(BaseLockCreateActivity.KEY_OPERATION_TYPE, AppLockController.OP_RESET);
        intent.putExtra(BaseLockCreateActivity.KEY_LOCK_OTHER_APP,
                ((RetrievePwdActivity) getActivity()).isFromOtherApp());
        startActivityForResult(intent, REQUEST_NEW_PASSWORD);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled create leaves the page open on the code step; the lock is turned on only
        // once a password is saved or the activity finishes.
        if (requestCode == REQUEST_NEW_PASSWORD && resultCode == Activity.RESULT_OK) {
            AppLockManager.getInstance().setLockEnabled(true);
            requireActivity().finish();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Activity activity = getActivity();
        // Only a finishing activity turns the lock back on; a rotation, where the activity is
        // recreated rather than finishing, leaves it off.
        if (activity != null && activity.isFinishing()) {
            AppLockManager.getInstance().setLockEnabled(true);
        }
    }

    /** sendVerifyCode {email} or checkVerifyCode {email, code}; errno 0 is a yes. */
    private class CodeRequest implements ApiRequest {
        private final String method;
        private final String mail;
        private final String code;

        CodeRequest(String method, String mail, String code) {
            this.method = method;
            this.mail = mail;
            this.code = code;
        }

        @Override
        public boolean onResult(boolean success, JSONObject json) {
            // A failed transport, a missing body or a missing errno (read as -1) all count as no;
            // only errno 0 is yes.
            boolean ok = success && json != null && json.optInt("errno", -1) == 0;
            Logger.log(TAG, method + " ok=" + ok);
            onAnswer(method, ok);
            return true;
        }

        @Override
        public String getMethodName() {
            return method;
        }

        @Override
        public JSONObject buildPayload() {
            JSONObject payload = new JSONObject();
            try {
                payload.put("email", mail);
                // checkVerifyCode carries the code; sendVerifyCode passes null, so only the email
                // is sent.
                if (code != null) {
                    payload.put("code", code);
                }
            } catch (JSONException e) {
                // A failed put is logged and the payload is returned with the fields added before
                // it.
                Logger.error(TAG, "payload: " + e);
            }
            return payload;
        }
    }
}
