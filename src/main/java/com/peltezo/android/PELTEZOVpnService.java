/*
 * Runs the device VPN as an Android VpnService that is also libbox's platform interface and
 * command-client handler: it brings up a local bridge executable, the libbox core and the TUN
 * device, then tears them down again. Start and stop requests arrive through onStartCommand,
 * onRevoke and libbox callbacks. They become tasks on one shared single-thread executor, and most
 * carry a generation from startGate, so stale work can be abandoned through ensureNotCancelled.
 * Static fields hold process-wide state that other classes read: status, traffic counters,
 * selected outbounds, switch events and the registered service instance. While the core runs,
 * scheduleProbe posts health probes on the main handler, and handleProtocolProbe judges each
 * round, may move an automatic group between its primary and backup outbounds, and schedules the
 * next probe.
 */
package com.peltezo.android;

import vpn.status.VpnStatusHelper;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.StrictMode;
import android.os.SystemClock;
import android.system.OsConstants;
import android.util.Log;

import text.Charsets;
import text.StringUtils;

import tuple.ConnectionEntry;
import lang.Result;

import app.bridge.SessionResolver;
import io.nekohasekai.libbox.CommandClient;
import io.nekohasekai.libbox.CommandClientHandler;
import io.nekohasekai.libbox.CommandClientOptions;
import io.nekohasekai.libbox.CommandServer;
import io.nekohasekai.libbox.CommandServerHandler;
import io.nekohasekai.libbox.ConnectionEvents;
import io.nekohasekai.libbox.ConnectionOwner;
import io.nekohasekai.libbox.InterfaceUpdateListener;
import io.nekohasekai.libbox.Libbox;
import io.nekohasekai.libbox.LocalDNSTransport;
import io.nekohasekai.libbox.LogEntry;
import io.nekohasekai.libbox.LogIterator;
import io.nekohasekai.libbox.NetworkInterfaceIterator;
import io.nekohasekai.libbox.OutboundGroupIterator;
import io.nekohasekai.libbox.PlatformInterface;
import io.nekohasekai.libbox.ServiceStatusMessage;
import io.nekohasekai.libbox.SetupOptions;
import io.nekohasekai.libbox.StatusMessage;
import io.nekohasekai.libbox.StringIterator;
import io.nekohasekai.libbox.SystemProxyStatus;
import io.nekohasekai.libbox.TunOptions;
import io.nekohasekai.libbox.WIFIState;

import util.EmptyMap;
import util.IoUtils;
import util.Logger;

import iterators.EmptyStringIterator;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Regex;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import app.net.ProcessTask;

import probe.ProbeStore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import support.NotificationHelper;
import support.ServiceTask;
import support.StateHolder;

import app.bridge.AutomaticProtocolGroupSnapshot;
import app.bridge.AutomaticProtocolProbeRound;
import app.bridge.ClientLogHandler;
import app.bridge.ConnectionTimeoutTask;
import app.bridge.CoreStartTask;
import app.bridge.CoreTeardownTask;
import app.bridge.ApkLibraryLocator;
import app.bridge.ExitCodeHandler;
import app.bridge.HealthProbeTask;
import app.bridge.HostNormalizer;
import app.bridge.InterfaceState;
import app.bridge.MitmDetectionState;
import app.bridge.NamedThreadFactory;
import app.bridge.OutboundGroupsSnapshot;
import app.bridge.RuntimeRouteEvent;
import app.bridge.RuntimeSelection;
import app.bridge.RuntimeSelectionSnapshot;
import app.bridge.SequenceGuard;
import app.bridge.ProxySettings;
import app.bridge.SupportedAbis;

import tun.TunBuilderHelper;

/**
 * One instance fills all three roles. onCreate registers it in serviceState.service, and stopCore
 * compares against that slot to decide whether it may reset shared static state.
 */
public final class PELTEZOVpnService extends VpnService implements PlatformInterface, CommandServerHandler, CommandClientHandler {

