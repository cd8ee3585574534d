/*
 * Keeps a daily checklist of fire blanket locations, each with a pass status, shown in a list and
 * stored as one spreadsheet per day in a folder on external storage. Choosing a date reloads the
 * shared item list from that day's sheet. For today with no sheet yet, it loads the place list
 * kept in preferences instead. Rows can be added only while today is selected. Save writes the
 * list to today's sheet and stores the places, and email attaches the sheet of the selected date.
 */
package com.belsatia.smartcolu_en.Fragment;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.belsatia.smartcolu_en.Common.AppPreferences;
import com.belsatia.smartcolu_en.Common.BaseUtils;
import com.belsatia.smartcolu_en.DataStruct.sFireblanketMonitorItem;
import com.belsatia.smartcolu_en.ListAdapter.FireblanketListAdapter;
import com.belsatia.smartcolu_en.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

public class FireblanketFragment extends BaseFragment implements View.OnClickListener {

    String TAG = "FireblanketFragment";

    /**
     * One list instance shared with the adapter; within this class it is assigned only in initData
     * and is otherwise cleared and refilled, so the adapter always sees the current rows.
     */
    List<sFireblanketMonitorItem> mListViewItem;
    ListView mListView;
    FireblanketListAdapter mListAdapter;

    Date mTodayDate = new Date();
    /**
     * Formatted once from mTodayDate during view setup, then compared with mDataStr to decide
     * whether the selected day is today.
     */
    public String mTodayStr = ""; // 오늘 날자 문자열& 년 월 일이 - 로 구분된 문자열
    /**
     * Starts equal to mTodayStr and changes only through the date picker; it names the file that
     * is loaded and emailed.
     */
    public String mDataStr = ""; // 선택된 날짜에 해당하는 문자열

    /**
     * One-based, matching item numbers; loadExcelFile sets it to 1 for today and -1 for other
     * days, and -1 makes remove do nothing.
     */
    public int mListviewSelectPosition;
    public boolean mListViewEnabled; // 리스트뷰 사용 가능 여부

    public final String CHECKEXCELFOLDERNAME = "smartcolu";
    public final String CHECKEXCELFILENAME = "소화기점검_";
    public final String CHECKEXCELFILEEXT = ".xls";
    public final String CHECKKEXCELSHEETNAME = "checklist";
    /**
     * DATE_PATTERN and DATE_FORMAT must yield identical text, because today's string and a picked
     * date are compared as strings and both become part of the file name.
     */
    public final String DATE_PATTERN = "yyyy - MM - dd";
    public final String DATE_FORMAT = "%d - %02d - %02d";
    /**
     * Written as row 0 of the sheet; loading skips that row.
     */
    public final String[] mExcelHeader = {"번호", "위치", "점검", "점검일자"};


    Dialog mDialog;
    EditText mEmailDialogUrl;
    final String SEND_EMAIL_TYPE = "plain/text";


    @Override
    protected int getLayout() {
        return R.layout.fireblanketfragment;
    }

    @Override
    protected void initData(Bundle savedInstanceState) {

        SimpleDateFormat _format=new SimpleDateFormat( DATE_PATTERN );
        mTodayStr = _format.format( mTodayDate );

        FrameLayout _fldate = mainView.findViewById(R.id.fldate);
        _fldate.setOnClickListener(this);

        TextView _tvdate = mainView.findViewById(R.id.tvdate);
        _tvdate.setText(mTodayStr);
        mDataStr = mTodayStr;

        mainView.findViewById(R.id.btnappend).setOnClickListener(this);
        mainView.findViewById(R.id.btnremove).setOnClickListener(this);
        mainView.findViewById(R.id.btnsave).setOnClickListener(this);
        mainView.findViewById(R.id.btnemail).setOnClickListener(this);

        mListViewItem = new ArrayList<>();

        // Fills the list before the adapter is attached; with no file for today, this pulls the
        // saved places from preferences.
        loadExcelFile(mDataStr);

        mListView = mainView.findViewById(R.id.listview);
        mListAdapter = new FireblanketListAdapter(mListViewItem, this);
        mListView.setAdapter(mListAdapter);


        listViewRefresh();

        setTitle(R.drawable.text3_title);
    }

