package com.melteria.main;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.core.content.FileProvider;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

/** Launches MainActivity as a new process would, and reads what Lua heard from the bridge's log. */
final class Lua {

    private Lua() {
    }

    static MainActivity launch() {
        return launch(null);
    }

    // Robolectric keeps static fields between tests, where Android starts each launch in a new
    // process: they are set back to their first values here.
    static MainActivity launch(Intent intent) {
        try {
            for (String name : new String[]{"deviceID", "androidID", "localClipText", "queryString"}) {
                setStatic(MainActivity.class, name, "");
            }
            setStatic(VivoManager.class, "openID", null);
            setStatic(VivoManager.class, "bIsAgreePrivacy", false);
            setStatic(VivoManager.class, "bObtainOwnedPurchases", false);
            // FileProvider keeps the folders of the first test that used it; each test has its own.
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static void setStatic(Class<?> owner, String name, Object value) throws ReflectiveOperationException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Runs what is queued on the main (GL) thread, then lists the values handed to handler. */
    static List<String> heard(String handler) {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> values = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Cocos2dxLuaJavaBridge.TAG)) {
            if (item.msg.startsWith(handler + "(")) {
                values.add(item.msg.substring(handler.length() + 1, item.msg.length() - 1));
            }
        }
        return values;
    }
}
