package io.nekohasekai.libbox;

/** Stand-in for the libbox core: the app that owns a connection, as the platform finds it. */
public final class ConnectionOwner {
    /**
     * Nothing here can be read back; gomobile's binding gives each field a getter too.
     */
    private int userId = -1;
    private String androidPackageName = "";

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public void setAndroidPackageName(String androidPackageName) {
        this.androidPackageName = androidPackageName;
    }
}
