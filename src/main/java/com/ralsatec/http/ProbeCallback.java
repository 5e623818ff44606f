package com.ralsatec.http;

import com.ralsatec.utils.HostProber;

import java.util.ArrayList;
import java.util.Map;

public class ProbeCallback implements HostProber.Callback {
    public final HostManager manager;
    public final Map map;
    public final ArrayList list;

    public ProbeCallback(HostManager manager, Map map, ArrayList list) {
        this.manager = manager;
        this.map = map;
        this.list = list;
    }

    @Override
    public void onProbeResult(Map<String, Long> result) {
        if (result != null) {
            this.map.putAll(result);
        }

        ArrayList newHosts = HostManager.fetchRemoteHostsStatic(this.manager, this.list, true);
        if (newHosts.size() > 0) {
            HostProber.getInstance().prepare(newHosts);
            HostProber.getInstance().probe(newHosts, new RetryProbeCallback(this));
        } else {
            HostManager.rankHostsStatic(this.manager, this.map);
        }

    }
}
