/*
 * Reads sensor configuration and state from every fire server in turn and shows all sensors in one
 * numbered list. initData starts the chain with nextFireServerDataProcess, which queues a login.
 * Each login reply leads to nextDevicesensorinfoDataProcess, which asks for one sensor config at a
 * time up to mSensorMax. After that, serverLogoutProcess queues a state query per sensor read,
 * plus a logout. The logout reply advances mFireServerIndex and restarts the chain, so the steps
 * run one after another and both indices are shared across callbacks. Replies reach
 * onNetResponseProcess through the socket callback and mUiHandler, and are matched against
 * Packet.mResponseCheck there.
 */
package com.belsatia.smartcolu_en.Fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ListView;

import com.belsatia.smartcolu_en.DataStruct.sDevicesensorInfo;
import com.belsatia.smartcolu_en.DataStruct.sFireServerInfo;
import com.belsatia.smartcolu_en.DataStruct.sFireblanketMonitorItem;
import com.belsatia.smartcolu_en.ListAdapter.SensormonitorListAdapter;
import com.belsatia.smartcolu_en.MainActivity;
import com.belsatia.smartcolu_en.Network.IotServerUtils;
import com.belsatia.smartcolu_en.Network.Packet;
import com.belsatia.smartcolu_en.Network.SocketManager;
import com.belsatia.smartcolu_en.R;

import java.util.ArrayList;
import java.util.List;

public class SensormonitorFragment extends BaseFragment {

    String TAG = SensormonitorFragment.class.getSimpleName();
    @Override
    protected int getLayout() {
        return R.layout.sensormonitorfragment;
    }

    IotServerUtils mIotserverUtils;
    SensormonitorListAdapter mListAdapter;
    ListView mListView;
    List<sFireblanketMonitorItem> mListViewItem;

    /**
     * Position in mListFireServerInfo of the server being read. Only a logout reply increments it.
     */
    int mFireServerIndex = 0;
    /**
     * Next sensor slot to request on the current server. It is reset to 0 at each login and raised
     * after each parsed config reply.
     */
    int mSensorIndex = 0;

    @Override
    protected void initData(Bundle savedInstanceState) {
        // Drops requests queued earlier, before this screen starts its own login chain.
        Packet.requestDataRemove();
        mListViewItem = new ArrayList<>();

        mListView = mainView.findViewById(R.id.listview);

        mListAdapter = new SensormonitorListAdapter(mListViewItem, getMainActivity());
        mListView.setAdapter(mListAdapter);

        // Replies from the shared socket now come to this fragment's callback.
        SocketManager.getInstance().setResponseHandler(mNetResponseHandler);

        mIotserverUtils = IotServerUtils.getInstance();

        // mFireServerIndex starts at 0, so reading begins with the first server. With no servers,
        // the list is built empty at once.
        nextFireServerDataProcess();

        setTitle(R.drawable.text1_title);
    }

    /**
     * Created with no Looper argument, so replies are processed on the thread that built the
     * fragment, and the list and adapter changes happen there.
     */
    Handler mUiHandler = new Handler() {
        public void handleMessage(Message msg) {
            onNetResponseProcess(msg.what, msg.obj.toString());
        }
    };

