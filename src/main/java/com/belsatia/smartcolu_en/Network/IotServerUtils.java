/*
 * Keeps the parsed list of fire-server entries, fills each entry's phone and device-sensor slots
 * from server replies, and queues the follow-up requests. fireServerInfoData rebuilds the list
 * from a multi-line reply; the two per-slot handlers find their target entry by looking for its
 * serial and phone numbers inside the ResponseCheck body recorded when the request was queued.
 * nextPhoneinfoDataProcess requests one phone slot of the entry at mFireServerInfoDataIndex per
 * call and queues a logout once mFireServerInfoDataSubIndex reaches that entry's mPhoneMax.
 * Requests go into Packet's static lists and are sent through SocketManager.
 */
package com.belsatia.smartcolu_en.Network;

import android.util.Log;

import com.belsatia.smartcolu_en.DataStruct.sDevicesensorInfo;
import com.belsatia.smartcolu_en.DataStruct.sFireServerInfo;
import com.belsatia.smartcolu_en.DataStruct.sPhoneInfo;

import java.util.ArrayList;
import java.util.List;

public class IotServerUtils {

    static String TAG = "IotServerUtils";

    public static IotServerUtils mThisClass;

    public List<sFireServerInfo> mListFireServerInfo = new ArrayList<sFireServerInfo>();


    /**
     * Select which entry and which phone slot nextPhoneinfoDataProcess requests next; the shown
     * code reads them but does not advance them.
     */
    public int mFireServerInfoDataIndex = 0;
    public int mFireServerInfoDataSubIndex = 0;

    public int GET_SERVER_DATA_LOGIN_CHECK = 0;
    public int GET_SERVER_DATA_LOGOUT_CHECK = 0;


    /**
     * Created on first call and reused afterwards, so all callers share one list and one pair of
     * indexes.
     */
    public static IotServerUtils getInstance( ) {
        if( mThisClass == null ) mThisClass = new IotServerUtils();
        return mThisClass; }


    public void fireServerInfoData(String response) {

        String [] resdata;

        resdata = response.split("\r\n");

        if (resdata.length >= 2) {
            mListFireServerInfo.clear();

            for(int i = 1 ; i < resdata.length ; i++) {
                sFireServerInfo f = new sFireServerInfo();
                f.setData(resdata[i]);
                mListFireServerInfo.add(f);
                Log.d(TAG, "mListFireServerInfo[" + i + "] = " + f.ConsolLog());
            }

        }else {
            Log.d(TAG, "fireServerInfoData Main Data Error!!!");
        }
    }


    public void fireServerPhoneInfoData(String [] resdata, Packet.ResponseCheck check) {

        String requestapi = check.requestPacketBody;
        int size = mListFireServerInfo.size();
        sFireServerInfo f;


        // Every entry whose serial and phone number both appear in the recorded request body gets
        // the value, so more than one entry can be updated; resdata must have at least two
        // elements.
        for(int i = 0 ; i < size ; i++) {
            f = mListFireServerInfo.get(i);
            if (requestapi.contains(f.mSerialNum) && requestapi.contains(f.mPhoneNum)) {
                phoneInfoListCheck(f.mPhoneinfo, check.index);
                sPhoneInfo phoneinfo = new sPhoneInfo();
                phoneinfo.setPhoneInfo(resdata[1]);
                f.mPhoneinfo.set(check.index,phoneinfo);
            }
        }
    }


    /**
     * Grows the list so idx is valid; when idx is below size nothing changes and the caller's set
     * overwrites that slot. E.g. size 2 with idx 4 adds entries at 2, 3 and 4, giving size 5.
     */
    public void phoneInfoListCheck (List<sPhoneInfo> list, int idx) {
        int size = list.size();

        if (idx == size) {
            list.add(new sPhoneInfo());
        }else  if (idx > size) {
            // pad the list so that idx becomes a valid position
            for(int i=size ; i <= idx ; i++)
                list.add(new sPhoneInfo());
        }
    }


    public void fireServerDevicesensorInfoData(String [] resdata, Packet.ResponseCheck check) {
        String requestapi = check.requestPacketBody;
        int size = mListFireServerInfo.size();
        sFireServerInfo f;

        for(int i = 0 ; i < size ; i++) {
            f = mListFireServerInfo.get(i);
            if (requestapi.contains(f.mSerialNum) && requestapi.contains(f.mPhoneNum)) {
                devicesensorInfoListCheck(f.mDevicesensorinfo, check.index);
                sDevicesensorInfo sensorinfo = new sDevicesensorInfo();
                sensorinfo.setDeviceValue(resdata[1]);
                f.mDevicesensorinfo.set(check.index,sensorinfo);
            }
        }
    }



    /**
     * Same growth rule as phoneInfoListCheck, applied to sensor slots.
     */
    public void devicesensorInfoListCheck (List<sDevicesensorInfo> list, int idx) {
        int size = list.size();

        if (idx == size) {
            list.add(new sDevicesensorInfo());
        }else  if (idx > size) {
            // pad the list so that idx becomes a valid position
            for(int i=size ; i <= idx ; i++)
                list.add(new sDevicesensorInfo());
        }
    }


    public void nextPhoneinfoDataProcess() {
        sFireServerInfo f1 = mListFireServerInfo.get(mFireServerInfoDataIndex);

        if (mFireServerInfoDataSubIndex < f1.mPhoneMax) {
            // packetRequestPlus runs here, before nowPacketRequestNo below, so the queued request
            // and its ResponseCheck carry the same number; e.g. number 402 with sub-index 2 queues
            // "402 GetIni Config Phone2".
            String header = String.format (Packet.GETCONFIG_HEADER, Packet.packetRequestPlus());
            String body   = Packet.CONFIG_PHONE_MAIN + mFireServerInfoDataSubIndex;

            Packet.mPacketRequestList.add(String.format("%s %s", header, body));
            // The check body joins the unformatted header template with the entry's serial and
            // phone numbers, which is what fireServerPhoneInfoData searches for; the index records
            // the phone slot.
            Packet.mResponseCheck.add(new Packet.ResponseCheck(Packet.nowPacketRequestNo(), Packet.GETCONFIG_HEADER + " " + f1.mSerialNum + " " + f1.mPhoneNum, mFireServerInfoDataSubIndex));

            SocketManager.getInstance().connectCheckSendPacket();
        }else {
            serverLogoutProcess();
        }
    }

    public void serverLogoutProcess() {
        Packet.mPacketRequestList.add(String.format(Packet.LOGOUT, Packet.packetRequestPlus()));
        // As in nextPhoneinfoDataProcess, the number is advanced by the format call before
        // nowPacketRequestNo reads it, so the logout and its check share one number.
        Packet.mResponseCheck.add(new Packet.ResponseCheck(Packet.nowPacketRequestNo(), Packet.LOGOUT, GET_SERVER_DATA_LOGOUT_CHECK));
        SocketManager.getInstance().connectCheckSendPacket();
    }


}
