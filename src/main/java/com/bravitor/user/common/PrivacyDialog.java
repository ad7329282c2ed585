/*
 * Shows a modal, non-cancelable consent dialog whose layout is chosen by screen orientation when
 * it is built. Its checkbox label becomes a SpannableString in which two keyword phrases are blue,
 * 14dp and clickable. One phrase leads to onProtocol and the other to onPrivacy. The refuse and
 * agree buttons and the back key also forward to the single OnClickListener. The constructor
 * already shows the dialog, so the listener is attached only after it is visible, and each
 * forwarder checks it for null.
 */
package com.bravitor.user.common;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.bravitor.common.util.ObjectUtil;
import com.bravitor.common.util.ResUtils;

public class PrivacyDialog extends Dialog {

    /**
     * Until setOnClickListener is called, every click and back press is ignored.
     */
    private OnClickListener onClickListener = null;

    public PrivacyDialog(Context context) {
        super(context, ObjectUtil.withInt(ResUtils.getStyle("skyprivacy_PrivacyThemeDialog"), ResUtils.getStyle("skyuser_PrivacyThemeDialog")));
        // Orientation is read only once, here; a later rotation does not swap the layout.
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            setContentView(ObjectUtil.withInt(ResUtils.getLayout("skyprivacy_dialog_privacy_port"), ResUtils.getLayout("skyuser_dialog_privacy_port")));
        } else {
            setContentView(ObjectUtil.withInt(ResUtils.getLayout("skyprivacy_dialog_privacy_land"), ResUtils.getLayout("skyuser_dialog_privacy_land")));
        }
        // With both calls, neither back nor an outside tap can dismiss the dialog; only the
        // listener's code closes it.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        getWindow().setBackgroundDrawableResource(ObjectUtil.withInt(ResUtils.getDrawable("skyprivacy_transparent_bg"), ResUtils.getDrawable("skyuser_transparent_bg")));
        show();
        initView(context);
    }

    private void initView(Context context) {
        int colorBlueId = ObjectUtil.withInt(ResUtils.getColor("skyprivacy_colorBlue"), ResUtils.getColor("skyuser_colorBlue"));
        TextView content_tv = findViewById(ObjectUtil.withInt(ResUtils.getId("skyprivacy_tv_protocol_main"), ResUtils.getId("skyuser_tv_protocol_main")));
        // Scrolling lets a long main text fit inside the fixed dialog area.
        content_tv.setMovementMethod(ScrollingMovementMethod.getInstance());
        final CheckBox checkBox = findViewById(ObjectUtil.withInt(ResUtils.getId("skyprivacy_cb_protocol"), ResUtils.getId("skyuser_cb_protocol")));
        TextView checkbox_tv = findViewById(ObjectUtil.withInt(ResUtils.getId("skyprivacy_tv_protocol_checkbox"), ResUtils.getId("skyuser_tv_protocol_checkbox")));
        TextView refuse_btn = findViewById(ObjectUtil.withInt(ResUtils.getId("skyprivacy_btn_refuse"), ResUtils.getId("skyuser_btn_refuse")));
        TextView agree_btn = findViewById(ObjectUtil.withInt(ResUtils.getId("skyprivacy_btn_agree"), ResUtils.getId("skyuser_btn_agree")));

        String str = context.getResources().getString(ObjectUtil.withInt(ResUtils.getString("skyprivacy_protocol_checkbox_content"), ResUtils.getString("skyuser_protocol_checkbox_content")));
        String key_str = context.getResources().getString(ObjectUtil.withInt(ResUtils.getString("skyprivacy_privacy_tips_key1"), ResUtils.getString("skyuser_privacy_tips_key1")));
        String key1_str = context.getResources().getString(ObjectUtil.withInt(ResUtils.getString("skyprivacy_privacy_tips_key2"), ResUtils.getString("skyuser_privacy_tips_key2")));

        // Both keywords must occur in the checkbox text, and indexOf takes only the first match. A
        // missing keyword gives -1, and setSpan rejects a negative start. For example, a keyword
        // of length 4 at index 7 gets spans over 7 to 11.
        int key_index = str.indexOf(key_str);
        int key1_index = str.indexOf(key1_str);

        SpannableString ss = new SpannableString(str);

        ss.setSpan(new ForegroundColorSpan(context.getResources().getColor(colorBlueId)), key_index, key_index + key_str.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        ss.setSpan(new ForegroundColorSpan(context.getResources().getColor(colorBlueId)), key1_index, key1_index + key1_str.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        // The true flag makes the size 14 density-independent pixels.
        ss.setSpan(new AbsoluteSizeSpan(14, true), key_index, key_index + key_str.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        ss.setSpan(new AbsoluteSizeSpan(14, true), key1_index, key1_index + key1_str.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        // updateDrawState skips super, so the default link color is not applied and the blue
        // ForegroundColorSpan shows without an underline.
        ss.setSpan(new ClickableSpan() {
            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(false);
            }

            @Override
            public void onClick(View view) {
                if (onClickListener != null) {
                    onClickListener.onProtocol();
                }
            }
        }, key_index, key_index + key_str.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        ss.setSpan(new ClickableSpan() {
            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(false);
            }

            @Override
            public void onClick(View view) {
                if (onClickListener != null) {
                    onClickListener.onPrivacy();
                }
            }
        }, key1_index, key1_index + key1_str.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        // LinkMovementMethod is needed for the ClickableSpans to get taps, and the transparent
        // highlight hides the tap flash.
        checkbox_tv.setHighlightColor(Color.TRANSPARENT);
        checkbox_tv.setMovementMethod(LinkMovementMethod.getInstance());
        checkbox_tv.setText(ss);

        refuse_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onClickListener != null) {
                    onClickListener.onRefuse();
                }
            }
        });

        // The checkbox state is only passed on; the listener decides whether an unchecked agree is
        // refused.
        agree_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onClickListener != null) {
                    onClickListener.onAgree(checkBox.isChecked());
                }
            }
        });

    }

    /**
     * super is not called, so back never closes the dialog; it only notifies the listener.
     */
    @Override
    public void onBackPressed() {
        if (onClickListener!=null) {
            onClickListener.onBackPressed();
        }
    }

    public void setOnClickListener(OnClickListener listener) {
        onClickListener = listener;
    }

    /**
     * Host-side handlers for the dialog's buttons, the back key and the two link phrases.
     */
    public interface OnClickListener {
        void onAgree(boolean checked);

        void onBackPressed();

        void onRefuse();

        void onProtocol();

        void onPrivacy();


    }
}
