package io.nekohasekai.libbox;

/** Stand-in for the libbox core: the paths and settings Libbox.setup takes. */
public final class SetupOptions {
    /**
     * Package-private with no getters, where gomobile's binding makes a public getter per field.
     */
    String basePath;
    String workingPath;
    String tempPath;
    boolean fixAndroidStack;
    long logMaxLines;

    public void setBasePath(String basePath) {
        this.basePath = basePath;
    }

    public void setWorkingPath(String workingPath) {
        this.workingPath = workingPath;
    }

    public void setTempPath(String tempPath) {
        this.tempPath = tempPath;
    }

    public void setFixAndroidStack(boolean fixAndroidStack) {
        this.fixAndroidStack = fixAndroidStack;
    }

    public void setLogMaxLines(long logMaxLines) {
        this.logMaxLines = logMaxLines;
    }
}
