/*
 * Login screen that takes a building name and phone number, prefilled from preferences, and sends
 * them to the server through the shared socket manager. A dialog can request a site list,
 * optionally filtered by typed text, and a picked site fills the building field. Requests are
 * queued in Packet lists before connectCheckSendPacket is called. Replies arrive through the
 * registered callback, are posted to mUiHandler and handled in onNetResponseProcess, which either
 * moves to the main menu or fills the dialog's list.
 */
package com.belsatia.smartcolu_en.Fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belsatia.smartcolu_en.Common.AppPreferences;
import com.belsatia.smartcolu_en.Common.BaseUtils;
import com.belsatia.smartcolu_en.MainActivity;
import com.belsatia.smartcolu_en.Network.Packet;
import com.belsatia.smartcolu_en.Network.SocketManager;
import com.belsatia.smartcolu_en.R;

public class LoginFragment extends BaseFragment implements View.OnClickListener {

    String TAG = "LoginFragment";

    Dialog mDialog;
    EditText mEtBuilding;
    EditText mEtPhone;

    EditText mEtListSearch;
    ListView mListSearchView;

    /**
     * Rebuilt by listSearchViewInit for each list reply.
     */
    ArrayAdapter<String> listSearchAdapter = null;

    @Override
    protected int getLayout() {
        return R.layout.loginfragment;
    }

    @Override
    protected void initData(Bundle savedInstanceState) {

        setVersionInfo(mainView.findViewById(R.id.tvver));

        mainView.findViewById(R.id.btnlogin).setOnClickListener(this);
        mainView.findViewById(R.id.btnsearch).setOnClickListener(this);

        mEtBuilding = mainView.findViewById(R.id.etbuilding);
        mEtPhone = mainView.findViewById(R.id.etmyphone);

        mEtBuilding.setText(AppPreferences.getInstance().getMainBuildingName());
        mEtPhone.setText(AppPreferences.getInstance().getMyPhoneNumber());

        // Makes this fragment's callback the socket manager's response handler, so replies to the
        // requests below reach onNetResponseProcess.
        SocketManager.getInstance().setResponseHandler(mNetResponseHandler);
    }

    @Override
    public void onClick(View view) {

        int _id = view.getId();
        Resources _res = getMainActivity().getResources();

        switch (_id) {
            case R.id.btnlogin: // 빌딩명과 폰번호로 로그인 요청
                String _buildstr = mEtBuilding.getText().toString();
                String _phonestr = mEtPhone.getText().toString();
                if(_buildstr.isEmpty() || _phonestr.isEmpty()) { // 둘중 하나의 데이터라도 없다면 리턴
                    BaseUtils.showAlertDialog(_res.getString(R.string.info_input_build_myphone_title), _res.getString(R.string.info_input_build_myphone_msg), _res.getString(R.string.xml_ok));
                    return;
                }
                // The inputs are stored as typed, while the request sends the building name in
                // upper case.
                AppPreferences.getInstance().setMainBuildingName(_buildstr);
                AppPreferences.getInstance().setMyPhoneNumber(_phonestr);
                // The login request is queued together with a ResponseCheck for the same command,
                // then the manager is asked to send.
                Packet.mPacketRequestList.add(String.format(Packet.SITELOGIN, Packet.packetRequestPlus(), _buildstr.toUpperCase(), _phonestr));
                Packet.mResponseCheck.add(new Packet.ResponseCheck(Packet.nowPacketRequestNo(), Packet.SITELOGIN, -1));
                SocketManager.getInstance().connectCheckSendPacket();
                break;
            case R.id.btnsearch:
                // The dialog is created before the request is sent, so the site-list reply finds
                // mDialog set and is shown instead of dropped.
                createListSearchDialog();

                Packet.mPacketRequestList.add(String.format(Packet.SITESEARCH, Packet.packetRequestPlus()));
                SocketManager.getInstance().connectCheckSendPacket();
                break;
            case R.id.btnlistsearch: // 검색어로 현장 목록을 요청한다.
                // Search text is appended after the formatted request, so an empty field sends the
                // same request as the plain search button.
                Packet.mPacketRequestList.add(String.format(Packet.SITESEARCH, Packet.packetRequestPlus()) + mEtListSearch.getText().toString());
                SocketManager.getInstance().connectCheckSendPacket();
                break;
            case R.id.btnlistsearchclose:
                closeDialog();
                break;
        }
    }

