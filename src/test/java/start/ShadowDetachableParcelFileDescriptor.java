/*
 * detachFd records the ParcelFileDescriptor under its descriptor number in a static map, and
 * adoptFd takes it back out, so the two must run in that order for the same number.
 */
package start;

import android.os.ParcelFileDescriptor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

/**
 * The host's part of ParcelFileDescriptor.detachFd and adoptFd, which Robolectric's shadow does not
 * carry: a detached descriptor stays open, held here under its number, until adoptFd hands it to a
 * new owner (whose close closes it).
 */
@Implements(ParcelFileDescriptor.class)
public class ShadowDetachableParcelFileDescriptor extends ShadowParcelFileDescriptor {
    /**
     * The map is static and concurrent, so a number detached on one object or thread can be
     * adopted from any other.
     */
    private static final Map<Integer, ParcelFileDescriptor> detached = new ConcurrentHashMap<>();

    @RealObject
    ParcelFileDescriptor descriptor;

    @Implementation
    protected int detachFd() {
        int fd = getFd();
        // Detaching the same number again replaces the earlier entry.
        detached.put(fd, descriptor);
        return fd;
    }

    @Implementation
    protected static ParcelFileDescriptor adoptFd(int fd) {
        // remove makes adoption one-time: adopting the same number again throws
        // IllegalArgumentException, as does a number never detached. The object returned is the
        // very one that was detached, not a new wrapper.
        ParcelFileDescriptor owner = detached.remove(fd);
        if (owner == null) throw new IllegalArgumentException("not a detached descriptor: " + fd);
        return owner;
    }
}
