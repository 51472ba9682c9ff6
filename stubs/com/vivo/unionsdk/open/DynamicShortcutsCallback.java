// Stand-in for vivo's union SDK (account and payment), which no registry serves: only what
// VivoManager calls.
package com.vivo.unionsdk.open;

public interface DynamicShortcutsCallback {
    void onDynamicShortcutsStatus(int retcode);
}
