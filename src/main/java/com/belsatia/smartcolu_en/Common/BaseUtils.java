/*
 * Static helpers shared across the app, built around the MainActivity and FragmentManager passed
 * to Init: fragment navigation, alert and progress dialogs, toasts, soft-keyboard control and time
 * conversion. Init must run before openNextFragment, popBackFragment, fragmentCheck, either
 * showAlertDialog or the progress dialog methods, because they use the stored activity or manager.
 * Dialog and toast work is posted with runOnUiThread, so callers need not be on the UI thread. The
 * progress dialog is held in a static field, so a show request while one is open does nothing
 * until closeProgressDialog clears it.
 */
package com.belsatia.smartcolu_en.Common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.belsatia.smartcolu_en.Fragment.BaseFragment;
import com.belsatia.smartcolu_en.MainActivity;
import com.belsatia.smartcolu_en.Network.SocketManager;
import com.belsatia.smartcolu_en.R;

import java.util.TimeZone;

public class BaseUtils {

    public static MainActivity mActivity;
    static FragmentManager mFragmentManager;
    static ProgressDialog mProgressDialog;

    /**
     * 初期化
     * @param activity
     */
    public static void Init(MainActivity activity) {
        mActivity = activity;
        mFragmentManager = activity.getSupportFragmentManager();
    }

    /**
     * JTTIME(2000年起点の秒)→ミリ秒に変換(日本時間)
     * @param jttime
     * @return
     */
    public static long getJttimeToMstime(long jttime) {
        // Adds the seconds between the Unix epoch and the 2000 origin, scales to milliseconds,
        // then subtracts 9 hours (32400000 ms) to read the count as Japan time. Example: jttime 0
        // gives (0 + 946684800) * 1000 - 32400000 = 946652400000.
        long _time = (jttime + 946684800L) * 1000L - 32400000L;
        return _time;
    }

    /**
     * 変換(GMT→ローカル時間)
     * @param rcvtime ミリ秒
     * @return
     */
    public static long convertGMTtoLocalTime(long rcvtime) {

        //GMTからの変換
        TimeZone tz = TimeZone.getDefault();
        // getOffset is taken at the given instant and includes daylight saving. In a zone 9 hours
        // ahead of GMT it adds 32400000 ms.
        int offset = tz.getOffset(rcvtime);
        long converttime = rcvtime + offset;

        return converttime;
    }


    /**
     * 次のフラグメントを開く
     * @param base
     */
    public static void openNextFragment(BaseFragment base, boolean addbackstackflg) {

        SocketManager.getInstance().removeResponseHandler();

        FragmentTransaction _tran;
        // The fragment receives the activity before the transaction is built, so the activity is
        // already set when the fragment's lifecycle starts.
        base.setMainActivity(mActivity);
        _tran = mFragmentManager.beginTransaction();
        // replace swaps out whatever fragment fills the activity's content area. Only when
        // addbackstackflg is true can Back return to the previous one.
        _tran.replace(android.R.id.content, base);
        if(addbackstackflg) {
            _tran.addToBackStack(null);
        }
        _tran.commit();
    }


    /**
     * バッククリック
     */
    public static void popBackFragment() {
        mFragmentManager.popBackStack();

    }


    /**
     * バックスタックの数チェック
     * @return true:バックスタック数0 false:バックスタック数1以上
     */
    public static boolean fragmentCheck() {
        // MainActivity treats true as being on the root screen and asks before exiting.
        if(mFragmentManager.getBackStackEntryCount() == 0) {
            return true;
        }
        else {
            return false;
        }
    }


    /**
     * ダイアログボックス
     * @param title
     * @param msg
     * @param btnokstr
     */
    public static void showAlertDialog(final String title, final String msg, final String btnokstr) {
        mActivity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(BaseUtils.mActivity);
                        alertDialog.setTitle(title);
                        alertDialog.setMessage(msg)
                                .setCancelable(false);
                        alertDialog.setPositiveButton(btnokstr, null);
                        alertDialog.show();
                    }
                }
        );
    }


    /**
     * アラートダイアログボックス
     * @param title
     * @param msg
     * @param cancelbtn
     * @param okbtn
     * @param cancellistener
     * @param oklistener
     */
    public static void showAlertDialog(final String title, final String msg, final String cancelbtn, final String okbtn,
                                       final DialogInterface.OnClickListener cancellistener,
                                       final DialogInterface.OnClickListener oklistener) {
        mActivity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        // The finishing check keeps a dialog from being shown on an activity that
                        // is closing, whose window can no longer host it.
                        if (BaseUtils.mActivity instanceof Activity && !BaseUtils.mActivity.isFinishing()) {

                            AlertDialog.Builder m_Alertdialogbuilder = new AlertDialog.Builder(BaseUtils.mActivity);
                            m_Alertdialogbuilder.setTitle(title);
                            m_Alertdialogbuilder.setMessage(msg)
                                    .setCancelable(false);
                            m_Alertdialogbuilder.setNegativeButton(cancelbtn, cancellistener);
                            m_Alertdialogbuilder.setPositiveButton(okbtn, oklistener);
                            m_Alertdialogbuilder.show();

                        }
                    }
                }
        );
    }


    /**
     * 簡単表示
     * @param activity
     * @param msg
     */
    public static void toastShowMsg(final Activity activity, final String msg) {
        activity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
                    }
                }
        );
    }


    /**
     * プログレスバー
     */
    public static void showProgressDialog() {
        mActivity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        // Creation is skipped when a dialog already exists, so repeated calls
                        // still leave only one dialog on screen.
                        if(mProgressDialog == null) {
                            String _title = "";
                            String _message = mActivity.getResources().getString(R.string.progress_send_desc);
                            boolean _indeterminate = true;
                            boolean _cancelable = false;
                            // The dialog is indeterminate and not cancelable, so the user cannot
                            // dismiss it. Only closeProgressDialog removes it.
                            mProgressDialog = ProgressDialog.show(mActivity, _title, _message, _indeterminate, _cancelable);
                        }
                    }
                }
        );
    }


    /**
     * プログレスバー閉じる
     */
    public static void closeProgressDialog() {
        //プログレスバークローズ
        if(mProgressDialog != null) {
            if (mProgressDialog.isShowing()) {
                mProgressDialog.cancel();
            }
        }
        // The field is cleared even when the dialog was not showing, so the next
        // showProgressDialog builds a fresh one.
        mProgressDialog = null;
    }


    /**
     * キーボード落とす
     * @param activity
     * @param view
     */
    public static void keyboardDown(Activity activity, View view) {
        InputMethodManager immgr = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The view's window token selects which window's keyboard to hide. Flag 0 adds no extra
        // conditions.
        immgr.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * キーボードアップ
     * @param activity
     */
    public static void keyboardUp(Activity activity) {
        InputMethodManager immgr = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // toggleSoftInput flips the current state, so if the keyboard is already up, this call
        // hides it.
        immgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.SHOW_IMPLICIT);
    }


    /**
     * リストビューアイテムのフォント色変更
     * @param listItem
     * @param fontcolor
     * @return
     */
    public static View setListViewItemFontColor(View listItem, int fontcolor) {
        // The item must contain a TextView with id android.R.id.text1, as Android's built-in
        // simple list layouts do. The same view is returned so the call can be chained.
        TextView tv = listItem.findViewById(android.R.id.text1);
        tv.setTextColor(fontcolor);
        return listItem;
    }

}
