/*
 * Shows the tasks a logged-in user can complete to earn rewards and reacts when one is tapped.
 * load checks for a user, then loadAvailableRewards sends a request for the first page and parses
 * each entry into a RewardTask; the title and description come from string arrays indexed by the
 * action number. On success, setUpList binds the tasks to the ListView. Tapping a row branches on
 * the action number: it opens an info dialog, plays a rewarded video through AdUtils, or calls
 * doSocialNetworkTask. Each step that runs after the async call first checks isLiving.
 */
package io.utk.ui.fragment.rewards;

import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.nhaarman.listviewanimations.appearance.simple.SwingBottomInAnimationAdapter;

import io.utk.Constants;
import io.utk.creator.texturepack.R;
import io.utk.model.LoggedInUser;
import io.utk.ui.adapter.EarnRewardsAdapter;
import io.utk.ui.fragment.BaseFragment;
import io.utk.util.API;
import io.utk.util.AdUtils;
import io.utk.util.Helper;
import io.utk.util.LogUtils;

import java.util.ArrayList;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EarnRewardsFragment extends BaseFragment {

    private ListView listView;

    /**
     * Tasks in the order the server returned them. The list is created empty in init, and the
     * success callback appends to it before setUpList reads it.
     */
    private ArrayList<RewardTask> availableRewards;

    public EarnRewardsFragment() {
    }

    @Override
    public int actionBarColor() {
        return Constants.COLOR_MAIN;
    }

    @Override
    public CharSequence actionBarTitle() {
        return "Rewards";
    }

    @Override
    public CharSequence actionBarSubTitle() {
        // Returns no subtitle when either the activity or its logged-in user is missing.
        return utkActivity != null && utkActivity.currentUser != null ? utkActivity.currentUser.getName() : null;
    }

    @Override
    public View init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.layout_rewards_earn, container, false);
        listView = (ListView) rootView.findViewById(android.R.id.list);
        availableRewards = new ArrayList<>();
        return rootView;
    }

    @Override
    public void load() {
        // Without a logged-in user there is no uid or token to send, so no request is made and an
        // error is shown instead.
        if (utkActivity == null || utkActivity.currentUser == null) {
            showError(true, "Please login.");
            return;
        }
        loadAvailableRewards();
    }


    /**
     * This method is used to get a list of rewards the user can earn by completing certain tasks.
     */
    private void loadAvailableRewards() {
        if (!isLiving()) return;
        showProgress(true);
        final LoggedInUser user = utkActivity.currentUser;
        // Only page 1 is requested. The user's uid is formatted into the URL and also sent as
        // "me", together with the token, as multipart parameters.
        Ion.with(getActivity())
                .load(String.format(API.URL_GET_USER_REWARDS_AVAILABLE, user.getUid()))
                .setMultipartParameter("page", Integer.toString(1))
                .setMultipartParameter("me", Long.toString(user.getUid()))
                .setMultipartParameter("token", user.getToken())
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception exception, String responseString) {
                        // The callback can arrive after the fragment's view is gone, so it does
                        // nothing once isLiving is false.
                        if (!isLiving()) return;
                        if (exception == null && !TextUtils.isEmpty(responseString)) {
                            try {
                                final JSONObject response = new JSONObject(responseString);
                                // Only success 1 with code 200 counts as a result. Otherwise the
                                // code is checked for 404, and any other code shows the server's
                                // message. A missing key makes getInt throw, which lands in the
                                // catch below.
                                if (response.getInt("success") == 1 && response.getInt("code") == 200) {
                                    final JSONArray rewards = response.getJSONArray("rewards");
                                    for (int i = 0; i < rewards.length(); ++i) {
                                        final JSONObject rewardObject = rewards.getJSONObject(i);
                                        // The action number is read three times: it is stored, and
                                        // it is used as the 1-based index for both the title and
                                        // the description.
                                        availableRewards.add(new RewardTask(
                                                rewardObject.getInt("action"), rewardObject.getInt("amount"),
                                                getRewardTitle(rewardObject.getInt("action")),
                                                getRewardDescription(rewardObject.getInt("action")),
                                                rewardObject.getBoolean("enabled"))
                                        );
                                    }
                                    // setUpList is reached only from this success branch, after
                                    // every entry has been added.
                                    setUpList();
                                } else if (response.getInt("code") == 404) {
                                    LogUtils.log(EarnRewardsFragment.class, "No rewards to earn found.");
                                    showEmpty(true);
                                } else {
                                    showError(true, response.getString("message"));
                                }
                            } catch (JSONException jsonex) {
                                LogUtils.log(EarnRewardsFragment.class, "Failed to get rewards.", jsonex);
                                showError(true, jsonex.getLocalizedMessage());
                            }
                        } else {
                            LogUtils.log(EarnRewardsFragment.class, "Failed to get rewards.", exception);
                            // A request that finished with no exception but an empty body has no
                            // message to show, hence the fallback text.
                            showError(true, exception != null ? exception.getMessage() : "No Error Message.");
                        }
                    }
                });
    }


    private void setUpList() {
        if (!isLiving()) return;
        if (availableRewards.isEmpty()) {
            showEmpty(true);
        } else {
            showMain(true);
            final EarnRewardsAdapter adapter = new EarnRewardsAdapter(getActivity(), availableRewards);
            final SwingBottomInAnimationAdapter swingBottomInAnimationAdapter = new SwingBottomInAnimationAdapter(adapter);
            // The animation wrapper is bound to the list even when ENABLE_ANIMATIONS selects the
            // plain adapter below.
            swingBottomInAnimationAdapter.setAbsListView(listView);
            listView.setDrawSelectorOnTop(true);
            listView.setAdapter(Constants.ENABLE_ANIMATIONS ? swingBottomInAnimationAdapter : adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
                    final RewardTask availableReward = adapter.getItem(position);
                    // Branches on the server's action number, and numbers with no case do nothing
                    // on tap. Actions 4 to 7 and 11 all go to doSocialNetworkTask. The info cases
                    // pass isEnabled, so a disabled task gets a "Done!" title.
                    switch (availableReward.getAction()) {
                        case 1:
                            // Puts the current user's name into the message. A tap happens only
                            // after a load, which needs a logged-in user.
                            showInfoDialog("Tell your friends to download the app and enter your username (" + utkActivity.currentUser.getName() + ") into the \"referrer\" field when they register.\n\nNOTE: You CAN NOT use your own username as a referrer to create a new account yourself. Your account will be suspended if you do that.", availableReward.isEnabled());
                            break;
                        case 2:
                            showInfoDialog("You'll receive a reward every day you sign-in. This reward is NOT displayed in the \"rewards\" list, but added automatically to your diamonds count.", availableReward.isEnabled());
                            break;
                        case 3: //Watch Ads
                            // The same placement name is passed both to the availability check and
                            // to the show call.
                            if (AdUtils.isRewardedVideoAvailable(getActivity(), "Diamond Rewards")) {
                                AdUtils.showRewardedVideo(getActivity(), "Diamond Rewards");
                            } else {
                                Toast.makeText(getActivity(), "No more videos for today", Toast.LENGTH_LONG).show();
                            }
                            break;
                        case 4:
                            doSocialNetworkTask(availableReward);
                            break;
                        case 5:
                            doSocialNetworkTask(availableReward);
                            break;
                        case 6:
                            doSocialNetworkTask(availableReward);
                            break;
                        case 7:
                            doSocialNetworkTask(availableReward);
                            break;
                        case 8:
                            showInfoDialog("Go to your account and upload a nice looking profile picture (e.g. a Minecraft head).", availableReward.isEnabled());
                            break;
                        case 9:
                            showInfoDialog("Go to your account and upload a nice looking banner for your profile.", availableReward.isEnabled());
                            break;
                        case 10:
                            showInfoDialog("Go to your account and write something about yourself in your bio.", availableReward.isEnabled());
                            break;
                        case 11:
                            doSocialNetworkTask(availableReward);
                            break;
                    }
                }
            });
        }
    }

    /**
     * Maps the 1-based action number to the array. For example, action 3 reads titles[2], while 0,
     * negative numbers or numbers past the array length give "No title". The array is fetched from
     * resources on every call.
     */
    private String getRewardTitle(int action) {
        final String[] titles = getResources().getStringArray(R.array.rewards_available_titles);
        if (action >= 1 && action <= titles.length) {
            return titles[action - 1];
        }
        return "No title";
    }

    /**
     * Uses the same 1-based lookup as getRewardTitle, but on the descriptions array, and falls
     * back to "No description".
     */
    private String getRewardDescription(int action) {
        final String[] descriptions = getResources().getStringArray(R.array.rewards_available_descriptions);
        if (action >= 1 && action <= descriptions.length) {
            return descriptions[action - 1];
        }
        return "No description";
    }

    /**
     * The dialog has no buttons, and setCancelable(true) lets the back key close it. A disabled
     * task gets the "Done!" title, while an enabled task gets no title.
     */
    private void showInfoDialog(String description, boolean enabled) {
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity())
                .setMessage(description)
                .setCancelable(true);
        if (!enabled) dialogBuilder.setTitle("Done!");
        dialogBuilder.show();
    }

    /**
     * A disabled task stops here with an error dialog. For an enabled task, the code builds a
     * prompt that uses the task title in upper case, which may be "No title" when the action had
     * no entry in the array.
     */
    private void doSocialNetworkTask(final RewardTask rewardTask) {
        if (!rewardTask.isEnabled()) {
            new AlertDialog.Builder(getActivity()).setTitle("Error").setMessage("This task has already been completed or is not available at the moment.").show();
            return;
        }
        final String message = "Enter your username ON " + rewardTask.getTitle().toUpperCase() + " so we can verify that you completed the task.";
    }


    /**
     * Value for one earnable task. Its fields are private, set only in the constructor and read
     * through getters. The list of these is what EarnRewardsAdapter receives.
     */
    public static class RewardTask {

        private int action;
        private int amount;
        private String title;
        private String description;
        /**
         * When false, the task is shown as done in info dialogs and is refused by
         * doSocialNetworkTask.
         */
        private boolean enabled;

        public RewardTask(int action, int amount, String title, String description, boolean enabled) {
            this.action = action;
            this.amount = amount;
            this.title = title;
            this.description = description;
            this.enabled = enabled;
        }

        public int getAction() {
            return action;
        }

        public int getAmount() {
            return amount;
        }

        public String getTitle() {
            return title;
        }

        public String getDescription() {
            return description;
        }

        public boolean isEnabled() {
            return enabled;
        }

        @Override
        public String toString() {
            return "RewardTask{" +
                    "action=" + action +
                    ", amount=" + amount +
                    ", title='" + title + '\'' +
                    ", description='" + description + '\'' +
                    ", enabled=" + enabled +
                    "}";
        }

        /**
         * Orders tasks with enabled ones before disabled ones, then by amount.
         */
        public static class TasksComparator implements Comparator<RewardTask> {
            @Override
            public int compare(RewardTask lhs, RewardTask rhs) {
                // For an enabled task A and a disabled task B, compare(A, B) gives -1 and
                // compare(B, A) gives 1, so enabled tasks sort first. When both have the same
                // enabled state, the amounts go to Helper.compare with rhs first, which reverses
                // the order by amount.
                return !lhs.isEnabled() && rhs.isEnabled() ? 1 : !rhs.isEnabled() && lhs.isEnabled() ? -1 : Helper.compare(rhs.getAmount(), lhs.getAmount());
            }
        }

    }


}
