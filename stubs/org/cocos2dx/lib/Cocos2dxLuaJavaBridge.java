// Stand-in for the Cocos2d-x Lua bridge, which can't be had here: no Lua runs, and each call is
// written to the log under this tag, which is how a run or a test sees what Lua hears.
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxLuaJavaBridge {

    public static final String TAG = "Cocos2dxLuaJavaBridge";

    public static int callLuaGlobalFunctionWithString(String luaFunctionName, String value) {
        Log.i(TAG, luaFunctionName + "(" + value + ")");
        return 0;
    }
}
