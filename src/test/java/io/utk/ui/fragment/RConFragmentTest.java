/*
 * Runs the remote console fragment against a local GameServerStandIn and against a bare socket
 * that never answers. The first test walks the connect form through a bad port, a wrong password
 * that brings up an alert, and a correct login that fills the player list. It then swipes a player
 * away and sends a command whose echo and reply fill the command list. The second test leaves the
 * screen while the fragment's network thread is blocked, and checks that the thread ends without
 * an uncaught exception once the socket closes. Network results arrive off the main thread, so
 * they are awaited with waitUntil.
 */
package io.utk.ui.fragment;

import android.widget.ListView;

import com.nhaarman.listviewanimations.appearance.simple.SwingBottomInAnimationAdapter;
import com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.SwipeDismissAdapter;
import com.wrapp.floatlabelededittext.FloatLabeledEditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.Callable;

import io.utk.AppTestCase;
import io.utk.creator.texturepack.R;
import io.utk.standin.GameServerStandIn;
import io.utk.ui.activity.UTKActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class RConFragmentTest extends AppTestCase {

    @Test
    public void theConsoleListsPlayersAndShowsReplies() throws Exception {
        // Port 0 is passed and the real port is read back through getPort. The remaining arguments
        // are the password and two player names, matching the later count of 2.
        GameServerStandIn server = new GameServerStandIn(0, "secret", "Alex", "Steve");
        server.start();
        try {
            UTKActivity activity = startMain();
            activity.switchFragments(new RConFragment());
            idle();
            field(activity, R.id.layout_rcon_ip).setText("127.0.0.1");
            // A non-numeric port is rejected before any connection attempt, which is why the toast
            // can be checked at once without waiting.
            field(activity, R.id.layout_rcon_port).setText("x");
            field(activity, R.id.layout_rcon_password).setText("wrong");
            activity.findViewById(R.id.layout_rcon_connect).performClick();
            assertEquals("Invalid port entered", ShadowToast.getTextOfLatestToast());

            field(activity, R.id.layout_rcon_port).setText(Integer.toString(server.getPort()));
            activity.findViewById(R.id.layout_rcon_connect).performClick();
            // A wrong password produces an alert dialog once the server replies, so the test polls
            // for it.
            waitUntil(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return ShadowAlertDialog.getLatestDialog() != null;
                }
            });
            assertTrue(ShadowAlertDialog.getLatestDialog().isShowing());

            field(activity, R.id.layout_rcon_password).setText("secret");
            activity.findViewById(R.id.layout_rcon_connect).performClick();
            final ListView players = (ListView) activity.findViewById(R.id.layout_rcon_players_list);
            waitUntil(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return players.getAdapter() != null;
                }
            });
            assertEquals(2, players.getAdapter().getCount());
            // A player swiped away leaves the list.
            ((SwipeDismissAdapter) ((SwingBottomInAnimationAdapter) players.getAdapter()).getDecoratedBaseAdapter()).dismiss(0);
            waitUntil(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return players.getAdapter().getCount() == 1;
                }
            });
            // The command panel becomes visible only after a successful login.
            assertTrue(activity.findViewById(R.id.layout_rcon_commands).isShown());

            field(activity, R.id.layout_rcon_command).setText("say hello");
            activity.findViewById(R.id.layout_rcon_send).performClick();
            final ListView commands = (ListView) activity.findViewById(R.id.layout_rcon_commands_list);
            waitUntil(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    // The adapter stays null until the first reply arrives. It then holds two
                    // rows: the sent command followed by the server's reply.
                    return commands.getAdapter() != null && commands.getAdapter().getCount() == 2;
                }
            });
            assertEquals("say hello", commands.getAdapter().getItem(0));
            assertEquals("[Server] hello", commands.getAdapter().getItem(1));
        } finally {
            server.stop();
        }
    }

    @Test
    public void leavingWhileTheServerIsSilentDoesNotCrash() throws Exception {
        // A one-element array lets the anonymous handler store the throwable for the assertion.
        final Throwable[] crash = new Throwable[1];
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Replaces the default handler so a crash on any thread is captured instead of lost. The
        // finally block restores the previous handler for other tests.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                crash[0] = throwable;
            }
        });
        // This socket accepts the connection but never writes, so the fragment's read stays
        // blocked.
        try (ServerSocket silent = new ServerSocket(0)) {
            UTKActivity activity = startMain();
            activity.switchFragments(new RConFragment());
            idle();
            field(activity, R.id.layout_rcon_ip).setText("127.0.0.1");
            field(activity, R.id.layout_rcon_port).setText(Integer.toString(silent.getLocalPort()));
            field(activity, R.id.layout_rcon_password).setText("secret");
            activity.findViewById(R.id.layout_rcon_connect).performClick();
            // accept blocks until the fragment connects, so the worker thread exists by the time
            // the scan runs.
            Socket connection = silent.accept();
            Thread worker = null;
            // Finds the worker by scanning every live thread for a frame whose class name starts
            // with the fragment's class name, which also matches its inner and anonymous classes.
            // The last match wins.
            for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
                for (StackTraceElement frame : thread.getValue()) {
                    if (frame.getClassName().startsWith(RConFragment.class.getName())) worker = thread.getKey();
                }
            }
            activity.onBackPressed();
            idle();
            // The server hangs up after the user has left the console.
            connection.close();
            // The wait is capped at ten seconds. A null crash afterwards means the failed read
            // after the hang-up was handled inside the thread.
            worker.join(10000);
            assertNull(crash[0]);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    private static FloatLabeledEditText field(UTKActivity activity, int id) {
        return (FloatLabeledEditText) activity.findViewById(id);
    }
}
