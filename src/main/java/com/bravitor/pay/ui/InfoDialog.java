/*
 * Shows a message dialog with a confirm button and a tips button, each forwarding its click to an
 * optional listener. The setters only store text, label and message alignment in fields. onCreate
 * copies them into the views, so they must be set before the dialog is first shown; later calls
 * leave built views unchanged. The layout, view ids and default style are looked up by name
 * through ResUtils.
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

public class InfoDialog extends Dialog {

    private Button yes;
    private Button tips;
    private TextView message;

    private String yesStr;
    private String messageStr;
    private onYesOnclickListener yesOnclickListener;
    private onTipOnclickListener tipOnclickListener;

    /**
     * The message is centered unless setMessageGravity is called before onCreate.
     */
    private int gravitySide = Gravity.CENTER;

    public InfoDialog(Context context) {
        super(context, ResUtils.getStyle("skypay_customDialog"));
    }

    public InfoDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public void setTipOnclickListener(onTipOnclickListener listener) {
        tipOnclickListener = listener;
    }

    /**
     * A null label keeps the previous one, or the layout's own text if none was set. The listener
     * is replaced even when null, which turns the yes click into a no-op.
     */
    public void setYesOnclickListener(String str, onYesOnclickListener onYesclickListener) {
        if (str != null) {
            yesStr = str;
        }
        yesOnclickListener = onYesclickListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(ResUtils.getLayout("skypay_info_dialog"));
        initView();
        initData();
        initEvent();
    }

    private void initView() {
        // Each id must exist in the layout; a missing one gives null, and the calls on message
        // below would throw.
        yes = (Button) this.findViewById(ResUtils.getId("skypay_info_dialog_yes"));
        tips = (Button) this.findViewById(ResUtils.getId("skypay_info_dialog_tips"));
        message = (TextView) this.findViewById(ResUtils.getId("skypay_info_dialog_message"));
        // Lets a long message scroll inside its TextView instead of being cut off.
        message.setMovementMethod(ScrollingMovementMethod.getInstance());
        message.setGravity(gravitySide);

    }

    /**
     * Fields left null keep whatever text the layout defines.
     */
    private void initData() {
        if (messageStr != null) {
            message.setText(messageStr);
        }

        if (yesStr != null) {
            yes.setText(yesStr);
        }

    }

    private void initEvent() {
        yes.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The dialog is not dismissed here; a listener that wants it closed must call
                // dismiss itself.
                if (yesOnclickListener != null) {
                    yesOnclickListener.onYesOnclick();
                }
            }
        });

        tips.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // With no tips listener set, a click on the tips button does nothing.
                if (tipOnclickListener != null) {
                    tipOnclickListener.onTipOnclick();
                }
            }
        });

    }


    public interface onYesOnclickListener {
        public void onYesOnclick();
    }

    public interface onTipOnclickListener {
        public void onTipOnclick();
    }

    public void setMessage(String message) {
        // Stored only; it reaches the view in initData, so call this before the first show.
        this.messageStr = message;
    }

    /**
     * 消息的显示方式
     *
     * @param gravitySide
     */
    public void setMessageGravity(int gravitySide) {
        // Takes a Gravity constant such as Gravity.LEFT; it is read only in initView.
        this.gravitySide = gravitySide;
    }

}
