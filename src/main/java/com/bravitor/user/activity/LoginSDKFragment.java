/*
 * Dialog fragment whose content is the yd_login layout, looked up by name through ResUtils; the
 * dialog window is the DialogFragment default.
 */
package com.bravitor.user.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bravitor.common.util.ResUtils;

public class LoginSDKFragment extends DialogFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated without being attached to the container; the fragment framework
        // adds it to the dialog.
        return inflater.inflate(ResUtils.getLayout("yd_login"),container,false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);

    }
}
