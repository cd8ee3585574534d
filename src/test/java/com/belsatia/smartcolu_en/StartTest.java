/*
 * Robolectric test that stores a building name and phone number in AppPreferences, destroys the
 * activity and launches it again, then checks that the login screen shows those values in the
 * English locale with version 1.0.
 */
package com.belsatia.smartcolu_en;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import com.belsatia.smartcolu_en.Common.AppPreferences;
import com.belsatia.smartcolu_en.Fragment.LoginFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    AppHost mHost;

    @After
    public void tearDown() throws Exception {
        mHost.close();
    }

    @Test
    public void startShowsLoginScreenWithStoredValues() throws Exception {
        mHost = new AppHost(true);
        MainActivity _activity = mHost.launch();
        AppPreferences.getInstance().setMainBuildingName("TokyoTower");
        AppPreferences.getInstance().setMyPhoneNumber("01011112222");
        // The first launch must already have set a positive first-install time.
        long _installed = AppPreferences.getInstance().getFirstInstalltime();
        assertTrue(_installed > 0);
        // Pausing, stopping and destroying the controller ends the first activity before launch
        // creates a second one.
        mHost.mController.pause().stop().destroy();

        _activity = mHost.launch();
        assertTrue(mHost.screen() instanceof LoginFragment);
        assertEquals(Locale.ENGLISH, _activity.getResources().getConfiguration().locale);
        assertEquals("TokyoTower", ((EditText) mHost.find(R.id.etbuilding)).getText().toString());
        assertEquals("01011112222", ((EditText) mHost.find(R.id.etmyphone)).getText().toString());
        assertEquals("1.0", ((TextView) mHost.find(R.id.tvver)).getText().toString());
        // The second launch must keep the first-install time from the first launch and not replace
        // it.
        assertEquals(_installed, AppPreferences.getInstance().getFirstInstalltime());
    }
}
