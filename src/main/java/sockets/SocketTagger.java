/*
 * A static wrapper that tags a socket's file descriptor for traffic statistics. It needs API 26
 * and passes any IOException on to the caller.
 */
package sockets;

import android.net.TrafficStats;

import java.io.FileDescriptor;
import java.io.IOException;

/** API 26 call: tags a socket so its traffic is accounted to this app. */
public final class SocketTagger {
    public static void tag(FileDescriptor fd) throws IOException {
        TrafficStats.tagFileDescriptor(fd);
    }
}