    Dialog createListSearchDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getMainActivity());
        View view = getLayoutInflater().inflate(R.layout.dialog_listsearch, null);
        alertDialog.setView(view);

        mDialog = alertDialog.show();

        view.findViewById(R.id.btnlistsearchclose).setOnClickListener(this);
        view.findViewById(R.id.btnlistsearch).setOnClickListener(this);

        mEtListSearch = view.findViewById(R.id.etlistsearch);
        mListSearchView = view.findViewById(R.id.listview);

        // Picking a site closes the dialog and copies that row's text into the building field.
        mListSearchView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                closeDialog();
                TextView _view = view.findViewById(android.R.id.text1);
                mEtBuilding.setText(_view.getText().toString());
            }
        });

        return mDialog;
    }

    void closeDialog() {
        mDialog.dismiss();
        mDialog = null;
    }

    /**
     * Clears and replaces the adapter with a new one whose rows use black text, then attaches it
     * to the dialog's list.
     */
    void listSearchViewInit() {
        if(listSearchAdapter != null) {
            listSearchAdapter.clear();
        }
        listSearchAdapter = null;

        listSearchAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                return BaseUtils.setListViewItemFontColor(view, Color.BLACK);
            }
        };

        if(listSearchAdapter != null) {
            mListSearchView.setAdapter(listSearchAdapter);
        }
    }

    /**
     * Created with the no-argument constructor, so messages run on the looper of the thread that
     * constructs the fragment, whichever thread calls onCallBack.
     */
    Handler mUiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            onNetResponseProcess(msg.what, msg.obj.toString());
        }
    };

    SocketManager.CallBack mNetResponseHandler = new SocketManager.CallBack() {
        @Override
        public void onCallBack(int type, String resmsg) {
            // Only data responses are forwarded, and all other types are dropped.
            if(type == SocketManager.MessageTypeClass.SIMSOCK_DATA) {
                Message msg = mUiHandler.obtainMessage();
                msg.what = type;
                msg.obj = resmsg;
                mUiHandler.sendMessage(msg);
            }
        }
    };

    void onNetResponseProcess(int type, String response) {

        Log.d(TAG, "LoginFragment response = " + response);

        // Any response containing RESPONSE_LOGIN_OK counts as a successful login. Any other
        // response is a site list while the search dialog is open, and is dropped otherwise.
        if(response.contains(Packet.RESPONSE_LOGIN_OK)) {
            MainActivity.mLoginFlg = true;
            BaseUtils.openNextFragment(new MainmenuFragment(), false);
        } else if(mDialog != null) {
            listSearchViewInit();

            String[] _data = response.split("\r\n");
            int _size = _data.length;
            if(_size >= 2) {
                for(int i = 1; i<_size; i++) {
                    listSearchAdapter.add(_data[i]);
                }
                mListSearchView.setEnabled(true);
            } else {
                listSearchAdapter.add(getString(R.string.dialog_listsearch_nodata));
                mListSearchView.setEnabled(false);
            }
            listSearchAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Shows the app's versionName, or empty text if the package lookup fails.
     */
    void setVersionInfo(TextView tv) {
        String version = "";

        try{
            version = getMainActivity().getPackageManager().getPackageInfo(getMainActivity().getPackageName(), 0).versionName;
        }catch (PackageManager.NameNotFoundException e){
            e.printStackTrace();
        }
        tv.setText(version);
    }
}
