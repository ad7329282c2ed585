/*
 * Fixes the set-up order for its subclasses' screens.
 */
package com.bravitor.user.common;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * 登录页面的基类: onCreate 中依次执行 initView, initData, initEvent
 */
public abstract class BaseActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs only after super.onCreate and before initData and initEvent, so both can use the
        // views it finds.
        initView();
        initData();
        initEvent();
    }

    public abstract void initView();

    public abstract void initData();

    public abstract void initEvent();
}