    private static final String ACTION_START = "com.peltezo.android.START";
    private static final String ACTION_STOP = "com.peltezo.android.STOP";
    private static final String EXTRA_CONFIG = "config";
    private static final String EXTRA_LANGUAGE = "language";
    private static final String EXTRA_SCENE = "scene";
    private static final String EXTRA_MODE = "mode";
    private static final String EXTRA_AUTHORIZATION_EXPIRES_AT = "authorization_expires_at";
    private static final String EXTRA_STOP_GENERATION = "user_stop_generation";
    public static final Object prefsLock = new Object();
    public static final StateHolder serviceState = new StateHolder(1);
    /**
     * The one worker thread runs start, stop, teardown and core tasks in submission order, so a
     * stop queued after a start runs only once that start task has returned.
     */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor(new NamedThreadFactory(0));
    public static final SessionResolver sessions = new SessionResolver(10);
    /**
     * stopCore sets this to the interception sequence of the fresh session it installs.
     */
    public static final AtomicLong lastConfigVersion = new AtomicLong(0L);
    public static final AtomicLong sessionCounter = new AtomicLong(0L);
    /**
     * localizedResources reads this value; startVpn stores the requested language here before it
     * builds the starting notification.
     */
    public static final AtomicReference language = new AtomicReference<>("en");
    public static final AtomicReference tunEstablished = new AtomicReference<>(Boolean.FALSE);
    /**
     * writeStatus overwrites these four counters with the values from each libbox status message;
     * nothing is accumulated here.
     */
    public static final AtomicLong uplinkBytes = new AtomicLong(0L);
    public static final AtomicLong downlinkBytes = new AtomicLong(0L);
    public static final AtomicLong uplinkTotal = new AtomicLong(0L);
    public static final AtomicLong downlinkTotal = new AtomicLong(0L);
    public static final AtomicLong lastLinuxRxBytes = new AtomicLong(0L);
    public static final AtomicLong lastLinuxTxBytes = new AtomicLong(0L);
    public static final AtomicLong probeCount = new AtomicLong(0L);
    public static final AtomicLong lastUidRxBytes = new AtomicLong(0L);
    public static final AtomicLong lastUidTxBytes = new AtomicLong(0L);
    public static final AtomicLong lastLinuxSampleNanos = new AtomicLong(0L);
    public static final AtomicLong lastUidSampleNanos = new AtomicLong(0L);
    public static final ArrayDeque pendingLogs = new ArrayDeque();
    public static final Object pendingLogsLock = new Object();
    /**
     * Bounded history of automatic protocol switches. recordSwitch appends to it under
     * switchEventsLock.
     */
    public static final ArrayDeque switchEvents = new ArrayDeque();
    public static final Object switchEventsLock = new Object();
    public static final AtomicLong eventSequence = new AtomicLong(0L);
    public static final AtomicLong lastSequence = new AtomicLong(0L);
    /**
     * values holds the latest map from group to selected outbound, published by writeGroups.
     * handleProtocolProbe reads its PROXY entry and records its own switches through putValue.
     */
    public static final ProxySettings proxySettings;
    public static final ProxySettings stateHolder;
    public static final ProbeStore probeStore = new ProbeStore();
    public static final Regex ansiEscapePattern = new Regex("\\u001B\\[[;?0-9]*[ -/]*[@-~]");
    public CommandServer commandServer;
    public volatile CommandClient commandClient;
    /**
     * openTun detaches the raw descriptor into tunFd, so tunDescriptor no longer owns it. stopCore
     * closes the raw fd through adoptFd and closes tunDescriptor separately, and -1 means no
     * descriptor is held.
     */
    public ParcelFileDescriptor tunDescriptor;
    public Process xrayProcess;
    public Thread xrayLogThread;
    public int tunFd = -1;
    /**
     * Coordinates start generations. startVpn raises the generation under this lock, requestStop
     * and onDestroy call advance, onDestroy also sets cancelled, and each start stage passes its
     * generation to ensureNotCancelled.
     */
    public final SequenceGuard startGate = new SequenceGuard();
    /**
     * Runs the health probe tasks on the main looper; stopCore clears all of its callbacks.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Guards currentSelection, pendingProbe, lastProbeTime, probeScheduled and the probeBackoff
     * updates made in handleProtocolProbe, scheduleProbe and stopCore.
     */
    public final Object probeLock = new Object();
    public final InterfaceState probeBackoff;
    public final Object scheduleToken = new Object();
    public AutomaticProtocolGroupSnapshot currentSelection;
    public AutomaticProtocolProbeRound pendingProbe;
    public long lastProbeTime;
    public boolean probeScheduled;

    static {
        // Both stores start out reset. proxySettings holds no selections, and stateHolder holds
        // the same snapshot that stopCore restores when it owns the service slot.
        ProxySettings proxyStore = new ProxySettings();
        proxyStore.values = EmptyMap.INSTANCE;
        proxySettings = proxyStore;
        ProxySettings selectionStore = new ProxySettings();
        selectionStore.values = new RuntimeSelectionSnapshot(7, null, null);
        stateHolder = selectionStore;
    }
    
    public PELTEZOVpnService() {
        InterfaceState interfaceState = new InterfaceState();
        // The first health probes run 5000 ms apart until handleProtocolProbe raises staleAfterMs.
        interfaceState.staleAfterMs = 5000L;
        this.probeBackoff = interfaceState;
    }
    
    public static void recordSwitch(String from, String to) throws JSONException {
        // Sequence numbers come from eventSequence and only grow, so readers can tell new events
        // apart even after old ones are trimmed. The JSON is built before the lock is taken.
        JSONObject event = new JSONObject().put("sequence", eventSequence.incrementAndGet()).put("from", from).put("to", to);
        synchronized (switchEventsLock) {
            // Trimming after each append keeps the deque at 40 entries at most: the 41st event
            // evicts the oldest.
            switchEvents.addLast(event);
            while (switchEvents.size() > 40) switchEvents.removeFirst();
        }
    }
    
    /**
     * Entry point for a start. It claims a new generation, shows the foreground notification and
     * hands the remaining work to CoreStartTask on the executor.
     */
    public final void startVpn(RuntimeSelection selection, int startId) {
        long generation;
        synchronized (startGate) {
            // Once onDestroy has marked the gate cancelled, no new start is accepted.
            if (startGate.cancelled) return;
            startGate.active = true;
            // Every later stage carries this generation and checks it against the gate through
            // ensureNotCancelled.
            generation = ++startGate.generation;
        }
        // This is set before the notification is built because localizedResources reads it.
        language.set(selection.language);
        Notification notif = buildNotification(localizedResources().getString(R.string.vpn_status_starting));
        // The id 4817 is shared with the stop PendingIntent and with the stopped notification
        // posted in stopCore, so they all refer to the same notification.
        startForeground(4817, notif);
        serviceState.status.set("starting");
        executor.execute(new CoreStartTask(this, generation, selection, startId));
    }
    
    /**
     * An expiry of 0 means the authorization never expires. A past expiry clears the
     * connection-desired flag only if this generation is still current, so a superseded start
     * cannot overwrite a newer decision. The method only logs after that and throws nothing
     * itself.
     */
    public final void checkAuthorization(RuntimeSelection config, long generation) {
        ensureNotCancelled(generation);
        long expiresAt = config.authorizationExpiresAt;
        long now = System.currentTimeMillis();
        if (expiresAt != 0 && expiresAt <= now) {
            synchronized (startGate) {
                if (startGate.isCurrent(generation)) VpnStatusHelper.setConnectionDesired(this, false);
            }
            Logger.info("VPN authorization has expired");
        }
    }

    /**
     * Serves as a cancellation point between start stages; the CancellationException propagates
     * out of the stage that called it.
     */
    public final void ensureNotCancelled(long generation) {
        if (!startGate.isCurrent(generation)) {
            throw new CancellationException("VPN start cancelled");
        }
    }
    
