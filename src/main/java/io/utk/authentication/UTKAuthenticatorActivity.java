/*
 * Signs a user in or registers a new one, then stores the result as a device account through
 * AccountManager. The screen opens on a chooser panel, and showLayout swaps it for the login or
 * register panel, recording which panel is on top and which source submit should read. Taps go
 * through onClick, which checks the fields and sets authType before submit sends a multipart
 * request with Ion. On success the JSON reply becomes an Intent for finishLogin, which creates or
 * updates the account, and finish reports the outcome to the AccountAuthenticatorResponse taken
 * from the launch intent. The static fields accountSource, authType and isReLoginRequired carry
 * state between these steps, and password reset reuses the login fields in a two-tap mode.
 */
package io.utk.authentication;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.wrapp.floatlabelededittext.FloatLabeledEditText;

import io.utk.creator.texturepack.R;
import io.utk.ui.activity.HelloActivity;
import io.utk.util.API;
import io.utk.util.Helper;
import io.utk.util.LogUtils;
import io.utk.util.ViewUtils;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class UTKAuthenticatorActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Set by showLayout: -1 when the login panel is shown, -2 for the register panel. submit picks
     * which fields to read from it and sends it to the server as accountSource. Because it is
     * static, the value is shared by every instance and lasts as long as the process.
     */
    private static int accountSource;
    /**
     * True when the launching intent carried a non-empty ACCOUNT_NAME. It lets submit skip the
     * already-logged-in check, so an existing account can be signed in again.
     */
    private static boolean isReLoginRequired;
    /**
     * Set by onClick just before submit: -1 for the login button, -2 for the register button. Any
     * other value, such as the initial 0, makes submit only shake the empty fields.
     */
    private static int authType;

    private AccountManager mAccountManager;
    // Client account data
    private static String userName;
    /**
     * Filled by submit from the fields of the panel chosen by accountSource. The request code
     * reads its own local copies taken from the same fields.
     */
    private static String email;
    private static String avatarUrl;
    private static String password;
    /**
     * Token type under which finishLogin stores the new auth token. It comes from the AUTH_TYPE
     * extra, or the full-access default when none is given.
     */
    private String mAuthTokenType;

    //AccountAuthenticatorResponse can be used by the AccountAuthenticator to notify the AccountManager
    // that the authentication process completed
    private AccountAuthenticatorResponse mAccountAuthenticatorResponse = null;

    //Set this bundle in finish()
    private Bundle mResultBundle = null;

    private FloatLabeledEditText etLoginName, etLoginPassword, etRegisterName, etRegisterEmail, etRegisterPassword, etRegisterReferrer;

    private ViewGroup layoutLogin, layoutRegister, layoutChoose;

    private TextView tvLoginBack, tvRegisterBack, tvResetPassword, tvLogin, tvRegister;
    private Button
            btnLoginUTKAccount, btnLoginGooglePlus, btnLoginTwitter, btnLoginFacebook, btnLogin,
            btnRegisterUTKAccount, btnRegisterGooglePlus, btnRegisterTwitter, btnRegisterFacebook, btnRegister;
    /**
     * Panel that showLayout last showed: 0 chooser, 1 login, 2 register. onBackPressed reads it to
     * decide between sliding back to the chooser and leaving the activity.
     */
    private int layoutCurrentlyTop;
    /**
     * Created lazily and reused by showProgressDialog. Each request callback and onDestroy hide it
     * through cancelProgressDialog.
     */
    private ProgressDialog progressDialog;

    /**
     * Shakes every empty EditText inside the container, recursively.
     *
     * @param container ViewGroup
     */
    private static void shakeAll(ViewGroup container) {
        // Walks the view tree depth first, searching nested groups recursively. Only leaf
        // EditTexts whose text Helper.isEmpty reports as empty are shaken; filled fields and other
        // views are left alone.
        int count = container.getChildCount();

        for (int i = 0; i < count; i++) {
            View child = container.getChildAt(i);
            if (child instanceof ViewGroup) {
                shakeAll((ViewGroup) child);
            } else {
                if (child instanceof EditText) {
                    if (Helper.isEmpty((EditText) child)) {
                        shake(child);
                    }
                }
            }
        }
    }

    /**
     * Plays a shake animation on the view.
     *
     * @param view The view to shake
     */
    private static void shake(View view) {
        // The 100 ms delay comes before the shake starts, so all views shaken in one shakeAll pass
        // move together.
        YoYo.with(Techniques.Shake).delay(100).playOn(view);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context with Calligraphy lets its custom fonts apply to the views this
        // activity inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_authentication);

        // The response is present when the account framework launched this screen.
        // onRequestContinued tells the caller the request is still in progress, and finish later
        // answers it with a result or a cancel.
        mAccountAuthenticatorResponse = getIntent().getParcelableExtra("accountAuthenticatorResponse");

        if (mAccountAuthenticatorResponse != null) {
            mAccountAuthenticatorResponse.onRequestContinued();
        }

        mAccountManager = AccountManager.get(getBaseContext());

        // A non-empty ACCOUNT_NAME marks a session restore. It is used below to prefill the login
        // name and open the login panel directly.
        String accountName = getIntent().getStringExtra("ACCOUNT_NAME");
        mAuthTokenType = getIntent().getStringExtra("AUTH_TYPE");
        if (mAuthTokenType == null) {
            mAuthTokenType = "io.utk.AUTH_TOKEN.FULL_ACCESS";
        }

        // ----------------- Build the Layout ---------------------------
        layoutChoose = (ViewGroup) findViewById(R.id.layout_authentication_choose);
        layoutLogin = (ViewGroup) findViewById(R.id.layout_authentication_login);
        layoutRegister = (ViewGroup) findViewById(R.id.layout_authentication_register);

        tvLogin = (TextView) findViewById(R.id.layout_authentication_tv_login);
        tvRegister = (TextView) findViewById(R.id.layout_authentication_tv_register);

        etLoginName = (FloatLabeledEditText) findViewById(R.id.layout_authentication_login_name);
        etLoginPassword = (FloatLabeledEditText) findViewById(R.id.layout_authentication_login_password);

        etRegisterName = (FloatLabeledEditText) findViewById(R.id.layout_authentication_register_name);
        etRegisterEmail = (FloatLabeledEditText) findViewById(R.id.layout_authentication_register_email);
        etRegisterPassword = (FloatLabeledEditText) findViewById(R.id.layout_authentication_register_password);
        etRegisterReferrer = (FloatLabeledEditText) findViewById(R.id.layout_authentication_register_referrer);

        btnLoginUTKAccount = (Button) findViewById(R.id.layout_authentication_btn_login_utk_account);
        btnLoginGooglePlus = (Button) findViewById(R.id.layout_authentication_btn_login_google_plus);
        btnLoginTwitter = (Button) findViewById(R.id.layout_authentication_btn_login_twitter);
        btnLoginFacebook = (Button) findViewById(R.id.layout_authentication_btn_login_facebook);
        btnLogin = (Button) findViewById(R.id.layout_authentication_btn_login);

        btnRegisterUTKAccount = (Button) findViewById(R.id.layout_authentication_btn_register_utk_account);
        btnRegisterGooglePlus = (Button) findViewById(R.id.layout_authentication_btn_register_google_plus);
        btnRegisterTwitter = (Button) findViewById(R.id.layout_authentication_btn_register_twitter);
        btnRegisterFacebook = (Button) findViewById(R.id.layout_authentication_btn_register_facebook);
        btnRegister = (Button) findViewById(R.id.layout_authentication_btn_register);

        tvResetPassword = (TextView) findViewById(R.id.layout_authentication_reset_password);
        tvLoginBack = (TextView) findViewById(R.id.layout_authentication_login_back);
        tvRegisterBack = (TextView) findViewById(R.id.layout_authentication_register_back);

        // The chooser starts on top. The root re-layout and redraw make the new child order take
        // effect, which bringToFront alone does not do on older platforms.
        layoutChoose.bringToFront();
        findViewById(R.id.rootView).requestLayout();
        findViewById(R.id.rootView).invalidate();

        // ------------------- Now connect with the OnClick ------------------------
        ViewUtils.ripple(tvLogin).setOnClickListener(this);
        // Every tappable view uses this activity as its listener, so onClick tells them apart by
        // view id.
        ViewUtils.ripple(tvRegister).setOnClickListener(this);
        ViewUtils.ripple(btnRegisterUTKAccount).setOnClickListener(this);
        ViewUtils.ripple(btnLoginUTKAccount).setOnClickListener(this);

        ViewUtils.ripple(btnLoginGooglePlus).setOnClickListener(this);
        ViewUtils.ripple(btnLoginTwitter).setOnClickListener(this);
        ViewUtils.ripple(btnLoginFacebook).setOnClickListener(this);
        ViewUtils.ripple(btnRegisterGooglePlus).setOnClickListener(this);
        ViewUtils.ripple(btnRegisterTwitter).setOnClickListener(this);
        ViewUtils.ripple(btnRegisterFacebook).setOnClickListener(this);

        ViewUtils.ripple(btnLogin).setOnClickListener(this);
        ViewUtils.ripple(btnRegister).setOnClickListener(this);
        ViewUtils.ripple(tvLoginBack).setOnClickListener(this);
        ViewUtils.ripple(tvRegisterBack).setOnClickListener(this);
        ViewUtils.ripple(tvResetPassword).setOnClickListener(this);

        // Disable the text selection action mode (copy/paste) on API 11+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Returning false from onCreateActionMode stops the selection mode from starting, so
            // no copy, cut or paste bar appears on any of the six fields.
            ActionMode.Callback actionCallback = new ActionMode.Callback() {
                public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                    return false;
                }

                public void onDestroyActionMode(ActionMode mode) {
                }

                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    return false;
                }

                public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                    return false;
                }
            };
            etLoginName.getEditText().setCustomSelectionActionModeCallback(actionCallback);
            etLoginPassword.getEditText().setCustomSelectionActionModeCallback(actionCallback);
            etRegisterName.getEditText().setCustomSelectionActionModeCallback(actionCallback);
            etRegisterEmail.getEditText().setCustomSelectionActionModeCallback(actionCallback);
            etRegisterPassword.getEditText().setCustomSelectionActionModeCallback(actionCallback);
            etRegisterReferrer.getEditText().setCustomSelectionActionModeCallback(actionCallback);
        }

        isReLoginRequired = !TextUtils.isEmpty(accountName);

        // Call the Login Page when we're restoring a session
        if (isReLoginRequired) {
            // Restore path: prefill the known name, jump to the login panel, and reveal the name
            // and password form as if btnLoginUTKAccount had been tapped.
            Toast.makeText(this, "Please login again", Toast.LENGTH_SHORT).show();
            etLoginName.setText(accountName);
            showLayout(1, true);
            onClick(btnLoginUTKAccount);
        }

        final TextView tvDisclaimer = (TextView) findViewById(R.id.layout_authentication_tv_disclaimer);
        tvDisclaimer.setClickable(true);
        // LinkMovementMethod makes the anchors produced by Html.fromHtml respond to taps instead
        // of rendering as plain styled text.
        tvDisclaimer.setMovementMethod(LinkMovementMethod.getInstance());
        final String disclaimerText = "By clicking register you are agreeing to our <a href=\"https://appsite.example/tos\">Terms of Service</a> and our <a href=\"https://appsite.example/privacy\">Privacy Policy</a>";
        tvDisclaimer.setText(Html.fromHtml(disclaimerText));
    }

    @Override
    public void onStart() {
        super.onStart();

        // Update Button visibility
        int googlePlayServicesAvailable = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        // SERVICE_VERSION_UPDATE_REQUIRED keeps the buttons, since the services are present and
        // only need updating. Any other non-success result hides both Google+ buttons.
        if (googlePlayServicesAvailable != ConnectionResult.SUCCESS && googlePlayServicesAvailable != ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED) {
            // Hide Google+ Logins, if the library is there but the functions are not available
            btnLoginGooglePlus.setVisibility(View.GONE);
            btnRegisterGooglePlus.setVisibility(View.GONE);
        }

        // Autopopulation of the users emails
        String email = Helper.getPrimaryEmail(this);
        // Runs on every start, so a non-empty primary email replaces whatever is in the register
        // email field each time the activity returns to the foreground.
        if (etRegisterEmail != null && !TextUtils.isEmpty(email)) {
            etRegisterEmail.setText(email);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Hides a dialog that is still showing, so its window does not outlive the activity.
        cancelProgressDialog();
    }

    @Override
    public void onBackPressed() {
        // From login (1) the panel slides out to the left, and from register (2) it slides out to
        // the right. Only from the chooser (0) does back leave: it opens HelloActivity and
        // finishes, which reports a cancel to any waiting authenticator response.
        if (layoutCurrentlyTop != 0) {
            showLayout(0, layoutCurrentlyTop == 1);
        } else {
            Intent intent = new Intent(this, HelloActivity.class);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the menu key, so it does nothing here; every other key goes to
        // the default handling.
        return keyCode == KeyEvent.KEYCODE_MENU || super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        // The back links pass fromLeft true for login and false for register, matching the
        // direction in which each panel slid in.
        if (v.getId() == tvLogin.getId()) {
            showLayout(1, false);

        } else if (v.getId() == tvRegister.getId()) {
            showLayout(2, false);

        } else if (v.getId() == tvLoginBack.getId()) {
            showLayout(0, true);

        } else if (v.getId() == tvRegisterBack.getId()) {
            showLayout(0, false);

        } else if (v.getId() == tvResetPassword.getId()) {
            doPasswordResetPlzz();

        } else if (v.getId() == btnLogin.getId()) {
            // These first checks allow a name of 4 to 32 characters and a password of 8 to 100.
            // submit then re-runs checkUsername and checkPassword with their own limits before any
            // request is sent. Example: a 3-character name stops here with an error, and nothing
            // is sent.
            if (!Helper.checkLength(etLoginName.getTextString(), 4, 32)) {
                etLoginName.setError("The username has to be at least 4 characters long.");
            } else if (Helper.checkLength(etLoginPassword.getTextString(), 8, 100)) {
                authType = -1;
                submit();
            } else {
                etLoginPassword.setError("Must have 8 or more characters");
            }

        } else if (v.getId() == btnRegister.getId()) {
            // Fields are checked in the order name, password, email, and only the first failure
            // gets an error. The referrer is optional and is not checked here.
            if (!Helper.checkLength(etRegisterName.getTextString(), 4, 32)) {
                etRegisterName.setError("The username has to be at least 4 characters long.");
            } else if (!Helper.checkLength(etRegisterPassword.getTextString(), 8, 100)) {
                etRegisterPassword.setError("Must have 8 or more characters");
            } else if (!Helper.isValidEmail(etRegisterEmail.getTextString())) {
                etRegisterEmail.setError("Not a valid email.");
            } else {
                authType = -2;
                submit();
            }

        } else if (v.getId() == btnLoginUTKAccount.getId()) {
            // Reveals the hidden name and password form and hides the button that revealed it.
            // showLayout never makes that button visible again.
            findViewById(R.id.layout_authentication_login_with_utk_account).setVisibility(View.VISIBLE);
            btnLoginUTKAccount.setVisibility(View.GONE);

        } else if (v.getId() == btnRegisterUTKAccount.getId()) {
            findViewById(R.id.layout_authentication_register_with_utk_account).setVisibility(View.VISIBLE);
            btnRegisterUTKAccount.setVisibility(View.GONE);
        }
    }

    private void showProgressDialog() {
        // One dialog instance is reused across requests. It is not cancelable, so only
        // cancelProgressDialog closes it.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
        }

        progressDialog.setIndeterminate(true);
        progressDialog.setMessage("Loading...");
        progressDialog.setCancelable(false);

        progressDialog.show();
    }

    private void cancelProgressDialog() {
        // Does nothing when no dialog was ever created or when it is already hidden.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
        }
    }

    public final void setAccountAuthenticatorResult(Bundle bundle) {
        // Stored for finish, which hands it to the authenticator response. finishLogin sets it
        // with the result extras.
        mResultBundle = bundle;
    }

    /**
     * Override the finish() method and set the results of the
     * account addition process.
     */
    @Override
    public void finish() {
        // Exactly one answer goes to the response: the stored result when finishLogin set one,
        // otherwise a cancel error, for example after back from the chooser. Clearing the field
        // stops a second finish from answering again.
        if (mAccountAuthenticatorResponse != null) {
            // send the result bundle back if set, otherwise send an error.
            if (mResultBundle != null) {
                mAccountAuthenticatorResponse.onResult(mResultBundle);
            } else {
                mAccountAuthenticatorResponse.onError(AccountManager.ERROR_CODE_CANCELED, "canceled");
            }
            mAccountAuthenticatorResponse = null;
        }
        super.finish();
    }

    private void showLayout(int what, boolean fromLeft) {
        // what selects the panel: 1 login, 2 register, 0 chooser. fromLeft only matters for 0,
        // where it picks which panel slides out and in which direction. Any other value changes
        // nothing but layoutCurrentlyTop.
        switch (what) {
            case 1:
                // Marks the login source for submit, then slides the chooser down and the login
                // panel in from the left. The register panel is hidden but stays in the tree.
                accountSource = -1;

                YoYo.with(Techniques.SlideOutDown).playOn(layoutChoose);
                layoutLogin.setVisibility(View.VISIBLE);
                layoutRegister.setVisibility(View.INVISIBLE);
                layoutLogin.bringToFront();

                findViewById(R.id.rootView).requestLayout();
                findViewById(R.id.rootView).invalidate();

                YoYo.with(Techniques.SlideInLeft).playOn(layoutLogin);

                // Reset all inputs
                etRegisterName.setText(null);
                etRegisterEmail.setText(null);
                etRegisterPassword.setText(null);
                break;
            case 2:
                // Mirror of the login case: source -2, the register panel slides in from the
                // right, and the login fields are cleared.
                accountSource = -2;

                YoYo.with(Techniques.SlideOutDown).playOn(layoutChoose);
                layoutLogin.setVisibility(View.INVISIBLE);
                layoutRegister.setVisibility(View.VISIBLE);
                layoutRegister.bringToFront();

                findViewById(R.id.rootView).requestLayout();
                findViewById(R.id.rootView).invalidate();

                YoYo.with(Techniques.SlideInRight).playOn(layoutRegister);

                // Reset all inputs
                etLoginName.setText(null);
                etLoginPassword.setText(null);
                break;

            case 0:
                if (fromLeft) {
                    YoYo.with(Techniques.SlideOutLeft).playOn(layoutLogin);
                } else {
                    YoYo.with(Techniques.SlideOutRight).playOn(layoutRegister);
                }

                // Returning to the chooser leaves accountSource unchanged; the next panel opened
                // sets it again.
                layoutChoose.bringToFront();

                findViewById(R.id.rootView).requestLayout();
                findViewById(R.id.rootView).invalidate();

                YoYo.with(Techniques.SlideInDown).playOn(layoutChoose);

                // Reset all inputs, and the login fields and button the password reset changed
                etLoginName.setText(null);
                etLoginPassword.setText(null);
                // Undoes what password-reset mode changed: the email and new-password hints and
                // the hidden login button.
                etLoginName.setHint("Name");
                etLoginPassword.setHint("Password");
                btnLogin.setVisibility(View.VISIBLE);

                etRegisterName.setText(null);
                etRegisterEmail.setText(null);
                etRegisterPassword.setText(null);
                break;
        }

        layoutCurrentlyTop = what;
    }

    private void submit() {
        // ACCOUNT_TYPE from the launching intent becomes the account type of the result. Which
        // panel's fields are copied into the static fields depends on accountSource, as set by
        // showLayout.
        final String userType = getIntent().getStringExtra("ACCOUNT_TYPE");
        if (accountSource == -1) {
            avatarUrl = "";
            userName = etLoginName.getText().toString().trim();
            password = etLoginPassword.getText().toString().trim();
        } else if (accountSource == -2) {
            avatarUrl = "";
            userName = etRegisterName.getText().toString().trim();
            email = etRegisterEmail.getText().toString().trim();
            password = etRegisterPassword.getText().toString().trim();
        }

        // A device account with the same name blocks the request unless this is a session restore,
        // so the same name is not added twice.
        if (doesAccountExist(userName) && !isReLoginRequired) {
            Helper.showErrorAlert(this, "You're already logged-in with this username, please remove the account first before logging in again.", null, true);
        } else if (authType == -1) {
            // The request uses these locals rather than the static fields, and they are final so
            // the callback can read them.
            final String name = etLoginName.getText().toString().trim();
            final String password = etLoginPassword.getText().toString().trim();

            // Validation is repeated with checkUsername and checkPassword; on failure the field
            // shows an error and nothing is sent. The login button is disabled so a second tap
            // cannot start a parallel request. It is re-enabled only on failure, because success
            // finishes the activity.
            if (checkUsername(etLoginName) && checkPassword(etLoginPassword)) {
                showProgressDialog();
                btnLogin.setEnabled(false);
                // accountSource is sent as text, for example "-1" from the login panel.
                Ion.with(this)
                        .load(API.URL_USER_LOGIN)
                        .setMultipartParameter("name", name)
                        .setMultipartParameter("password", password)
                        .setMultipartParameter("accountSource", "" + accountSource)
                        .asString()
                        .setCallback(new FutureCallback<String>() {
                            @Override
                            public void onCompleted(Exception e, String jsonRaw) {
                                // The response carries the auth token, so its body is not logged
                                LogUtils.log(this.getClass(), "Server Response received");
                                cancelProgressDialog();

                                Bundle data = new Bundle();

                                // Success needs no transport error, a non-empty body, success 1
                                // and code 200. Anything else ends in the error alert below, with
                                // a message picked for each case.
                                if (e == null && !TextUtils.isEmpty(jsonRaw)) {
                                    try {
                                        JSONObject json = new JSONObject(jsonRaw);

                                        // On success the bundle carries name, type and token under
                                        // AccountManager keys, plus uid, password, email and rank
                                        // as strings. A missing token or uid throws JSONException
                                        // and is shown as an error instead. Example: uid 42 with
                                        // no rank or email gives USER_ID "42", USER_RANK "0" and
                                        // USER_EMAIL "".
                                        if (json.getInt("success") == 1 && json.getInt("code") == 200) {
                                            data.putString(AccountManager.KEY_ACCOUNT_NAME, name);
                                            data.putString(AccountManager.KEY_ACCOUNT_TYPE, userType);
                                            data.putString(AccountManager.KEY_AUTHTOKEN, json.getString("token"));
                                            data.putString("USER_ID", Long.toString(json.getLong("uid")));
                                            data.putString("USER_PASS", password);
                                            data.putString("USER_EMAIL", json.optString("email"));
                                            data.putString("USER_RANK", Integer.toString(json.optInt("rank")));

                                            final Intent intent = new Intent();
                                            intent.putExtras(data);
                                            finishLogin(intent);
                                            // The return skips the alert and the button re-enable,
                                            // since finishLogin finishes the activity.
                                            return;

                                        } else {
                                            data.putString("ERR_MSG", "Wrong Password/User combination.");
                                        }
                                    } catch (JSONException e1) {
                                        data.putString("ERR_MSG", e1.getMessage());
                                    }
                                } else {
                                    // A transport failure shows its own message. A null exception
                                    // with an empty body falls back to a fixed text.
                                    data.putString("ERR_MSG", e != null ? e.getMessage() : "No Error Message.");
                                }
                                Helper.showErrorAlert(UTKAuthenticatorActivity.this, data.getString("ERR_MSG"), null, true);
                                UTKAuthenticatorActivity.this.btnLogin.setEnabled(true);
                            }
                        });
            }

        } else if (authType == -2) {
            // Same flow as login, but the server must answer code 201, and its own message is
            // shown on refusal.
            final String name = etRegisterName.getText().toString().trim();
            final String email = etRegisterEmail.getText().toString().trim();
            final String password = etRegisterPassword.getText().toString().trim();
            String referer = etRegisterReferrer.getText().toString().trim();

            if (checkUsername(etRegisterName) && checkEmail(etRegisterEmail) && checkPassword(etRegisterPassword)) {
                // A referrer that is one of the own accounts on this device is dropped
                if (doesAccountExist(referer)) {
                    etRegisterReferrer.setError("You're not allowed to enter your own account");
                    referer = "";
                }

                // A referrer longer than 50 characters is sent as an empty string, as is one that
                // matched a device account above.
                showProgressDialog();
                btnRegister.setEnabled(false);
                Ion.with(this)
                        .load(API.URL_USER_REGISTER)
                        .setMultipartParameter("name", name)
                        .setMultipartParameter("email", email)
                        .setMultipartParameter("password", password)
                        .setMultipartParameter("referer", referer.length() > 50 ? "" : referer)
                        .setMultipartParameter("accountSource", "" + accountSource)
                        .asString()
                        .setCallback(new FutureCallback<String>() {
                            @Override
                            public void onCompleted(Exception e, String jsonRaw) {
                                // The response carries the auth token, so its body is not logged
                                LogUtils.log(this.getClass(), "Server Response received");
                                cancelProgressDialog();

                                Bundle data = new Bundle();

                                if (e == null && !TextUtils.isEmpty(jsonRaw)) {
                                    try {
                                        JSONObject json = new JSONObject(jsonRaw);
                                        // No rank is read on register, so finishLogin stores a
                                        // null USER_RANK for new accounts.
                                        if (json.getInt("success") == 1 && json.getInt("code") == 201) {
                                            data.putString(AccountManager.KEY_ACCOUNT_NAME, name);
                                            data.putString(AccountManager.KEY_ACCOUNT_TYPE, userType);
                                            data.putString(AccountManager.KEY_AUTHTOKEN, json.getString("token"));
                                            data.putString("USER_EMAIL", email);
                                            data.putString("USER_PASS", password);
                                            data.putString("USER_ID", Long.toString(json.getLong("uid")));

                                            final Intent intent = new Intent();
                                            intent.putExtras(data);
                                            finishLogin(intent);
                                            return;
                                        } else {
                                            // A refusal without a message field throws
                                            // JSONException, and that exception's text is shown
                                            // instead.
                                            data.putString("ERR_MSG", json.getString("message"));
                                        }
                                    } catch (JSONException e1) {
                                        data.putString("ERR_MSG", e1.getMessage());
                                    }
                                } else {
                                    data.putString("ERR_MSG", e != null ? e.getMessage() : "No Error Message.");
                                }
                                Helper.showErrorAlert(UTKAuthenticatorActivity.this, data.getString("ERR_MSG"), null, true);
                                UTKAuthenticatorActivity.this.btnRegister.setEnabled(true);
                            }
                        });
            }
        } else {
            // Reached when authType is neither -1 nor -2. Every empty field in the whole tree is
            // shaken to draw attention.
            shakeAll((ViewGroup) findViewById(R.id.rootView));
        }
    }

    private void finishLogin(Intent intent) {
        final String
                userId = intent.getStringExtra("USER_ID"),
                accName = intent.getStringExtra(AccountManager.KEY_ACCOUNT_NAME),
                accPass = intent.getStringExtra("USER_PASS"),
                accEmail = intent.getStringExtra("USER_EMAIL"),
                accRank = intent.getStringExtra("USER_RANK");

        // The account's identity is its name plus the type carried over from ACCOUNT_TYPE.
        final Account account = new Account(accName, intent.getStringExtra(AccountManager.KEY_ACCOUNT_TYPE));

        // When IS_ADDING_ACCOUNT is true, the account is created with its password and user data,
        // and the token is stored under mAuthTokenType. Otherwise, for example on a session
        // restore, only the stored password is updated and no token is saved here.
        if (getIntent().getBooleanExtra("IS_ADDING_ACCOUNT", false)) {
            final String authToken = intent.getStringExtra(AccountManager.KEY_AUTHTOKEN);

            // Creating the account on the device and setting the auth token we got
            Bundle userData = new Bundle();
            userData.putString("USER_ID", userId);
            userData.putString("USER_EMAIL", accEmail);
            userData.putString("USER_RANK", accRank);
            mAccountManager.addAccountExplicitly(account, accPass, userData);
            mAccountManager.setAuthToken(account, mAuthTokenType, authToken);
        } else {
            mAccountManager.setPassword(account, accPass);
        }

        LogUtils.log(UTKAuthenticatorActivity.class, "Created account: " + accName);
        // The password stays with the account: it is not handed to the app that asked for it.
        intent.removeExtra("USER_PASS");
        // The extras, now without the password, become the authenticator result, and the same
        // intent becomes the activity result. finish then delivers both.
        setAccountAuthenticatorResult(intent.getExtras());
        setResult(RESULT_OK, intent);

        finish();
    }

    private void doPasswordResetPlzz() {
        // Two-step flow, using the "Email" hint as the mode flag. The first tap turns the login
        // fields into email and new-password fields and hides the login button. A second tap
        // validates them and sends the request. Going back to the choose panel restores the login.
        if (!etLoginName.getHint().equals("Email")) {
            btnLogin.setVisibility(View.GONE);
            etLoginName.setText("");
            etLoginName.setHint("Email");
            etLoginPassword.setText("");
            etLoginPassword.setHint("New Password");
            Toast.makeText(this, "Fill everything above out and click the reset button again", Toast.LENGTH_LONG).show();

        } else if (checkEmail(etLoginName) && checkPassword(etLoginPassword)) {
            // Second tap: the login name field holds the email and the password field holds the
            // new password, and both are checked before sending.
            final String email = etLoginName.getTextString().trim();
            final String password = etLoginPassword.getTextString().trim();

            showProgressDialog();
            // Only the email and the new password are sent. The reply is shown as a dialog, and
            // the fields are left as they are.
            Ion.with(UTKAuthenticatorActivity.this)
                    .load(API.URL_USER_RESET_PASSWORD)
                    .setMultipartParameter("email", email)
                    .setMultipartParameter("newPassword", password)
                    .asString()
                    .setCallback(new FutureCallback<String>() {
                        @Override
                        public void onCompleted(Exception e, String jsonRaw) {
                            cancelProgressDialog();

                            if (e == null && !TextUtils.isEmpty(jsonRaw)) {
                                try {
                                    JSONObject json = new JSONObject(jsonRaw);
                                    // On success with code 200, the dialog repeats the email and
                                    // the new password. A refusal shows the server message, and a
                                    // body that is not JSON is shown raw together with the parse
                                    // error.
                                    if (json.getInt("success") == 1 && json.getInt("code") == 200) {
                                        new AlertDialog.Builder(UTKAuthenticatorActivity.this)
                                                .setMessage("A link has been sent to:\n" + email + "\n\nClick it in order to reset your old password to \"" + password + "\".")
                                                .show();
                                    } else {
                                        Helper.showErrorAlert(UTKAuthenticatorActivity.this, "Request failed. Message: " + json.getString("message"), null, true);
                                    }
                                } catch (JSONException jsonex) {
                                    Helper.showErrorAlert(UTKAuthenticatorActivity.this, "Parsing the server response failed, " + jsonRaw, jsonex, true);
                                }
                            } else {
                                Helper.showErrorAlert(UTKAuthenticatorActivity.this, ((e != null && !TextUtils.isEmpty(e.getLocalizedMessage())) ? e.getLocalizedMessage() : "No exception Message."), e, true);
                            }
                        }
                    });
        }
    }

    private boolean checkUsername(FloatLabeledEditText et) {
        boolean status = true;

        // Accepts 4 to 50 characters after trimming, then only letters, digits, dashes and
        // underscores: "steve_01" passes, "steve 01" fails the pattern. Only the first failing
        // rule sets an error.
        if (!Helper.checkLength(et.getTextString().trim(), 4, 50)) {
            et.setError("Username must be between 4 and 50 characters long");
            status = false;
        } else if (!et.getTextString().trim().matches("^[a-zA-Z0-9-_]+$")) {
            et.setError("Only A-Z, 0-9, dashes and underlines allowed");
            status = false;
        }

        return status;
    }

    private boolean checkEmail(FloatLabeledEditText et) {
        boolean status = true;

        // The trimmed text goes to Helper.isValidEmail; failure sets the field error and returns
        // false.
        if (!Helper.isValidEmail(et.getTextString().trim())) {
            et.setError("This does not look like a valid email");
            status = false;
        }

        return status;
    }

    private boolean checkPassword(FloatLabeledEditText et) {
        boolean status = true;

        // A trimmed length of 8 to 1024 passes. A 7-character password padded with spaces still
        // fails, because the spaces are trimmed first.
        if (!Helper.checkLength(et.getTextString().trim(), 8, 1024)) {
            et.setError("Password must be at least 8 characters long");
            status = false;
        }

        return status;
    }

    private boolean doesAccountExist(String username) {
        // Looks only at accounts of type io.utk.account and compares names exactly, case included.
        // No match, or no accounts at all, gives false.
        Account[] accounts = mAccountManager.getAccountsByType("io.utk.account");

        if (accounts != null && accounts.length > 0) {
            for (Account account : accounts) {
                if (account.name.equals(username)) {
                    return true; // Account name exists
                }
            }
        }
        return false;
    }
}
