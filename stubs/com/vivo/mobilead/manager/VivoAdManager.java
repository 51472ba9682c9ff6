// Stand-in for vivo's ad SDK, which no registry serves: only what VivoManager calls.
// It starts nothing: init answers on the main thread, as the SDK posts it, and fails only when the
// config has no media id.
package com.vivo.mobilead.manager;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.vivo.mobilead.model.VAdConfig;
import com.vivo.mobilead.unified.base.VivoAdError;

public class VivoAdManager {

    private static final VivoAdManager INSTANCE = new VivoAdManager();

    public static VivoAdManager getInstance() {
        return INSTANCE;
    }

    public void init(Application application, final VAdConfig config, final VInitCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (config.getMediaId() == null || config.getMediaId().isEmpty()) {
                    callback.failed(new VivoAdError(402, "no media id"));
                } else {
                    callback.suceess();
                }
            }
        });
    }
}
