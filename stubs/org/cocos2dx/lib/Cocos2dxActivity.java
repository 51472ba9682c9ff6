// Stand-in for the Cocos2d-x engine's activity, which can't be had here: no GL view and no engine,
// only the GL-thread queue that MainActivity uses, kept on the main thread.
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class Cocos2dxActivity extends Activity {

    private final Handler glHandler = new Handler(Looper.getMainLooper());

    // The engine queues the runnable for its GL thread; this queues it for the main thread.
    public void runOnGLThread(Runnable runnable) {
        glHandler.post(runnable);
    }
}