    /**
     * Rejects configs that expose a mixed, http or socks inbound beyond loopback without strong
     * credentials. A config with no inbounds array passes, and inbounds of any other type are not
     * checked.
     */
    public static void validateInbounds(String configJson) throws JSONException {
        JSONArray inbounds = new JSONObject(configJson).optJSONArray("inbounds");
        if (inbounds == null) return;
        int length = inbounds.length();
        int i = 0;
        while (true) {
            if (i >= length) return;
            JSONObject inbound = inbounds.getJSONObject(i);
            String type = inbound.optString("type");
            if (IoUtils.setOf(new String[]{"mixed", "http", "socks"}).contains(type)) {
                // optString returns an empty string when listen is missing, which matches neither
                // loopback address, so such an inbound also needs users.
                String listen = inbound.optString("listen");
                // Proxy inbounds reachable from outside the device need credentials
                if (!Intrinsics.areEqual(listen, "127.0.0.1") && !Intrinsics.areEqual(listen, "::1")) {
                    JSONArray users = inbound.optJSONArray("users");
                    if (users == null || users.length() <= 0) {
                        throw new IllegalStateException("LAN sharing requires authenticated credentials; open the app to refresh the configuration");
                    }
                    int userCount = users.length();
                    for (int userIndex = 0; userIndex < userCount; userIndex++) {
                        JSONObject user = users.getJSONObject(userIndex);
                        String username = user.optString("username");
                        // Each user needs a non-blank username and a password of at least 32
                        // characters; a single bad user fails the whole config.
                        if (StringUtils.isBlank(username) || user.optString("password").length() < 32) {
                            throw new IllegalStateException("LAN sharing credentials are unavailable");
                        }
                    }
                }
            }
            i++;
        }
    }
    
    public final void startXray(String configJson, MitmDetectionState generation, long token) throws IOException, InterruptedException, JSONException {
        killXrayProcess();
        String listen = "127.0.0.1";
        int port = new JSONObject(configJson).getJSONArray("inbounds").getJSONObject(0).getInt("port");
        String[] abis = Build.SUPPORTED_ABIS;
        // Only the device's primary ABI is checked. An empty ABI list yields an empty string,
        // which fails the check.
        String abi = abis.length == 0 ? null : abis[0];
        if (abi == null) abi = "";
        if (!SupportedAbis.SUPPORTED_ABIS.contains(abi))
            throw new IllegalStateException(("PELTEZOService Xray bridge does not support current ABI: " + abi).toString());
        File executable = new File(getApplicationInfo().nativeLibraryDir, "libdwzvpn_xray.so");
        if (!executable.exists())
            throw new IllegalStateException(("PELTEZOService Xray bridge binary is missing: " + executable.getAbsolutePath()).toString());
        File config = new File(getFilesDir(), "peltezo-xray.json");
        {
            // The config file is overwritten on each start. If the write fails, the stream is
            // closed and the error is rethrown.
            FileOutputStream stream = new FileOutputStream(config);
            Charset co = Charsets.DEFAULT;
			try {
                IoUtils.writeText(stream, configJson, co);
            } catch (Throwable th) {
                IoUtils.closeFinally(stream, th);
                throw th;
            }
            stream.close();
        }
        // Stderr is merged into stdout so that the single log thread reads both streams.
        ProcessBuilder builder = new ProcessBuilder(executable.getAbsolutePath(), "run", "-c", config.getAbsolutePath()).directory(getFilesDir()).redirectErrorStream(true);
        builder.environment().put("HOME", getFilesDir().getAbsolutePath());
        Process process = builder.start();
        xrayProcess = process;
        // Both threads are daemons, so neither keeps the process from exiting. The monitor thread
        // receives this service, the process, the session and the token through ExitCodeHandler.
        Thread logThread = new Thread(new ProcessTask(2, process, generation));
        logThread.setName("PELTEZOXrayLog");
        logThread.setDaemon(true);
        xrayLogThread = logThread;
        logThread.start();
        Thread monitorThread = new Thread(new ProcessTask(7, process, new ExitCodeHandler(this, process, generation, token)));
        monitorThread.setName("PELTEZOXrayMonitor");
        monitorThread.setDaemon(true);
        monitorThread.start();
        // Each attempt connects with a 200 ms timeout and sleeps 100 ms after a failure. A port
        // whose connects time out therefore gets about 16 attempts in the 5000 ms window, while
        // refused connections retry more often.
        long deadline = SystemClock.elapsedRealtime() + 5000L;
        Throwable lastError = null;
        StrictMode.ThreadPolicy previousPolicy = StrictMode.getThreadPolicy();
        // The readiness probe opens a local socket, which may run on the main thread
        StrictMode.ThreadPolicy permissivePolicy = new StrictMode.ThreadPolicy.Builder(previousPolicy).permitNetwork().build();
        StrictMode.setThreadPolicy(permissivePolicy);
		try {
            while (SystemClock.elapsedRealtime() < deadline) {
                // Cancellation and an exited process sit outside the inner catch. They abort at
                // once instead of waiting out the deadline, and they reach the outer handler,
                // which restores the thread policy.
                ensureNotCancelled(token);
                if (!process.isAlive())
                    throw new IllegalStateException(("PELTEZOService Xray bridge exited before listening on 127.0.0.1:" + port).toString());
                try {
                    Socket socket = new Socket();
					try {
                        socket.connect(new InetSocketAddress(listen, port), 200);
                    } catch (Throwable th) {
                        IoUtils.closeFinally(socket, th);
                        throw th;
                    }
                    socket.close();
                    // On success the caller's thread policy is restored before returning.
                    StrictMode.setThreadPolicy(previousPolicy);
                    return;
                } catch (Throwable th) {
                    lastError = th;
                    Thread.sleep(100L);
                }
            }
        } catch (Throwable th) {
            StrictMode.setThreadPolicy(previousPolicy);
            throw th;
        }
		StrictMode.setThreadPolicy(previousPolicy);
        // The exception carries the last connect error's message, or timeout when there was no
        // error or it had no message.
        String message = lastError != null ? lastError.getMessage() : null;
        if (message == null) {
            message = "timeout";
        }
        throw new IllegalStateException(("PELTEZOService Xray bridge did not listen on 127.0.0.1:" + port + ": " + message).toString());
    }
    
