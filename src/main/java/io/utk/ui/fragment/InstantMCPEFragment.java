/*
 * Drives a server-creation screen through JSON requests made with Ion. load starts a polling chain
 * that asks the stats endpoint until a server exists. A successful create stores the returned
 * hash, which switches polling to the check endpoint for that hash. Every reply is appended as a
 * new line in tvStatus. The next poll is scheduled one second later on that view only when the
 * request itself succeeded, so a failed request ends the chain.
 */
package io.utk.ui.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import io.utk.Constants;
import io.utk.creator.texturepack.R;
import io.utk.util.ViewUtils;

public class InstantMCPEFragment extends BaseFragment implements View.OnClickListener {

    private View createView;
    private TextView tvStatus;

    /**
     * Empty until a create succeeds; getStatus uses it to choose which endpoint to poll.
     */
    private String hash;

    @Override
    public int actionBarColor() {
        return Constants.COLOR_SERVERS;
    }

    @Override
    public CharSequence actionBarTitle() {
        return "Create a Server";
    }

    @Override
    public CharSequence actionBarSubTitle() {
        return null;
    }

    @Override
    public View init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.layout_instantmcpe, container, false);

        this.createView = ViewUtils.ripple(rootView.findViewById(R.id.layout_instantmcpe_create));
        this.tvStatus = (TextView) rootView.findViewById(R.id.layout_instantmcpe_status);

        // The ripple-wrapped view returned earlier is the one that receives clicks.
        createView.setOnClickListener(this);

        return rootView;
    }

    @Override
    public void load() {
        getStatus();
    }

    @Override
    public void onClick(View clickedView) {
        super.onClick(clickedView);

        switch(clickedView.getId()) {
            case R.id.layout_instantmcpe_create:
                createServer();
                break;
        }
    }

    private void createServer() {
        if(isLiving()) {
            Ion.with(getActivity())
                    .load("http://api.instantmcpe.com/create/")
                    .asJsonObject()
                    .setCallback(new FutureCallback<JsonObject>() {
                        @Override
                        public void onCompleted(Exception error, JsonObject result) {

                            // Views are only touched if the fragment is still alive when the reply
                            // arrives.
                            if(isLiving()) {
                                if (error == null) {
                                    // The reply is read as a boolean "status" plus a "data" field,
                                    // whose string form is the new server's hash.
                                    if (result.get("status").getAsBoolean()) {
                                        tvStatus.append("\n" + result.get("data").getAsString());
                                        // Stored after display, so the next scheduled poll
                                        // switches to the check endpoint.
                                        hash = result.get("data").getAsString();
                                    } else {
                                        tvStatus.append("\nFailed to create Server");
                                    }
                                } else {
                                    tvStatus.append("\nFailed to create Server");
                                }
                            }
                        }
                    });
        }
    }

    private void getStatus() {
        if(isLiving()) {
            Ion.with(getActivity())
                    .load(TextUtils.isEmpty(hash) ? "http://api.instantmcpe.com/getstats/" : "http://api.instantmcpe.com/check/" + hash)
                    .asJsonObject()
                    .setCallback(new FutureCallback<JsonObject>() {
                        @Override
                        public void onCompleted(Exception error, JsonObject result) {

                            if(isLiving()) {
                                if (error == null) {
                                    if (result.get("status").getAsBoolean()) {
                                        // Stats data is read as a string, while check data is
                                        // printed as a JSON element through toString.
                                        if (TextUtils.isEmpty(hash)) {
                                            tvStatus.append("\n" + result.get("data").getAsString());
                                        } else {
                                            tvStatus.append("\n" + result.get("data").toString());
                                        }
                                    } else {
                                        // A reply with a false status still counts as a completed
                                        // request, so polling continues below.
                                        tvStatus.append("\nFailed get Status. " + result.get("data").getAsString());
                                    }

                                    // poll again after a second
                                    tvStatus.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            getStatus();
                                        }
                                    }, 1000);
                                }
                            }
                        }
                    });
        }
    }
}
