/*
 * One row of the monitoring list, holding a number, an installation place and a status text.
 */
package com.belsatia.smartcolu_en.DataStruct;

import android.app.Activity;

import com.belsatia.smartcolu_en.R;

/**
 * 모니터링 아이템 구조체
 */
public class sFireblanketMonitorItem {

    public int mNum;            //번호
    public String mPlace;       //설치위치
    public String mOkStatus;    //정상/비정상/배터리 저전압/화재

    /**
     * Defaults to number 0, an empty place and the localized xml_ok text; the other constructor
     * stores its arguments unchanged.
     */
    public sFireblanketMonitorItem(Activity activity){
        mNum = 0;
        mPlace = "";
        mOkStatus = activity.getString(R.string.xml_ok);
    }

    public sFireblanketMonitorItem(int num, String place, String okstr){
        this.mNum = num;
        this.mPlace = place;
        this.mOkStatus = okstr;
    }

}
