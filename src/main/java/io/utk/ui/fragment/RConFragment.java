package io.utk.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.google.rconclient.rcon.AuthenticationException;
import com.google.rconclient.rcon.IncorrectRequestIdException;
import com.google.rconclient.rcon.RCon;
import com.nhaarman.listviewanimations.appearance.simple.SwingBottomInAnimationAdapter;
import com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.OnDismissCallback;
import com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.SwipeDismissAdapter;
import com.wrapp.floatlabelededittext.FloatLabeledEditText;

import io.utk.Constants;
import io.utk.creator.texturepack.R;
import io.utk.util.Helper;
import io.utk.util.LogUtils;
import io.utk.util.NumberUtils;
import io.utk.util.ViewUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Connects to an RCon server with an address, port and password, lists the players it reports, and
 * sends typed commands, adding each command and its reply to a list.
 */
public class RConFragment extends BaseFragment implements View.OnClickListener {

    /* Widgets */
    private LinearLayout layoutSettings;
    private LinearLayout layoutCommands;
    private ListView lvPlayers;
    private FloatLabeledEditText etIp;
    private FloatLabeledEditText etPort;
    private FloatLabeledEditText etPassword;
    private Button btnConnect;
    private FloatLabeledEditText etCommand;
    private ListView lvCommands;
    private Button btnSend;
    private ArrayAdapter<String> commandsAdapter;

    /* Data */
    private String ip;
    private int port;
    private char[] password;
    private RCon rcon;

    @Override
    public int actionBarColor() {
        return Constants.COLOR_SERVERS;
    }

    @Override
    public CharSequence actionBarTitle() {
        return "RCon";
    }

    @Override
    public CharSequence actionBarSubTitle() {
        return ip;
    }

