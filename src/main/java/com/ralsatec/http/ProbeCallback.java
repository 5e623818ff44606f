/*
 * The first step of the probe chain. It merges probe timings into the shared map, then asks
 * HostManager for extra hosts from the Base64 list that were not among the ones just probed. If
 * there are any, they are probed with a RetryProbeCallback; otherwise the hosts are ranked at
 * once. Its fields are public because RetryProbeCallback reads the map and the manager.
 */
package com.ralsatec.http;

import com.ralsatec.utils.HostProber;

import java.util.ArrayList;
import java.util.Map;

public class ProbeCallback implements HostProber.Callback {
    public final HostManager manager;
    public final Map<String, Long> probeResults;
    public final ArrayList<String> hosts;

    public ProbeCallback(HostManager manager, Map<String, Long> probeResults, ArrayList<String> hosts) {
        this.manager = manager;
        this.probeResults = probeResults;
        this.hosts = hosts;
    }

    @Override
    public void onProbeResult(Map<String, Long> result) {
        if (result != null) {
            // A null result adds nothing; if the map stays empty, rankHosts keeps the current
            // hosts.
            this.probeResults.putAll(result);
        }

        // Passing the probed hosts excludes them, so only new hosts are probed again.
        ArrayList<String> newHosts = this.manager.fetchRemoteHosts(this.hosts, true);
        if (newHosts.size() > 0) {
            HostProber.getInstance().prepare(newHosts);
            HostProber.getInstance().probe(newHosts, new RetryProbeCallback(this));
        } else {
            this.manager.rankHosts(this.probeResults);
        }

    }
}
