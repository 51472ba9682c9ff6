// Stand-in for vivo's ad SDK, which no registry serves: only what VivoManager calls.
package com.vivo.mobilead.model;

public abstract class VCustomController {
    public abstract boolean isCanUsePhoneState();

    public abstract boolean isCanUseWriteExternal();

    public abstract boolean isCanUseLocation();

    public abstract String getImei();

    public abstract boolean isCanUseImsi();

    public abstract boolean isCanPersonalRecommend();

    public abstract boolean isCanUseApplist();

    public abstract VLocation getLocation();
}
