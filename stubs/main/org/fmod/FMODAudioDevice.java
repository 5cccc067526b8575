/*
 * Stand-in for FMOD Ex's audio device, which ships with the native FMOD library and is
 * served by no registry. It plays nothing; it keeps whether it runs.
 */
package org.fmod;

public class FMODAudioDevice {
    public boolean running = false;

    public synchronized void start() {
        running = true;
    }

    public synchronized void stop() {
        running = false;
    }
}