    /**
     * Judges one finished probe round and may switch the automatic group's outbound. It schedules
     * the next probe only while the session is still active.
     */
    public final void handleProtocolProbe(AutomaticProtocolProbeRound round, MitmDetectionState session, CommandClient client) {
        AutomaticProtocolGroupSnapshot selection;
        String switched;
        InterfaceState backoff = probeBackoff;
        synchronized (probeLock) {
            // Only the round still recorded as pending is handled. Clearing it lets scheduleProbe
            // post again, and lastProbeTime becomes the base for the next delay.
            if (!Intrinsics.areEqual(pendingProbe, round)) return;
            pendingProbe = null;
            selection = this.currentSelection;
            lastProbeTime = SystemClock.elapsedRealtime();
        }
        boolean active = false;
        // A round is active only if the session and command client are unchanged, the core is
        // running and PROXY's selected outbound is this round's group. Otherwise the results are
        // dropped and nothing reschedules the probe, which ends the loop.
        if (sessions.isCurrent(session) && commandClient == client && serviceState.currentState().equals("running") && Intrinsics.areEqual(((Map) proxySettings.values).get("PROXY"), round.group)) {
            active = true;
        }
        if (active && selection != null) {
                AutomaticProtocolGroupSnapshot s = selection;
                long now = SystemClock.elapsedRealtime();
                Map probes = s.probes;
                String current = s.selected;
                // If the snapshot's group, primary or backup has changed since the round was
                // created, its results are ignored and no switch happens.
                boolean hasCurrentSnapshot = round.group.equals(s.group) && round.primary.equals(s.primary) && round.backup.equals(s.backup);
                if (hasCurrentSnapshot) {
                    backoff.update(s, now);
                    boolean primaryUsable = VpnStatusHelper.hasFreshProbeResult(round.primary, round.baseline, probes);
                    boolean backupUsable = VpnStatusHelper.hasFreshProbeResult(round.backup, round.baseline, probes);
                    // firstCount counts consecutive rounds with a usable primary, capped at 3; one
                    // unusable round resets it to 0.
                    backoff.firstCount = primaryUsable ? Math.min(backoff.firstCount + 1, 3) : 0;
                    // A current selection that is neither the primary nor the backup counts as
                    // unusable.
                    boolean currentUsable = Intrinsics.areEqual(current, round.primary) ? primaryUsable : (Intrinsics.areEqual(current, round.backup) ? backupUsable : false);
                    boolean backupWouldSwitch = Intrinsics.areEqual(current, round.backup) && primaryUsable;
                    // secondCount counts consecutive rounds that stay healthy without a pending
                    // return, capped at 6. Sitting on the backup while the primary is usable
                    // resets it, so the interval stays at 5000 ms until the group returns to the
                    // primary.
                    backoff.secondCount = currentUsable && !backupWouldSwitch ? Math.min(backoff.secondCount + 1, 6) : 0;
                    // Probe less often while the selection stays healthy
                    backoff.staleAfterMs = backoff.secondCount >= 6 ? 30000L : backoff.secondCount >= 3 ? 15000L : 5000L;
                    // A failing selection falls over to the primary, then the backup; a healthy backup
                    // returns to the primary only after it has been usable for a while
                    if (!currentUsable && primaryUsable) {
                        switched = round.primary;
                    } else if (!currentUsable && backupUsable) {
                        switched = round.backup;
                    } else if (backupWouldSwitch && backoff.firstCount >= 3 && now - backoff.timestamp >= 30000L) {
                        switched = round.primary;
                    } else {
                        // When neither branch applies and the current selection is unusable, the
                        // target is null and no switch is attempted.
                        switched = currentUsable ? current : null;
                    }
                } else {
                    switched = null;
                }
                Map map = s.probes;
                String out = switched != null ? switched : "";
                Log.i("PELTEZOVpnService", "automatic protocol probe: selected=" + s.selected + ", primary=" + map.get(round.primary) + ", backup=" + map.get(round.backup) + ", target=" + out);
                // A switch selects the outbound in the core, records it in proxySettings and in a
                // new snapshot, drops the connections opened through the old outbound and logs an
                // event. If selectOutbound throws, the rest is skipped and only a warning is
                // logged.
                if (switched != null && !switched.equals(s.selected)) {
                    try {
                        client.selectOutbound(round.group, switched);
                        proxySettings.putValue(round.group, switched);
                        AutomaticProtocolGroupSnapshot updated = new AutomaticProtocolGroupSnapshot(s.group, switched, s.primary, s.backup, s.probes);
                        synchronized (probeLock) {
                            currentSelection = updated;
                            probeBackoff.update(updated, SystemClock.elapsedRealtime());
                        }
                        Object result;
						try {
                            // A failure to close connections is only logged; the switch is still
                            // recorded.
                            client.closeConnections();
                            Unit unit = Unit.INSTANCE;
                            result = unit;
                        } catch (Throwable t) {  
                            result = new Result.Failure(t);
                        }
                        Throwable t = Result.exceptionOrNull(result);
                        if (t != null) {
                            Log.w("PELTEZOVpnService", "failed to close stale protocol connections", t);
                        }
                        recordSwitch(s.selected, switched);
                        Log.i("PELTEZOVpnService", "automatic protocol switched from " + s.selected + " to " + switched);
                    } catch (Throwable t) {
                        Log.w("PELTEZOVpnService", "automatic protocol switch failed", t);
                    }
                }
        }
        // Only an active round reschedules. An inactive round ends the probe loop until something
        // else calls scheduleProbe.
        if (active) scheduleProbe(session);
    }
    
    /**
     * Posts the next health probe on the main thread. Nothing is posted while a probe is already
     * scheduled or a round is still pending.
     */
    public final void scheduleProbe(MitmDetectionState session) {
        long delay;
        synchronized (probeLock) {
            if (probeScheduled || pendingProbe != null) return;
            long staleAfter = probeBackoff.staleAfterMs;
            // The delay is whatever remains of staleAfterMs since the last probe, floored at 0,
            // and it is 0 when no probe has run yet. Example: staleAfterMs 15000 and a probe 4000
            // ms ago give an 11000 ms delay.
            delay = Math.max(staleAfter - (lastProbeTime == 0 ? staleAfter : SystemClock.elapsedRealtime() - lastProbeTime), 0);
            probeScheduled = true;
        }
        // scheduleToken is attached as the post's token; stopCore removes all callbacks regardless
        // of token.
        mainHandler.postAtTime(new HealthProbeTask(this, session, 0), scheduleToken, SystemClock.uptimeMillis() + delay);
    }
    
