/*
 * Exercises the fire blanket checklist after logging in to a stub site: appending, editing,
 * marking and removing places, saving the day's list as an Excel workbook on external storage,
 * opening an earlier day's file, and emailing the file. setUp leaves each test on the checklist
 * screen, and tearDown closes the host. The file helper builds the path from the fragment's
 * folder, name and extension fields plus a date string, so tests can open, rename or delete the
 * saved workbook.
 */
package com.belsatia.smartcolu_en;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belsatia.smartcolu_en.Common.AppPreferences;
import com.belsatia.smartcolu_en.DataStruct.sFireblanketMonitorItem;
import com.belsatia.smartcolu_en.Fragment.FireblanketFragment;
import com.belsatia.smartcolu_en.Fragment.MainmenuFragment;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class ChecklistTest {

    AppHost mHost;
    FireblanketFragment mFragment;
    ListView mList;

    @Before
    public void setUp() throws Exception {
        // installed three days ago, so earlier dates can be picked
        AppPreferences.getInstance().Init(RuntimeEnvironment.getApplication());
        AppPreferences.getInstance().setFirstInstallFlg(true);
        // 3 × 86,400,000 ms puts the install time 259,200,000 ms before now, which keeps yesterday
        // inside the allowed range.
        AppPreferences.getInstance().setFirstInstallTime(System.currentTimeMillis() - 3 * 86400000L);
        mHost = new AppHost(true);
        mHost.launch();
        mHost.login("TOKYOTOWER");
        openChecklist();
    }

    @After
    public void tearDown() throws Exception {
        mHost.close();
    }

    void openChecklist() throws Exception {
        mHost.tap(R.id.btnfireblanket);
        mFragment = mHost.waitForScreen(FireblanketFragment.class);
        mList = (ListView) mHost.find(R.id.listview);
    }

    File file(String date) {
        return new File(Environment.getExternalStorageDirectory(), mFragment.CHECKEXCELFOLDERNAME + "/"
                + mFragment.CHECKEXCELFILENAME + date + mFragment.CHECKEXCELFILEEXT);
    }

    /**
     * Goes through row so the list is laid out first; a row's EditText exists only after layout.
     */
    EditText place(int position) {
        return mHost.row(mList, position).findViewById(R.id.etplace);
    }

    sFireblanketMonitorItem item(int position) {
        return (sFireblanketMonitorItem) mList.getAdapter().getItem(position);
    }

    /**
     * Appends an empty row, fills the last row, which is the new one, and then fires Done as a
     * keyboard would.
     */
    void appendPlace(String place) {
        mHost.tap(R.id.btnappend);
        EditText _et = place(mList.getAdapter().getCount() - 1);
        _et.setText(place);
        _et.onEditorAction(EditorInfo.IME_ACTION_DONE);
        mHost.idle();
    }

    @Test
    public void todayAppendTypeCheckRemoveSaveAndRemember() throws Exception {
        appendPlace("Boiler");
        appendPlace("Lobby");
        mHost.tap(R.id.btnappend);
        EditText _et = place(2);
        _et.setText("Roof");
        // Back while typing keeps the place
        _et.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals("Roof", item(2).mPlace);

        // Rows are fetched through row each time so each assertion reads the view shown for that
        // position now.
        ImageView _ok = mHost.row(mList, 1).findViewById(R.id.ivok);
        _ok.performClick();
        mHost.idle();
        assertEquals(mHost.mActivity.getString(R.string.fireblanketfragment_normalcy), item(1).mOkStatus);
        // getCreatedFromResId tells which drawable the background was loaded from.
        assertEquals(R.drawable.fireblanket_check,
                shadowOf(((ImageView) mHost.row(mList, 1).findViewById(R.id.ivok)).getBackground()).getCreatedFromResId());
        // a second tap sets it back to OK
        ((ImageView) mHost.row(mList, 1).findViewById(R.id.ivok)).performClick();
        mHost.idle();
        assertEquals(mHost.mActivity.getString(R.string.xml_ok), item(1).mOkStatus);
        ((ImageView) mHost.row(mList, 1).findViewById(R.id.ivok)).performClick();
        mHost.idle();

        // Selects row 0 (Boiler) for removal; the remaining rows move from numbers 2 and 3 to 1
        // and 2.
        mHost.row(mList, 0).performClick();
        mHost.tap(R.id.btnremove);
        assertEquals(2, mList.getAdapter().getCount());
        assertEquals(1, item(0).mNum);
        assertEquals("Lobby", item(0).mPlace);
        assertEquals(2, item(1).mNum);

        mHost.tap(R.id.btnsave);
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(mHost.mActivity.getString(R.string.xml_excelsave_ok)));
        Sheet _sheet = new HSSFWorkbook(new FileInputStream(file(mFragment.mTodayStr))).getSheetAt(0);
        // getLastRowNum is zero-based, so 2 means row 0 plus the two places in rows 1 and 2.
        assertEquals(2, _sheet.getLastRowNum());
        assertEquals("Lobby", _sheet.getRow(1).getCell(1).toString());
        assertEquals(mHost.mActivity.getString(R.string.fireblanketfragment_normalcy), _sheet.getRow(1).getCell(2).toString());
        assertEquals("2", _sheet.getRow(2).getCell(0).toString());
        assertEquals("Roof", _sheet.getRow(2).getCell(1).toString());
        assertEquals(mHost.mActivity.getString(R.string.xml_ok), _sheet.getRow(2).getCell(2).toString());

        // a day with no file starts from the remembered places
        assertTrue(file(mFragment.mTodayStr).delete());
        mHost.tap(R.id.btnback);
        mHost.waitForScreen(MainmenuFragment.class);
        openChecklist();
        assertEquals(2, mList.getAdapter().getCount());
        assertEquals("Roof", item(1).mPlace);
        assertEquals(2, item(1).mNum);
        // Lobby was saved with the normal status but comes back as OK, so only places and numbers
        // are carried to a day with no file.
        assertEquals(mHost.mActivity.getString(R.string.xml_ok), item(0).mOkStatus);
    }

    @Test
    public void earlierDateLoadsItsFileReadOnly() throws Exception {
        appendPlace("Hall");
        mHost.tap(R.id.btnsave);
        Calendar _cal = Calendar.getInstance();
        _cal.add(Calendar.DAY_OF_MONTH, -1);
        // Uses the fragment's own date pattern so the renamed file has the name the fragment looks
        // up for yesterday.
        String _yesterday = new SimpleDateFormat(mFragment.DATE_PATTERN).format(_cal.getTime());
        assertTrue(file(mFragment.mTodayStr).renameTo(file(_yesterday)));

        mHost.tap(R.id.fldate);
        DatePickerDialog _picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar months are zero-based, as the picker's are, so the month passes through
        // unchanged.
        _picker.updateDate(_cal.get(Calendar.YEAR), _cal.get(Calendar.MONTH), _cal.get(Calendar.DAY_OF_MONTH));
        _picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        mHost.idle();
        assertEquals(_yesterday, ((TextView) mHost.find(R.id.tvdate)).getText().toString());
        assertEquals(1, mList.getAdapter().getCount());
        assertEquals("Hall", item(0).mPlace);
        // A loaded earlier day is shown with its place fields disabled.
        assertFalse(place(0).isEnabled());

        // Appending on an earlier day is refused with a toast and the list keeps its one row.
        mHost.tap(R.id.btnappend);
        assertEquals(mHost.mActivity.getString(R.string.fireblanketfragment_append_error), ShadowToast.getTextOfLatestToast());
        assertEquals(1, mList.getAdapter().getCount());
    }

    @Test
    public void emailSendsTheDaysFile() throws Exception {
        mHost.tap(R.id.btnemail);
        // Before any save there is no file for today, so email only shows an error toast.
        assertEquals(mHost.mActivity.getString(R.string.dialog_email_send_error), ShadowToast.getTextOfLatestToast());

        appendPlace("Hall");
        mHost.tap(R.id.btnsave);
        mHost.tap(R.id.btnemail);
        Dialog _dialog = mHost.dialogWith(R.id.etemaildialogurl);
        View _ok = _dialog.findViewById(R.id.btnemaildialogok);
        // OK with the address still empty keeps the dialog up and shows the address error.
        _ok.performClick();
        mHost.idle();
        assertEquals(mHost.mActivity.getString(R.string.fireblanketfragment_email_error), ShadowToast.getTextOfLatestToast());

        ((EditText) _dialog.findViewById(R.id.etemaildialogurl)).setText("chief@example.com");
        _ok.performClick();
        mHost.idle();
        // A filled address closes the dialog, starts a send intent with the day's file attached
        // and the file name plus date as subject, and stores the address in preferences.
        assertFalse(_dialog.isShowing());
        Intent _intent = shadowOf(mHost.mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, _intent.getAction());
        assertEquals("chief@example.com", _intent.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals(mFragment.CHECKEXCELFILENAME + mFragment.mTodayStr, _intent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(Uri.fromFile(file(mFragment.mTodayStr)), _intent.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("chief@example.com", AppPreferences.getInstance().getEmailAddress());
    }
}
