/*
 * Holds a service and a start id and, when run, passes them to the static
 * EvvanexVpnService.stopVpnService with a null second argument and a fixed 1 as the last.
 */
package tasks;

import com.evvanex.vpn.EvvanexVpnService;

/**
 * Runs a stop request on the service's worker. Mode 2, the only one the service queues, stops it
 * for the given start id, so a newer start request keeps it running.
 */
public final class StartIdTask implements Runnable {
    public final EvvanexVpnService service;
    public final int startId;

    public StartIdTask(EvvanexVpnService service, int startId, int mode) {
        this.service = service;
        this.startId = startId;
    }

    @Override
    public final void run() {
        EvvanexVpnService.stopVpnService(service, null, startId, 1);
    }
}