    /**
     * Creates PELTEZOService folders under the files and cache directories, uses the first as the
     * base and working path and the second as the temp path, then initialises libbox.
     */
    public final void setupLibbox() {
        File base = new File(getFilesDir(), "PELTEZOService");
        base.mkdirs();
        File cache = new File(getCacheDir(), "PELTEZOService");
        cache.mkdirs();
        SetupOptions setupOptions = new SetupOptions();
        setupOptions.setBasePath(base.getAbsolutePath());
        setupOptions.setWorkingPath(base.getAbsolutePath());
        setupOptions.setTempPath(cache.getAbsolutePath());
        setupOptions.setFixAndroidStack(true);
        // The log buffer is limited to 300 lines.
        setupOptions.setLogMaxLines(300L);
        Libbox.setup(setupOptions);
    }
    
    /**
     * Tries three times, 100 ms apart, to connect a command client whose ClientLogHandler carries
     * this session and token. The connected client is published through the volatile
     * commandClient, which handleProtocolProbe and stopCore read. After three failures the last
     * error becomes the exception's cause.
     */
    public final void connectCommandClient(MitmDetectionState generation, long token) {
        Throwable lastError = null;
        for (int attempt = 0; attempt < 3; attempt++) {
            CommandClient client = null;
            try {
                CommandClientOptions options = new CommandClientOptions();
                options.addCommand(1);
                options.addCommand(0);
                options.addCommand(2);
                options.addCommand(4);
                options.setStatusInterval(1000000000L);
                client = Libbox.newCommandClient(new ClientLogHandler(token, this, generation), options);
                client.connect();
                commandClient = client;
                return;
            } catch (Throwable error) {
                lastError = error;
                if (client != null) {
                    // A client that was created but failed to connect is disconnected before the
                    // next attempt.
                    try { client.disconnect(); } catch (Throwable ignored) {}
                }
                // There is no sleep after the final attempt.
                if (attempt < 2) SystemClock.sleep(100L);
            }
        }
        throw new IllegalStateException("PELTEZOService command client failed to connect", lastError);
    }
    
    /**
     * Reduces the stored language to its base code and maps it to a locale. For example, " pt_BR "
     * trims to pt_br, becomes pt-br, then pt, which gives pt-BR; zh-TW gives simplified Chinese;
     * unknown codes fall back to English. Each call creates a new configuration context.
     */
    public final Resources localizedResources() {
        Configuration configuration = new Configuration(getResources().getConfiguration());
        String lang = StringUtils.trim((String) language.get()).toString().toLowerCase(Locale.ROOT).replace('_', '-');
        int dash = StringUtils.indexOfChar(lang, '-');
        if (dash != -1) lang = lang.substring(0, dash);
        Locale locale = switch (lang) {
            case "zh" -> Locale.SIMPLIFIED_CHINESE;
            case "es" -> Locale.forLanguageTag("es-ES");
            case "id" -> Locale.forLanguageTag("id-ID");
            case "pt" -> Locale.forLanguageTag("pt-BR");
            default -> Locale.ENGLISH;
        };
        configuration.setLocale(locale);
        return createConfigurationContext(configuration).getResources();
    }
    
    /**
     * Builds the ongoing notification with the given status text. Tapping it opens the app's
     * launch activity, and its Disconnect action sends ACTION_STOP back to this service.
     */
    public final Notification buildNotification(String status) {
        // Channels exist only from API 26 onward. The channel is created before each build, and
        // creating an existing channel again does not duplicate it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            NotificationHelper.init();
            notificationManager.createNotificationChannel(NotificationHelper.channel());
        }
        // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later;
        // FLAG_UPDATE_CURRENT updates an existing matching intent.
        PendingIntent launchIntent = PendingIntent.getActivity(
                this,
                0,
                getPackageManager().getLaunchIntentForPackage(getPackageName()),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent stopIntent = PendingIntent.getService(
                this,
                4817,
                new Intent(this, PELTEZOVpnService.class).setAction(ACTION_STOP),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        String stopLabel = localizedResources().getString(R.string.vpn_action_disconnect);
        Notification.Action stopAction = new Notification.Action.Builder(
                android.R.drawable.ic_menu_close_clear_cancel,
                stopLabel,
                stopIntent).build();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return NotificationHelper.builder(this)
                    .setContentTitle(localizedResources().getString(R.string.app_name))
                    .setContentText(status)
                    .setSmallIcon(android.R.drawable.stat_sys_upload_done)
                    .setContentIntent(launchIntent)
                    .addAction(stopAction)
                    .setOngoing(true)
                    .build();
        }
        // Before API 26 the builder takes no channel.
        return new Notification.Builder(this)
                .setContentTitle(localizedResources().getString(R.string.app_name))
                .setContentText(status)
                .setSmallIcon(android.R.drawable.stat_sys_upload_done)
                .setContentIntent(launchIntent)
                .addAction(stopAction)
                .setOngoing(true)
                .build();
    }
    
    /**
     * Advances the start generation and queues ConnectionTimeoutTask on the executor. With a
     * source generation, the stop goes ahead only if that generation is still current; the check
     * and the advance happen together under the startGate lock, so a stop from an older start is
     * dropped.
     */
    public static void requestStop(PELTEZOVpnService service, boolean userRequested, Long sourceGeneration, int flags) {
        Long g;
        long generation;
        // Flag bit 4 drops the source generation
        if ((flags & 4) != 0) sourceGeneration = null;
        // Every caller in this class passes 6, which includes bit 4, so those stops never depend
        // on a generation.
        if (sourceGeneration == null) {
            generation = service.startGate.advance();
        } else {
            g = sourceGeneration;
			synchronized (service.startGate) {
                g = service.startGate.isCurrent(g) ? Long.valueOf(service.startGate.advance()) : null;
            }
            if (g == null) return;
            generation = g.longValue();
        }
        // A user stop raises the stored user stop generation and clears connection_desired, so
        // onStartCommand refuses start intents that carry the older generation. prefsLock keeps
        // the read and increment together among callers that use it.
        if (userRequested) {
            synchronized (prefsLock) {
                VpnStatusHelper.getPreferences(service).edit().putLong(EXTRA_STOP_GENERATION, VpnStatusHelper.getUserStopGeneration(service) + 1).putBoolean("connection_desired", false).apply();
            }
        }
        executor.execute(new ConnectionTimeoutTask(service, generation));
    }

