package io.utk.authentication;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

/**
 * The account authenticator of the "io.utk.account" type: adding an account opens
 * {@link UTKAuthenticatorActivity}, tokens come from the stored password through {@link AuthHelper}.
 */
public class UTKAuthenticator extends AbstractAccountAuthenticator {

    private final Context context;

    public UTKAuthenticator(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
                             String[] requiredFeatures, Bundle options) {
        return loginIntent(response, accountType, authTokenType, null);
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
        AccountManager accountManager = AccountManager.get(context);
        String authToken = accountManager.peekAuthToken(account, authTokenType);
        String password = accountManager.getPassword(account);
        if (TextUtils.isEmpty(authToken) && password != null) {
            authToken = AuthHelper.getAuthTokenLogIn(context, account.name, password, authTokenType);
            if (!TextUtils.isEmpty(authToken)) accountManager.setAuthToken(account, authTokenType, authToken);
        }
        if (TextUtils.isEmpty(authToken)) return loginIntent(response, account.type, authTokenType, account.name);
        Bundle result = new Bundle();
        result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
        result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
        result.putString(AccountManager.KEY_AUTHTOKEN, authToken);
        return result;
    }

    /**
     * The login screen; with an account name it only asks for that account's password again.
     */
    private Bundle loginIntent(AccountAuthenticatorResponse response, String accountType, String authTokenType, String accountName) {
        Intent intent = new Intent(context, UTKAuthenticatorActivity.class);
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        intent.putExtra("ACCOUNT_TYPE", accountType);
        intent.putExtra("AUTH_TYPE", authTokenType);
        intent.putExtra("ACCOUNT_NAME", accountName);
        intent.putExtra("IS_ADDING_ACCOUNT", accountName == null);
        Bundle bundle = new Bundle();
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);
        return bundle;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        return authTokenType;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
        Bundle result = new Bundle();
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        return null;
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
        return null;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
        return loginIntent(response, account.type, authTokenType, account.name);
    }
}
