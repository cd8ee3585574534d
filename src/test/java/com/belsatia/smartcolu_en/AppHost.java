/*
 * Drives the app end to end for the tests: the constructor clears static state that an earlier
 * test in the same JVM may have left and can start the stub server, launch builds and idles
 * MainActivity, and the helpers find, tap and wait on whichever fragment fills the content view.
 * Replies come from a socket thread, so each wait runs the main looper over and over until a
 * condition holds or ten seconds pass. close must run after each test so the socket thread ends
 * and the port is free for the next one.
 */
package com.belsatia.smartcolu_en;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.belsatia.smartcolu_en.Fragment.MainmenuFragment;
import com.belsatia.smartcolu_en.Network.IotServerUtils;
import com.belsatia.smartcolu_en.Network.Packet;
import com.belsatia.smartcolu_en.Network.SocketManager;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.concurrent.Callable;

import iotserver.IotServer;

/**
 * Runs the app as a user would: MainActivity under Robolectric, the stub IoT server behind
 * server.example:1070.
 */
public class AppHost {

    public IotServer mServer;
    public ActivityController<MainActivity> mController;
    public MainActivity mActivity;

    public AppHost(boolean server) throws Exception {
        Packet.requestDataRemove();
        IotServerUtils.mThisClass = null;
        SocketManager.mManager = null;
        MainActivity.mLoginFlg = false;
        // With server false nothing listens, which lets a test see connection failures or bind its
        // own socket to the port.
        if(server) {
            mServer = new IotServer(new File("stubs/iotserver.txt"));
            mServer.start();
        }
    }

    public MainActivity launch() {
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        mActivity = mController.get();
        idle();
        return mActivity;
    }

    public void typeLogin(String building, String phone) {
        ((EditText) find(R.id.etbuilding)).setText(building);
        ((EditText) find(R.id.etmyphone)).setText(phone);
        tap(R.id.btnlogin);
    }

    /** Logs in to the site from the login screen and waits for the main menu. */
    public void login(String building) throws Exception {
        typeLogin(building, "01011112222");
        waitForScreen(MainmenuFragment.class);
    }

    public void close() throws Exception {
        // The socket thread is told to exit, woken and joined for up to five seconds before the
        // server stops; the singleton is dropped last so the next test gets a fresh one.
        SocketManager _manager = SocketManager.getInstance();
        _manager.appExit();
        _manager.interrupt();
        _manager.join(5000);
        if(mServer != null) mServer.stop();
        SocketManager.mManager = null;
    }

    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, as replies come in from the socket thread. */
    public void waitFor(Callable<Boolean> condition) throws Exception {
        // Deadline of ten seconds in nanoseconds; nanoTime does not jump when the wall clock
        // changes.
        long _end = System.nanoTime() + 10_000_000_000L;
        while(true) {
            idle();
            Boolean _done;
            try {
                _done = condition.call();
            } catch (RuntimeException e) {
                _done = false;
            }
            if(_done) return;
            // Checked only after a failed pass, so a condition that holds on the last pass still
            // succeeds.
            assertTrue("timed out", System.nanoTime() < _end);
            Thread.sleep(20);
        }
    }

    /**
     * The fragment placed in android.R.id.content is taken as the current screen.
     */
    public Fragment screen() {
        return mActivity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    public View find(int id) {
        return screen().getView().findViewById(id);
    }

    public void tap(int id) {
        find(id).performClick();
        idle();
    }

    public <T extends Fragment> T waitForScreen(final Class<T> type) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The view is also awaited, since find would throw on a fragment whose view is not
                // yet created.
                return type.isInstance(screen()) && screen().getView() != null;
            }
        });
        return type.cast(screen());
    }

    /** The showing dialog that holds the view. */
    public Dialog dialogWith(int id) {
        for (Dialog _dialog : ShadowDialog.getShownDialogs()) {
            // Hidden dialogs are skipped so a dismissed one holding the same view is not returned;
            // null when none matches.
            if (_dialog.isShowing() && _dialog.findViewById(id) != null) return _dialog;
        }
        return null;
    }

    public AlertDialog waitForAlert(final String title) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Only the latest dialog is checked, so an alert covered by a newer dialog is not
                // found.
                Dialog _dialog = ShadowDialog.getLatestDialog();
                return _dialog instanceof AlertDialog && _dialog.isShowing()
                        && title.equals(shadowOf((AlertDialog) _dialog).getTitle().toString());
            }
        });
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Lays the list out so its rows exist as views. */
    public View row(ListView list, int position) {
        // Robolectric runs no layout pass by itself, so the list is laid out at a fixed 1080 by
        // 4000; rows below that height get no view.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        // Child index is position minus the first visible one, e.g. position 2 with first visible
        // 0 is child 2.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }
}
