// Stand-in for vivo's union SDK (account and payment), which no registry serves: only what
// VivoManager calls.
package com.vivo.unionsdk.open;

import java.util.List;

public interface MissOrderEventHandler {
    void process(List<OrderResultInfo> orderResultInfos);
}
