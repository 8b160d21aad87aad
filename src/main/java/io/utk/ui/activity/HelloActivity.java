/*
 * Welcome screen that is meant only for users who have no account of the app's own type, so
 * onCreate closes it at once when such an account exists. addNewAccount sends an analytics timing
 * hit for the time since onStart. It then asks AccountManager to create an account, and on success
 * it opens UTKActivity with the returned bundle and closes this screen.
 */
package io.utk.ui.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.analytics.HitBuilders;

import io.utk.UTKApplication;
import io.utk.creator.texturepack.R;
import io.utk.ui.fragment.HelloFragment;
import io.utk.util.Helper;
import io.utk.util.LogUtils;

import java.io.IOException;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class HelloActivity extends FragmentActivity {

    /**
     * This field is static and reset in every onStart, so the timing counts from the latest time
     * the screen became visible.
     */
    private static long initTime;
    private Account[] accounts;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hello);

        // Only accounts of type "io.utk.account" count here, and finding even one skips this
        // screen.
        accounts = AccountManager.get(this).getAccountsByType("io.utk.account");

        if (accounts.length > 0) {
            finish();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        initTime = System.currentTimeMillis();
    }

    public void addNewAccount() {
        ((UTKApplication) getApplication()).getTracker().send(new HitBuilders.TimingBuilder().setCategory("HelloFragment").setValue(System.currentTimeMillis() - initTime).setVariable("Add new Account").build());

        AccountManager manager = AccountManager.get(this);
        // Passing this activity lets AccountManager launch the authenticator's own screen
        // directly. Because the handler is null, the callback runs on the main thread.
        manager.addAccount("io.utk.account", "io.utk.AUTH_TOKEN.FULL_ACCESS", null, null, this, new AccountManagerCallback<Bundle>() {
            @Override
            public void run(AccountManagerFuture<Bundle> future) {
                Bundle bundle = null;
                try {
                    bundle = future.getResult();
                    LogUtils.log(HelloFragment.class, "New Account added: " + bundle.toString());
                } catch (OperationCanceledException oce) {
                    // Cancelled by the user: this screen stays.
                    return;
                } catch (IOException | AuthenticatorException ex) {
                    Helper.showErrorAlert(HelloActivity.this, "Failed to add an Account", ex, true);
                    return;
                }

                // This point is reached only when getResult returned without an exception. The
                // result bundle goes along under "accountBundle", with isGuest set to false.
                Intent mainActivityIntent = new Intent(HelloActivity.this, UTKActivity.class);
                mainActivityIntent.putExtra("isGuest", false);
                mainActivityIntent.putExtra("accountBundle", bundle);
                startActivity(mainActivityIntent);
                HelloActivity.this.finish();
            }
        }, null);
    }
}
