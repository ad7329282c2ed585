/*
 * Shows the rationale step of a runtime permission request: a dialog lists the requested
 * permissions in readable form, and the user's choice either continues or aborts the pending
 * request held by the RequestExecutor.
 */
package org.cocos2dx.lua;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.sum.wsdk.R;
import com.yanzhenjie.permission.Permission;
import com.yanzhenjie.permission.Rationale;
import com.yanzhenjie.permission.RequestExecutor;

import java.util.List;

/**
 *
 * <p> 权限申请时，弹框提示处理
 *
 */
public final class RuntimeRationale implements Rationale<List<String>> {
 @Override
 public void showRationale(Context context, List<String> permissions, final RequestExecutor executor) {
  // 这里使用一个Dialog询问用户是否继续授权。
   String text = context.getString(R.string.message_permission_rationale, TextUtils.join("\n", Permission.transformText(context, permissions)));
   // The dialog can't be dismissed by back or outside taps, so it closes only through a button,
   // and each button settles the pending request once, by execute or cancel.
   new AlertDialog.Builder(context)
           .setCancelable(false)
           .setTitle("tips")
           .setMessage(text)
           .setPositiveButton("确定", new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                   // 如果用户继续：
                   executor.execute();
               }
           })
           .setNegativeButton("取消", new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                   // 如果用户中断：
                   executor.cancel();
               }
           })
           .show();
 }
}
