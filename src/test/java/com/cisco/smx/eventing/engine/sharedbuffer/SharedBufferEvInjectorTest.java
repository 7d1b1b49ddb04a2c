/*
 * Starts a SharedBufferEvInjector on a thread and interrupts it at once. The thread must end
 * within five seconds. It is a daemon, so if it stays alive after a failure it cannot keep the JVM
 * running.
 */
package com.cisco.smx.eventing.engine.sharedbuffer;

import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

/**
 * An interrupt ends the injector thread while it waits for queued events.
 */
class SharedBufferEvInjectorTest {

    @Test
    void interruptEndsWaitingInjector() throws Exception {
        SharedBufferEvInjector injector = new SharedBufferEvInjector("injector", 4, false);
        Thread t = new Thread(injector);
        t.setDaemon(true);
        t.start();
        t.interrupt();
        t.join(5000);
        assertFalse(t.isAlive());
    }
}
