/*
 * Robolectric tests that drive the app's screens through an AppHost logged in to site TOKYOTOWER,
 * which reads its data from the IotServer held in mHost.mServer. Each test taps buttons by id and
 * waits for a screen class or for a condition passed to mHost.waitFor, then checks adapter items,
 * dialogs, toasts or icons. The helpers build on each other: saveAndReopenPhones saves, waits for
 * the progress dialog to close, goes back to the main menu and calls openPhones, so the list it
 * returns comes from a new opening of the screen.
 */
package com.belsatia.smartcolu_en;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belsatia.smartcolu_en.DataStruct.sFireblanketMonitorItem;
import com.belsatia.smartcolu_en.Fragment.FireblanketFragment;
import com.belsatia.smartcolu_en.Fragment.MainmenuFragment;
import com.belsatia.smartcolu_en.Fragment.SensormonitorFragment;
import com.belsatia.smartcolu_en.Fragment.SetphonenumFragment;
import com.belsatia.smartcolu_en.Network.SocketManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.Callable;

import iotserver.IotServer;

@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {

    AppHost mHost;

    @Before
    public void setUp() throws Exception {
        // Tests start right after this login and tap main-menu buttons such as btnsensormonitor at
        // once.
        mHost = new AppHost(true);
        mHost.launch();
        mHost.login("TOKYOTOWER");
    }

    @After
    public void tearDown() throws Exception {
        mHost.close();
    }

    /**
     * The condition finds the view by id on each check, so it follows whichever ListView has that
     * id at the time, and it needs exactly count rows; the list is then looked up again for the
     * caller.
     */
    ListView waitForRows(final int id, final int count) throws Exception {
        mHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ((ListView) mHost.find(id)).getAdapter().getCount() == count;
            }
        });
        return (ListView) mHost.find(id);
    }

    void waitForPhoneCount(int count) throws Exception {
        // The expected text is the info string formatted with count, so for 3 the string's format
        // argument is filled with 3, and only an exact match with tvlistviewinfo ends the wait.
        final String _info = String.format(mHost.mActivity.getString(R.string.set_phonenum_info1_2), count);
        mHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ((TextView) mHost.find(R.id.tvlistviewinfo)).getText().toString().equals(_info);
            }
        });
    }

    /** Opens the phone screen from the main menu and waits until every server is read. */
    ListView openPhones(int count) throws Exception {
        mHost.tap(R.id.btnsetphonenum);
        mHost.waitForScreen(SetphonenumFragment.class);
        waitForPhoneCount(count);
        return (ListView) mHost.find(R.id.phonelistview);
    }

    /** Saves, goes back to the main menu and reads the phones again. */
    ListView saveAndReopenPhones(int count) throws Exception {
        mHost.tap(R.id.btnsave);
        waitForProgressClosed();
        mHost.tap(R.id.btnback);
        mHost.waitForScreen(MainmenuFragment.class);
        return openPhones(count);
    }

    void waitForProgressClosed() throws Exception {
        mHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // A dialog in the list that no longer shows is passed over, so only a progress
                // dialog still on screen holds the wait; if no progress dialog has been shown yet,
                // the condition is true at once.
                for (Dialog _dialog : ShadowDialog.getShownDialogs()) {
                    if (_dialog instanceof ProgressDialog && _dialog.isShowing()) return false;
                }
                return true;
            }
        });
    }

    @Test
    public void sensorMonitorListsEverySensorWithItsStatus() throws Exception {
        mHost.tap(R.id.btnsensormonitor);
        mHost.waitForScreen(SensormonitorFragment.class);
        ListView _list = waitForRows(R.id.listview, 5);

        String[] _places = {"Lobby", "Kitchen", "Storage", "Garage", "Office"};
        int[] _status = {R.string.xml_status_normalcy, R.string.xml_status_fire, R.string.xml_status_battery,
                R.string.xml_status_abnormal, R.string.xml_status_normalcy};
        int[] _icons = {R.drawable.sensormonitor_icon_normalcy, R.drawable.sensormonitor_icon_fire,
                R.drawable.sensormonitor_icon_battery, R.drawable.sensormonitor_icon_abnormal,
                R.drawable.sensormonitor_icon_normalcy};
        for (int i = 0; i < 5; i++) {
            sFireblanketMonitorItem _item = (sFireblanketMonitorItem) _list.getAdapter().getItem(i);
            assertEquals(i + 1, _item.mNum);
            assertEquals(_places[i], _item.mPlace);
            assertEquals(mHost.mActivity.getString(_status[i]), _item.mOkStatus);
            ImageView _icon = mHost.row(_list, i).findViewById(R.id.ivstatus);
            // The icon is checked by the resource id its background drawable was created from, so
            // row 1 (Kitchen, fire status) must use sensormonitor_icon_fire.
            assertEquals(_icons[i], shadowOf(_icon.getBackground()).getCreatedFromResId());
        }
    }

    @Test
    public void lostLineLogsInToTheSiteAgain() throws Exception {
        // stop closes the listening socket and every client socket, which drops the app's
        // connection; the wait lasts until SocketManager reports it lost.
        mHost.mServer.stop();
        mHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !SocketManager.getInstance().isConnected();
            }
        });
        // The new server answers GetState only after SiteLogin and Login on the same connection,
        // so five rows on the sensor screen show that the app logged in again by itself.
        mHost.mServer = new IotServer(new File("stubs/iotserver.txt"));
        mHost.mServer.start();
        mHost.tap(R.id.btnsensormonitor);
        mHost.waitForScreen(SensormonitorFragment.class);
        waitForRows(R.id.listview, 5);
    }

    @Test
    public void phoneNumbersMergeEditSaveAndReadBack() throws Exception {
        ListView _list = openPhones(3);
        // Rows read "number | name" with dashes added to the number, then the alarm kinds in
        // brackets; "[No alarm]" means no kind is set.
        assertEquals("010-1234-5678 | Kim\n[SMS, Voice]", _list.getAdapter().getItem(0));
        assertEquals("010-2222-3333 | Lee\n[SMS]", _list.getAdapter().getItem(1));
        assertEquals("031-111-2222 | Park\n[No alarm]", _list.getAdapter().getItem(2));

        _list.performItemClick(mHost.row(_list, 0), 0, 0);
        mHost.idle();
        Dialog _dialog = mHost.dialogWith(R.id.cbsms);
        // The dialog shows the number without dashes, so 010-1234-5678 appears as 01012345678.
        assertEquals("01012345678", ((TextView) _dialog.findViewById(R.id.tvnumber)).getText().toString());
        ((CheckBox) _dialog.findViewById(R.id.cbsms)).setChecked(false);
        ((CheckBox) _dialog.findViewById(R.id.cbvoice)).setChecked(false);
        // Clearing both boxes and confirming changes row 0 from [SMS, Voice] to [No alarm] before
        // anything is saved.
        _dialog.findViewById(R.id.btnlogin).performClick();
        mHost.idle();
        _list = (ListView) mHost.find(R.id.phonelistview);
        assertEquals("010-1234-5678 | Kim\n[No alarm]", _list.getAdapter().getItem(0));

        _list = saveAndReopenPhones(3);
        assertEquals("010-1234-5678 | Kim\n[No alarm]", _list.getAdapter().getItem(0));
        assertEquals("010-2222-3333 | Lee\n[SMS]", _list.getAdapter().getItem(1));

        // A second save right after reopening, with no edit made, is expected to give the
        // set_phonenum_save_error toast.
        mHost.tap(R.id.btnsave);
        assertEquals(mHost.mActivity.getString(R.string.set_phonenum_save_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aNumberInsideAnotherStaysItsOwnEntry() throws Exception {
        // The host from setUp is closed first, so this test logs in to OSAKAHALL on a new host.
        mHost.close();
        mHost = new AppHost(true);
        mHost.launch();
        mHost.login("OSAKAHALL");
        ListView _list = openPhones(2);
        // Row 1 holds 55556666, whose digits also occur inside row 0's 010-5555-6666. After
        // checking SMS on row 1 and saving, they stay two rows: row 0 keeps [SMS, Voice] and row 1
        // shows [SMS].
        _list.performItemClick(mHost.row(_list, 1), 1, 1);
        mHost.idle();
        Dialog _dialog = mHost.dialogWith(R.id.cbsms);
        ((CheckBox) _dialog.findViewById(R.id.cbsms)).setChecked(true);
        _dialog.findViewById(R.id.btnlogin).performClick();
        _list = saveAndReopenPhones(2);
        assertEquals("010-5555-6666 | Choi\n[SMS, Voice]", _list.getAdapter().getItem(0));
        assertEquals("55556666 | Han\n[SMS]", _list.getAdapter().getItem(1));
    }

    @Test
    public void menuOpensEachScreenBackReturnsAndExitEnds() throws Exception {
        mHost.tap(R.id.btnsensormonitor);
        mHost.waitForScreen(SensormonitorFragment.class);
        waitForRows(R.id.listview, 5);
        mHost.tap(R.id.btnback);
        mHost.waitForScreen(MainmenuFragment.class);

        openPhones(3);
        mHost.mActivity.onBackPressed();
        mHost.waitForScreen(MainmenuFragment.class);

        mHost.tap(R.id.btnfireblanket);
        mHost.waitForScreen(FireblanketFragment.class);
        mHost.tap(R.id.btnback);
        mHost.waitForScreen(MainmenuFragment.class);

        // Back on the main menu raises an alert with the xml_appexit text, and only its positive
        // button finishes the activity.
        mHost.mActivity.onBackPressed();
        AlertDialog _alert = mHost.waitForAlert(mHost.mActivity.getString(R.string.xml_appexit));
        _alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        mHost.idle();
        assertTrue(mHost.mActivity.isFinishing());
    }
}