    public void setListViewEnabled(boolean flg) {
        mListViewEnabled = flg;
        mListView.setEnabled(flg);
    }

    /**
     * Turns off the always-scroll mode set by append, so a refresh after a load or removal does
     * not jump to the bottom, then re-enables the list.
     */
    public void listViewRefresh() {
        mListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
        mListAdapter.notifyDataSetChanged();
        setListViewEnabled(true);
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.fldate: createDatePickerDialog(); break;

            case R.id.btnappend: // 리스트 추가, 번호는 = 리스트 사이즈 + 1
                // Past days are read-only here: appending while another date is shown only shows a
                // message.
                if(mTodayStr.equals(mDataStr) == false) {
                    BaseUtils.toastShowMsg(getMainActivity(), getString(R.string.fireblanketfragment_append_error));
                    return;
                }
                // The new item takes the next number and starts with an empty place and the OK
                // status text; with 3 rows it becomes number 4.
                int _num = mListViewItem.size() + 1;
                sFireblanketMonitorItem _item = new sFireblanketMonitorItem( _num, "", getString(R.string.xml_ok));
                mListViewItem.add(_item);
                // Always-scroll mode makes the list jump to the new last row; listViewRefresh
                // switches it back off.
                mListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                mListAdapter.notifyDataSetChanged();
                break;

            case R.id.btnremove: // 현재 선택된 리스트를 삭제하고 그 이하 데이터들의 번호를 -1씩 한다.
                // Converts the one-based selection to a list index; a selection of -1 gives -2,
                // which the range check rejects.
                int _removeidx = mListviewSelectPosition - 1;
                if(_removeidx >= 0 && _removeidx < mListViewItem.size()) {
                    mListViewItem.remove(_removeidx);

                    // Renumbers the rows after the removed one so numbers stay consecutive:
                    // removing number 2 from 1,2,3,4 leaves 1,2,3.
                    for(int i = _removeidx; i < mListViewItem.size(); i++) {
                        mListViewItem.get(i).mNum--;
                    }
                    listViewRefresh();
                }
                break;

            case R.id.btnsave: // 현재 리스트의 데이터로 xls 파일을 생성한다.
                Workbook _workbook = new HSSFWorkbook();
                Sheet _sheet = _workbook.createSheet(CHECKKEXCELSHEETNAME);

                int _size = mListViewItem.size();
                // An empty list writes no file and shows no message.
                if(_size > 0) {
                    // Stores the current places in preferences, so a later day with no sheet
                    // starts from this list.
                    AppPreferences.getInstance().setPlaceArrayPref(mListViewItem);
                    Row _row = _sheet.createRow(0);
                    Cell _cell;
                    for (int i = 0; i < mExcelHeader.length; i++) {
                        _cell = _row.createCell(i);
                        _cell.setCellValue(mExcelHeader[i]);
                    }
                    // Data rows start at row 1 below the header. Every row gets today's date in
                    // the last column, and the number is written as text.
                    for(int i = 0; i<_size; i++) {
                        _row = _sheet.createRow(i+1);
                        _cell = _row.createCell(0);
                        _cell.setCellValue(String.valueOf(mListViewItem.get(i).mNum));
                        _cell = _row.createCell(1);
                        _cell.setCellValue(mListViewItem.get(i).mPlace);
                        _cell = _row.createCell(2);
                        _cell.setCellValue(mListViewItem.get(i).mOkStatus);
                        _cell = _row.createCell(3);
                        _cell.setCellValue(mTodayStr);
                    }
                    try {
                        // The result of mkdir is ignored; an existing folder is fine, and any
                        // problem with the folder surfaces when the output stream is opened.
                        String _path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + CHECKEXCELFOLDERNAME;
                        File _dir = new File(_path);
                        _dir.mkdir();
                        // The file is named by today's date whatever date is selected, so saving
                        // overwrites today's sheet.
                        String _savefilename = "/" + CHECKEXCELFILENAME + mTodayStr + CHECKEXCELFILEEXT;
                        _path += _savefilename;

                        FileOutputStream fileOutputStream = new FileOutputStream(_path);
                        // The finally block closes the stream even when writing throws; the
                        // exception then reaches the outer catch.
                        try {
                            _workbook.write(fileOutputStream);
                        } finally {
                            fileOutputStream.close();
                        }
                        BaseUtils.toastShowMsg(getMainActivity(), "[ " + CHECKEXCELFOLDERNAME + _savefilename + " ]\n" + getString(R.string.xml_excelsave_ok));
                    } catch (Exception e) {
                        e.printStackTrace();
                        BaseUtils.toastShowMsg(getMainActivity(), "[ " + e.getMessage() + " ]\n" + getString(R.string.xml_excelsave_error));
                    }
                } // if(_size -> 0
                break;

            case R.id.btnemail: // 현재 리스트의 데이터로 자체 추출된 xls 파일을 이메일로 전송한다.
                createEmailDialog();
                break;
            case R.id.btnemaildialogcancel:
                closeDialog();
                break;

            case R.id.btnemaildialogok:
                // An empty address shows an error message and returns before closeDialog, so the
                // dialog stays open.
                String _url = mEmailDialogUrl.getText().toString();
                if(_url == null || _url.isEmpty() || _url.equals("")) {
                    BaseUtils.toastShowMsg(getMainActivity(), getString(R.string.fireblanketfragment_email_error));
                    return;
                }
                closeDialog();
                // The address is remembered and prefilled the next time the dialog opens.
                AppPreferences.getInstance().setEmailAddress(_url);

                // Attaches the sheet for the selected date, whose existence createEmailDialog
                // checked before showing this dialog.
                String _fullpath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + CHECKEXCELFOLDERNAME + "/" + CHECKEXCELFILENAME + mDataStr + CHECKEXCELFILEEXT;
                // ACTION_SEND passes the address, subject, body text and file URI to whichever app
                // the user picks.
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType(SEND_EMAIL_TYPE);
                intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {_url});
                intent.putExtra(android.content.Intent.EXTRA_SUBJECT, CHECKEXCELFILENAME + mDataStr);
                intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.fireblanketfragment_email_send_text));
                intent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(new File(_fullpath)));
                startActivity(intent);
                break;
        } // switch

    }

    /**
     * Opens the address dialog only if the selected day's sheet exists; otherwise it shows a
     * message and returns null. The dialog's buttons route back to onClick through this fragment.
     */
    Dialog createEmailDialog() {
        String _excelfilename = CHECKEXCELFILENAME + mDataStr + CHECKEXCELFILEEXT;
        String _fullpath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + CHECKEXCELFOLDERNAME + "/" + _excelfilename;
        if(excelFileCheck(_fullpath) == false) {
            BaseUtils.toastShowMsg(getMainActivity(), getString(R.string.dialog_email_send_error));
            return null;
        }

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getMainActivity());
        View view = getLayoutInflater().inflate(R.layout.dialog_emailsend, null);
        alertDialog.setView(view);

        mDialog = alertDialog.show();

        mEmailDialogUrl = view.findViewById(R.id.etemaildialogurl);
        mEmailDialogUrl.setText(AppPreferences.getInstance().getEmailAddress());

        TextView _tv = view.findViewById(R.id.tvemaildialoginfo);
        String _info = String.format(getString(R.string.dialog_email_info), _excelfilename);
        _tv.setText(_info);

        view.findViewById(R.id.btnemaildialogok).setOnClickListener(this);
        view.findViewById(R.id.btnemaildialogcancel).setOnClickListener(this);

        return mDialog;
    }

    /**
     * Dismisses the current dialog and clears the reference; the email dialog buttons call it only
     * while that dialog is shown.
     */
    void closeDialog() {
        mDialog.dismiss();
        mDialog = null;

    }

    // DatePicker 생성
    public void createDatePickerDialog() {

        // The picker opens on the current date and is limited to the range from the stored first
        // install time up to mTodayDate, so future days cannot be picked.
        Calendar _cal = Calendar.getInstance();

        DatePickerDialog _dialog = new DatePickerDialog( getMainActivity(), mOnDateSetListener,
                _cal.get(Calendar.YEAR),
                _cal.get(Calendar.MONTH),
                _cal.get(Calendar.DAY_OF_MONTH));

        _dialog.getDatePicker().setMinDate(AppPreferences.getInstance().getFirstInstalltime());
        _dialog.getDatePicker().setMaxDate(mTodayDate.getTime());

        _dialog.show();

    }

    DatePickerDialog.OnDateSetListener mOnDateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker datePicker, int year, int month, int date) {
            // DatePicker months start at 0, hence month + 1; month 0 and day 5 format as 01 and 05
            // after the year.
            mDataStr = String.format(DATE_FORMAT, year, month + 1, date);

            TextView _tvdate = mainView.findViewById(R.id.tvdate);
            _tvdate.setText(mDataStr);

            // Reloads the shared list in place, then refreshes so the list shows the chosen day.
            loadExcelFile(mDataStr);
            listViewRefresh();
        }
    };

    boolean excelFileCheck(String pathexcelfile) {
        File _file = new File( pathexcelfile);
        return _file.exists();
    }

    /**
     * Replaces the list contents with the rows for the given date string, then sets the selection
     * to 1 for today or -1 for other days. With no file, today loads the saved places renumbered
     * from 1, and other days stay empty. Read errors are printed and swallowed, leaving any rows
     * already read.
     */
    void loadExcelFile(String filename) {

        // Removes from the end so the indexes of the remaining items stay valid; the list object
        // itself is kept for the adapter.
        int _size = mListViewItem.size(); // 기존 데이터 삭제
        for(int i = _size; i != 0; i--) {
            mListViewItem.remove(i-1);
        }

        try {
            String _path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + CHECKEXCELFOLDERNAME + "/" + CHECKEXCELFILENAME + filename + CHECKEXCELFILEEXT;
            if(excelFileCheck(_path) == false) { // 파일이 없으면 오늘 날짜일 때만 저장된 위치 목록을 불러온다.
                if(mTodayStr.equals(mDataStr)) {
                    AppPreferences.getInstance().getPlaceArrayPref(mListViewItem, getMainActivity());
                    _size = mListViewItem.size();
                    if (_size > 0) {
                        // Saved places are renumbered 1..n, whatever numbers they carried.
                        for (int i = 0; i < _size; i++) {
                            mListViewItem.get(i).mNum = i + 1;
                        }
                        mListviewSelectPosition = 1;
                    } else {
                        mListviewSelectPosition = -1;
                    }
                } else {
                    mListviewSelectPosition = -1;
                }
                // Returns early, so the selection set in this branch is not overwritten at the
                // end.
                return;
            }
            FileInputStream _instream = new FileInputStream(_path);
            POIFSFileSystem _poifilesys = new POIFSFileSystem(_instream);
            Workbook _workbook = new HSSFWorkbook(_poifilesys);

            if(_workbook.getNumberOfSheets() != 0) {
                Sheet _sheet = _workbook.getSheetAt(0);
                // Row 0 holds the header, so reading starts at row 1 and includes the last row
                // index.
                for(int i = 1; i<=_sheet.getLastRowNum(); i++) {
                    Row _row = _sheet.getRow(i);

                    sFireblanketMonitorItem _item = new sFireblanketMonitorItem(getMainActivity());
                    // Numbers were saved as text, so the cell's string form parses back, for
                    // example "3" to 3; a cell that does not parse throws and stops the load.
                    _item.mNum = Integer.parseInt(_row.getCell(0).toString());
                    _item.mPlace = _row.getCell(1).toString();
                    _item.mOkStatus = _row.getCell(2).toString();

                    mListViewItem.add(_item);
                }
            }
            _instream.close(); _poifilesys.close();
        } catch(Exception e) {
            e.printStackTrace();
        }
        // Only today's rows get a selection; -1 for other dates leaves remove with nothing to act
        // on.
        if(mTodayStr.equals(filename) == false) {
            mListviewSelectPosition = -1;
        } else {
            mListviewSelectPosition = 1;
        }
    }

}
