package app.bridge;

/** ABIs the app supports. */
public abstract class SupportedAbis {
    /**
     * Lists only these two 64-bit ABIs.
     */
    public static final java.util.Set<String> SUPPORTED_ABIS = util.IoUtils.setOf(new String[]{"arm64-v8a", "x86_64"});
}
