/*
 * One notification phone entry: a number, a name and SMS and voice flags. setPhoneInfo parses
 * server text whose first token mixes a letter code with digits, and derives both flags from that
 * code. smsvoiceToString is the inverse of stringToSmsvoice, and makePacketString uses it to send
 * the entry back. ConvertString builds a two-line display string.
 */
package com.belsatia.smartcolu_en.DataStruct;

import android.app.Activity;

import com.belsatia.smartcolu_en.Network.Packet;
import com.belsatia.smartcolu_en.R;

import java.util.regex.Pattern;

public class sPhoneInfo {
    public static final int STRISKIND_SMS = 1;
    public static final int STRISKIND_VOICE = 2;
    public static final int STRCUTKIND_NUM = 1;
    public static final int STRCUTKIND_CHAR = 2;

    String TAG = sPhoneInfo.class.getSimpleName();

    public String mNumber;
    public String mName;
    public boolean mSmsflg;
    public boolean mVoiceflg;

    public sPhoneInfo(){
        Init();
    }
    /**
     * Copies all four fields from another entry.
     */
    public sPhoneInfo(sPhoneInfo info){
        mNumber = info.mNumber;
        mName = info.mName;
        mSmsflg = info.mSmsflg;
        mVoiceflg = info.mVoiceflg;
    }

    public void Init(){
        mNumber = "";
        mName = "";
        mSmsflg = false;
        mVoiceflg = false;
    }

    public void setPhoneInfo(String phonedata){
        // Example: `M0101234567 "Home"` gives code "M" and number "0101234567", so SMS is on and
        // voice is off, and the name is Home. The flags and number are always overwritten, but the
        // name is set only when a second token exists, so otherwise the previous name stays.
        String [] _datasplit = phonedata.split(" ");                //서버에서 넘어오는 문자열
        String _charstr = stringCutNumChar(_datasplit[0], STRCUTKIND_CHAR);      //CMTN
        String _phonestr = stringCutNumChar(_datasplit[0], STRCUTKIND_NUM);      //전화번호

        mSmsflg = stringToSmsvoice(_charstr, STRISKIND_SMS);
        mVoiceflg = stringToSmsvoice(_charstr, STRISKIND_VOICE);
        mNumber = _phonestr;

        //이름이 있는 경우
        if(_datasplit.length > 1) {
            mName = _datasplit[1].replace("\"", "");
        }
    }

    /**
     * CMTN 문자열 <-> boolean값 변환
     * @param str CMTN
     * @param iskind 값 받을 종류 (sms, voice)
     * @return true/false
     */
    public static boolean stringToSmsvoice(String str, int iskind){
        // Code T turns on both SMS and voice, M only SMS and C only voice; any other code,
        // including N or an empty string, leaves the flag false.
        boolean _flg = false;
        switch (iskind){
            case STRISKIND_SMS:
                if(str.equals("T")||str.equals("M"))    //T,M 인 경우 true
                    _flg = true;
                break;
            case STRISKIND_VOICE:
                if(str.equals("T")||str.equals("C"))    //T,C 인 경우 true
                    _flg = true;
                break;
        }
        return _flg;
    }

    /**
     * 문자열에서 숫자/문자열 구분 후 출력
     * @param str 문자열
     * @param iskind 문자열 종류
     * @return 구분된 문자열
     */
    public static String stringCutNumChar(String str, int iskind){
        String _retstr = "";
        // Checks each character on its own: digits go to the NUM result and everything else to the
        // CHAR result. For example "T010" gives "010" and "T"; an unknown iskind returns "".
        for(int i=0; i < str.length() ; i++){
            String _onechar = str.substring(i, i+1);

            switch (iskind){
                case STRCUTKIND_NUM:
                    if(Pattern.matches("^[0-9]+$",_onechar)) {  //numberic?
                        _retstr += _onechar;
                    }
                    break;
                case STRCUTKIND_CHAR:
                    if(!Pattern.matches("^[0-9]+$",_onechar)) {  //numberic?
                        _retstr += _onechar;
                    }
                    break;
            }
        }
        return _retstr;
    }

    /**
     * boolean 값을 CMTN으로 변환
     * @param smsflg sms
     * @param voiceflg voice
     * @return CMTN
     */
    public static String smsvoiceToString(boolean smsflg, boolean voiceflg){
        // Both flags give T, SMS only gives M, voice only gives C, and neither gives N, so passing
        // the result to stringToSmsvoice restores the same flags.
        String _cmtn = "N";
        if(voiceflg && smsflg)
            _cmtn = "T";
        else if (smsflg)
            _cmtn = "M";
        else if (voiceflg)
            _cmtn = "C";
        return _cmtn;
    }

    /**
     * 서버 전송 데이터
     * @return String
     */
    public String makePacketString(int idx){
        String _cmtn = smsvoiceToString(mSmsflg, mVoiceflg);
        // The arguments idx, code, number and name must match the order of the specifiers in
        // Packet.CONFIG_PHONE_BODY.
        return Packet.CONFIG_PHONE_MAIN + String.format(Packet.CONFIG_PHONE_BODY, idx, _cmtn, mNumber, mName);
    }

    /**
     * 표시 가능한 형태로 변환
     * @param activity 문자열 리소스를 읽을 Activity
     * @return 표시 문자열
     */
    public String ConvertString(Activity activity){
        StringBuffer _strbuf = new StringBuffer();
        boolean _smsflg = this.mSmsflg;
        boolean _voiceflg = this.mVoiceflg;
        if(_smsflg == false && _voiceflg == false){
            _strbuf.append(String.format("[%s]",activity.getString(R.string.receive_none)));
        }else {
            _strbuf.append("[");
            if(_smsflg == true){
                _strbuf.append(activity.getString(R.string.receive_sms));
            }
            if(_voiceflg == true){
                // A length of 1 means only "[" is there, because SMS was not added, so the voice
                // label goes in without a leading comma.
                if(_strbuf.length() == 1)
                    _strbuf.append(activity.getString(R.string.receive_voice));
                else
                    _strbuf.append(String.format(", %s",activity.getString(R.string.receive_voice)));
            }
            _strbuf.append("]");
        }

        StringBuffer _phonestrbuf = new StringBuffer();
        _phonestrbuf.append(this.mNumber);
        // The second index counts the first hyphen already inserted. Eleven digits "01012345678"
        // become "010-1234-5678", and ten digits "0101234567" become "010-123-4567"; any other
        // length is left as is.
        if(_phonestrbuf.length() == 11){
            _phonestrbuf.insert(3, "-");
            _phonestrbuf.insert(8, "-");
        }else if(_phonestrbuf.length() == 10){
            _phonestrbuf.insert(3, "-");
            _phonestrbuf.insert(7, "-");
        }

        // Gives the number and name on the first line and the bracketed receive types on the
        // second.
        return String.format("%s | %s\n%s", _phonestrbuf.toString(), this.mName, _strbuf.toString());
    }
}
