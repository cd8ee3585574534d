/*
 * Single host activity. On start it forces the configured locale, sets up the shared helpers,
 * shows the login fragment, initialises the preference and socket singletons, and records the
 * first-launch time once. Back on the root screen asks before quitting, and quitting tears down
 * the socket and kills the whole process.
 */
package com.belsatia.smartcolu_en;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.belsatia.smartcolu_en.Common.AppPreferences;
import com.belsatia.smartcolu_en.Common.BaseUtils;
import com.belsatia.smartcolu_en.Common.Define;
import com.belsatia.smartcolu_en.Fragment.LoginFragment;
import com.belsatia.smartcolu_en.Network.SocketManager;

import java.util.Calendar;
import java.util.Locale;

public class MainActivity extends AppCompatActivity {

    public static boolean mLoginFlg = false;

    //アプリ終了確認アラート「OK」ボタン
    DialogInterface.OnClickListener exitAlertOkListener = new DialogInterface.OnClickListener() {
        // OK in the exit confirmation runs the same teardown that onDestroy ends with.
        @Override
        public void onClick(DialogInterface dialog, int which) {
            appExit();
        }
    };


    /**
     * onCreate
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        //言語を強制セット
        Locale _locale = Define.CUSTOM_SET_LANGUAGE;
        Configuration config = new Configuration();
        config.locale = _locale;
        // Overriding the resource configuration before any fragment loads makes strings come from
        // the fixed locale's resources, whatever the device language.
        getResources().updateConfiguration(config, getResources().getDisplayMetrics());

        //ユーティリティ初期化
        BaseUtils.Init(this);

        //最初開くFragment
        BaseUtils.openNextFragment(new LoginFragment(), false);

        //各種初期化
        AppPreferences.getInstance().Init(this);
        // BaseUtils.Init had to precede openNextFragment, which uses its FragmentManager.
        // AppPreferences.Init, just above, must precede the first-launch check below.
        SocketManager.getInstance().Init(Define.CONNECT_URL, Define.CONNECT_PORT);


        //アプリ初回起動判定
        if(AppPreferences.getInstance().getFirstInstallFlg() == false) {
            //初回起動日時をセット

            Calendar _cal = Calendar.getInstance();
            // This runs only while the flag is false, so the stored time is that of the first
            // launch. The flag is set right after and is not cleared anywhere here.
            AppPreferences.getInstance().setFirstInstallTime(_cal.getTimeInMillis());
            AppPreferences.getInstance().setFirstInstallFlg(true);
        }

    }

    /**
     * onDestroy
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        //ソケット切断
        SocketManager.getInstance().disconnect();
        SocketManager.mManager = null;

        //アプリ終了処理
        appExit();
    }


    /**
     * バックキー
     */
    @Override
    public void onBackPressed() {
        if(BaseUtils.fragmentCheck()) {
            //アプリ終了確認アラート

            Resources _res = getResources();
            // The cancel listener is null, so Cancel only closes the dialog and the app stays
            // open.
            BaseUtils.showAlertDialog(
                    _res.getString(R.string.xml_appexit),
                    _res.getString(R.string.xml_appexit_desc),
                    _res.getString(R.string.xml_cancel),
                    _res.getString(R.string.xml_ok),
                    null,
                    exitAlertOkListener);

        }
        else {
            // With entries on the back stack, the default handling pops the latest fragment.
            super.onBackPressed();
        }
    }

    /**
     * アプリ終了
     */
    void appExit() {

        //ソケット切断
        SocketManager.getInstance().appExit();

        //アプリ終了
        finish();
        // Killing the process after finish also resets every static field, such as mLoginFlg and
        // the singletons, before the next launch.
        moveTaskToBack(true);

        // プロセスを完全に殺す
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