    // Flag bits 1 and 2 reset the matching argument to false
    public static void stopCoreWithDefaults(PELTEZOVpnService service, boolean userRequested, boolean restart, int flags) {
        service.stopCore((flags & 1) != 0 ? false : userRequested, (flags & 2) != 0 ? false : restart);
    }
    
    /**
     * Tears the core down in a fixed order: status and session, command client, probe state,
     * command server, bridge process, then the TUN descriptors. Shared static state is reset only
     * when this instance owns the service slot or no instance does, so a stale instance cannot
     * overwrite a newer one's status.
     */
    public final void stopCore(boolean userRequested, boolean restart) {
        Log.i("PELTEZOVpnService", "stopping core");
        PELTEZOVpnService exclusiveOwner = (PELTEZOVpnService) serviceState.service.get();
        boolean owned = exclusiveOwner == null || exclusiveOwner == this;
        boolean statusUpdated = false;
        if (owned) {
            AtomicReference statusRef = serviceState.status;
            if (restart) {
                statusRef.set("starting");
                statusUpdated = true;
            } else if (!userRequested || !Intrinsics.areEqual(statusRef.get(), "error")) {
                statusRef.set("stopped");
                statusUpdated = true;
            }
        }
        if (statusUpdated) {
            // Installing a fresh session changes what handleProtocolProbe's sessions.isCurrent
            // check compares against.
            MitmDetectionState replaced = new MitmDetectionState();
            sessions.current.set(replaced);
            lastConfigVersion.set(replaced.state.get().record.interceptionSequence);
        }
		try {
            CommandClient client = commandClient;
            if (client != null) {
                client.disconnect();
            }
        } catch (Throwable ignored) {}
        try {
            CommandClient client = commandClient;
            if (client != null) {
                client.clearLogs();
            }
        } catch (Throwable ignored) {}
		commandClient = null;
        if (owned) stateHolder.values = new RuntimeSelectionSnapshot(7, null, null);
        // Passing null removes every pending callback on the main handler, including queued health
        // probes, before the probe state is cleared.
        mainHandler.removeCallbacksAndMessages(null);
        synchronized (probeLock) {
            currentSelection = null;
            pendingProbe = null;
            lastProbeTime = 0L;
            probeScheduled = false;
            probeBackoff.reset();
        }
        if (owned) VpnStatusHelper.resetTrafficCounters();
        try {
            CommandServer server = commandServer;
            if (server != null) {
                server.closeService();
            }
        } catch (Throwable ignored) {}
        try {
            CommandServer server = commandServer;
            if (server != null) {
                server.close();
            }
        } catch (Throwable ignored) {}
        commandServer = null;
        killXrayProcess();
        // The raw descriptor detached in openTun is owned here. adoptFd wraps it again only to
        // close it, and tunFd is reset first so a second stop doesn't close it again.
        int descriptor = tunFd;
        tunFd = -1;
        if (descriptor >= 0) {
            try {
                ParcelFileDescriptor.adoptFd(descriptor).close();
            } catch (Throwable ignored) {}
        }
        try {
            ParcelFileDescriptor parcelFileDescriptor = tunDescriptor;
            if (parcelFileDescriptor != null) {
                parcelFileDescriptor.close();
            }
        } catch (Throwable ignored) {}
        tunDescriptor = null;
        if (owned) tunEstablished.set(Boolean.FALSE);
        // Restarts, and stops that left the status unchanged, keep the current notification.
        if (!statusUpdated || restart) return;
        Notification notif = buildNotification(localizedResources().getString(R.string.vpn_status_stopped));
        getSystemService(NotificationManager.class).notify(4817, notif);
    }
    
    /**
     * The fields are cleared before anything is killed, so a repeated call finds nothing to do.
     * destroy is tried first, and forceKill follows if the process hasn't terminated or destroy
     * threw.
     */
    public final void killXrayProcess() {
        Process process = xrayProcess;
        Thread logThread = xrayLogThread;
        xrayProcess = null;
        xrayLogThread = null;
        if (process != null) {
			try {
                process.destroy();
                if (!NotificationHelper.isTerminated(process)) {
                    NotificationHelper.forceKill(process);
                }
            } catch (Throwable th) {
                try {
                    NotificationHelper.forceKill(process);
                } catch (Throwable ignored) {}
            }
        }
        // Joining the calling thread would only wait out the timeout, so the log thread is never
        // joined from itself; otherwise it gets up to 1200 ms to finish.
        if (logThread == null || logThread == Thread.currentThread()) return;
		try {
            logThread.join(1200L);
        } catch (Throwable ignored) {}
    }
    
