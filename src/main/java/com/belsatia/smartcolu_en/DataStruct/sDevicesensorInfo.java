/*
 * Holds one sensor's identity and state as parsed from server text, and turns that state into a
 * localized status label. setDeviceValue fills the name, router number and device number from one
 * space-separated line. setStateValue fills battery, fire and activity strings from CRLF-separated
 * "KEY value" lines. getStatusStr ranks them: stale activity means abnormal, then fire, then low
 * battery, then all-empty means abnormal, and anything else is normal. Each setter resets its own
 * fields first, so nothing from an earlier parse survives.
 */
package com.belsatia.smartcolu_en.DataStruct;

import android.app.Activity;
import android.util.Log;

import com.belsatia.smartcolu_en.Common.BaseUtils;
import com.belsatia.smartcolu_en.R;

import java.util.Calendar;

/**
 * 서버 단말기 데이터 구조체
 */
public class sDevicesensorInfo {

    String TAG = sDevicesensorInfo.class.getSimpleName();

    public String name;
    public String routerno, deviceno;   //유선/무선 구분을 위해 필요

    //state
    public String stateBatt, stateFire, stateActive;
    /**
     * Value tokens are matched in getStatusStr by upper-casing the stored string and using
     * contains, so any case and any surrounding text still match.
     */
    final String STATEVALUE_FIRE = "FIRE";
    final String STATEVALUE_HEAT = "HEAT";
    final String STATEVALUE_SMOKE = "SMOKE";
    final String STATEVALUE_BATTERYLOW = "LOW";
    /**
     * Key tokens are matched with contains on a line's first word, tested in the order BATT,
     * STATE, ACTIVE; the first match decides which field the line sets.
     */
    final String STATEKEY_BATTERY = "BATT";
    final String STATEKEY_STATE = "STATE";
    final String STATEKEY_ACTIVE = "ACTIVE";

    /**
     * Both offsets are negative because they are added to the current time to build cutoffs: seven
     * days back for activity, thirty minutes back for fire.
     */
    public static final int ACTIVE_DAY = -7;
    public static final int ACTIVE_FIRE_TIME_MIN = -30;

    public sDevicesensorInfo() {
        setDeviceInit();
        setStateInit();
    }

    public void setDeviceInit(){
        this.name = "";
        // "0" is the default router and device number; a two-token device line leaves routerno at
        // this value.
        this.routerno = "0";
        this.deviceno = "0";
    }

    public void setStateInit(){
        this.stateBatt = "";
        this.stateFire = "";
        this.stateActive = "";
    }


    /**
     * 서버에서 받은 데이터중 장치ID, Name 부분의 데이터
     * @param str 장치 데이터 문자열
     */
    public void setDeviceValue(String str){
        setDeviceInit();

        // The name is always the last token, with quotes stripped. For example `1 5 "Kitchen"`
        // gives size 3, routerno "1", deviceno "5" and name Kitchen, while `5 "Kitchen"` gives
        // deviceno "5" and routerno stays "0". With four or more tokens, any tokens between the
        // second and the last are ignored.
        String[] _curstr = str.split(" ");
        int _size = _curstr.length;
        if(_size >= 2) {
            //장치 Name
            this.name = _curstr[_size-1].replaceAll("\"", "");      //따옴표 제거
            if(_size >= 3){
                //유선장치의 경우만 데이터가 있다.
                //무선장치는 데이터가 없다.
                this.routerno = _curstr[0];
                this.deviceno = _curstr[1];
            }else if(_size == 2){
                //무선장치의 경우
                this.deviceno = _curstr[0];
            }
        }else{
            // With fewer than two tokens the fields keep the defaults from setDeviceInit.
            Log.d(TAG, "Server Sensor setDeviceValue Error!!! size = " + _size);
        }
    }

