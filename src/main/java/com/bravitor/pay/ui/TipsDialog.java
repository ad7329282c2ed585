/*
 * Displays a title and a left-aligned, scrollable message with one close button whose click goes
 * to an optional listener. Title and message are held in fields until onCreate copies them into
 * the views, so set them before the first show. Touches outside the dialog do not close it.
 */
package com.bravitor.pay.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.bravitor.common.util.ResUtils;

public class TipsDialog extends Dialog {

    private Button close;
    private TextView message;
    private TextView titleTV;

    private String titleStr;
    private String messageStr;
    private onNoOnclickListener noOnclickListener;

    public TipsDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public TipsDialog(Context context) {
        // Uses the platform's default dialog theme, since no style resource is passed.
        super(context);
    }


    public void setNoOnclickListener(onNoOnclickListener onNoOnclickListener) {
        this.noOnclickListener = onNoOnclickListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(ResUtils.getLayout("skypay_tip_dialog"));
        // A tap outside the dialog does not dismiss it, so closing depends on the button's
        // listener or other cancel paths.
        this.setCanceledOnTouchOutside(false);
        initView();
        initData();
        initEvent();
    }

    private void initView() {
        close = (Button) this.findViewById(ResUtils.getId("skypay_tip_dialog_close"));
        titleTV = (TextView) this.findViewById(ResUtils.getId("skypay_tip_dialog_atitle"));
        message = (TextView) this.findViewById(ResUtils.getId("skypay_tip_dialog_message"));
        message.setMovementMethod(ScrollingMovementMethod.getInstance());
        // Gravity here is fixed to left; unlike InfoDialog, no setter changes it.
        message.setGravity(Gravity.LEFT);

    }

    private void initData() {
        if (titleStr != null) {
            titleTV.setText(titleStr);
        }
        if (messageStr != null) {
            message.setText(messageStr);
        }

    }

    private void initEvent() {
        close.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {
                // The close button does not dismiss the dialog itself; the listener must do so,
                // and without one the click does nothing.
                if (noOnclickListener != null) {
                    noOnclickListener.onNoClick();
                }
            }
        });

    }

    public interface onNoOnclickListener {
        public void onNoClick();
    }

    /**
     * A String argument selects this overload over Dialog.setTitle(CharSequence), so the text only
     * goes to the custom title view in initData and not to the window title.
     */
    public void setTitle(String title) {
        this.titleStr = title;
    }

    public void setMessage(String message) {
        this.messageStr = message;
    }

}
