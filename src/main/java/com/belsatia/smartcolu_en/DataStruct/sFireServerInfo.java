/*
 * Holds one server record: serial number, SIM phone number, the lists of phone entries and
 * sensors, and their limits of 10 phone entries shown and 1000 sensors. The constructor creates
 * both lists before Init sets the scalars; Init does not clear the lists.
 */
package com.belsatia.smartcolu_en.DataStruct;

import java.util.ArrayList;
import java.util.List;

public class sFireServerInfo {
    public String mSerialNum;       //serial number
    public String mPhoneNum;        //Sim Card 전화번호
    public int mPhoneMax;           //표시할 Phoneinfo의 Max


    public List<sPhoneInfo> mPhoneinfo;
    public int mSensorMax;          //센서등록최대값
    public List<sDevicesensorInfo> mDevicesensorinfo;       //모니터정보

    public sFireServerInfo(){
        mPhoneinfo = new ArrayList<>();
        mDevicesensorinfo = new ArrayList<>();

        Init();
    }

    public void Init(){
        mSerialNum = "";
        mPhoneNum = "";

        mPhoneMax = 10;
        mSensorMax = 1000;
    }

    /**
     * Needs at least two elements, or it throws ArrayIndexOutOfBoundsException.
     */
    public void setData(String [] data){
        mSerialNum = data[0].trim();
        mPhoneNum = data[1].trim();
    }
    public void setData(String data){
        // Splits on single spaces and takes the first two tokens; input with fewer than two tokens
        // throws.
        String [] splitstr = data.split(" ");
        mSerialNum = splitstr[0].trim();
        mPhoneNum = splitstr[1].trim();
    }

    /**
     * Gives a one-line summary for logging; the list contents are left out.
     */
    public String ConsolLog(){
        return "mSerialNum = " + this.mSerialNum
                + " | mPhoneNum = " + mPhoneNum;
    }
}