    /**
     * 서버에서 받은 데이터중 상태(배터리, 화재, 활성) 데이터
     * @param str 상태 데이터 문자열
     */
    public void setStateValue(String str){
        setStateInit();

        String [] _data = str.split("\r\n");

        int _datasize = _data.length;
        for(int i=0; i<_datasize; i++){
            // Each line is read as "KEY value [time]"; a line with fewer than two tokens is logged
            // and skipped.
            String [] _subdata = _data[i].split(" ");
            int _size = _subdata.length;
            if(_size >= 2) {
                if(_subdata[0].contains(STATEKEY_BATTERY))
                {
                    this.stateBatt = _subdata[1];
                }
                else if(_subdata[0].contains(STATEKEY_STATE))
                {
                    //마지막 화재 시각이 30분 이내인 경우에만 화재상태 유지
                    if(_subdata.length >= 3){
                        // Long.parseLong throws NumberFormatException on a non-numeric third
                        // token, and nothing here catches it. A STATE line with only two tokens
                        // leaves stateFire empty.
                        long _firelastjttime = Long.parseLong(_subdata[2]);
                        long _gmtmstime = BaseUtils.getJttimeToMstime(_firelastjttime);

                        Calendar _cal = Calendar.getInstance();
                        _cal.add(Calendar.MINUTE, ACTIVE_FIRE_TIME_MIN);
                        // The fire value is kept only if its converted time is later than now
                        // minus 30 minutes. An older fire leaves stateFire empty, so getStatusStr
                        // no longer reports fire.
                        if(_cal.getTimeInMillis() < _gmtmstime) {
                            this.stateFire = _subdata[1];
                        }
                    }
                }
                else if(_subdata[0].contains(STATEKEY_ACTIVE))
                {
                    this.stateActive = _subdata[1];
                }
            }else{
                Log.d(TAG, "Server Sensor setStateValue Error!!! size = " + _size);
            }
        }
    }

    /**
     * 상태에 따른 상태 문자열 받기
     * @return 상태 문자열
     */
    public String getStatusStr(Activity activity){
        // State codes: 0 normal, 1 abnormal, 2 fire, 3 low battery. Each later check runs only
        // while the state is still 0, which sets the priority.
        int _state = 0;

        //비정상 여부 표시
        if(!this.stateActive.isEmpty()) {
            // stateActive must hold a number here, or parseLong throws.
            long _jttime = Long.parseLong(this.stateActive);
            long _gmtmstime = BaseUtils.getJttimeToMstime(_jttime);

            Calendar _cal = Calendar.getInstance();
            _cal.add(Calendar.DAY_OF_MONTH, ACTIVE_DAY);
            // For example, an activity time 8 days ago falls before the now-minus-7-days cutoff,
            // so the result is abnormal; one 6 days ago passes.
            if(_cal.getTimeInMillis() > _gmtmstime)  //7 days check
                _state = 1; //0: 정상, 1: 비정상, 2: 화재, 3: 배터리저전압
        }

        //화재 상태
        if(_state == 0) {
            if (!this.stateFire.isEmpty()) {
                String _strfireupcase = this.stateFire.toUpperCase();
                // Because contains is used, a value such as "smoke_alarm" upper-cases to
                // "SMOKE_ALARM" and counts as fire.
                if (_strfireupcase.contains(STATEVALUE_FIRE) || _strfireupcase.contains(STATEVALUE_HEAT) || _strfireupcase.contains(STATEVALUE_SMOKE))
                    _state = 2; //0: 정상, 1: 비정상, 2: 화재, 3: 배터리저전압
            }
        }

        //배터리 전압
        if(_state == 0) {
            if (!this.stateBatt.isEmpty()) {
                if(this.stateBatt.toUpperCase().contains(STATEVALUE_BATTERYLOW)){
                    _state = 3; //0: 정상, 1: 비정상, 2: 화재, 3: 배터리저전압
                }
            }
        }

        if(_state == 0) {      //상태 데이터가 모두 비어 있으면 비정상 처리
            // Reached only when no check above flagged anything; a sensor with no state data at
            // all is shown as abnormal rather than normal.
            if (this.stateBatt.isEmpty() && this.stateFire.isEmpty() && this.stateActive.isEmpty()) {
                _state = 1; //0: 정상, 1: 비정상, 2: 화재, 3: 배터리저전압
            }
        }

        String _statusstr = "";
        switch (_state) {
            case 0:
                _statusstr = activity.getString(R.string.xml_status_normalcy);
                break;
            case 1:
                _statusstr = activity.getString(R.string.xml_status_abnormal);
                break;
            case 2:
                _statusstr = activity.getString(R.string.xml_status_fire);
                break;
            case 3:
                _statusstr = activity.getString(R.string.xml_status_battery);
                break;
        }
        return _statusstr;
    }
}
