/*
 * A two-method callback for profile install progress: a diagnostic notice with no arguments, and a
 * numeric result code with its data.
 */
package profile;

/**
 * androidx ProfileInstaller's DiagnosticsCallback as the app uses it: a diagnostic notice (only
 * "profile is compressed" is reported) and a result code with its data.
 */
public interface InstallDiagnostics {
    void onDiagnostic();

    void onResultCode(int code, Object data);
}
