/*
 * Defines the callbacks a request reports to: optional start, then success or failure.
 */
package com.bravitor.common.util.http;

public interface HttpResponseListener {

    default void onStart() {

    }

    void onSuccess(String result);

    void onFail(int errorCode, String msg);


}
