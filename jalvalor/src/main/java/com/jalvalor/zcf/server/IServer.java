/*
 * Start, stop and running-state contract shared by every server type here.
 */
package com.jalvalor.zcf.server;

public interface IServer {

    void start();

    void stop();

    boolean isRunning();
}
