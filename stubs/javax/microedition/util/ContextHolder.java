package javax.microedition.util;

import java.io.InputStream;

/**
 * Stand-in for the class of the same name in the Android J2ME runner, which this MIDlet was
 * built against; MicroEmulator has none. It serves resources from the program's class path.
 */
public class ContextHolder {

    /**
     * The caller passes String.class, which on Java 9 and later cannot see application resources,
     * so the name is resolved through this class's own loader.
     */
    public static InputStream getResourceAsStream(Class unused, String name) {
        return ContextHolder.class.getResourceAsStream(name);
    }
}