    @Override
    public View init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.layout_rcon, container, false);

        // Layouts
        layoutSettings = (LinearLayout) rootView.findViewById(R.id.layout_rcon_settings);
        layoutCommands = (LinearLayout) rootView.findViewById(R.id.layout_rcon_commands);

        // Settings
        etIp = (FloatLabeledEditText) rootView.findViewById(R.id.layout_rcon_ip);
        etPort = (FloatLabeledEditText) rootView.findViewById(R.id.layout_rcon_port);
        etPassword = (FloatLabeledEditText) rootView.findViewById(R.id.layout_rcon_password);
        btnConnect = (Button) rootView.findViewById(R.id.layout_rcon_connect);

        // Commands
        etCommand = (FloatLabeledEditText) rootView.findViewById(R.id.layout_rcon_command);
        btnSend = (Button) rootView.findViewById(R.id.layout_rcon_send);

        // Lists
        lvPlayers = (ListView) rootView.findViewById(R.id.layout_rcon_players_list);
        lvCommands = (ListView) rootView.findViewById(R.id.layout_rcon_commands_list);

        // Listeners
        ViewUtils.ripple(btnConnect).setOnClickListener(this);
        ViewUtils.ripple(btnSend).setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onClick(View clickedView) {
        super.onClick(clickedView);
        switch (clickedView.getId()) {
            case R.id.layout_rcon_connect:
                // All three fields must hold text before anything is parsed. Otherwise a short
                // toast is shown and no connection is attempted.
                if (!Helper.isEmpty(etIp) && !Helper.isEmpty(etPort) && !Helper.isEmpty(etPassword)) {
                    ip = etIp.getTextString().trim();

                    // Check if port is a number
                    if (NumberUtils.isInteger(etPort.getTextString().trim())) {
                        // Parsing runs only after NumberUtils.isInteger has accepted the same
                        // trimmed text.
                        port = Integer.parseInt(etPort.getTextString().trim());
                        // Trimming drops leading and trailing spaces from the password too. The
                        // char array is the form the RCon constructor takes here.
                        password = etPassword.getTextString().trim().toCharArray();

                        connect(ip, port, password);
                    } else {
                        Toast.makeText(getActivity(), "Invalid port entered", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // One or more fields empty, show alert
                    Toast.makeText(getActivity(), "Some fields are empty", Toast.LENGTH_SHORT).show();
                }
                break;

            case R.id.layout_rcon_send:
                // rcon stays null until an RCon constructor call returns, so sending is refused
                // until one connect has succeeded.
                if (rcon == null) {
                    Helper.showErrorAlert(getActivity(), "Not connected", null, true);
                } else {
                    if (!Helper.isEmpty(etCommand)) {
                        send(etCommand.getTextString().trim());
                    } else {
                        Toast.makeText(getActivity(), "Command empty", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
        }
    }

    /**
     * Connecting and listing players both throw IOException, so they run on a worker thread.
     * Results and errors go back to the UI thread through showPlayers and the two error handlers.
     */
    private void connect(final String ip, final int port, final char[] password) {
        showProgress(true);

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Assigned only if the constructor returns. A failed attempt leaves any
                    // earlier connection in rcon.
                    rcon = new RCon(ip, port, password);
                    // Show players
                    showPlayers(rcon.list());
                } catch (IOException ioex) {
                    // Catch connection exceptions
                    onIOException(ioex);
                } catch (AuthenticationException authex) {
                    // Catch auth exceptions
                    onAuthenticationException(authex);
                }
            }
        }).start();
    }

    /**
     * Sends the user-defined command
     *
     * @param command Command defined by user
     */
    private void send(final String command) {
        /** Initialize the adapter if needed **/
        if (commandsAdapter == null) {
            // The first command creates the adapter around a new ArrayList. A bare Arrays.asList
            // list has a fixed size, and later add calls on it would throw.
            commandsAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, new ArrayList<>(Arrays.asList(command)));
            lvCommands.setAdapter(commandsAdapter);
        } else {
            commandsAdapter.add(command);
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                String reply;
                try {
                    // Each send runs on its own thread, so the reply, or the exception message
                    // that replaces it, is added after its command. Replies to overlapping sends
                    // can land in any order.
                    reply = rcon.send(command);
                } catch (IOException ioex) {
                    // Failed to send command
                    reply = ioex.getLocalizedMessage();
                } catch (IncorrectRequestIdException requestIdException) {
                    // Invalid request code
                    reply = requestIdException.getLocalizedMessage();
                }
                // The list is changed on the UI thread only, and not at all once the screen has
                // been left.
                final String finalReply = reply;
                Activity activity = getActivity();
                if (activity == null) return;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        commandsAdapter.add(finalReply);
                    }
                });
            }
        }).start();
    }

    /**
     * Shows the players in RCon players' list
     * @param players Names of the players to show
     */
    private void showPlayers(final String[] players) {
        // Called from the connect worker thread, while adapters and views may only be touched on
        // the UI thread. Nothing is shown once the screen has been left.
        Activity activity = getActivity();
        if (activity == null) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showMain(true);
                // A new ArrayList, as a swiped-away row is removed from it; the array's own list
                // has a fixed size.
                ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, new ArrayList<>(Arrays.asList(players)));
                // The plain adapter is wrapped first for swipe-to-dismiss, then for the slide-in
                // animation. The animation wrapper is given the list view before it is set as the
                // adapter.
                SwipeDismissAdapter dismissAdapter = new SwipeDismissAdapter(adapter, new DismissCallback(adapter));
                SwingBottomInAnimationAdapter animationAdapter = new SwingBottomInAnimationAdapter(dismissAdapter);
                animationAdapter.setAbsListView(lvPlayers);

                // With animations off, the plain adapter is used directly and rows cannot be
                // swiped away.
                lvPlayers.setAdapter(Constants.ENABLE_ANIMATIONS ? animationAdapter : adapter);
                lvPlayers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    }
                });
            }
        });
    }

    /**
     * Called if connection to a RCon server failed
     * @param ioex An IOException
     */
    private void onIOException(final IOException ioex) {
        // Logged on the worker thread. The alert must be shown on the UI thread, and is not shown
        // once the screen has been left.
        LogUtils.log(RConFragment.class, "IOException", ioex);
        Activity activity = getActivity();
        if (activity == null) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showMain(true);
                Helper.showErrorAlert(getActivity(), "Failed to connect", ioex, true);
            }
        });
    }

    /**
     * Called if an AuthenticationException occurs
     * @param authex An AuthenticationException
     */
    private void onAuthenticationException(final AuthenticationException authex) {
        // Logged on the worker thread. The alert must be shown on the UI thread, and is not shown
        // once the screen has been left.
        LogUtils.log(RConFragment.class, "AuthenticationException", authex);
        Activity activity = getActivity();
        if (activity == null) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showMain(true);
                Helper.showErrorAlert(getActivity(), "Wrong password", authex, true);
            }
        });
    }

    private class DismissCallback implements OnDismissCallback {
        private final ArrayAdapter<String> adapter;
        private Toast mToast;

        DismissCallback(ArrayAdapter<String> adapter) {
            this.adapter = adapter;
        }

        @Override
        public void onDismiss(ViewGroup listView, int[] reverseSortedPositions) {
            // Positions arrive in descending order, so each removal leaves the positions still
            // pending unchanged. For example, with [4, 1], removing row 4 first keeps row 1 at
            // index 1.
            for (int position : reverseSortedPositions) {
                adapter.remove(adapter.getItem(position));
            }
            // Cancelling the previous toast stops quick successive dismissals from queuing long
            // toasts.
            if (mToast != null) {
                mToast.cancel();
            }
            mToast = Toast.makeText(getActivity(),
                    Arrays.toString(reverseSortedPositions), Toast.LENGTH_LONG);
            mToast.show();
        }
    }

}
