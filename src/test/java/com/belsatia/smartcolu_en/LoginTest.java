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

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.concurrent.Callable;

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
        mHost.typeLogin("tokyotower", "01011112222");
        mHost.waitForScreen(MainmenuFragment.class);

        List<sFireServerInfo> _servers = IotServerUtils.getInstance().mListFireServerInfo;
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
        assertTrue(Packet.mPacketRequestList.isEmpty());
        assertFalse(mHost.mServer.hasClients());
    }

    @Test
    public void refusedSiteShowsServerReply() throws Exception {
        mHost = new AppHost(true);
        mHost.launch();
        mHost.typeLogin("NOWHERE", "01011112222");
        AlertDialog _alert = mHost.waitForAlert(mHost.mActivity.getString(R.string.net_error_title));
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
        _list.performItemClick(mHost.row(_list, 0), 0, 0);
        mHost.idle();
        assertFalse(_dialog.isShowing());
        assertEquals("TOKYOTOWER", ((EditText) mHost.find(R.id.etbuilding)).getText().toString());
    }
}
