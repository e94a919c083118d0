/*
 * Singleton that gives shared access to one Guava EventBus named "Weather"; the bus exists only
 * after init runs.
 */
package org.zj.weather.guava;

import com.google.common.eventbus.EventBus;

public class GuavaMgr {

    private static GuavaMgr instance = new GuavaMgr();

    public static GuavaMgr getInstance() {
        return instance;
    }

    private EventBus mEventBus;
    public void init() {
        mEventBus = new EventBus("Weather");
    }

    /**
     * Returns null until init is called.
     */
    public EventBus getEventBus() {
        return mEventBus;
    }

}
