/*
 * Builds and tracks text requests to the server and scrambles and unscrambles payloads. Each
 * request is a format string whose first field is a rolling request number from packetRequestPlus;
 * queued strings go into mPacketRequestList with a matching ResponseCheck in mResponseCheck, and a
 * reply matches a check when it starts with the request number plus 100. Encoding XORs the text's
 * bytes with a key stream derived from mEncryptKey and then Base64-encodes them, decoding reverses
 * both steps, and setEncryptKey must run before either. All state is static and shared by every
 * caller.
 */
package com.belsatia.smartcolu_en.Network;

import android.util.Base64;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * Packet Request Information
 *
 */

public class Packet {

    //기본 필수 항목
    public static String RESPONSE_LOGIN_OK = "Accepted";
    public static String RESPONSE_OK = "OK";
    public static String RESPONSE_BAD = "";
    public static String REQUEST_DEVICESENSOR_NAME_EMPTY = "Empty";
    public static final byte RESPONSE_DATA_PARSING_ST_IDX = 1;
    public static final byte RESPONSE_DATA_SPLIT_LENGTH   = 2;


    /**
     * Request numbers cycle through 400..499 and replies answer with the number plus 100, which
     * falls in 500..599.
     */
    public static int START_REQUEST_NO  = 400;
    public static int END_REQUEST_NO    = 499;
    public static int START_RESPONSE_NO = 500;
    public static int END_RESPONSE_NO   = 599;

    //환경 설정
    public static String CONFIG_ALARM_MAIN = "O2Alarm";
    public static String CONFIG_ALARM_BODY = "";

    public static String GETDATA_O2 = "%d GetData O2 %s %s %s %s";

    public static String SITELOGIN = "%d SiteLogin %s %s";
    public static String LOGIN     = "%d Login %s %s";
    public static String LOGOUT    = "%d Logout";
    public static String SETAPIKEY = "%d SetApiKey %s";
    public static String SETDEVICEID = "%d SetDeviceId Android %s";



    public static String SETCONFIG_HEADER = "%d SetIni Config"; //Config
    public static String GETCONFIG_HEADER = "%d GetIni Config"; //Config
    public static String CONFIG_DEVICE_MAIN = "Device";
    public static String CONFIG_DEVICE_BODY = "";
    public static String CONFIG_PHONE_MAIN  = "Phone";
    public static String CONFIG_PHONE_BODY  = "%d %s%s \"%s\"";
    public static String CONFIG_LOGINTERVAL ="LogInterval";


    public static String GETSTATE = "%d GetState %s %s *";

    //기본 전체 장치 상태 데이타 요청
    public static String SITESEARCH = "%d SiteSearch *";

    public static final String CHARACTER_SET1 = "iso-8859-1";
    public static final String CHARACTER_SET2 = "utf-8";
    public static final byte SCRAMBLING_KIND_ENCODE = 0;
    public static final byte SCRAMBLING_KIND_DECODE = 1;

    public static String mEncryptKey;

    //List
    public static List<String> mPacketRequestList = new ArrayList<String> ();
    public static List<ResponseCheck> mResponseCheck = new ArrayList<ResponseCheck>();

    /**
     * Records one queued request: its number, a body string that response handlers search with
     * contains, and a slot index; responseCheckProcess treats a checkidx of -99 as matching any
     * index.
     */
    public static class ResponseCheck {
        public int requestPacketNo;
        public String requestPacketBody;
        public int index;

        public ResponseCheck(int no, String packetbody, int i) {
            requestPacketNo = no;
            requestPacketBody = packetbody;
            index = i;
        }
    }


    public static int mPacketRequestNo = START_REQUEST_NO;

    /**
     * Increments before returning, so the first number issued is 401, and 499 wraps back to 400.
     */
    public static int packetRequestPlus() {
        mPacketRequestNo++;

        if (mPacketRequestNo > END_REQUEST_NO)
            mPacketRequestNo = START_REQUEST_NO;

        return mPacketRequestNo;
    }


    public static int nowPacketRequestNo() {
        return mPacketRequestNo;
    }


    public static void requestDataRemove() {
        requestRemove();
        responseCheckRemove();
    }

    public static void requestRemove() {

        int size = mPacketRequestList.size();

        // Removing from the end avoids shifting elements and leaves the list empty.
        for (int i = size ; i != 0 ; i--)
            mPacketRequestList.remove(i - 1);
    }

    public static void responseCheckRemove() {

        int size = mResponseCheck.size();

        for (int i = size; i != 0; i--)
            mResponseCheck.remove(i - 1);
    }

    public static boolean responseNoCheck(String orgstr, int idx) {
        //Response No 일치여부 체크

        ResponseCheck r = mResponseCheck.get(idx);

        // A prefix test, e.g. request 401 matches any reply starting with "501"; idx must be a
        // valid index into mResponseCheck.
        if (orgstr.startsWith(String.valueOf(r.requestPacketNo + 100))) {
            return true;

        }else {
            return false;
        }
    }

    public static boolean responseCheckProcess(String orgstr, String checkstr, int checkidx) {

        int size = mResponseCheck.size();
        ResponseCheck r;
        int idx;

        // Scans newest to oldest and returns true on the first check whose number, body text and
        // index all match.
        for (int i = size ; i != 0 ; i--) {
            idx = i - 1;
            if (responseNoCheck(orgstr, idx)) {
                r = mResponseCheck.get(idx);
                if (r.requestPacketBody.contains(checkstr)) {
                    if (checkidx == -99 || r.index == checkidx)
                        return true;
                }
            }
        }
        return false;
    }


