/*
 * Covers login and site search against the stub server or a socket the test runs itself: a valid
 * site, an empty field, a refused site, no server, narrowing the site list, and parsing of replies
 * that arrive together. Each test builds its own AppHost, since tests differ on whether the stub
 * server runs, and tearDown closes it. The two static helpers reproduce the wire format, one
 * Base64 line per message whose text is scrambled with the key sent in the server's greeting, so
 * the last test can stand in for the server.
 */
package com.belsatia.smartcolu_en;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.ListView;

import com.belsatia.smartcolu_en.DataStruct.sFireServerInfo;
import com.belsatia.smartcolu_en.Fragment.LoginFragment;
import com.belsatia.smartcolu_en.Fragment.MainmenuFragment;
import com.belsatia.smartcolu_en.Network.IotServerUtils;
import com.belsatia.smartcolu_en.Network.Packet;
import com.belsatia.smartcolu_en.Network.SocketManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.Callable;

import iotserver.IotServer;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    AppHost mHost;

    @After
    public void tearDown() throws Exception {
        mHost.close();
    }

    @Test
    public void knownSiteOpensMainMenuWithItsFireServers() throws Exception {
        mHost = new AppHost(true);
        mHost.launch();
        // The site is typed in lower case here and still logs in.
        mHost.typeLogin("tokyotower", "01011112222");
        mHost.waitForScreen(MainmenuFragment.class);

        List<sFireServerInfo> _servers = IotServerUtils.getInstance().mListFireServerInfo;
        // Both fire servers come from the stub file's answer for this site, in the order it lists
        // them.
        assertEquals(2, _servers.size());
        assertEquals("FS1001", _servers.get(0).mSerialNum);
        assertEquals("01090001002", _servers.get(1).mPhoneNum);
        assertTrue(MainActivity.mLoginFlg);
    }

    @Test
    public void emptyFieldShowsAlertAndSendsNothing() throws Exception {
        mHost = new AppHost(true);
        mHost.launch();
        mHost.typeLogin("TOKYOTOWER", "");
        AlertDialog _alert = mHost.waitForAlert(mHost.mActivity.getString(R.string.info_input_build_myphone_title));
        assertEquals(mHost.mActivity.getString(R.string.info_input_build_myphone_msg), shadowOf(_alert).getMessage().toString());
        // No queued request and no client on the server show the check stops the login before any
        // connection.
        assertTrue(Packet.mPacketRequestList.isEmpty());
        assertFalse(mHost.mServer.hasClients());
    }

    @Test
    public void refusedSiteShowsServerReply() throws Exception {
        mHost = new AppHost(true);
        mHost.launch();
        mHost.typeLogin("NOWHERE", "01011112222");
        AlertDialog _alert = mHost.waitForAlert(mHost.mActivity.getString(R.string.net_error_title));
        // Only the " Denied" part is matched, since the alert text carries more of the server
        // reply.
        assertTrue(shadowOf(_alert).getMessage().toString().contains(" Denied"));
        assertTrue(mHost.screen() instanceof LoginFragment);
    }

    @Test
    public void unreachableServerShowsOneConnectError() throws Exception {
        mHost = new AppHost(false);
        mHost.launch();
        mHost.typeLogin("TOKYOTOWER", "01011112222");
        final String _connect = mHost.mActivity.getString(R.string.net_error_connect);
        mHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Waits until at least two dialogs have been shown; the pause and looper pass
                // after it let a late duplicate error be counted too.
                return ShadowDialog.getShownDialogs().size() >= 2;
            }
        });
        Thread.sleep(500);
        mHost.idle();
        int _errors = 0;
        for (Dialog _dialog : ShadowDialog.getShownDialogs()) {
            if (_dialog instanceof AlertDialog && _connect.equals(shadowOf((AlertDialog) _dialog).getMessage().toString())) _errors++;
        }
        assertEquals(1, _errors);
    }

    @Test
    public void siteSearchListsNarrowsAndPicks() throws Exception {
        mHost = new AppHost(true);
        mHost.launch();
        mHost.tap(R.id.btnsearch);
        final Dialog _dialog = mHost.dialogWith(R.id.etlistsearch);
        final ListView _list = _dialog.findViewById(R.id.listview);
        mHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The stub answers the empty search with two sites.
                return _list.getAdapter() != null && _list.getAdapter().getCount() == 2;
            }
        });
        assertEquals("OSAKAHALL", _list.getAdapter().getItem(1));

        ((EditText) _dialog.findViewById(R.id.etlistsearch)).setText("zzz");
        _dialog.findViewById(R.id.btnlistsearch).performClick();
        mHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !_list.isEnabled();
            }
        });
        assertEquals(mHost.mActivity.getString(R.string.dialog_listsearch_nodata), _list.getAdapter().getItem(0));

        ((EditText) _dialog.findViewById(R.id.etlistsearch)).setText("tokyo");
        _dialog.findViewById(R.id.btnlistsearch).performClick();
        mHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return _list.isEnabled();
            }
        });
        assertEquals(1, _list.getAdapter().getCount());
        // Picking a row closes the dialog and copies the site into the building field.
        _list.performItemClick(mHost.row(_list, 0), 0, 0);
        mHost.idle();
        assertFalse(_dialog.isShowing());
        assertEquals("TOKYOTOWER", ((EditText) mHost.find(R.id.etbuilding)).getText().toString());
    }

    /** The request number of a line that the app sent, as a server reads it. */
    static int requestNo(String line, String key) {
        String _scrambled = new String(Base64.getDecoder().decode(line.trim()), StandardCharsets.ISO_8859_1);
        return Integer.parseInt(Packet.Scrambling(_scrambled, key, Packet.SCRAMBLING_KIND_DECODE).split(" ")[0]);
    }

    /**
     * The reverse of requestNo: scramble, encode as ISO-8859-1 bytes, Base64, and end with a
     * newline so the client reads one line per reply.
     */
    static String replyLine(String reply, String key) {
        return Base64.getEncoder().encodeToString(Packet.Scrambling(reply, key, Packet.SCRAMBLING_KIND_ENCODE)
                .getBytes(StandardCharsets.ISO_8859_1)) + "\n";
    }

    @Test
    public void repliesInOneBurstAreAllReadAndAResetLineIsDropped() throws Exception {
        mHost = new AppHost(false);
        ServerSocket _server = new ServerSocket();
        try {
            // Reuse lets the bind succeed while an earlier test's socket on the port is still
            // closing.
            _server.setReuseAddress(true);
            _server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), IotServer.PORT));
            mHost.launch();
            mHost.tap(R.id.btnsearch);
            Socket _socket = _server.accept();
            String _key = "k3y0f51xteenchar";
            OutputStream _out = _socket.getOutputStream();
            // Greeting line that hands the client the key used to scramble every later line in
            // both directions.
            _out.write(("IoTServer 1.0 " + _key + "\n").getBytes(StandardCharsets.ISO_8859_1));
            _out.flush();
            BufferedReader _in = new BufferedReader(new InputStreamReader(_socket.getInputStream(), StandardCharsets.ISO_8859_1));
            // The request the search dialog sends as it opens.
            int _first = requestNo(_in.readLine(), _key);

            // a second search before the first is answered; both answers come in one write
            Dialog _dialog = mHost.dialogWith(R.id.etlistsearch);
            final ListView _list = _dialog.findViewById(R.id.listview);
            ((EditText) _dialog.findViewById(R.id.etlistsearch)).setText("tokyo");
            _dialog.findViewById(R.id.btnlistsearch).performClick();
            int _second = requestNo(_in.readLine(), _key);
            // Each reply carries its request number plus 100, e.g. 411 answered by 511, and both
            // go out in one write so the client must split a single read into two messages.
            _out.write((replyLine((_first + 100) + " OK\r\nTOKYOTOWER\r\nOSAKAHALL", _key)
                    + replyLine((_second + 100) + " OK\r\nTOKYOTOWER", _key)).getBytes(StandardCharsets.ISO_8859_1));
            _out.flush();
            mHost.waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    // One row means the second reply, with only TOKYOTOWER, was applied after the
                    // first, which had two.
                    return _list.getAdapter() != null && _list.getAdapter().getCount() == 1;
                }
            });
            assertTrue(SocketManager.getInstance().isConnected());

            // Linger with time zero makes close send a TCP reset instead of a normal close, and
            // the client must then mark itself disconnected.
            _socket.setSoLinger(true, 0);
            _socket.close();
            mHost.waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return !SocketManager.getInstance().isConnected();
                }
            });
        } finally {
            // Closed in finally so the port is freed even when an assertion fails.
            _server.close();
        }
    }
}
