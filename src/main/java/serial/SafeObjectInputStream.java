/*
 * Deserializes with an allow-list in resolveClass: only the two list classes, String and String[]
 * resolve. Any other class name makes readObject fail with ClassNotFoundException before that
 * class is loaded.
 */
package serial;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/**
 * Reads a serialized list of strings and nothing else: any other class in the stream is refused.
 */
public class SafeObjectInputStream extends ObjectInputStream {
    public SafeObjectInputStream(InputStream in) throws IOException {
        super(in);
    }

    @Override
    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
        String name = desc.getName();
        // Both ArrayList and the list from Arrays.asList are accepted, since a stream written from
        // either form names that class.
        if (name.equals("java.util.Arrays$ArrayList") || name.equals("java.util.ArrayList")
                || name.equals("java.lang.String") || name.equals("[Ljava.lang.String;")) {
            return super.resolveClass(desc);
        }
        throw new ClassNotFoundException(name);
    }
}
