/*
 * Collects the phone entries of every fire server into one deduplicated list, lets the user edit
 * an entry's number and SMS and voice flags in a dialog, and writes changed flags back to the
 * servers. Reading shares state with IotServerUtils: mFireServerInfoDataIndex picks the server and
 * mFireServerInfoDataSubIndex the entry. Login, config and logout requests are queued in turn, and
 * their replies reach onNetResponseProcess through mUiHandler. After the last server, the entries
 * are merged into mPhoneinfo and the list is redrawn. Saving compares entries by number and
 * queues, for each server that needs it, a login, one config write per changed entry and a logout.
 */
package com.belsatia.smartcolu_en.Fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.belsatia.smartcolu_en.Common.BaseUtils;
import com.belsatia.smartcolu_en.DataStruct.sFireServerInfo;
import com.belsatia.smartcolu_en.DataStruct.sPhoneInfo;
import com.belsatia.smartcolu_en.Network.IotServerUtils;
import com.belsatia.smartcolu_en.Network.Packet;
import com.belsatia.smartcolu_en.Network.SocketManager;
import com.belsatia.smartcolu_en.R;

import java.util.ArrayList;
import java.util.List;

public class SetphonenumFragment extends BaseFragment
implements View.OnClickListener {

    String TAG = SetphonenumFragment.class.getSimpleName();
    @Override
    protected int getLayout() {
        return R.layout.setphonenumfragment;
    }

    IotServerUtils mIotserverUtils;
    /**
     * Merged list shown in the ListView and edited by the dialog. Adapter rows follow its order,
     * so a list position indexes it directly.
     */
    List<sPhoneInfo> mPhoneinfo = new ArrayList<>();
    ListView phoneListView;
    ArrayAdapter<String> phoneListAdapter = null;
    Dialog mDialog;
    TextView mPhoneDialogTvNumber;
    CheckBox mPhoneDialogCbSms;
    CheckBox mPhoneDialogCbVoice;

    public static final int PHONEDIALOG_IDXMODE_INIT = -1;
    /**
     * Row being edited in the dialog, or -1 when no dialog is open. onClick and
     * phoneInfoListProcess use it as the index into mPhoneinfo.
     */
    int mPhoneDialogIdx = PHONEDIALOG_IDXMODE_INIT;

    @Override
    protected void initData(Bundle savedInstanceState) {
        SocketManager.getInstance().setResponseHandler(mNetResponseHandler);

        mIotserverUtils = IotServerUtils.getInstance();
        // Reading starts at the first server each time this screen initializes.
        mIotserverUtils.mFireServerInfoDataIndex = 0;

        phoneListView = mainView.findViewById(R.id.phonelistview);
        // Draws the current, possibly empty, list before any server reply arrives.
        appendPhoneListView();
        phoneListView.setOnItemClickListener(onClickListItem);

        mainView.findViewById(R.id.btnsave).setOnClickListener(this);

        nextFireServerDataProcess();
    }

    /**
     * Created with no Looper argument, so replies are processed on the thread that built the
     * fragment.
     */
    Handler mUiHandler = new Handler() {
        public void handleMessage(Message msg) {
            onNetResponseProcess(msg.what, msg.obj.toString());
        }
    };

    SocketManager.CallBack mNetResponseHandler = new SocketManager.CallBack() {
        @Override
        public void onCallBack(int type, String resmsg) {
            switch(type) {
                case SocketManager.MessageTypeClass.SIMSOCK_DATA: {
                    Message msg = mUiHandler.obtainMessage();
                    msg.what = type;
                    msg.obj = resmsg;
                    mUiHandler.sendMessage(msg);
                    break;
                }
            }
        }
    };

    void onNetResponseProcess(int type, String response) {
        Log.d(TAG, "SetphonenumFragment response = " + response);
        if(response.contains(Packet.RESPONSE_LOGIN_OK)) {
            // Acts only when the reply matches the LOGIN check queued in
            // nextFireServerDataProcess.
            if(Packet.responseCheckProcess(response, Packet.LOGIN, mIotserverUtils.GET_SERVER_DATA_LOGIN_CHECK)) {
                mIotserverUtils.nextPhoneinfoDataProcess();
            }
        } else if(response.contains(Packet.RESPONSE_OK)) {
            // A matching logout reply closes this server and starts reading the next one.
            if(Packet.responseCheckProcess(response, Packet.LOGOUT, mIotserverUtils.GET_SERVER_DATA_LOGOUT_CHECK)) {
                mIotserverUtils.mFireServerInfoDataIndex++;
                nextFireServerDataProcess();
            } else if(Packet.responseCheckProcess(response, Packet.GETCONFIG_HEADER, -99)) {
                // A config reply with at least two CRLF lines carries an entry. A shorter one ends
                // reading on this server and starts its logout.
                String[] _data = response.split("\r\n");
                if(_data.length >= 2) {
                    int _size = Packet.mResponseCheck.size();
                    Packet.ResponseCheck _check = null;
                    // Scans from the oldest check and keeps the first one whose number matches the
                    // reply. _check stays null when none does and is passed on as it is.
                    for(int i = 0; i < _size; i++) {
                        if(Packet.responseNoCheck(response, i)) {
                            _check = Packet.mResponseCheck.get(i);
                            break;
                        }
                    }
                    mIotserverUtils.fireServerPhoneInfoData(_data, _check);
                    // Moves to the next entry slot on the same server before the next request is
                    // queued.
                    mIotserverUtils.mFireServerInfoDataSubIndex++;
                    mIotserverUtils.nextPhoneinfoDataProcess();
                } else {
                    mIotserverUtils.serverLogoutProcess();
                }
            }
        }
    }

    /**
     * Logs into the next server, or merges the entries and rebuilds the list once every server has
     * been read.
     */
    void nextFireServerDataProcess() {
        int _size = mIotserverUtils.mListFireServerInfo.size();
        if(mIotserverUtils.mFireServerInfoDataIndex < _size) {
            // Drops requests still queued, before the login for this server is added.
            Packet.requestDataRemove();
            mIotserverUtils.mFireServerInfoDataSubIndex = 0;
            sFireServerInfo _info = mIotserverUtils.mListFireServerInfo.get(mIotserverUtils.mFireServerInfoDataIndex);
            // Emptied so the reread entries replace the old ones instead of extending them.
            _info.mPhoneinfo.clear();
            Packet.mPacketRequestList.add(String.format(Packet.LOGIN, Packet.packetRequestPlus(), _info.mSerialNum, _info.mPhoneNum));
            // Registered so that responseCheckProcess can match the login reply.
            Packet.mResponseCheck.add(new Packet.ResponseCheck(Packet.nowPacketRequestNo(), Packet.LOGIN, mIotserverUtils.GET_SERVER_DATA_LOGIN_CHECK));
            SocketManager.getInstance().connectCheckSendPacket();
        } else {
            // The merge runs only after every server has been read; the list is redrawn after it.
            layoutPhoneListUpdate();
            appendPhoneListView();
        }
    }

    // Merge the phone numbers of all fire servers into the local list, OR-ing the flags of duplicates
    void layoutPhoneListUpdate() {
        sFireServerInfo _info;
        sPhoneInfo _phoneinfo;
        sPhoneInfo _subinfo;
        int _fireserversize = mIotserverUtils.mListFireServerInfo.size();
        for (int i = 0; i < _fireserversize; i++) {
            _info = mIotserverUtils.mListFireServerInfo.get(i);
            int _phonesize = _info.mPhoneinfo.size();
            for(int j = 0; j < _phonesize; j++) {
                _phoneinfo = _info.mPhoneinfo.get(j);
                int _localinfosize = mPhoneinfo.size();
                boolean _addflg = true;
                for(int k = 0; k < _localinfosize; k++) {
                    _subinfo = mPhoneinfo.get(k);
                    // Only the same number matches, so "0101234" and "1234" stay two entries.
                    if(_subinfo.mNumber.equals(_phoneinfo.mNumber)) {
                        _addflg = false;
                        // Flags are only ever raised here. For example, local SMS on and voice
                        // off, merged with server SMS off and voice on, gives both on.
                        if(!_subinfo.mVoiceflg) {
                            if(_phoneinfo.mVoiceflg) {
                                _subinfo.mVoiceflg = _phoneinfo.mVoiceflg;
                            }
                        }
                        if(!_subinfo.mSmsflg) {
                            if(_phoneinfo.mSmsflg) {
                                _subinfo.mSmsflg = _phoneinfo.mSmsflg;
                            }
                        }
                        break;
                    }
                }
                // A server entry is copied in only when no local entry has its number. Existing
                // local entries are never removed.
                if(_addflg) {
                    mPhoneinfo.add(new sPhoneInfo(_phoneinfo));
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnphonedialogcancel:
                closePhoneDialog();
            break;
            case R.id.btnlogin:
                // Copies the edited row, then replaces the number and flags with the dialog's
                // values. phoneInfoListProcess must run before closePhoneDialog resets the index
                // to -1.
                sPhoneInfo _info = new sPhoneInfo(mPhoneinfo.get(mPhoneDialogIdx));
                _info.mNumber = mPhoneDialogTvNumber.getText().toString();
                _info.mSmsflg = mPhoneDialogCbSms.isChecked();
                _info.mVoiceflg = mPhoneDialogCbVoice.isChecked();
                phoneInfoListProcess(_info);
                closePhoneDialog();
                appendPhoneListView();
            break;
            case R.id.btnsave:
                // Pending requests are dropped so the batch holds only this save.
                Packet.requestDataRemove();
                int _savecount = 0;
                int _fireserversize = mIotserverUtils.mListFireServerInfo.size();
                for(int i = 0; i < _fireserversize; i++) {
                    sFireServerInfo _fireinfo = mIotserverUtils.mListFireServerInfo.get(i);
                    int _maininfosize = _fireinfo.mPhoneinfo.size();
                    // Ensures at most one login per server, sent before that server's first config
                    // write.
                    boolean _loginflg = false;
                    for(int j = 0; j < _maininfosize; j++) {
                        sPhoneInfo _maininfo = _fireinfo.mPhoneinfo.get(j);
                        int _subinfosize = mPhoneinfo.size();
                        for(int k = 0; k < _subinfosize; k++) {
                            sPhoneInfo _subinfo = mPhoneinfo.get(k);
                            // Matches as the merge does: the same number.
                            if(_maininfo.mNumber.equals(_subinfo.mNumber)) {
                                // Whichever flag differs, the same work follows: both flags are
                                // copied into the server's entry and a config write for entry slot
                                // j is queued.
                                if(_maininfo.mSmsflg != _subinfo.mSmsflg) {
                                    _maininfo.mSmsflg = _subinfo.mSmsflg;
                                    _maininfo.mVoiceflg = _subinfo.mVoiceflg;
                                    if(!_loginflg) {
                                        Packet.mPacketRequestList.add(String.format(Packet.LOGIN, Packet.packetRequestPlus(), _fireinfo.mSerialNum, _fireinfo.mPhoneNum));
                                        _loginflg = true;
                                    }
                                    String _str;
                                    String _packetheaderstr = String.format(Packet.SETCONFIG_HEADER, Packet.packetRequestPlus());
                                    // j is the entry's position on this server, so the write
                                    // targets that slot. For example, if only the second entry
                                    // changed, the server gets LOGIN, one SETCONFIG for slot 1,
                                    // then LOGOUT.
                                    String _body = _maininfo.makePacketString(j);
                                    _str = String.format("%s %s", _packetheaderstr, _body);
                                    Packet.mPacketRequestList.add(_str);
                                    _savecount++;
                                } else if(_maininfo.mVoiceflg != _subinfo.mVoiceflg) {
                                    _maininfo.mSmsflg = _subinfo.mSmsflg;
                                    _maininfo.mVoiceflg = _subinfo.mVoiceflg;
                                    if(!_loginflg) {
                                        Packet.mPacketRequestList.add(String.format(Packet.LOGIN, Packet.packetRequestPlus(), _fireinfo.mSerialNum, _fireinfo.mPhoneNum));
                                        _loginflg = true;
                                    }
                                    String _packetheaderstr = String.format(Packet.SETCONFIG_HEADER, Packet.packetRequestPlus());
                                    String _body = _maininfo.makePacketString(j);
                                    String _str = String.format("%s %s", _packetheaderstr, _body);
                                    Packet.mPacketRequestList.add(_str);
                                    _savecount++;
                                }
                            }
                        }
                    }
                    // A logout follows only servers that got a login.
                    if(_loginflg) {
                        Packet.mPacketRequestList.add(String.format(Packet.LOGOUT, Packet.packetRequestPlus()));
                    }
                }

                // Nothing is sent when no entry differs. Server entries were already updated in
                // memory above, so a second save with no new edits finds no difference. A number
                // edited in the dialog leads to a write only where it equals a number already on a
                // server.
                if(mPhoneinfo == null || mPhoneinfo.size() == 0 || _savecount == 0) {
                    BaseUtils.toastShowMsg(getMainActivity(), getString(R.string.set_phonenum_save_error));
                    return;
                }

                // One send call covers the whole batch for every server.
                SocketManager.getInstance().connectCheckSendPacket();
            break;
        }
    }

    void phoneInfoListProcess(sPhoneInfo info) {
        // Replaces the row in place at the dialog's index, so the list size does not change.
        mPhoneinfo.set(mPhoneDialogIdx, info);
    }

    /**
     * Builds a fresh adapter, so the count text and the rows match the merged list. The merge runs
     * only after a read, so a flag turned off in the dialog stays off.
     */
    void appendPhoneListView() {
        if(phoneListAdapter != null) {
            // Old rows are cleared before the adapter is replaced.
            phoneListAdapter.clear();
        }
        phoneListAdapter = null;
        phoneListAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                View view = super.getView(position, convertView, parent);
                // Each row's text is drawn in black.
                return BaseUtils.setListViewItemFontColor(view, Color.BLACK);
            }
        };

        if(phoneListView != null) {
            phoneListView.setAdapter(phoneListAdapter);
        }

        int _size = mPhoneinfo.size();
        String _str;
        // An empty list shows set_phonenum_info1_1; otherwise set_phonenum_info1_2 is formatted
        // with the count.
        if(mPhoneinfo == null || _size <= 0) {
            _str = getString(R.string.set_phonenum_info1_1);
        } else {
            _str = String.format(getString(R.string.set_phonenum_info1_2), _size);
        }

        TextView _info = mainView.findViewById(R.id.tvlistviewinfo);
        _info.setText(_str);

        for(int i = 0; i < _size; i++) {
            // Rows are added in mPhoneinfo order, which keeps a row's position equal to its list
            // index for the dialog.
            phoneListAdapter.add(mPhoneinfo.get(i).ConvertString(mActivity));
        }
        phoneListAdapter.notifyDataSetChanged();
    }

    AdapterView.OnItemClickListener onClickListItem = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView parent, View v, int position, long id) {
            createPhoneDialog(position);
        }
    };

    private Dialog createPhoneDialog(int listidx) {
        // Stored so the dialog's confirm button knows which row to replace.
        mPhoneDialogIdx = listidx;
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getMainActivity());
        View view = getLayoutInflater().inflate(R.layout.dialog_phone, null);
        alertDialog.setView(view);
        mDialog = alertDialog.show();
        mPhoneDialogTvNumber = view.findViewById(R.id.tvnumber);
        mPhoneDialogCbSms = view.findViewById(R.id.cbsms);
        mPhoneDialogCbVoice = view.findViewById(R.id.cbvoice);

        sPhoneInfo _info = mPhoneinfo.get(listidx);
        mPhoneDialogTvNumber.setText(_info.mNumber);
        mPhoneDialogCbSms.setChecked(_info.mSmsflg);
        mPhoneDialogCbVoice.setChecked(_info.mVoiceflg);

        // Both dialog buttons go to this fragment's onClick, which also handles the save button.
        view.findViewById(R.id.btnlogin).setOnClickListener(this);
        view.findViewById(R.id.btnphonedialogcancel).setOnClickListener(this);

        return mDialog;
    }

    void closePhoneDialog() {
        mDialog.dismiss();
        mDialog = null;
        // Marks that no row is being edited any more.
        mPhoneDialogIdx = PHONEDIALOG_IDXMODE_INIT;
    }
}
