/*
 * Checks the popup shown for a push alarm: it shows the title and body from the intent extras,
 * vibrates and plays the warning sound, and each way out, OK, Back, or a second tap after OK,
 * stops both and finishes the activity. push registers the sound with the shadow media player
 * before building the activity, because Robolectric's player needs media info for a data source
 * before it can be prepared.
 */
package com.belsatia.smartcolu_en;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PushPopupTest {

    Context mApp = RuntimeEnvironment.getApplication();

    ActivityController<PushPopupActivity> push() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + mApp.getPackageName() + "/" + R.raw.warning),
                new ShadowMediaPlayer.MediaInfo(600, 0));
        Intent _intent = new Intent(mApp, PushPopupActivity.class).putExtra("title", "Fire").putExtra("body", "Kitchen FS1001");
        return Robolectric.buildActivity(PushPopupActivity.class, _intent).setup();
    }

    @Test
    public void pushShowsAlarmUntilOk() {
        PushPopupActivity _activity = push().get();

        assertEquals("Fire", ((TextView) _activity.findViewById(R.id.tvtitle)).getText().toString());
        assertEquals("Kitchen FS1001", ((TextView) _activity.findViewById(R.id.tvbody)).getText().toString());
        ShadowVibrator _vibrator = shadowOf((Vibrator) mApp.getSystemService(Context.VIBRATOR_SERVICE));
        assertTrue(_vibrator.isVibrating());
        // The vibration runs for 3000 ms.
        assertEquals(3000, _vibrator.getMilliseconds());
        MediaPlayer _player = _activity.mPlayer;
        assertTrue(_player.isPlaying());

        _activity.findViewById(R.id.btnok).performClick();
        assertFalse(_vibrator.isVibrating());
        // END is the released state, and the activity also drops its reference.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(_player).getState());
        assertNull(_activity.mPlayer);
        assertTrue(_activity.isFinishing());
    }

    @Test
    public void backOrASecondTapEndsTheAlarmOnce() {
        ActivityController<PushPopupActivity> _controller = push();
        MediaPlayer _player = _controller.get().mPlayer;
        _controller.get().onBackPressed();
        // Running the full teardown after Back must not fail although the player was already
        // released there.
        _controller.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(_player).getState());
        assertFalse(shadowOf((Vibrator) mApp.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());

        PushPopupActivity _activity = push().get();
        _activity.findViewById(R.id.btnok).performClick();
        // Cancel after OK is taken without error and the activity stays finishing.
        _activity.findViewById(R.id.btncancel).performClick();
        assertTrue(_activity.isFinishing());
    }
}
