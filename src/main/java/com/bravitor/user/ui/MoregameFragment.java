/*
 * Shows the "yd_moregame" screen inside the login flow, where tapping its title area asks the host
 * to exit through OnLoginFragmentListener.exit(false). The host must call
 * setOnLoginFragmentListener before the fragment is created, or onCreate throws.
 */
package com.bravitor.user.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.bravitor.common.util.ResUtils;
import com.bravitor.user.activity.LoginSDKActivity;
import com.bravitor.user.listener.OnLoginFragmentListener;

public class MoregameFragment extends BaseFragment {


    private View rootView;

    private RelativeLayout yd_more_title;

    public void setOnLoginFragmentListener(OnLoginFragmentListener onLoginFragmentListener) {
        this.onLoginFragmentListener = onLoginFragmentListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fails early because the title click calls the listener without a null check.
        if (onLoginFragmentListener == null ) {
            throw new RuntimeException("onLoginFragmentListener can not null");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Takes the login callback held by LoginSDKActivity at the time the view is built.
        mYDAccountCallback = LoginSDKActivity.getLoginCallback();
        // Stops the host activity from closing when the user touches outside its window.
        getActivity().setFinishOnTouchOutside(false);
        getArguments();
        rootView = inflater.inflate(ResUtils.getLayout("yd_moregame"), container, false);
        initView();
        initEvent();
        return rootView;
    }

    public void initView() {
        yd_more_title = (RelativeLayout) rootView.findViewById(ResUtils.getId("yd_more_title"));
    }

    public void initEvent() {
        yd_more_title.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Passes false to the host's exit handling.
                onLoginFragmentListener.exit(false);
            }
        });

    }

    /**
     * Stores the orientation in the arguments under "orientation".
     */
    public static MoregameFragment newInstance(int orientation) {
        MoregameFragment newFragment = new MoregameFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("orientation", orientation);
        newFragment.setArguments(bundle);
        return newFragment;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

}
