/*
 * Abstract base for screens. onCreateView inflates the layout given by getLayout, calls initData,
 * and then binds an optional back button to BaseUtils.popBackFragment. mainView is assigned only
 * in onCreateView, so setTitle must run after it. The owning activity is not set by the lifecycle;
 * callers supply it through setMainActivity.
 */
package com.belsatia.smartcolu_en.Fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.belsatia.smartcolu_en.Common.BaseUtils;
import com.belsatia.smartcolu_en.MainActivity;
import com.belsatia.smartcolu_en.R;

/**
 * 공통 기반 프래그먼트
 */

public abstract class BaseFragment extends Fragment {
    protected View mainView;
    MainActivity mActivity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing false leaves attaching the view to the container to the fragment machinery.
        mainView = inflater.inflate(getLayout(), container, false);
        // Runs after inflation so subclasses can look up views in mainView; savedInstanceState may
        // be null on a first creation.
        initData(savedInstanceState);

        //뒤로가기 버튼 바인딩
        View _backbtn = mainView.findViewById(R.id.btnback);
        // Layouts without a btnback view skip the binding.
        if(_backbtn != null){
            _backbtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    BaseUtils.popBackFragment();
                }
            });
        }
        return mainView;
    }

    public void setMainActivity(Activity activity){
        // The cast throws ClassCastException if the activity is not a MainActivity.
        this.mActivity = (MainActivity)activity;
    }
    public MainActivity getMainActivity(){
        return this.mActivity;
    }

    /**
     * 타이틀 이미지 설정
     * @param resid 타이틀 이미지 리소스 ID
     */
    public void setTitle(int resid){
        // Layouts without tvtitle are left unchanged; the image is set as the view's background.
        ImageView _view = mainView.findViewById(R.id.tvtitle);
        if(_view != null){
            _view.setBackgroundResource(resid);
        }
    }


    /**
     * 레이아웃 리소스 ID
     * @return layout id
     */
    protected abstract  int getLayout();
    protected abstract void initData(Bundle savedInstanceState);
}
