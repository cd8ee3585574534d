/*
 * Main menu shown after login, with three buttons that each open a new instance of the sensor
 * monitor, phone number or fire blanket screen through BaseUtils.openNextFragment.
 */
package com.belsatia.smartcolu_en.Fragment;

import android.os.Bundle;
import android.view.View;

import com.belsatia.smartcolu_en.Common.BaseUtils;
import com.belsatia.smartcolu_en.R;

public class MainmenuFragment extends BaseFragment implements View.OnClickListener {

    String TAG = "MainmenuFragment";

    @Override
    protected int getLayout() {
        return R.layout.mainmenufragment;
    }

    @Override
    protected void initData(Bundle savedInstanceState) {

        mainView.findViewById(R.id.btnsensormonitor).setOnClickListener(this);
        mainView.findViewById(R.id.btnsetphonenum).setOnClickListener(this);
        mainView.findViewById(R.id.btnfireblanket).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {

        // Each screen here is opened with the flag set to true, whereas the login screen opens
        // this menu with false.
        switch (view.getId()) {
            case R.id.btnsensormonitor:
                BaseUtils.openNextFragment(new SensormonitorFragment(), true);
                break;

            case R.id.btnsetphonenum:
                BaseUtils.openNextFragment(new SetphonenumFragment(), true);
                break;

            case R.id.btnfireblanket:
                BaseUtils.openNextFragment(new FireblanketFragment(), true);
                break;
        }
    }
}
