/*
 * Sends a JSON object to a Lua function as text, either on the calling thread or on the game's GL
 * thread.
 */
package com.meldelia.lua;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONObject;

/**
 * 以 JSON 文本回调 Lua 函数
 */
public class Cocos2dxLuaJavaBridgeEx {

    public static void callLuaFunction(int luaFunctionId, JSONObject param) {
        Cocos2dxLuaJavaBridge.callLuaFunctionWithString(luaFunctionId, param.toString());
    }

    public static void callLuaFunctionOnGLThread(final int luaFunctionId, JSONObject param) {
        // Turned into text here, before posting, so changes made to param after this call do not
        // reach Lua.
        final String data = param.toString();
        ((Cocos2dxActivity) Cocos2dxActivity.getContext()).runOnGLThread(() -> Cocos2dxLuaJavaBridge.callLuaFunctionWithString(luaFunctionId, data));
    }
}
