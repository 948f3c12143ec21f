package io.nekohasekai.libbox;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the libbox core: the commands a client subscribes to and the status interval (ns). */
public final class CommandClientOptions {
    final List<Integer> commands = new ArrayList<>();
    long statusInterval;

    public void addCommand(int command) {
        commands.add(command);
    }

    public void setStatusInterval(long statusInterval) {
        this.statusInterval = statusInterval;
    }
}
