/*
 * Collects and stores the security email. The field starts with any saved email. Submitting with
 * the confirm button or the keyboard's done action trims and checks the text, then saves it with
 * AccountPrefs. onEmailSaved then shows a toast, hides the keyboard and closes, first opening the
 * main page when setupForInit is set. Account picking checks the GET_ACCOUNTS permission, then
 * either reads the first Google account directly below Android O or launches a chooser whose
 * result fillAccount checks. The autocomplete drop-down state is saved in onPause and restored in
 * onResume.
 */
package com.talrobex.dualspaceprox.ui.activity.lock;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.talrobex.dualspaceprox.MainActivity;
import com.talrobex.dualspaceprox.R;
import com.talrobex.dualspaceprox.application.SuperBoostApplication;
import com.talrobex.dualspaceprox.pkgmgr.AccountPrefs;
import com.talrobex.dualspaceprox.ui.widget.EmailAutoCompleteTextView;
import com.talrobex.dualspaceprox.util.EmailValidator;
import com.talrobex.dualspaceprox.util.ToastUtil;

public class SetupEmailActivity extends AppLockBaseActivity implements View.OnClickListener {

    /**
     * Matched in onRequestPermissionsResult to continue to pickAccount once the permission is
     * granted.
     */
    public static final int REQUEST_GET_ACCOUNTS = 1000;
    public static final int REQUEST_PERMISSION_RESULT = 1001;
    /**
     * Matched in onActivityResult to pick up the account chooser's answer.
     */
    private static final int REQUEST_PICK_ACCOUNT = 1002;
    private static final String KEY_SETUP_FOR_INIT = "key_setup_for_init";
    private Button confirmButton;
    private EmailAutoCompleteTextView emailInput;
    private TextView skipView;
    private String email;
    private EmailValidator emailValidator;
    /**
     * Comes from the intent extra and is true during first setup; it shows the skip link and sends
     * the user to the main page after saving or skipping.
     */
    private boolean setupForInit;
    /**
     * Whether the suggestion drop-down was open at the last pause, so that onResume can reopen it.
     */
    private boolean dropDownShowing;
    /**
     * Only IME_ACTION_DONE submits and is consumed; other actions fall through to the default
     * handling.
     */
    private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                submitEmail();
                return true;
            }
            return false;
        }
    };

    /**
     * With the permission already granted it goes straight to pickAccount; otherwise pickAccount
     * runs later from onRequestPermissionsResult.
     */
    private void requestAccountPermission() {
        if (ContextCompat.checkSelfPermission(SuperBoostApplication.getAppContext(), Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED) {
            pickAccount();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.GET_ACCOUNTS}, REQUEST_GET_ACCOUNTS);
        }
    }

    private void pickAccount() {
        // Below Android O the first Google account is read directly. From O onward a chooser,
        // given only the "com.google" account type, answers in onActivityResult.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            fillAccount(findGoogleAccount());
        } else {
            Intent intent = AccountPickerIntents.newChooseAccountIntent(
                    null,
                    null,
                    new String[]{"com.google"},
                    null,
                    null,
                    null,
                    null);
            startActivityForResult(intent, REQUEST_PICK_ACCOUNT);
        }
    }

    private void hideKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) SuperBoostApplication.getInstance().getSystemService(INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            // HIDE_NOT_ALWAYS leaves open a keyboard that was force-shown.
            inputMethodManager.hideSoftInputFromWindow(emailInput.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    private void updateSkipView() {
        // The underline spans the whole label; for example, a four-letter label gets a span from 0
        // to 4. The click listener is set only when the link is visible.
        skipView.setVisibility(setupForInit ? View.VISIBLE : View.GONE);
        if (setupForInit) {
            String label = getString(R.string.skip);
            SpannableString skipText = new SpannableString(label);
            skipText.setSpan(new UnderlineSpan(), 0, label.length(), 0);
            skipView.setText(skipText);
            skipView.setOnClickListener(this);
        }
    }

    private void submitEmail() {
        // The trimmed text is kept in email and saved. Nothing is stored when validation fails,
        // and isValidEmail has already shown a toast.
        email = emailInput.getText().toString().trim();
        if (isValidEmail(email)) {
            AccountPrefs.setSecurityEmail(email);
            onEmailSaved();
        }
    }

    private void fillAccount(Account account) {
        // A missing, empty or invalid name disables the confirm button and leaves the field as it
        // is; an invalid name also shows a toast from isValidEmail.
        if (account == null || TextUtils.isEmpty(account.name) || !isValidEmail(account.name)) {
            confirmButton.setEnabled(false);
            return;
        }
        email = account.name;
        // Setting the text fires EmailTextWatcher, which enables the confirm button for the
        // non-blank name.
        emailInput.setText(email);
    }

    public static void start(Context context, boolean setupForInit) {
        Intent intent = new Intent(context, SetupEmailActivity.class);
        intent.putExtra(KEY_SETUP_FOR_INIT, setupForInit);
        // No NEW_TASK flag is added, so the caller's context needs to be an activity.
        context.startActivity(intent);
    }

    private void goToMain() {
        Intent intent = new Intent(this, MainActivity.class);
        // Started without flags; callers finish this page afterwards.
        startActivity(intent);
    }

    /**
     * Empty input shows a toast and fails before any validator is made; the validator is created
     * on first use and then kept. For example, "  " trimmed by submitEmail becomes empty and stops
     * here.
     */
    public boolean isValidEmail(String email) {
        if (TextUtils.isEmpty(email)) {
            showInvalidEmailToast();
            return false;
        }
        if (emailValidator == null) {
            emailValidator = new EmailValidator();
        }
        boolean valid = emailValidator.isValid(email);
        if (!valid) {
            showInvalidEmailError();
        }
        return valid;
    }

    public Account findGoogleAccount() {
        Context context = SuperBoostApplication.getAppContext();
        AccountManager accountManager = AccountManager.get(context);
        // Returns the first Google account, or null when the device has none.
        Account[] accounts = accountManager.getAccountsByType("com.google");
        Account account = null;
        if (accounts.length > 0) {
            account = accounts[0];
        }
        return account;
    }

    /**
     * 初始化视图
     */
    protected void initViews() {
        confirmButton = findViewById(R.id.btn_confirm);
        emailInput = findViewById(R.id.edit_email);
        skipView = findViewById(R.id.tv_skip);

        confirmButton.setOnClickListener(this);
        emailInput.addTextChangedListener(new EmailTextWatcher());
        emailInput.setOnEditorActionListener(editorActionListener);

        // Prefills the saved email with the cursor at the end. Setting the text can open the
        // autocomplete list, so a posted dismissDropDown closes it after the current pass.
        String savedEmail = AccountPrefs.getSecurityEmail();
        if (!TextUtils.isEmpty(savedEmail)) {
            emailInput.setText(savedEmail);
            emailInput.setSelection(savedEmail.length());
            emailInput.post(new Runnable() {
                @Override
                public void run() {
                    emailInput.dismissDropDown();
                }
            });
        }
        // Read after the prefill but before updateSkipView, which depends on it; onEmailSaved and
        // onClick use it later.
        setupForInit = getIntent().getBooleanExtra(KEY_SETUP_FOR_INIT, false);
        updateSkipView();

        setupToolbar(true, getString(R.string.security_email));
    }

    public void showInvalidEmailToast() {
        ToastUtil.show(getString(R.string.please_enter_valid_email));
    }

    public void showInvalidEmailError() {
        ToastUtil.show(getString(R.string.please_enter_valid_email));
    }

    /**
     * For first setup the main page opens before this page finishes.
     */
    public void onEmailSaved() {
        if (setupForInit) {
            goToMain();
        }
        ToastUtil.show(getString(R.string.email_saved));
        hideKeyboard();
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The chooser's name and type become an Account, which fillAccount checks like any other.
        if (requestCode == REQUEST_PICK_ACCOUNT && resultCode == Activity.RESULT_OK) {
            String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
            String accountType = data.getStringExtra(AccountManager.KEY_ACCOUNT_TYPE);
            fillAccount(new Account(accountName, accountType));
        }
    }

    @Override
    public void onBackPressed() {
        // super closes the page, then the keyboard is hidden.
        super.onBackPressed();
        hideKeyboard();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_confirm) {
            submitEmail();
        } else if (v.getId() == R.id.tv_skip) {
            // The skip link shows only during first setup, which goes on to the main page.
            if (setupForInit) {
                goToMain();
            }
            finish();
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup_email);
        initViews();
    }

    @Override
    protected void onPause() {
        // Recorded before super so the popup state is read while the popup may still be showing.
        dropDownShowing = emailInput.isPopupShowing();
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_GET_ACCOUNTS) {
            // Permissions and results are matched by index; a grant of GET_ACCOUNTS continues to
            // pickAccount.
            for (int i = 0; i < permissions.length; i++) {
                if (Manifest.permission.GET_ACCOUNTS.equals(permissions[i]) && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    pickAccount();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (dropDownShowing) {
            emailInput.post(new Runnable() {
                @Override
                public void run() {
                    emailInput.showDropDown();
                }
            });
        }
    }

    /**
     * 邮箱输入框监听
     */
    private class EmailTextWatcher implements TextWatcher {

        @Override
        public void afterTextChanged(Editable s) {
            // Confirm is enabled only for text with a non-space character; for example, three
            // spaces trim to empty and keep it disabled.
            String email = emailInput.getText().toString();
            if (TextUtils.isEmpty(email) || TextUtils.isEmpty(email.trim())) {
                confirmButton.setEnabled(false);
            } else {
                confirmButton.setEnabled(true);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }
    }
}
