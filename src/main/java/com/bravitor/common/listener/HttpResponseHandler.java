/*
 * Handler that turns messages into start, success and failure callbacks. After the normal Handler
 * dispatch, it reads msg.what and calls one of three abstract methods, taking the payload from the
 * message's Bundle. Senders must use the CODE_ constants and the matching Bundle keys. Each
 * callback runs on the thread of the Looper passed to the constructor.
 */
package com.bravitor.common.listener;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * http响应处理句柄
 */
public abstract class HttpResponseHandler extends Handler {
    public final static int CODE_START = 1;
    public final static int CODE_SUCCESS = 2;
    public final static int CODE_FAILURE = 3;

    public HttpResponseHandler(Looper looper) {
        super(looper);
    }

    @Override
    public void dispatchMessage(Message msg) {
        // The base dispatch runs first, so a Runnable callback or an overridden handleMessage
        // still runs before the code switch.
        super.dispatchMessage(msg);
        Bundle data = msg.getData();
        switch (msg.what) {
            case CODE_START:
                onStart();
                break;
            case CODE_SUCCESS:
                // Success messages must carry the body under the key "response", and failures must
                // carry an int under "errorCode". A missing int key reads as 0.
                onSuccess(data.getString("response"));
                break;
            case CODE_FAILURE:
                onFailure(data.getInt("errorCode"));
                break;
            default:
                break;

        }
    }

    public abstract void onStart();

    public abstract void onFailure(int errorCode);

    public abstract void onSuccess(String response);
}