    public static void setEncryptKey(String key) {
        mEncryptKey = key;
        Log.d("", "setEncryptKey");
    }

    public static String encodeScrambling(String firststr) {

        Log.d("", "encodeScrambling");

        // Appending "" turns a null input into the text "null" instead of throwing.
        String second = Scrambling(firststr + "", mEncryptKey, SCRAMBLING_KIND_ENCODE);
        String encodestr = null;

        if (second != null)
            encodestr = base64_Encode(second);

        return encodestr;
    }


    public static String decodeScrambling(String encode) {

        String dcode = base64_Decode(encode);
        String second = Scrambling(dcode, mEncryptKey, SCRAMBLING_KIND_DECODE);
        return second;
    }

    public static String base64_Encode(String org) {
        String encode = null;
        byte[] encodeb;

        try {
            // ISO-8859-1 maps each byte to one char and back, so scrambled bytes survive the
            // string round trip; NO_WRAP keeps the output on one line, and a failed charset lookup
            // returns null.
            encodeb = Base64.encode(org.getBytes(Packet.CHARACTER_SET1), Base64.NO_WRAP);
            encode = new String(encodeb, Packet.CHARACTER_SET1);

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return encode;
    }

    public static String base64_Decode(String encode) {
        String dcode = null;
        byte[] dcodeb;

        try {

            dcodeb = Base64.decode(encode.getBytes(Packet.CHARACTER_SET1), Base64.NO_WRAP);
            dcode = new String(dcodeb, Packet.CHARACTER_SET1);

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return dcode;
    }


    public static String Scrambling(String str, String EncrypKey, int kind) {

        String returnstr = null;

        try {
            String characterset1, characterset2;
            characterset1 = Packet.CHARACTER_SET1;
            characterset2 = Packet.CHARACTER_SET2;

            // Encoding reads the text as UTF-8 and stores the scrambled bytes as ISO-8859-1 chars,
            // and decoding swaps the two; since XOR with the same key stream undoes itself,
            // decodeScrambling(encodeScrambling(s)) gives back s.
            if (kind == SCRAMBLING_KIND_ENCODE) {
                characterset1 = Packet.CHARACTER_SET2;
                characterset2 = Packet.CHARACTER_SET1;
            }

            byte[] buffer = str.getBytes(characterset1);
            byte[] keybuff = EncrypKey.getBytes(CHARACTER_SET2);

            int nSize = buffer.length;
            int nKeySize = keybuff.length;

            int i = 0;
            // The starting key is the CRC of the key's UTF-8 bytes seeded with a fixed value, so
            // the same key always yields the same stream.
            int nKey = CalculateCRC(keybuff, nKeySize, 0x75FA98ED);

            // Each full 4-byte block is XORed with the key's four bytes, lowest first; the key
            // then increments and rotates right by one bit, e.g. 6 becomes 7, odd, so 0x80000003,
            // while 5 becomes 6, even, so 3.
            for (; nSize >= 4; i += 4, nSize -= 4) {

                buffer[i] ^= (nKey & 0xFF);
                buffer[i + 1] ^= ((nKey >> 8) & 0xFF);
                buffer[i + 2] ^= ((nKey >> 16) & 0xFF);
                buffer[i + 3] ^= ((nKey >> 24) & 0xFF);

                if (++nKey % 2 == 0) nKey = ((nKey >> 1) & 0x7FFFFFFF);
                else nKey = ((nKey >> 1) | 0x80000000);
            }

            // The last 1 to 3 bytes use an 8-bit key stepped the same way within 0..0xFF, e.g.
            // 0x10 becomes 0x11, then 0x88; for a 6-byte buffer, bytes 0..3 use the block key and
            // bytes 4..5 this one.
            nKey &= 0xFF;

            while (nSize-- != 0) {
                buffer[i++] ^= nKey;
                if (++nKey % 2 == 0) nKey = (nKey >> 1);
                else nKey = ((nKey >> 1) | 0x80);
            }

            returnstr = new String(buffer, characterset2);

            if(kind == SCRAMBLING_KIND_DECODE) {
                returnstr = returnstr.replaceAll("", "");
            }

        }catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return returnstr;
    }

    /**
     * Works one byte at a time without a lookup table: the data byte mixed with Crc's low byte
     * goes through eight conditional shift-and-XOR steps and is then folded back into Crc shifted
     * right by 8.
     */
    static int CalculateCRC(byte[] Buff, int size, int PreCRC) {

        int Crc = PreCRC;
        int j, dw;
        int nIndex = 0;

        while (size-- != 0) {
            // The 0xFF mask keeps only the low byte, which undoes the sign extension of negative
            // Java bytes.
            dw = (Crc ^ Buff[nIndex++]) & 0xFF;
            Crc = ((Crc >> 8) & 0x00FFFFFF);
            for (j = 0; j < 8; j++) {
                if (dw % 2 != 0) {
                    dw = ((dw >> 1) & 0x7FFFFFFF) ^ 0xEDB88320;
                } else {
                    dw = (dw >> 1) & 0x7FFFFFFF;
                }
            }

            Crc ^= dw;
        }
        return Crc;
    }

}
