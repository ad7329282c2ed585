/*
 * Requests the OAID from the MSA identifier SDK and saves a non-blank value under the "oaid"
 * preference key. InitSdk takes a listener that receives the ID supplier. The integer InitSdk
 * returns is logged with a readable description looked up from a fixed table.
 */
package com.bravitor.common.privacy;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;
import com.bravitor.common.util.ObjectUtil;
import com.bravitor.common.util.SharedPreferencesUtil;

import java.util.Map;

class YdOaidHandler {

    static void handle(final Context context) {
        // Depending on the result code, the listener runs either within this call or later, so the
        // preference may still be unset when handle returns.
        Integer result = MdidSdkHelper.InitSdk(context, true, new IIdentifierListener() {
            @Override
            public void OnSupport(boolean isSupport, IdSupplier idSupplier) {
                if (ObjectUtil.isNotNull(idSupplier)) {
                    String nextIdentifier = idSupplier.getOAID();
                    if (ObjectUtil.isBlank(nextIdentifier)) {
                        Log.d("YD", String.format("(%s) oaid no-data", Build.MODEL));
                        return;
                    }
                    SharedPreferencesUtil.setStringValue("oaid", nextIdentifier);
                } else {
                    Log.d("YD", String.format("(%s) oaid null", Build.MODEL));
                }
            }
        });

        // Maps each InitSdk result code to its description; a code missing from the table is
        // logged as null.
        Map messages = ObjectUtil.maps(
                1008610, "调用成功，获取接口是同步的",
                1008611, "不支持的厂商",
                1008612, "不支持的设备",
                1008613, "加载配置文件出错",
                1008614, "调用成功，获取接口是异步的",
                1008615, "调用出错");
        Log.d("YD", String.format("(%s) oaid return(%s -> %s)", Build.MODEL, result, messages.get(result)));

    }

}
