package com.cisco.smx.eventing.engine.component;

import java.util.Date;

/**
 * Component that can report its input rate in events per second from the compStats in-count.
 */
public class EvEPSComponent<T> extends EvComponent<T> {
    protected long lastCount = 0;
    protected long lastTime;
    protected long eps = 0;

    public EvEPSComponent(String name) {
        super(name);
        lastTime = new Date().getTime();
    }

    /**
     * Returns the number of events per second that were taken in since the last
     * time this method was called.
     * 
     * @return
     */
    public long getInEps() {
        long now = System.currentTimeMillis();
        // Avoids a division by zero when called twice in the same millisecond; the previous rate
        // is returned.
        if (now == lastTime)
            return eps;

        long count = compStats.getEventCountIn();
        // Example: 500 more events over 250 ms gives 1000 * 500 / 250 = 2000 eps.
        eps = (1000 * (count - lastCount)) / (now - lastTime);
        lastCount = count;
        this.lastTime = now;

        return eps;
    }
}
