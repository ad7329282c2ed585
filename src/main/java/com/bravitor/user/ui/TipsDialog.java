/*
 * Shows a dialog with a title, a scrollable left-aligned message and a close button. Text given
 * through setTitle or setMessage is stored first. If the views already exist it is applied at
 * once; otherwise initData applies it during onCreate. The close button only forwards to the
 * registered listener and does not dismiss the dialog itself.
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

public class TipsDialog extends Dialog {

    private Button close;

    /**
     * Hold text set before onCreate has found the views, so initData can apply it later.
     */
    private String titleStr;
    private String messageStr;
    private TextView titleTV;
    private TextView message;
    /**
     * When this is null, tapping close does nothing.
     */
    private onNoOnclickListener noOnclickListener;


    public void setNoOnclickListener(TipsDialog.onNoOnclickListener noOnclickListener) {
        this.noOnclickListener = noOnclickListener;
    }

    public TipsDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public TipsDialog(Context context) {
        super(context);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResUtils.getLayout("yd_tip_dialog"));
        // Touches outside the dialog do not dismiss it, so close or back are the ways out.
        this.setCanceledOnTouchOutside(false);
        initView();
        initData();
        initEvent();
    }

    private void initView() {
        close = (Button) findViewById(ResUtils.getId("yd_tip_dialog_close"));
        titleTV=(TextView)findViewById(ResUtils.getId("yd_tip_dialog_atitle"));
        message = (TextView) findViewById(ResUtils.getId("yd_tip_dialog_message"));
        // Lets a message longer than the view's height scroll inside the TextView itself.
        message.setMovementMethod(ScrollingMovementMethod.getInstance());
        message.setGravity(Gravity.LEFT);
    }


    private void initData() {
        // A null value leaves whatever text the layout already gives the view.
        if(titleStr!=null){
            titleTV.setText(titleStr);
        }
        if(messageStr!= null){
            message.setText(messageStr);
        }

    }

    private void initEvent() {

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog stays open unless the listener dismisses it.
                if (noOnclickListener != null) {
                    noOnclickListener.onNoClick();
                }
            }
        });

    }

    /**
     * This overloads Dialog's CharSequence setTitle, and a String argument resolves here, so the
     * text goes into the custom title view.
     */
    public void setTitle(String title) {
        this.titleStr = title;
        if (titleTV != null) {
            titleTV.setText(title);
        }
    }

    public void setMessage(String message) {
        this.messageStr = message;
        if (this.message != null) {
            this.message.setText(message);
        }
    }

    public interface onNoOnclickListener {
        void onNoClick();

    }
}