    SocketManager.CallBack mNetResponseHandler = new SocketManager.CallBack() {
        @Override
        public void onCallBack(int type, String resmsg) {
            // Only data responses are passed on. Other types are dropped.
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
        Log.d(TAG, "response = " + response);
        // Login replies are tested first, ahead of the general OK case.
        if(response.contains(Packet.RESPONSE_LOGIN_OK)) {
            nextDevicesensorinfoDataProcess();
        } else if(response.contains(Packet.RESPONSE_OK)) {
            // Match the response against pending requests, newest first
            int _size = Packet.mResponseCheck.size();
            // Counts down from the size, so _idx runs from the last check to 0; for example, with
            // 3 checks it tests 2, 1, 0.
            for(int i = _size; i != 0; i--) {
                int _idx = i - 1;
                if(Packet.responseNoCheck(response, _idx)) {
                    Packet.ResponseCheck _check = Packet.mResponseCheck.get(_idx);
                    // A logout reply ends this server, so reading moves to the next one and the
                    // scan stops.
                    if(_check.requestPacketBody.contains(Packet.LOGOUT)) {
                        mFireServerIndex++;
                        nextFireServerDataProcess();
                        return;
                    }
                    if(_check.requestPacketBody.contains(Packet.GETCONFIG_HEADER)) {
                        // Fewer than two CRLF-separated lines means no config payload, so config
                        // reading on this server ends and the state and logout phase starts.
                        String[] _data = response.split("\r\n");
                        if(_data.length >= 2) {
                            mIotserverUtils.fireServerDevicesensorInfoData(_data, _check);
                            mSensorIndex++;
                            nextDevicesensorinfoDataProcess();
                        } else {
                            serverLogoutProcess();
                        }
                        return;
                    } else if(_check.requestPacketBody.contains(Packet.GETSTATE)) {
                        Log.d(TAG, "response GETSTATE = " + mFireServerIndex + " | " + _check.index);
                        sFireServerInfo _info = mIotserverUtils.mListFireServerInfo.get(mFireServerIndex);
                        sDevicesensorInfo _dinfo = _info.mDevicesensorinfo.get(_check.index);
                        _dinfo.setStateValue(response);
                    }
                }
            }

        }
    }

    void nextFireServerDataProcess() {
        if(mFireServerIndex < mIotserverUtils.mListFireServerInfo.size()) {
            Packet.requestDataRemove();
            mSensorIndex = 0;
            String _str;
            sFireServerInfo _info = mIotserverUtils.mListFireServerInfo.get(mFireServerIndex);
            // Emptied so a reread does not append duplicates; the config parser refills it.
            _info.mDevicesensorinfo.clear();
            // The login request gets no response check. Its reply is recognized by
            // RESPONSE_LOGIN_OK alone.
            _str = String.format(Packet.LOGIN, Packet.packetRequestPlus(), _info.mSerialNum, _info.mPhoneNum);
            Packet.mPacketRequestList.add(_str);
            SocketManager.getInstance().connectCheckSendPacket();
            Log.d(TAG, "Server LOGIN = " + _str);
        } else {
            // All servers are done, so the list is rebuilt from scratch and sensors are numbered
            // across servers; for example, 2 sensors on server 0 and 3 on server 1 give numbers 1
            // to 5.
            mListViewItem.clear();
            MainActivity _activity = getMainActivity();
            int _count = 1;
            for (int k = 0; k < mIotserverUtils.mListFireServerInfo.size(); k++ ) {
                sFireServerInfo _info = mIotserverUtils.mListFireServerInfo.get(k);
                for(int j = 0; j < _info.mDevicesensorinfo.size(); j++) {
                    sDevicesensorInfo _dinfo = _info.mDevicesensorinfo.get(j);
                    Log.d(TAG, "dinfo["+k+"]["+j+"]=" + _dinfo.routerno + " | " + _dinfo.deviceno + " | " + _dinfo.name + " | " + _dinfo.stateBatt + " | " + _dinfo.stateFire + " | " + _dinfo.stateActive);
                    sFireblanketMonitorItem _item = new sFireblanketMonitorItem(_activity);
                    _item.mNum = _count;
                    _item.mPlace =_dinfo.name;
                    _item.mOkStatus = _dinfo.getStatusStr(_activity);
                    mListViewItem.add(_item);
                    _count++;

                }
            }

            mListAdapter.notifyDataSetChanged();
        }
    }

    void nextDevicesensorinfoDataProcess() {
        sFireServerInfo _info = mIotserverUtils.mListFireServerInfo.get(mFireServerIndex);
        // Once mSensorIndex reaches mSensorMax, no more configs are asked for and the logout phase
        // starts.
        if(mSensorIndex < _info.mSensorMax) {
            String _str;
            String _header = String.format(Packet.GETCONFIG_HEADER, Packet.packetRequestPlus());
            // The sensor slot is appended to the config name; for example, slot 3 gives
            // CONFIG_DEVICE_MAIN followed by 3.
            String _body = Packet.CONFIG_DEVICE_MAIN + mSensorIndex;
            _str = String.format("%s %s", _header, _body);
            Packet.mPacketRequestList.add(_str);
            // The check body holds the unformatted GETCONFIG_HEADER, so the contains test in
            // onNetResponseProcess finds it. The check carries mSensorIndex as its index.
            Packet.mResponseCheck.add(new Packet.ResponseCheck(Packet.nowPacketRequestNo(), Packet.GETCONFIG_HEADER + " " + _info.mSerialNum + " " + _info.mPhoneNum, mSensorIndex));
            SocketManager.getInstance().connectCheckSendPacket();
            Log.d(TAG, "Server GETCONFIG_HEADER = " + _str);
        } else {
            serverLogoutProcess();
        }
    }

    void serverLogoutProcess() {
        String _str;
        // Clears pending requests before this server's final batch is queued.
        Packet.requestDataRemove();
        sFireServerInfo _info = mIotserverUtils.mListFireServerInfo.get(mFireServerIndex);
        int _size = _info.mDevicesensorinfo.size();
        for (int i = 0; i < _size; i++) {
            sDevicesensorInfo _dinfo = _info.mDevicesensorinfo.get(i);
            _str = String.format(Packet.GETSTATE, Packet.packetRequestPlus(), _dinfo.routerno, _dinfo.deviceno);
            Packet.mPacketRequestList.add(_str);
            // Check index i is the position in mDevicesensorinfo that the GETSTATE reply writes
            // its state to.
            Packet.mResponseCheck.add(new Packet.ResponseCheck(Packet.nowPacketRequestNo(), Packet.GETSTATE, i));
            Log.d(TAG, "Server GETSTATE = " + _str);
        }
        _str = String.format(Packet.LOGOUT, Packet.packetRequestPlus());
        Packet.mPacketRequestList.add(_str);
        // Index -1 is used because the logout reply needs no sensor position.
        Packet.mResponseCheck.add(new Packet.ResponseCheck(Packet.nowPacketRequestNo(), Packet.LOGOUT, -1));
        // The whole batch of state queries and the logout is queued before one send call.
        SocketManager.getInstance().connectCheckSendPacket();
        Log.d(TAG, "Server LOGOUT = " + _str);
    }
}
