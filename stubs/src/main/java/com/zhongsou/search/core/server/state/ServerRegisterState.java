/* In-memory stand-in for the search server's client class, for running this project without the server. */
package com.zhongsou.search.core.server.state;

public class ServerRegisterState {
    private final boolean running;

    public ServerRegisterState(boolean running) {
        this.running = running;
    }

    public boolean isRunning() {
        return running;
    }
}