    @Override
    public final void onCreate() {
        super.onCreate();
        // Registers this instance as the owner of shared state; stopCore and onDestroy compare
        // against it.
        serviceState.service.set(this);
    }
    
    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (action != null) {
            switch (action) {
                // This is VpnService.SERVICE_INTERFACE, used when the system starts the service
                // itself. It breaks out to the restart path below, the same path a null intent
                // takes.
                case "android.net.VpnService":
                    break;
                case ACTION_START:
                    Log.i("PELTEZOVpnService", "received start action");
                    String config = intent.getStringExtra(EXTRA_CONFIG);
                    if (config == null) config = "";
                    String extraLanguage = intent.getStringExtra(EXTRA_LANGUAGE);
                    if (extraLanguage == null) extraLanguage = "";
                    String extraMode = intent.getStringExtra(EXTRA_MODE);
                    if (extraMode == null) extraMode = "";
                    if (StringUtils.isBlank(extraMode)) extraMode = "Rule";
                    String extraScene = intent.getStringExtra(EXTRA_SCENE);
                    if (extraScene == null) extraScene = "";
                    if (StringUtils.isBlank(extraScene)) extraScene = "automatic";
                    long authExpires = intent.getLongExtra(EXTRA_AUTHORIZATION_EXPIRES_AT, 0L);
                    long stopGeneration = intent.getLongExtra(EXTRA_STOP_GENERATION, -1L);
                    // Starts only if a connection is wanted (connection_desired, defaulting to
                    // auto_start) and the intent's stop generation is absent (-1) or matches the
                    // stored one. Example: an intent built at generation 4 is refused after the
                    // user has stopped once more and the stored value is 5.
                    if (VpnStatusHelper.getPreferences(this).getBoolean("connection_desired", VpnStatusHelper.getPreferences(this).getBoolean("auto_start", false)) && (stopGeneration < 0 || stopGeneration == VpnStatusHelper.getUserStopGeneration(this))) {
                        startVpn(new RuntimeSelection(config, extraLanguage, extraMode, extraScene, authExpires), startId);
                        return 1;
                    }
                    stopSelf(startId);
                    return 2;
                case ACTION_STOP:
                    Log.i("PELTEZOVpnService", "received stop action");
                    requestStop(this, true, null, 6);
                    return 2;
                default:
                    return 2;
            }
        }
        // A restart request is ignored while a start or a running core still holds a generation.
        if (IoUtils.setOf(new String[]{"starting", "running"}).contains(serviceState.currentState()) && startGate.current() != null) return 1;
        // Otherwise the last saved config is reused if canAutoStart allows it.
        RuntimeSelection last = VpnStatusHelper.loadLastConfig(this);
        if (!VpnStatusHelper.canAutoStart(this, last)) {
            stopSelf(startId);
            return 2;
        }
        startVpn(last, startId);
        return 1;
    }
    
    @Override
    public final void onRevoke() {
        // Revocation is handled as a user stop, which clears connection_desired.
        requestStop(this, true, null, 6);
    }
    
    @Override
    public final void onDestroy() {
        AtomicReference owner = serviceState.service;
        while (true) {
            // The loop ends either when the slot is cleared or when another instance already holds
            // it.
            if (owner.compareAndSet(this, null)) {
                break;
            }
            if (owner.get() != this) {
                break;
            }
        }
        synchronized (startGate) {
            startGate.cancelled = true;
            startGate.advance();
        }
        executor.execute(new CoreTeardownTask(4, this));
        super.onDestroy();
    }
    
    @Override
    public final int openTun(TunOptions options) {
        TunOptions tunOptions = options;
        VpnService.Builder builder = new VpnService.Builder().setSession("PELTEZOService").setMtu((1280 > tunOptions.getMTU() || tunOptions.getMTU() >= 1501) ? 1500 : tunOptions.getMTU()).addAddress("172.19.0.1", 30).addDnsServer("172.19.0.2");
        try {
            // Excluding this package keeps the app's own sockets out of the tunnel, including
            // those of the bridge process it spawns under the same uid.
            builder.addDisallowedApplication(getPackageName());
        } catch (Throwable it) {
            Log.w("PELTEZOVpnService", "failed to exclude own package from VPN", it);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            TunBuilderHelper.configure(builder);
        }
        try {
            builder.allowFamily(OsConstants.AF_INET);
        } catch (Throwable th) {
        }
        try {
            // Both branches cover all of IPv4: auto route adds the default route, otherwise the
            // two /1 halves are added. If adding a route fails, the default route is added
            // instead.
            if (tunOptions.getAutoRoute()) {
                builder.addRoute("0.0.0.0", 0);
            } else {
                builder.addRoute("0.0.0.0", 1);
                builder.addRoute("128.0.0.0", 1);
            }
        } catch (Throwable ignored) {
            builder.addRoute("0.0.0.0", 0);
        }
        // establish returns null when the app is not prepared for VPN or its permission has been
        // revoked.
        ParcelFileDescriptor establish = builder.establish();
        if (establish != null) {
            tunDescriptor = establish;
            // detachFd hands the raw descriptor to libbox; tunDescriptor no longer owns it, and
            // stopCore closes it through tunFd.
            tunFd = establish.detachFd();
            tunEstablished.set(Boolean.TRUE);
            return tunFd;
        }
        Logger.info("Android refused to establish VPN interface");
        return 0;
    }
    
    @Override
    public final boolean usePlatformAutoDetectInterfaceControl() {
        return true;
    }
    
    @Override
    public final void autoDetectInterfaceControl(int fd) {
        // protect sends this socket's traffic outside the tunnel; if that fails, the session is
        // stopped.
        if (!protect(fd)) VpnStatusHelper.stopSession("VPN socket protect failed");
    }
    
    @Override
    public final ConnectionOwner findConnectionOwner(int protocol, String address, int port, String peerAddress, int peerPort) {
        ConnectionOwner owner = new ConnectionOwner();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                String sourceAddress;
                String destinationAddress;
                if (address != null) {
                    sourceAddress = StringUtils.trim(address).toString();
                } else {
                    sourceAddress = null;
                }
                if (sourceAddress == null) {
                    sourceAddress = "";
                }
                InetAddress sourceHost = InetAddress.getByName(StringUtils.isBlank(sourceAddress) ? "0.0.0.0" : sourceAddress);
                if (port < 0) {
                    port = 0;
                }
                int sourcePort = port;
                InetSocketAddress source = new InetSocketAddress(sourceHost, sourcePort);
                if (peerAddress != null) {
                    destinationAddress = StringUtils.trim(peerAddress).toString();
                } else {
                    destinationAddress = null;
                }
                if (destinationAddress == null) {
                    destinationAddress = "";
                }
                InetAddress destinationHost = InetAddress.getByName(StringUtils.isBlank(destinationAddress) ? "0.0.0.0" : destinationAddress);
                if (peerPort < 0) {
                    peerPort = 0;
                }
                int destinationPort = peerPort;
                InetSocketAddress destination = new InetSocketAddress(destinationHost, destinationPort);
                ConnectivityManager connectivityManager = getSystemService(ConnectivityManager.class);
                int uid = -1;
                if (connectivityManager != null) {
                    uid = connectivityManager.getConnectionOwnerUid(protocol, source, destination);
                }
                int userId = uid;
                if (userId >= 0) {
                    owner.setUserId(userId);
                    String[] packageNames = getPackageManager().getPackagesForUid(userId);
                    String packageName = packageNames == null || packageNames.length == 0 ? null : packageNames[0];
                    if (packageName == null) {
                        packageName = "";
                    }
                    owner.setAndroidPackageName(packageName);
                }
            } catch (Throwable it) {
                Log.d("PELTEZOVpnService", "connection owner lookup unavailable", it);
            }
        }
        return owner;
    }
    
    @Override
    public final boolean underNetworkExtension() {
        return false;
    }
    
    @Override
    public final boolean includeAllNetworks() {
        return false;
    }
    
    @Override
    public final void clearDNSCache() {}
    
    @Override
    public final LocalDNSTransport localDNSTransport() {
        return null;
    }
    
    @Override
    public final WIFIState readWIFIState() {
        WIFIState state = Libbox.newWIFIState("", "");
        return state;
    }
    
    @Override
    public final StringIterator systemCertificates() {
        return new EmptyStringIterator(0, 0);
    }
    
    @Override
    public final NetworkInterfaceIterator getInterfaces() {
        return new ApkLibraryLocator();
    }
    
    @Override
    public final boolean useProcFS() {
        return true;
    }
    
    @Override
    public final SystemProxyStatus getSystemProxyStatus() {
        SystemProxyStatus status = new SystemProxyStatus();
        status.setAvailable(false);
        status.setEnabled(false);
        return status;
    }
    
    @Override
    public final void setSystemProxyEnabled(boolean cond) {}
    
    @Override
    public final void serviceStop() {
        // A stop initiated by the core is not counted as a user stop, so connection_desired and
        // the stored stop generation stay as they are.
        requestStop(this, false, null, 6);
    }
    
    @Override
    public final void serviceReload() {}
    
    @Override
    public final void setDefaultLogLevel(int cond) {}
    
    @Override
    public final void writeDebugMessage(String message) {
        // Any non-blank debug message from libbox ends the session.
        if (message != null && !StringUtils.isBlank(message)) VpnStatusHelper.stopSession(message);
    }
    
    @Override
    public final void connected() {}
    
    @Override
    public final void disconnected(String cause) {
        // A non-blank disconnect cause ends the session; a null or blank cause is ignored.
        if (cause != null && !StringUtils.isBlank(cause)) VpnStatusHelper.stopSession(cause);
    }
    
    @Override
    public final void clearLogs() {}
    
    @Override
    public final void writeLogs(LogIterator messageIterator) {
        if (messageIterator == null) return;
        while (messageIterator.hasNext()) {
            LogEntry entry = messageIterator.next();
            String message = entry.getMessage();
            if (message == null) continue;
            String cleanMessage = VpnStatusHelper.stripPattern(message);
            if (StringUtils.isBlank(cleanMessage)) continue;
            Log.i("PELTEZOVpnService", "core[" + entry.getLevel() + "]: " + cleanMessage);
            if (entry.getLevel() <= 2) {
                RuntimeRouteEvent event = HostNormalizer.parseRouteEvent(cleanMessage);
                if (event != null) {
                    VpnStatusHelper.recordConnectionEvent(RuntimeRouteEvent.withFailure(event, cleanMessage), "");
                }
            }
            if (entry.getLevel() <= 2 || StringUtils.containsText(cleanMessage, "reality", true) || StringUtils.containsText(cleanMessage, "reset", true)) {
                VpnStatusHelper.stopSession(cleanMessage);
            }
        }
    }
    
    @Override
    public final void writeStatus(StatusMessage message) {
        if (message == null) return;
        uplinkBytes.set(message.getUplink());
        downlinkBytes.set(message.getDownlink());
        uplinkTotal.set(message.getUplinkTotal());
        downlinkTotal.set(message.getDownlinkTotal());
    }
    
    @Override
    public final void writeGroups(OutboundGroupIterator message) {
        OutboundGroupsSnapshot snapshot = VpnStatusHelper.parseOutboundGroups(message);
        if (snapshot == null) return;
        Map selected = snapshot.selected;
        int size = selected.size();
        Map map;
        if (size == 0) {
            map = EmptyMap.INSTANCE;
        } else if (size == 1) {
            Map.Entry entry = (Map.Entry) selected.entrySet().iterator().next();
            map = Collections.singletonMap(entry.getKey(), entry.getValue());
        } else {
            map = new LinkedHashMap<>(selected);
        }
        proxySettings.values = map;
    }
    
    @Override
    public final void initializeClashMode(StringIterator modeList, String currentMode) {}
    
    @Override
    public final void updateClashMode(String newMode) {}
    
    @Override
    public final void writeConnectionEvents(ConnectionEvents events) {
        // Each pair from collectConnectionEvents is recorded as a route event together with its
        // second element as text.
        for (ConnectionEntry entry : (List<ConnectionEntry>) VpnStatusHelper.collectConnectionEvents(events)) {
            RuntimeRouteEvent item = (RuntimeRouteEvent) entry.first;
            String evt = (String) entry.second;
            VpnStatusHelper.recordConnectionEvent(item, evt);
        }
    }
    
    @Override
    public final void writeServiceStatus(ServiceStatusMessage status) {}
    
    @Override
    public final void startDefaultInterfaceMonitor(InterfaceUpdateListener listener) {}
    
    @Override
    public final void closeDefaultInterfaceMonitor(InterfaceUpdateListener listener) {}
    
    @Override
    public final void sendNotification(io.nekohasekai.libbox.Notification notification) {}
    
    /**
     * Queues a ServiceTask behind whatever is already waiting on the shared executor.
     */
    public static final void startCoreAsync(PELTEZOVpnService service, long generation, MitmDetectionState session, Function0 callback) {
        executor.execute(new ServiceTask(service, session, generation, callback, 2));
    }
    
}
