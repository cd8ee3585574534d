/*
 * Checks parsing and formatting rules on the data classes, run under Robolectric because their
 * text comes from the string resources of a created MainActivity: sensor device strings, sensor
 * status priority, phone entries, packet scrambling and reply matching, and the remembered place
 * list. status builds a fake 512 reply line by line and asks sDevicesensorInfo for its status
 * text, with jttime giving times on the server's clock.
 */
package com.belsatia.smartcolu_en;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.belsatia.smartcolu_en.Common.AppPreferences;
import com.belsatia.smartcolu_en.DataStruct.sDevicesensorInfo;
import com.belsatia.smartcolu_en.DataStruct.sFireblanketMonitorItem;
import com.belsatia.smartcolu_en.DataStruct.sPhoneInfo;
import com.belsatia.smartcolu_en.Network.Packet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    MainActivity mActivity;

    @Before
    public void setUp() {
        mActivity = Robolectric.buildActivity(MainActivity.class).create().get();
    }

    /** The server's time, in seconds since 2000-01-01 00:00 Japan time, of minutes ago. */
    static long jttime(int minutesago) {
        Calendar _cal = Calendar.getInstance();
        _cal.add(Calendar.MINUTE, -minutesago);
        // 32,400,000 ms is nine hours, moving UTC to Japan time, and 946,684,800 s is the span
        // from 1970 to 2000; for now it yields seconds since 2000 on Japan's clock.
        return (_cal.getTimeInMillis() + 32400000L) / 1000L - 946684800L;
    }

    String status(String batt, String state, int fireago, int activeago) {
        sDevicesensorInfo _info = new sDevicesensorInfo();
        // A header, then BATT, STATE with its time and ACTIVE lines joined by CRLF; a null or
        // negative argument leaves its line out.
        StringBuilder _str = new StringBuilder("512 OK");
        if (batt != null) _str.append("\r\nBATT ").append(batt);
        if (state != null) _str.append("\r\nSTATE ").append(state).append(" ").append(jttime(fireago));
        if (activeago >= 0) _str.append("\r\nACTIVE ").append(jttime(activeago));
        _info.setStateValue(_str.toString());
        return _info.getStatusStr(mActivity);
    }

    @Test
    public void sensorDeviceValueTellsWiredFromWireless() {
        sDevicesensorInfo _info = new sDevicesensorInfo();
        // Three fields give router, device and quoted name; with two fields the router is 0.
        _info.setDeviceValue("2 15 \"Garage\"");
        assertEquals("2", _info.routerno);
        assertEquals("15", _info.deviceno);
        assertEquals("Garage", _info.name);
        _info.setDeviceValue("9 \"Office\"");
        assertEquals("0", _info.routerno);
        assertEquals("9", _info.deviceno);
        assertEquals("Office", _info.name);
    }

    @Test
    public void sensorStatusPriority() {
        // Normal battery and state, the state time ten hours back, and active five minutes ago.
        assertEquals(mActivity.getString(R.string.xml_status_normalcy), status("NORMAL", "NORMAL", 600, 5));
        // inactive for over 7 days outranks a recent fire
        assertEquals(mActivity.getString(R.string.xml_status_abnormal), status("LOW", "FIRE", 2, 8 * 24 * 60));
        // a recent fire outranks low battery, a stale one counts for nothing
        assertEquals(mActivity.getString(R.string.xml_status_fire), status("LOW", "HEAT", 10, 5));
        assertEquals(mActivity.getString(R.string.xml_status_battery), status("LOW", "SMOKE", 45, 5));
        assertEquals(mActivity.getString(R.string.xml_status_normalcy), status(null, "FIRE", 45, 5));
        // no data at all is abnormal
        assertEquals(mActivity.getString(R.string.xml_status_abnormal), status(null, null, 0, -1));
    }

    @Test
    public void sensorTimesHoldInAnyTimeZone() {
        TimeZone _zone = TimeZone.getDefault();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Seoul"));
            // a fire 45 minutes ago is over here too
            assertEquals(mActivity.getString(R.string.xml_status_normalcy), status("NORMAL", "FIRE", 45, 5));
        } finally {
            TimeZone.setDefault(_zone);
        }
    }

    @Test
    public void phoneCmtnAndNumberFormatting() {
        sPhoneInfo _info = new sPhoneInfo();
        // M marks SMS only and C voice only, as smsvoiceToString below maps them, with T for both
        // and N for neither.
        _info.setPhoneInfo("M01022223333 \"Lee\"");
        assertTrue(_info.mSmsflg);
        assertFalse(_info.mVoiceflg);
        assertEquals("01022223333", _info.mNumber);
        assertEquals("Lee", _info.mName);
        // An 11-digit 010 number splits 3-4-4; the 10-digit 031 number below splits 3-3-4, and 119
        // stays as typed.
        assertEquals("010-2222-3333 | Lee\n[SMS]", _info.ConvertString(mActivity));

        // With no name part the earlier name Lee stays.
        _info.setPhoneInfo("C0311112222");
        assertEquals("031-111-2222 | Lee\n[Voice]", _info.ConvertString(mActivity));
        _info.mNumber = "119";
        _info.mSmsflg = true;
        assertEquals("119 | Lee\n[SMS, Voice]", _info.ConvertString(mActivity));

        assertEquals("T", sPhoneInfo.smsvoiceToString(true, true));
        assertEquals("M", sPhoneInfo.smsvoiceToString(true, false));
        assertEquals("C", sPhoneInfo.smsvoiceToString(false, true));
        assertEquals("N", sPhoneInfo.smsvoiceToString(false, false));
        _info.mSmsflg = false;
        _info.mVoiceflg = false;
        // Packet form is Phone plus the index, the flag letter joined to the number, then the
        // quoted name.
        assertEquals("Phone3 N119 \"Lee\"", _info.makePacketString(3));
    }

    @Test
    public void packetScramblingRoundTripsAndRepliesMatchTheirRequest() {
        Packet.setEncryptKey("3fbe337a06704f56");
        // The quoted name holds a non-ASCII character, so the round trip covers more than ASCII
        // bytes.
        String _plain = "437 SetIni Config Phone0 T01012345678 \"김\"";
        String _encoded = Packet.encodeScrambling(_plain);
        assertNotEquals(Packet.base64_Encode(_plain), _encoded);
        assertEquals(_plain, Packet.decodeScrambling(_encoded));
        Packet.setEncryptKey("other");
        // The same text decoded with another key does not come back.
        assertNotEquals(_plain, Packet.decodeScrambling(_encoded));

        Packet.requestDataRemove();
        // Pending checks for requests 410, 411 and 412; a reply matches the request whose number
        // is 100 lower.
        Packet.mResponseCheck.add(new Packet.ResponseCheck(410, Packet.LOGIN, 0));
        Packet.mResponseCheck.add(new Packet.ResponseCheck(411, Packet.GETCONFIG_HEADER + " FS1 010", 0));
        Packet.mResponseCheck.add(new Packet.ResponseCheck(412, Packet.LOGOUT, 0));
        assertTrue(Packet.responseCheckProcess("511 OK\r\nT01012345678 \"Kim\"", Packet.GETCONFIG_HEADER, -99));
        assertFalse(Packet.responseCheckProcess("511 OK", Packet.GETCONFIG_HEADER, 1));
        // 511 answers 411, which was a GETCONFIG request, so it does not match LOGIN.
        assertFalse(Packet.responseCheckProcess("511 OK", Packet.LOGIN, 0));
        // a number inside the data is not the reply's number
        assertFalse(Packet.responseCheckProcess("513 OK\r\nT01051200000 \"Kim\"", Packet.LOGOUT, 0));
        assertTrue(Packet.responseCheckProcess("512 OK", Packet.LOGOUT, 0));
        // Cleared again so later tests do not see these checks.
        Packet.requestDataRemove();
    }

    @Test
    public void placeListIsRememberedInOrder() {
        AppPreferences _pref = AppPreferences.getInstance();
        List<sFireblanketMonitorItem> _items = new ArrayList<>();
        _items.add(new sFireblanketMonitorItem(1, "Lobby", "OK"));
        _items.add(new sFireblanketMonitorItem(2, "Roof", "OK"));
        _pref.setPlaceArrayPref(_items);

        List<sFireblanketMonitorItem> _read = new ArrayList<>();
        _read.add(new sFireblanketMonitorItem(1, "Kept", "OK"));
        // Stored places are added after items already in the list, in their stored order.
        _pref.getPlaceArrayPref(_read, mActivity);
        assertEquals(3, _read.size());
        assertEquals("Lobby", _read.get(1).mPlace);
        assertEquals("Roof", _read.get(2).mPlace);

        // Storing an empty list leaves nothing to read back.
        _pref.setPlaceArrayPref(new ArrayList<sFireblanketMonitorItem>());
        _read.clear();
        _pref.getPlaceArrayPref(_read, mActivity);
        assertTrue(_read.isEmpty());
    }
}
