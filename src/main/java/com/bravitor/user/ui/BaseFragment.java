/*
 * Base for login fragments, holding a listener, an account callback and a main-thread handler
 * shared with subclasses.
 */
package com.bravitor.user.ui;

import android.os.Handler;
import android.support.v4.app.Fragment;

import com.bravitor.user.listener.OnLoginFragmentListener;
import com.bravitor.user.listener.YDAccountCallback;

import java.io.Serializable;

/**
 * 登录页面各 Fragment 的基类
 */
public class BaseFragment extends Fragment implements Serializable {

    /**
     * Marked transient, so Java serialization skips these three fields and they come back null;
     * they must be set again after that.
     */
    protected transient OnLoginFragmentListener onLoginFragmentListener;
    protected transient YDAccountCallback mYDAccountCallback;
    protected transient Handler mainHandler;

    public void setMainHandler(Handler mainHandler) {
        this.mainHandler = mainHandler;
    }
}
