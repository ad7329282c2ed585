/*
 * Builds a custom-styled dialog with a scrollable message, a confirm button and a tips button. The
 * setters only store text, gravity and listeners in fields, and onCreate copies them into the
 * views. Setters called after the first show therefore do not change what is on screen.
 */
package com.bravitor.user.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.bravitor.common.util.ResUtils;

/**
 * 自定义的提示窗（dialog）
 *
 */
public class InfoDialog extends Dialog {

    //用于在create（）中展示布局
    private TextView message; //展示的信息
    private Button yes; // 按钮
    private Button tips;

    private String messageStr;//message里面显示的内容
    private String yesStr;//“确定”按钮的内容
    /**
     * Applied to the message TextView once, in initView.
     */
    private int gravitySide=Gravity.CENTER;//这是message的位置

    private onYesOnclickListener yesOnclickListener;//点击“确定”按钮后的监听器
    private onTipOnclickListener tipOnclickListener;//点击tips后的监听器

    public InfoDialog(Context context) {
        // Uses the "yd_customDialog" style looked up by name, while the second constructor takes
        // any style id.
        super(context, ResUtils.getStyle("yd_customDialog"));
    }

    public InfoDialog(Context context, int defStyleRes) {
        super(context, defStyleRes);
    }

    /*设置tips响应事件*/
    public void setTipOnclickListener(onTipOnclickListener tipOnclickListener) {
        this.tipOnclickListener = tipOnclickListener;
    }

    /*设置“确定”按钮的响应事件*/
    public void setYesOnclickListener(String str, InfoDialog.onYesOnclickListener onYesOnclickListener) {
        // A null label keeps any label set before, or else the text from the layout.
        if (str != null) {
            yesStr = str;
        }
        this.yesOnclickListener = onYesOnclickListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initView, because findViewById searches this content view.
        setContentView(ResUtils.getLayout("yd_info_dialog")); //加载dialog布局

        /*初始化界面控件*/
        initView();
        /*初始化界面数据*/
        initData();
        /*初始化界面控件的事件*/
        initEvent();
    }

    /*初始化界面控件*/
    private void initView() {
        yes = (Button) findViewById(ResUtils.getId("yd_info_dialog_yes"));
        tips = (Button) findViewById(ResUtils.getId("yd_info_dialog_tips"));
        message = (TextView) findViewById(ResUtils.getId("yd_info_dialog_message"));
        // Lets a message longer than the view's height scroll inside the TextView.
        message.setMovementMethod(ScrollingMovementMethod.getInstance());
        message.setGravity(gravitySide);
    }

    /*初始化界面的确定和tips监听器*/
    private void initEvent() {
        //设置确定按钮被点击后，向外界提供监听
        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener set, the tap does nothing; the dialog never dismisses itself
                // from either button.
                if (yesOnclickListener != null) {
                    yesOnclickListener.onYesOnclick();
                }
            }
        });

        tips.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tipOnclickListener != null) {
                    tipOnclickListener.onTipOnclick();
                }
            }
        });
    }

    /*初始化界面的数据*/
    private void initData() {
        //如果用户自定了message
        if (messageStr != null) {
            message.setText(messageStr);
        }

        //如果设置按钮的文字
        if (yesStr != null) {
            yes.setText(yesStr);
        }
    }

    /*从外界为Dialog设置message内容*/
    public void setMessage(String message) {
        // Only stored; Dialog calls onCreate once, on first show, so a change after that does not
        // reach the TextView.
        messageStr = message;
    }


    public void setMessageGravity(int flag){
        gravitySide = flag;
    }

    /*
    *为“确定”按钮设置点击事件
    */
    public interface onYesOnclickListener {
        void onYesOnclick();
    }

    /*
    *为tips设置点击事件
    */
    public interface onTipOnclickListener {
        void onTipOnclick();
    }

}
