/* In-memory stand-in for the search server's client class, for running this project without the server. */
package com.zhongsou.search.core.server.state;

public class ServerIdxThreadStates {
    private final boolean running;
    private final int waiting;

    public ServerIdxThreadStates(boolean running, int waiting) {
        this.running = running;
        this.waiting = waiting;
    }

    public boolean isRunning() {
        return running;
    }

    public int getWaiting() {
        return waiting;
    }
}
