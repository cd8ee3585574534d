/*
 * Persists a few app settings (building name, phone number, email address, a first-launch flag and
 * time, and a list of place names) in one private SharedPreferences file, through one shared
 * instance. Init must run before any getter or setter, because the preferences object and its
 * editor stay null until then. Setters write through the single editor and call apply, so a new
 * value can be read at once while the disk write finishes in the background. The place list is
 * stored as a JSON array of strings and rebuilt into monitor items on read.
 */
package com.belsatia.smartcolu_en.Common;

import android.content.Context;
import android.content.SharedPreferences;

import com.belsatia.smartcolu_en.DataStruct.sFireblanketMonitorItem;
import com.belsatia.smartcolu_en.MainActivity;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class AppPreferences {

    static AppPreferences mPre;

    /**
     * The file name is the class's simple name, so renaming the class would point at a new, empty
     * file and lose the saved values.
     */
    final String APP_SHARED_PREFS = AppPreferences.class.getSimpleName();
    private SharedPreferences mSharedPreferences;
    /**
     * Every setter reuses this one editor, and each apply commits whatever the editor holds at
     * that moment.
     */
    private SharedPreferences.Editor mEditor;

    //メインビル名
    final String PREF_MAINBUILDINGNAME = "buildingname";

    //自分の携帯番号
    final String PREF_MYPHONENUMBER = "myphonenumber";

    //Email
    final String PREF_EMAILADDRESS = "emailaddress";

    //初回起動フラグ
    final String PREF_FIRSTINSTALL = "firstinstallflg";

    //初回起動時刻
    final String PREF_FIRSTINSTALL_TIME = "firstinstalltime";

    //ピンの名前
    final String PREF_PLACEARRAY = "place";



    /**
     * インスタンス生成
     * @return
     */
    public static AppPreferences getInstance() {
        if(mPre == null) {
            mPre = new AppPreferences();
        }
        return mPre;
    }


    /**
     * 初期化
     * @param context
     */
    public void Init(Context context) {
        mSharedPreferences = context.getSharedPreferences(APP_SHARED_PREFS, Context.MODE_PRIVATE);
        mEditor = mSharedPreferences.edit();
    }

    /**
     * メインビル名セット
     * @param str
     */
    public void setMainBuildingName(String str) {
        mEditor.putString(PREF_MAINBUILDINGNAME, str);
        mEditor.apply();
    }

    /**
     * メインビル名を取得
     * @return
     */
    public String getMainBuildingName() {
        // Getters fall back to defaults when a key was never written: an empty string here and for
        // the phone number and email, false for the flag and 0 for the time.
        return mSharedPreferences.getString(PREF_MAINBUILDINGNAME, "");
    }

    /**
     * 自分の携帯番号をセット
     * @param str
     */
    public void setMyPhoneNumber(String str) {
        mEditor.putString(PREF_MYPHONENUMBER, str);
        mEditor.apply();
    }

    /**
     * 自分の携帯番号を取得
     * @return
     */
    public String getMyPhoneNumber() {
        return mSharedPreferences.getString(PREF_MYPHONENUMBER, "");
    }


    /**
     * Emailアドレスセット
     * @param str
     */
    public void setEmailAddress(String str) {
        mEditor.putString(PREF_EMAILADDRESS, str);
        mEditor.apply();
    }

    /**
     * Emailアドレス
     * @return
     */
    public String getEmailAddress() {
        return mSharedPreferences.getString(PREF_EMAILADDRESS, "");
    }


    /**
     * 初回起動フラグセット
     * @param flg
     */
    public void setFirstInstallFlg(boolean flg) {
        mEditor.putBoolean(PREF_FIRSTINSTALL, flg);
        mEditor.apply();
    }

    /**
     * 初回起動フラグ
     * @return
     */
    public boolean getFirstInstallFlg() {
        return mSharedPreferences.getBoolean(PREF_FIRSTINSTALL, false);
    }


    /**
     * 初回起動時刻セット
     * @param str
     */
    public void setFirstInstallTime(long str) {
        mEditor.putLong(PREF_FIRSTINSTALL_TIME, str);
        mEditor.apply();
    }

    /**
     * 初回起動時刻
     * @return
     */
    public long getFirstInstalltime() {
        return mSharedPreferences.getLong(PREF_FIRSTINSTALL_TIME, 0);
    }


    /**
     * ピンの名前をセット
     * @param array
     */
    public void setPlaceArrayPref(List<sFireblanketMonitorItem> array) {

        JSONArray jsonArray = new JSONArray();
        // Only each item's mPlace is kept, so items with places A and B are stored as the text
        // ["A","B"].
        for (int i = 0; i < array.size(); i++ ) {
            jsonArray.put(array.get(i).mPlace);
        }

        if (!array.isEmpty()) {
            mEditor.putString(PREF_PLACEARRAY, jsonArray.toString());
        } else {
            // Putting null removes the key in SharedPreferences, so an empty list reads back as no
            // entries.
            mEditor.putString(PREF_PLACEARRAY, null);
        }

        mEditor.apply();

    }

    /**
     * ピン名を取得してリストに追加
     * @param array
     * @param activity
     */
    public void getPlaceArrayPref(List<sFireblanketMonitorItem>array, MainActivity activity){

        String _jsonstr = mSharedPreferences.getString(PREF_PLACEARRAY, null);

        if (_jsonstr != null) {
            try {
                // Parsed entries are appended to the caller's list without clearing it, so calling
                // this twice adds each place twice. A malformed string is only logged and leaves
                // the list unchanged.
                JSONArray jsonArray = new JSONArray(_jsonstr);
                for (int i = 0; i < jsonArray.length(); i++) {

                    sFireblanketMonitorItem item = new sFireblanketMonitorItem(activity);
                    item.mPlace = jsonArray.optString(i);

                    array.add(item);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

    }



}
