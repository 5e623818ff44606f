/*
 * The second step of the probe chain. It adds the timings of the extra hosts to the parent's map
 * and ranks everything, so the fastest of the default and extra hosts becomes the only host.
 */
package com.ralsatec.http;

import com.ralsatec.utils.HostProber;

import java.util.Map;

public class RetryProbeCallback implements HostProber.Callback {
    public final ProbeCallback parent;

    public RetryProbeCallback(ProbeCallback parent) {
        this.parent = parent;
    }

    @Override
    public void onProbeResult(Map<String, Long> result) {
        if (result != null) {
            // A null result leaves the parent's timings from the first round as they are.
            this.parent.probeResults.putAll(result);
        }

        this.parent.manager.rankHosts(this.parent.probeResults);
    }
}
