/*
 * Full-screen alarm popup. It wakes the screen over the lock screen, shows a title and body passed
 * as Intent extras, vibrates for three seconds and plays a warning sound. Either button stops the
 * sound and vibration and closes the popup. onDestroy does the same cleanup when the activity ends
 * any other way, and nulling the fields keeps the two paths from stopping things twice.
 */
package com.belsatia.smartcolu_en;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

public class PushPopupActivity extends Activity implements View.OnClickListener {

    MediaPlayer mPlayer = null;

    Vibrator mVibrator = null;
    final int VIB_MS = 3000; //3秒


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //画面表示
        Window mywindow = getWindow();
        // These flags let the popup turn the display on, appear above the keyguard and dismiss it.
        mywindow.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                |WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                |WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        //タイトルバーをなくす
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // requestWindowFeature must run before setContentView, or Android throws.
        setContentView(R.layout.pushpopupactivity);

        findViewById(R.id.btnok).setOnClickListener(this);
        findViewById(R.id.btncancel).setOnClickListener(this);

        Intent _intent = getIntent();
        if(_intent != null) {
            //タイトル・ボディ表示
            TextView _tvTitle = findViewById(R.id.tvtitle);
            TextView _tvBody = findViewById(R.id.tvbody);
            String _title = _intent.getStringExtra("title");
            // A missing extra yields null, which the TextView shows as empty text.
            String _body = _intent.getStringExtra("body");
            _tvTitle.setText(_title);
            _tvBody.setText(_body);

        }

        //振動
        mVibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
        // This is a single 3000 ms pulse, not a repeating pattern.
        mVibrator.vibrate(VIB_MS);

        //アラーム音再生
        mPlayer = MediaPlayer.create(this, R.raw.warning);
        // MediaPlayer.create returns an already prepared player. Without looping set, the sound
        // plays once.
        mPlayer.start();

    }

    /**
     * ボタンクリック
     * @param v
     */
    @Override
    public void onClick(View v) {
        // A second tap before the activity ends finds the alarm already stopped.
        if(mPlayer == null) return;

        //アラーム音停止
        mPlayer.stop();
        // Nulling after release lets onDestroy and any later tap see that cleanup already
        // happened. Both buttons act alike, since the clicked view is not checked.
        mPlayer.release();
        mPlayer = null;

        //振動をやめる
        mVibrator.cancel();
        mVibrator = null;

        //アクティビティ終了
        finish();
    }

    /**
     * Leaving without a button (Back) stops the alarm here.
     */
    @Override
    protected void onDestroy() {
        if(mPlayer != null) {
            mPlayer.stop();
            mPlayer.release();
            mPlayer = null;
        }
        if(mVibrator != null) {
            mVibrator.cancel();
            mVibrator = null;
        }
        super.onDestroy();
    }

}
