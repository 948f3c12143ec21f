/*
 * Static helpers start the VPN service, persist the last config, mode, scene and language in
 * preferences, and build a status map from traffic samples, shared atomic counters, the current
 * error record and selection snapshots. Outbound groups and connection events from the core's
 * iterators become snapshots and route events; recorded events sit in a bounded deque that the
 * status map serializes. The instance side dispatches on an integer variant fixed at construction:
 * profile-install logging, method-call replies, Base64 object-stream coding of string lists,
 * crypto factory lookup and preference summaries. Shared state lives in static fields of the
 * service class, guarded by its prefsLock, pendingLogsLock, switchEventsLock and probeLock
 * monitors and by the probe store's own monitor.
 */
package vpn.status;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.net.TrafficStats;
import android.net.VpnService;
import android.os.Build;
import android.os.UserManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;

import app.bridge.AutomaticProtocolGroupSnapshot;
import app.bridge.CallbackTask;
import app.bridge.HostNormalizer;
import app.bridge.MitmDetectionState;
import app.bridge.OutboundGroupsSnapshot;
import app.bridge.ProtocolProbeResult;
import app.bridge.ResolveStateException;
import app.bridge.RuntimeRouteEvent;
import app.bridge.RuntimeSelection;
import app.bridge.RuntimeSelectionSnapshot;
import app.bridge.SequenceGuard;
import app.bridge.NetworkTracker;
import app.bridge.StringResultCallback;
import app.bridge.VpnErrorRecord;

import probe.ProbeStore;

import message.MethodCall;

import channel.MethodCallHandler;
import channel.MessageHandler;
import channel.ProfileInstallerBridge;
import channel.StandardCodec;

import collect.EmptyList;
import util.EmptyMap;
import util.IoUtils;
import collect.Iterables;
import util.ListUtils;
import util.Logger;
import util.MapUtils;
import collect.ReversedIterator;

import com.peltezo.android.PELTEZOVpnService;
import com.peltezo.android.R;

import messenger.Messenger;
import messenger.Reply;

import profile.InstallDiagnostics;

import lang.TrafficCounter;

import serial.SafeObjectInputStream;

import service.ServiceLauncher;
import support.StateHolder;

import text.ReversedView;
import text.StringUtils;

import tuple.ConnectionEntry;

import io.nekohasekai.libbox.CommandClient;
import io.nekohasekai.libbox.Connection;
import io.nekohasekai.libbox.ConnectionEvent;
import io.nekohasekai.libbox.ConnectionEventIterator;
import io.nekohasekai.libbox.ConnectionEvents;
import io.nekohasekai.libbox.OutboundGroup;
import io.nekohasekai.libbox.OutboundGroupItem;
import io.nekohasekai.libbox.OutboundGroupItemIterator;
import io.nekohasekai.libbox.OutboundGroupIterator;
import io.nekohasekai.libbox.StringIterator;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Signature;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static members work without an instance; each instance method branches on the variant given to
 * its constructor.
 */
public final class VpnStatusHelper implements MethodCallHandler, InstallDiagnostics, MessageHandler {
    public static VpnStatusHelper primaryInstance;
    public static VpnStatusHelper secondaryInstance;
    /**
     * Set once by a constructor; each switch compares it with fixed codes, and a value without its
     * own case takes the default branch.
     */
    private final int variant;

    /**
     * This instance gets variant 2, while a separate variant-1 helper is registered as handler on
     * the deferred-component channel with the standard codec.
     */
    public VpnStatusHelper(Messenger messenger) {
        this.variant = 2;
        VpnStatusHelper helper = new VpnStatusHelper(1, this);
        new MessageChannel(messenger, "flutter/deferredcomponent", StandardCodec.INSTANCE, 3).setHandler(helper);
        MessageChannel.instance();
        new HashMap<>();
    }

    /**
     * apply() makes the new value visible at once to later reads of these preferences;
     * buildStatusMap and canAutoStart read this flag.
     */
    public static void setConnectionDesired(Context context, boolean desired) {
        getPreferences(context).edit()
            .putBoolean("connection_desired", desired)
            .apply();
    }

    /**
     * A null expectedGeneration skips the generation check. The body runs under prefsLock, so the
     * generation read and the start are not interleaved with other holders of that lock. Example:
     * stored generation 5 and expectedGeneration 4 give false with nothing changed;
     * expectedGeneration 5 or null sends the intent with user_stop_generation 5 and returns true.
     */
    public static boolean startVpnService(
            Context context,
            String config,
            String language,
            String mode,
            String scene,
            long authorizationExpiresAt,
            Long expectedGeneration
    ) {
        synchronized (PELTEZOVpnService.prefsLock) {
            long currentGeneration = getUserStopGeneration(context);
            // Reject a start request issued for another stop generation.
            boolean stale = expectedGeneration != null
                && expectedGeneration.longValue() != currentGeneration;
            if (stale) {
                return false;
            }

            // The defaults "Rule" and "automatic" are both values that canAutoStart accepts.
            String trimmedMode = StringUtils.isBlank(mode) ? "Rule" : mode;
            String trimmedScene = StringUtils.isBlank(scene) ? "automatic" : scene;
            // The flag is set before the intent goes out, so a status read right after this call
            // already reports connectionDesired as true.
            setConnectionDesired(context, true);
            Intent intent = new Intent(context, PELTEZOVpnService.class);
            intent.setAction("com.peltezo.android.START");
            intent.putExtra("config", config);
            intent.putExtra("language", language);
            intent.putExtra("mode", trimmedMode);
            intent.putExtra("scene", trimmedScene);
            intent.putExtra("authorization_expires_at", authorizationExpiresAt);
            // The generation read under the lock travels with the start request.
            intent.putExtra("user_stop_generation", currentGeneration);
            // From API 26 the service is started as a foreground service; older releases use a
            // plain startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ServiceLauncher.startForegroundService(context, intent);
            } else {
                context.startService(intent);
            }
            // The shared status is set to "starting" as soon as the intent is dispatched, before
            // the service itself reports anything.
            PELTEZOVpnService.serviceState.status.set("starting");
            return true;
        }
    }

    /** Builds the status snapshot: state, rates, counters, errors and selections. */
    public static Map buildStatusMap(Context context) {
        long[] sysTraffic;
        // Each traffic array is laid out as {rx rate, tx rate, rx total, tx total}. The
        // /proc/net/dev source is read only while the state is "running" and below API 29;
        // otherwise it is all zeros.
        if (!PELTEZOVpnService.serviceState.currentState().equals("running")) {
            sysTraffic = new long[]{0L, 0L, 0L, 0L};
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            sysTraffic = new long[]{0L, 0L, 0L, 0L};
        } else {
            long[] sample;
            try {
                TrafficCounter rxTotal = new TrafficCounter();
                TrafficCounter txTotal = new TrafficCounter();
                // Every line of the file goes to the callback along with both counters, and their
                // values are read after the scan.
                IoUtils.forEachLine(new File("/proc/net/dev"), new CallbackTask(1, rxTotal, txTotal));
                // Only a reading with visible traffic counts as a sample.
                long rxValue = rxTotal.value;
                if (rxValue > 0L || txTotal.value > 0L) {
                    sample = new long[]{rxValue, txTotal.value};
                } else {
                    sample = null;
                }
            } catch (Throwable t) {
                sample = null;
            }
            if (sample == null) {
                sysTraffic = new long[]{0L, 0L, 0L, 0L};
            } else {
                long now = System.nanoTime();
                long rx = sample[0];
                long tx = sample[1];
                // Each getAndSet stores the new reading and returns the previous one. The three
                // fields are swapped one by one, not as a single unit.
                long prevNanos = PELTEZOVpnService.lastLinuxSampleNanos.getAndSet(now);
                long prevRx = PELTEZOVpnService.lastLinuxRxBytes.getAndSet(rx);
                long prevTx = PELTEZOVpnService.lastLinuxTxBytes.getAndSet(tx);
                // The first sample after resetTrafficCounters finds prevNanos at 0 and reports
                // only totals. Example: rx goes from 2,000,000 to 3,000,000 over 500,000,000 ns,
                // giving 1,000,000 × 1,000,000,000 / 500,000,000 = 2,000,000 bytes/s. A counter
                // that went backwards gives a rate of 0, not a negative one.
                if (prevNanos > 0L && now > prevNanos) {
                    long elapsedNanos = now - prevNanos;
                    sysTraffic = new long[]{rx >= prevRx ? (rx - prevRx) * 1000000000L / elapsedNanos : 0L,
                            tx >= prevTx ? (tx - prevTx) * 1000000000L / elapsedNanos : 0L, rx, tx};
                } else {
                    sysTraffic = new long[]{0L, 0L, rx, tx};
                }
            }
        }
        StateHolder serviceState = PELTEZOVpnService.serviceState;
        long[] uidTraffic;
        // Fall back to the service's own uid counters.
        if (!serviceState.currentState().equals("running")) {
            uidTraffic = new long[]{0L, 0L, 0L, 0L};
        } else {
            // The uid source uses the same {rx rate, tx rate, rx total, tx total} layout and keeps
            // its own baseline fields.
            PELTEZOVpnService svc = (PELTEZOVpnService) serviceState.service.get();
            if (svc != null) {
                ApplicationInfo appInfo = svc.getApplicationInfo();
                if (appInfo != null) {
                    int uid = appInfo.uid;
                    long rx = TrafficStats.getUidRxBytes(uid);
                    long tx = TrafficStats.getUidTxBytes(uid);
                    // TrafficStats returns -1 (UNSUPPORTED) when uid statistics are unavailable;
                    // in that case both rates and totals are zeroed.
                    if (rx != -1L && tx != -1L) {
                        long now = System.nanoTime();
                        long prevNanos = PELTEZOVpnService.lastUidSampleNanos.getAndSet(now);
                        long prevRx = PELTEZOVpnService.lastUidRxBytes.getAndSet(rx);
                        long prevTx = PELTEZOVpnService.lastUidTxBytes.getAndSet(tx);
                        if (prevNanos > 0L && now > prevNanos) {
                            long elapsedNanos = now - prevNanos;
                            uidTraffic = new long[]{rx >= prevRx ? (rx - prevRx) * 1000000000L / elapsedNanos : 0L,
                                    tx >= prevTx ? (tx - prevTx) * 1000000000L / elapsedNanos : 0L, rx, tx};
                        } else {
                            uidTraffic = new long[]{0L, 0L, rx, tx};
                        }
                    } else {
                        uidTraffic = new long[]{0L, 0L, 0L, 0L};
                    }
                } else {
                    uidTraffic = new long[]{0L, 0L, 0L, 0L};
                }
            } else {
                uidTraffic = new long[]{0L, 0L, 0L, 0L};
            }
        }
        // Take each direction's maximum across both sources.
        long maxUp = Math.max(sysTraffic[1], uidTraffic[1]);
        long maxDown = Math.max(sysTraffic[0], uidTraffic[0]);

        // Values from the core win when positive; otherwise the local samples are used.
        long uploadSpeed = PELTEZOVpnService.uplinkBytes.get();
        long maxUpl = uploadSpeed > 0L ? uploadSpeed : maxUp;
        long downloadSpeed = PELTEZOVpnService.downlinkBytes.get();
        long maxDownl = downloadSpeed > 0L ? downloadSpeed : maxDown;
        // The session totals fall back only to the /proc totals (index 3 for tx, index 2 for rx),
        // never to the uid totals.
        long upBytesSession = PELTEZOVpnService.uplinkTotal.get();
        long upBytes = upBytesSession > 0L ? upBytesSession : sysTraffic[3];
        long downBytesSession = PELTEZOVpnService.downlinkTotal.get();
        long downBytes = downBytesSession > 0L ? downBytesSession : sysTraffic[2];

        // Both of these chains are dereferenced without null checks. The detection state, its
        // current entry and stateHolder must be set before any status read.
        VpnErrorRecord errorRecord = ((MitmDetectionState)
                PELTEZOVpnService.sessions.current.get()).state.get().record;
        RuntimeSelectionSnapshot activeSelection = (RuntimeSelectionSnapshot) PELTEZOVpnService.stateHolder.values;
        PELTEZOVpnService svcForConfig = (PELTEZOVpnService) serviceState.service.get();
        // The running service serves as the Context for reading preferences; with no service, the
        // stored mode, scene and digest are reported as empty strings.
        RuntimeSelection lastCfg = svcForConfig != null ? loadLastConfig(svcForConfig) : null;
        String configDigest;
        if (lastCfg != null) {
            String config = lastCfg.config;
            if (StringUtils.isBlank(config)) {
                config = null;
            }
            // A blank stored config yields no digest, which goes out as "" under
            // storedConfigDigest.
            configDigest = config != null ? computeConfigDigest(config) : null;
        } else {
            configDigest = null;
        }
        String configDigestForIpc = configDigest == null ? "" : configDigest;
        String isRunning = serviceState.currentState();
        // When connection_desired has never been written, the auto_start value is used, and that
        // itself defaults to false.
        Boolean connectionDesired = getPreferences(context).getBoolean("connection_desired",
                getPreferences(context).getBoolean("auto_start", false));
        Long userStopGeneration = getUserStopGeneration(context);

        String connectionEvents;
        // The deque is copied and turned into JSON while the lock is held, so
        // recordConnectionEvent cannot change it halfway through.
        synchronized (PELTEZOVpnService.pendingLogsLock) {
            connectionEvents = new JSONArray(CollectionsKt.toList(PELTEZOVpnService.pendingLogs)).toString();
        }
        String protocolTransitions;
        // Transitions are read only while a service instance exists; otherwise the literal empty
        // JSON array is sent.
        if ((PELTEZOVpnService) serviceState.service.get() != null) {
            synchronized (PELTEZOVpnService.switchEventsLock) {
                protocolTransitions = new JSONArray(CollectionsKt.toList(PELTEZOVpnService.switchEvents)).toString();
            }
        } else {
            protocolTransitions = "[]";
        }
        PELTEZOVpnService probeService = (PELTEZOVpnService) serviceState.service.get();
        String probeActive;
        if (probeService != null) {
            boolean active;
            // A probe counts as active while pendingProbe is non-null, and this is read under the
            // service's probeLock.
            synchronized (probeService.probeLock) {
                active = probeService.pendingProbe != null;
            }
            probeActive = String.valueOf(active);
        } else {
            probeActive = "false";
        }
        String storedMode = lastCfg != null ? lastCfg.mode : null;
        String storedScene = lastCfg != null ? lastCfg.scene : null;

        // Most values are strings; connectionDesired is a Boolean, userStopGeneration a Long,
        // selectedOutbounds the shared map, and error the record's message as it stands.
        return MapUtils.mapOf(new ConnectionEntry[]{
            new ConnectionEntry("state", isRunning),
            new ConnectionEntry("connectionDesired", connectionDesired),
            new ConnectionEntry("userStopGeneration", userStopGeneration),
            new ConnectionEntry("error", errorRecord.message),
            new ConnectionEntry("errorSequence", String.valueOf(errorRecord.sequence)),
            new ConnectionEntry("interceptionSequence", String.valueOf(errorRecord.interceptionSequence)),
            new ConnectionEntry("startInterceptionSequence", String.valueOf(PELTEZOVpnService.lastConfigVersion.get())),
            new ConnectionEntry("coreStartSequence", String.valueOf(PELTEZOVpnService.sessionCounter.get())),
            new ConnectionEntry("tun", String.valueOf(PELTEZOVpnService.tunEstablished.get())),
            new ConnectionEntry("uploadBytesPerSec", String.valueOf(maxUpl)),
            new ConnectionEntry("downloadBytesPerSec", String.valueOf(maxDownl)),
            new ConnectionEntry("localUploadBytesPerSec", String.valueOf(maxUp)),
            new ConnectionEntry("localDownloadBytesPerSec", String.valueOf(maxDown)),
            new ConnectionEntry("uploadBytes", String.valueOf(upBytes)),
            new ConnectionEntry("downloadBytes", String.valueOf(downBytes)),
            new ConnectionEntry("connectionEvents", connectionEvents),
            new ConnectionEntry("automaticProtocolTransitions", protocolTransitions),
            new ConnectionEntry("automaticProtocolProbeSequence", String.valueOf(PELTEZOVpnService.probeCount.get())),
            new ConnectionEntry("automaticProtocolProbeActive", probeActive),
            new ConnectionEntry("selectedOutbounds", (Map) PELTEZOVpnService.proxySettings.values),
            new ConnectionEntry("activeMode", activeSelection.mode),
            new ConnectionEntry("activeScene", activeSelection.scene),
            new ConnectionEntry("activeConfigDigest", activeSelection.configDigest),
            new ConnectionEntry("storedMode", storedMode == null ? "" : storedMode),
            new ConnectionEntry("storedScene", storedScene == null ? "" : storedScene),
            new ConnectionEntry("storedConfigDigest", configDigestForIpc)
        });
    }

    /**
     * Returns 0 when nothing has been stored. synchronized is reentrant, so startVpnService can
     * call this while it already holds prefsLock.
     */
    public static long getUserStopGeneration(Context context) {
        synchronized (PELTEZOVpnService.prefsLock) {
            return getPreferences(context).getLong("user_stop_generation", 0L);
        }
    }

    /**
     * A null iterator gives null, not an empty snapshot. Each group whose trimmed tag and
     * selection are both non-blank adds tag→selected. A repeated tag overwrites the value but
     * keeps its first insertion position. Only groups whose tag contains " · Automatic" and whose
     * type is "selector", ignoring case, can produce an automatic-group snapshot.
     */
    public static final OutboundGroupsSnapshot parseOutboundGroups(OutboundGroupIterator outboundGroupIterator) {
        if (outboundGroupIterator == null) {
            return null;
        }
        LinkedHashMap selectedOutbounds = new LinkedHashMap<>();
        ArrayList automaticGroups = new ArrayList<>();
        while (outboundGroupIterator.hasNext()) {
            OutboundGroup group = outboundGroupIterator.next();
            String tag = StringUtils.trim(group.getTag() == null ? "" : group.getTag()).toString();
            String selected = StringUtils.trim(group.getSelected() == null ? "" : group.getSelected()).toString();
            if (tag.length() > 0 && selected.length() > 0) {
                selectedOutbounds.put(tag, selected);
            }
            if (!StringUtils.containsText(tag, " \u00b7 Automatic", false)) {
                continue;
            }
            String type = group.getType() == null ? "" : group.getType();
            if (!type.toLowerCase(Locale.ROOT).equals("selector")) {
                continue;
            }
            Map probeResults = new LinkedHashMap<>();
            OutboundGroupItemIterator groupItemIterator = group.getItems();
            String vlessTag = "";
            String hysteria2Tag = "";
            while (groupItemIterator.hasNext()) {
                OutboundGroupItem item = groupItemIterator.next();
                String trimmedTag = StringUtils.trim(item.getTag() == null ? "" : item.getTag()).toString();
                // When several members match, the last matching VLESS tag and the last matching
                // Hysteria2 tag win.
                if (StringUtils.containsText(trimmedTag, " \u00b7 VLESS", false)) {
                    vlessTag = trimmedTag;
                }
                if (StringUtils.containsText(trimmedTag, " \u00b7 Hysteria2", false)) {
                    hysteria2Tag = trimmedTag;
                }
                if (trimmedTag.length() > 0) {
                    // Every non-blank member gets a probe result, not only the two protocol
                    // members, and a repeated tag keeps the later result.
                    probeResults.put(trimmedTag, new ProtocolProbeResult(item.getURLTestTime(), item.getURLTestDelay()));
                }
            }
            // A group missing either protocol member still counts in selectedOutbounds but
            // produces no automatic snapshot.
            if (vlessTag.length() > 0 && hysteria2Tag.length() > 0) {
                automaticGroups.add(new AutomaticProtocolGroupSnapshot(
                    tag,
                    selected,
                    vlessTag,
                    hysteria2Tag,
                    probeResults
                ));
            }
        }
        // The selection map is copied by size: the shared empty map for 0 entries, an immutable
        // Collections.singletonMap for 1, and a new LinkedHashMap that keeps insertion order for
        // more.
        int size = selectedOutbounds.size();
        Map selectedCopy;
        if (size == 0) {
            selectedCopy = EmptyMap.INSTANCE;
        } else if (size == 1) {
            Map.Entry entry = (Map.Entry) selectedOutbounds.entrySet().iterator().next();
            selectedCopy = Collections.singletonMap(entry.getKey(), entry.getValue());
        } else {
            selectedCopy = new LinkedHashMap<>(selectedOutbounds);
        }
        return new OutboundGroupsSnapshot(
            CollectionsKt.toList(automaticGroups),
            selectedCopy
        );
    }

    /**
     * Records on whatever state is current, with no identity check, passing false as recordLine's
     * flag.
     */
    public static final void stopSession(String message) {
        MitmDetectionState current = (MitmDetectionState) PELTEZOVpnService.sessions.current.get();
        current.recordLine(message, false);
    }

    /**
     * Compares by reference. If another state has become current since the caller captured
     * expected, the message is dropped.
     */
    public static final void stopSessionIfCurrent(MitmDetectionState expected, String message) {
        if (PELTEZOVpnService.sessions.current.get() != expected) {
            return;
        }
        expected.recordLine(message, false);
    }

    /**
     * Returns null when expected is no longer current; otherwise it returns the record that
     * recordLine produces with its flag set to true.
     */
    public static final VpnErrorRecord openSessionIfCurrent(MitmDetectionState expected, String message) {
        if (PELTEZOVpnService.sessions.current.get() != expected) {
            return null;
        }
        return expected.recordLine(message, true);
    }

    /**
     * Every match of the service's escape pattern is replaced with nothing.
     */
    public static final String stripPattern(String input) {
        return PELTEZOVpnService.ansiEscapePattern.toPattern().matcher(input).replaceAll("");
    }

    /**
     * True only when results holds the tag with a positive delay and a positive testedAt that is
     * newer than prev's entry, or prev has no entry. Example: old testedAt 100 and new 150 with
     * delay 80 give true; a delay of 0 or an equal testedAt gives false.
     */
    public static final boolean hasFreshProbeResult(String tag, Map prev, Map results) {
        ProtocolProbeResult updated = (ProtocolProbeResult) results.get(tag);
        if (updated != null) {
            ProtocolProbeResult old = (ProtocolProbeResult) prev.get(tag);
            if (updated.delayMs > 0) {
                long testedAt = updated.testedAt;
                if (testedAt > 0L && (old == null || testedAt > old.testedAt)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Returns true if the stored selection may be started automatically. */
    public static boolean canAutoStart(Context context, RuntimeSelection selection) {
        boolean userUnlocked = context.getSystemService(UserManager.class).isUserUnlocked();
        boolean desired = getPreferences(context).getBoolean("connection_desired",
                getPreferences(context).getBoolean("auto_start", false));
        boolean hasAuth = VpnService.prepare(context) == null;
        String config = selection.config;
        String mode = selection.mode;
        String scene = selection.scene;
        long expiresAt = selection.authorizationExpiresAt;
        long now = System.currentTimeMillis();
        return desired && hasAuth && userUnlocked && expiresAt > now && !StringUtils.isBlank(config)
                && IoUtils.setOf(new String[]{"Rule", "Global", "TUN", "Direct"}).contains(mode)
                && IoUtils.setOf(new String[]{"automatic", "dedicated", "game"}).contains(scene);
    }

    /**
     * Memoizes the digest for a single config under the probe store's monitor, so the digest
     * function runs while that lock is held. A different config clears both cached values,
     * including the selection cached by loadLastConfig. Example: A, A, B, A calls the function
     * three times.
     */
    public static String computeConfigDigest(String config) {
        ProbeStore ps = PELTEZOVpnService.probeStore;
        String cached;
        synchronized (ps) {
            if (!Intrinsics.areEqual((String) ps.lastConfig, config)) {
                ps.lastConfig = config;
                ps.cachedSelection = null;
                ps.cachedDigest = null;
            }
            cached = (String) ps.cachedDigest;
            if (cached == null) {
                cached = (String) ((Function1) ps.digestKeyFunction).invoke(config);
                ps.cachedDigest = cached;
            }
        }
        return cached;
    }

    /**
     * Missing keys become "" for config, mode and scene, "en" for language and 0 for expiry. The
     * config is parsed for a summary only when the stored mode or scene is blank. Example:
     * last_mode "Global" and last_scene "" keep Global and take the scene from the summary of the
     * config.
     */
    public static RuntimeSelection loadLastConfig(Context context) {
        SharedPreferences sp = getPreferences(context);
        String storedConfig = sp.getString("last_config", "");
        String config = storedConfig == null ? "" : storedConfig;
        ProbeStore ps = PELTEZOVpnService.probeStore;
        String savedMode = sp.getString("last_mode", null);
        if (savedMode == null) {
            savedMode = "";
        }
        String savedScene = sp.getString("last_scene", null);
        if (savedScene == null) {
            savedScene = "";
        }
        String mode;
        String scene;
        synchronized (ps) {
            // This invalidation matches computeConfigDigest, so both cached values always belong
            // to ps.lastConfig.
            if (!Intrinsics.areEqual((String) ps.lastConfig, config)) {
                ps.lastConfig = config;
                ps.cachedSelection = null;
                ps.cachedDigest = null;
            }
            // Stored values are trimmed before the blank test, so a value made only of spaces also
            // triggers the fallback to the summary.
            mode = StringUtils.trim(savedMode).toString();
            scene = StringUtils.trim(savedScene).toString();
            RuntimeSelectionSnapshot summary;
            if (mode.length() == 0 || scene.length() == 0) {
                summary = (RuntimeSelectionSnapshot) ps.cachedSelection;
                if (summary == null) {
                    summary = (RuntimeSelectionSnapshot) ((Function1) ps.selectionKeyFunction).invoke(config);
                    ps.cachedSelection = summary;
                }
            } else {
                summary = null;
            }
            if (mode.length() == 0) {
                mode = summary == null ? null : summary.mode;
                if (mode == null) {
                    mode = "";
                }
            }
            if (scene.length() == 0) {
                scene = summary == null ? null : summary.scene;
                if (scene == null) {
                    scene = "";
                }
            }
        }
        String lang = sp.getString("last_language", "en");
        if (lang == null) {
            lang = "";
        }
        long expiresAt = sp.getLong("authorization_expires_at", 0L);
        return new RuntimeSelection(config, lang, mode, scene, expiresAt);
    }

    private final void releaseResources() {
    }

    private final void handleRequest(MethodCall call, ErrorReporter reply) {
    }

    private final void handleEvent(int eventType, Object payloadEnvelope) {
    }

    /**
     * Every call first migrates the named preferences file into device-protected storage and then
     * opens it there, so the values can be read before the user unlocks the device.
     */
    public static SharedPreferences getPreferences(Context context) {
        Context deviceContext = context.createDeviceProtectedStorageContext();
        deviceContext.moveSharedPreferencesFrom(context, "peltezo_native");
        return deviceContext.getSharedPreferences("peltezo_native", Context.MODE_PRIVATE);
    }

    /** Records a connection event, replacing an earlier entry with the same id. */
    public static void recordConnectionEvent(RuntimeRouteEvent info, String connId) {
        try {
            // An empty connId falls back to a generated id.
            String id = StringUtils.isBlank(connId)
                    ? String.valueOf(PELTEZOVpnService.lastSequence.incrementAndGet()) : connId;
            JSONObject json = new JSONObject()
                    .put("id", id)
                    .put("host", info.host)
                    .put("outbound", info.outbound)
                    .put("error", info.failure)
                    .put("rule", info.rule);
            synchronized (PELTEZOVpnService.pendingLogsLock) {
                ArrayDeque recentConnectionEvents = PELTEZOVpnService.pendingLogs;
                // The filter uses connId, not id, so only a caller-supplied id replaces earlier
                // entries; the deque then holds at most one event for that id.
                if (!StringUtils.isBlank(connId)) {
                    ArrayList filtered = new ArrayList<>();
                    for (Object r : recentConnectionEvents) {
                        if (!Intrinsics.areEqual(((JSONObject) r).optString("id"), connId)) {
                            filtered.add(r);
                        }
                    }
                    recentConnectionEvents.clear();
                    recentConnectionEvents.addAll(filtered);
                }
                recentConnectionEvents.addLast(json);
                // The deque is capped at 120 entries, dropping the oldest first. Example: a 121st
                // event evicts the entry at the head.
                while (recentConnectionEvents.size() > 120) {
                    recentConnectionEvents.removeFirst();
                }
            }
        } catch (Throwable th) {
            // Exceptions, including JSON errors from put, are rethrown unchecked to the caller.
            throw sneakyThrow(th);
        }
    }

    /**
     * Zeroing the sample baselines makes the next buildStatusMap report only totals, with rates at
     * 0, for both sources.
     */
    public static void resetTrafficCounters() {
        PELTEZOVpnService.uplinkBytes.set(0L);
        PELTEZOVpnService.downlinkBytes.set(0L);
        PELTEZOVpnService.uplinkTotal.set(0L);
        PELTEZOVpnService.downlinkTotal.set(0L);
        PELTEZOVpnService.lastLinuxSampleNanos.set(0L);
        PELTEZOVpnService.lastLinuxRxBytes.set(0L);
        PELTEZOVpnService.lastLinuxTxBytes.set(0L);
        PELTEZOVpnService.lastUidSampleNanos.set(0L);
        PELTEZOVpnService.lastUidRxBytes.set(0L);
        PELTEZOVpnService.lastUidTxBytes.set(0L);

        synchronized (PELTEZOVpnService.pendingLogsLock) {
            PELTEZOVpnService.pendingLogs.clear();
        }
        // Protocol transitions are cleared only while a service instance exists, which matches the
        // condition under which buildStatusMap reads them.
        if ((PELTEZOVpnService) PELTEZOVpnService.serviceState.service.get() != null) {
            synchronized (PELTEZOVpnService.switchEventsLock) {
                PELTEZOVpnService.switchEvents.clear();
            }
        }
        // The selection map is replaced, not cleared, so earlier readers keep their old map
        // object.
        PELTEZOVpnService.proxySettings.values = EmptyMap.INSTANCE;
    }

    /** Collects route events from opened and closed connections. */
    public static List collectConnectionEvents(ConnectionEvents events) {
        if (events != null) {
            ConnectionEventIterator eventIter = events.iterator();
            if (eventIter != null) {
                ArrayList connInfos = new ArrayList<>();
                while (eventIter.hasNext()) {
                    ConnectionEvent event = eventIter.next();
                    if (event.getType() != 0L && event.getType() != 1L) {
                        continue;
                    }
                    Connection conn = event.getConnection();
                    if (conn == null) {
                        continue;
                    }
                    ArrayList chainTags = new ArrayList<>();
                    StringIterator iter = conn.chain();
                    if (iter != null) {
                        while (iter.hasNext()) {
                            chainTags.add(iter.next());
                        }
                    }
                    String domain = conn.getDomain() == null ? "" : conn.getDomain();
                    String destination = conn.displayDestination() == null ? "" : conn.displayDestination();
                    String outboundTag = conn.getOutbound() == null ? "" : conn.getOutbound();
                    String rule = conn.getRule() == null ? "" : conn.getRule();
                    // The domain comes before the destination; both are canonicalized, and blank
                    // results are dropped.
                    Iterable rawHosts = ListUtils.listOf(new String[]{domain, destination});
                    ArrayList normalizedHosts = new ArrayList<>(Iterables.sizeOrDefault(rawHosts));
                    for (String rawHost : (Iterable<String>) rawHosts) {
                        normalizedHosts.add(HostNormalizer.canonicalHost(rawHost));
                    }
                    ArrayList candidates = new ArrayList<>();
                    for (Object element : normalizedHosts) {
                        if (((String) element).length() > 0) {
                            candidates.add(element);
                        }
                    }
                    // Prefer the first candidate without ':' that does not match the address pattern.
                    String host = null;
                    for (Object candidate : candidates) {
                        String value = (String) candidate;
                        if (!StringUtils.containsChar(value, ':')
                                && !HostNormalizer.ipv4Pattern.toPattern().matcher(value).matches()) {
                            host = value;
                            break;
                        }
                    }
                    // When every candidate contains ':' or matches the address pattern, the first
                    // candidate is used. Example: ["fe80::1", "host.example"] picks
                    // "host.example"; ["fe80::1"] alone picks "fe80::1".
                    if (host == null) {
                        host = candidates.isEmpty() ? null : (String) candidates.get(0);
                    }
                    RuntimeRouteEvent connRouteInfo;
                    if (host != null) {
                        Set terminalTags = IoUtils.setOf(new String[]{"direct", "block", "reject", "reject-drop", "dns-out"});
                        // The loop drives the delegate list iterator with hasPrevious/previous, so
                        // trimmedChain holds the chain's tags from last to first.
                        ReversedView reversedChain = new ReversedView(1, chainTags);
                        ArrayList trimmedChain = new ArrayList<>(Iterables.sizeOrDefault(reversedChain));
                        Iterator reversedIterator = reversedChain.iterator();
                        while (true) {
                            ListIterator delegate = ((ReversedIterator) reversedIterator).delegate;
                            if (!delegate.hasPrevious()) {
                                break;
                            }
                            trimmedChain.add(StringUtils.trim((String) delegate.previous()).toString());
                        }
                        String chosenTag = null;
                        for (Object element : trimmedChain) {
                            String value = (String) element;
                            // The first terminal tag found from the end wins; the match ignores
                            // case, but the stored value keeps its original case. "dns-out" is
                            // also generic, but it is caught here first.
                            if (terminalTags.contains(value.toLowerCase(Locale.ROOT))) {
                                chosenTag = value;
                                break;
                            }
                        }
                        Set genericTags = IoUtils.setOf(new String[]{"proxy", "auto", "dns-out", "urltest", "selector", "unknown"});
                        // Otherwise the last non-blank tag that is not generic is used, and
                        // failing that, the connection's trimmed outbound. Example: chain
                        // ["proxy", "HK-1"] gives "HK-1"; ["Auto", "direct"] gives "direct".
                        if (chosenTag == null) {
                            ReversedView reversedTags = new ReversedView(1, chainTags);
                            ArrayList trimmedTags = new ArrayList<>(Iterables.sizeOrDefault(reversedTags));
                            Iterator reversedTagIterator = reversedTags.iterator();
                            while (true) {
                                ListIterator delegate = ((ReversedIterator) reversedTagIterator).delegate;
                                if (!delegate.hasPrevious()) {
                                    break;
                                }
                                trimmedTags.add(StringUtils.trim((String) delegate.previous()).toString());
                            }
                            for (Object element : trimmedTags) {
                                String value = (String) element;
                                if (value.length() <= 0) {
                                    continue;
                                }
                                if (!genericTags.contains(value.toLowerCase(Locale.ROOT))) {
                                    chosenTag = value;
                                    break;
                                }
                            }
                            if (chosenTag == null) {
                                chosenTag = StringUtils.trim(outboundTag).toString();
                            }
                        }
                        // An empty chosen tag drops the connection; a null rule cannot reach here,
                        // since rule was defaulted to "".
                        if (chosenTag.length() != 0) {
                            connRouteInfo = new RuntimeRouteEvent(host, chosenTag, null, StringUtils.trim(rule).toString(), 4);
                        } else {
                            connRouteInfo = null;
                        }
                    } else {
                        connRouteInfo = null;
                    }
                    if (connRouteInfo != null) {
                        // The connection id falls back to the event id, and then to "".
                        String connId = conn.getID() == null ? "" : conn.getID();
                        if (StringUtils.isBlank(connId)) {
                            String eventId = event.getID();
                            connId = eventId != null ? eventId : "";
                        }
                        connInfos.add(new ConnectionEntry(connRouteInfo, connId));
                    }
                }
                return connInfos;
            }
        }
        return EmptyList.INSTANCE;
    }

    /**
     * A blank config writes nothing. A blank language is stored as "en". Mode and scene are stored
     * trimmed even when empty, and loadLastConfig later derives empty ones from the config. A null
     * expiry leaves the previously stored value in place.
     */
    public static void saveLastConfig(Context context, String config, String language, String mode, String scene, Long authorizationExpiresAt) {
        if (StringUtils.isBlank(config)) {
            return;
        }
        SharedPreferences.Editor editor = getPreferences(context).edit()
                .putString("last_config", config)
                .putString("last_language", StringUtils.isBlank(language) ? "en" : language)
                .putString("last_mode", StringUtils.trim(mode).toString())
                .putString("last_scene", StringUtils.trim(scene).toString());
        if (authorizationExpiresAt != null) {
            editor.putLong("authorization_expires_at", authorizationExpiresAt.longValue());
        }
        editor.apply();
    }

    /**
     * Only logs a warning when the service is not running or has no command client. The request
     * carries the group's current selection, or "" if it has none. Persisting is gated on token,
     * and an outdated token throws CancellationException after the request has already been sent.
     */
    public static void switchOutbound(PELTEZOVpnService svc, long token, String groupTag, String target, String fallbackConfig, String fallbackMode, String fallbackScene, Long fallbackExpiresAt) {
        if (PELTEZOVpnService.serviceState.currentState().equals("running")) {
            CommandClient client = svc.commandClient;
            if (client != null) {
                String selected = (String) ((Map) PELTEZOVpnService.proxySettings.values).get(groupTag);
                String current = selected == null ? "" : selected;
                try {
                    IoUtils.sendRequest(current, target, new CallbackTask(2, client, groupTag), new StringResultCallback(svc, token, groupTag), new NetworkTracker(0, client));
                    // Persisting happens only when a non-blank fallback config is given. Blank
                    // mode or scene falls back to the active selection, and that value is written
                    // both to preferences and to stateHolder.
                    if (!StringUtils.isBlank(fallbackConfig)) {
                        String currentMode = StringUtils.isBlank(fallbackMode)
                                ? ((RuntimeSelectionSnapshot) PELTEZOVpnService.stateHolder.values).mode : fallbackMode;
                        String currentScene = StringUtils.isBlank(fallbackScene)
                                ? ((RuntimeSelectionSnapshot) PELTEZOVpnService.stateHolder.values).scene : fallbackScene;
                        SequenceGuard sequenceGuard = svc.startGate;
                        synchronized (sequenceGuard) {
                            // The token check and both writes happen under startGate's monitor, so
                            // what is saved belongs to a token that was current at the time of the
                            // write.
                            if (sequenceGuard.isCurrent(token)) {
                                Object currentLanguage = PELTEZOVpnService.language.get();
                                saveLastConfig(svc, fallbackConfig, (String) currentLanguage, currentMode, currentScene, fallbackExpiresAt);
                                PELTEZOVpnService.stateHolder.setConfig(currentMode, currentScene, computeConfigDigest(fallbackConfig));
                                return;
                            }
                        }
                        throw new CancellationException("Outbound switch cancelled");
                    }
                    return;
                } catch (ResolveStateException error) {
                    // When the outcome cannot be resolved, a stop is requested for this token, and
                    // the error is then rethrown as the cause of an unchecked exception.
                    PELTEZOVpnService.requestStop(svc, false, token, 2);
                    throw new IllegalStateException(
                            "Outbound switch outcome could not be confirmed; VPN stopped",
                            error
                    );
                }
            }
            Logger.warn("PELTEZOService command client is not ready");
            return;
        }
        Logger.warn("PELTEZOService is not running");
    }

    /**
     * Variant 7 stays silent; any other variant logs the compressed-profile diagnostic at debug
     * level.
     */
    @Override
    public void onDiagnostic() {
        switch (variant) {
            case 7:
                break;
            default:
                Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED");
                break;
        }
    }

    /**
     * Codes 1 to 8, 10 and 11 have names; 9 and any other code log an empty message. Codes 6, 7
     * and 8 log at error level with obj cast to Throwable, so obj must be a Throwable or null for
     * them. Example: code 7 on a non-7 variant gives an error log of "RESULT_IO_EXCEPTION".
     */
    @Override
    public void onResultCode(int code, Object obj) {
        switch (variant) {
            case 7:
                break;
            default:
                String message;
                switch (code) {
                    case 1:
                        message = "RESULT_INSTALL_SUCCESS";
                        break;
                    case 2:
                        message = "RESULT_ALREADY_INSTALLED";
                        break;
                    case 3:
                        message = "RESULT_UNSUPPORTED_ART_VERSION";
                        break;
                    case 4:
                        message = "RESULT_NOT_WRITABLE";
                        break;
                    case 5:
                        message = "RESULT_DESIRED_FORMAT_UNSUPPORTED";
                        break;
                    case 6:
                        message = "RESULT_BASELINE_PROFILE_NOT_FOUND";
                        break;
                    case 7:
                        message = "RESULT_IO_EXCEPTION";
                        break;
                    case 8:
                        message = "RESULT_PARSE_EXCEPTION";
                        break;
                    case 10:
                        message = "RESULT_INSTALL_SKIP_FILE_SUCCESS";
                        break;
                    case 11:
                        message = "RESULT_DELETE_SKIP_FILE_SUCCESS";
                        break;
                    default:
                        message = "";
                        break;
                }
                if (code != 6 && code != 7 && code != 8) {
                    Log.d("ProfileInstaller", message);
                    break;
                }
                Log.e("ProfileInstaller", message, (Throwable) obj);
                break;
        }
    }

    @Override
    public void handleBuffer(ByteBuffer byteBuffer, Reply reply) {
        // The whole buffer is handed to the profile-installer bridge.
        ProfileInstallerBridge.handle(byteBuffer);
    }

    /**
     * Variant 1 does not touch result; every other variant answers success with null.
     */
    @Override
    public void onMethodCall(MethodCall methodCall, ErrorReporter result) {
        switch (variant) {
            case 0:
                result.success(null);
                return;
            case 1:
                break;
            default:
                result.success(null);
                break;
        }
    }

    /**
     * Base64 with default flags, then an object stream. Variant 14 returns the list as read and
     * wraps IO and class errors. Other variants keep only String elements, in order; a non-list
     * payload fails on the cast and is rethrown. Example: ["a", 3, "b"] becomes ["a", "b"].
     */
    public List decodeStringList(String encodedString) {
        try {
            switch (variant) {
                case 14:
                    try {
                        return (List) new SafeObjectInputStream(new ByteArrayInputStream(Base64.decode(encodedString, 0))).readObject();
                    } catch (IOException | ClassNotFoundException e) {
                        throw new RuntimeException(e);
                    }
                default: {
                    byte[] decoded = Base64.decode(encodedString, 0);
                    Object obj = new SafeObjectInputStream(new ByteArrayInputStream(decoded)).readObject();
                    Iterable list = (List) obj;
                    ArrayList result = new ArrayList<>();
                    for (Object element : list) {
                        if (element instanceof String) {
                            result.add(element);
                        }
                    }
                    return result;
                }
            }
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    /**
     * Both branches produce the same output; only variant 14 wraps an IOException in
     * RuntimeException. Base64 DEFAULT inserts line breaks, and decodeStringList accepts them.
     */
    public String encodeStringList(List list) throws IOException {
        switch (variant) {
            case 14:
                try {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    ObjectOutputStream out = new ObjectOutputStream(bytes);
                    out.writeObject(list);
                    out.flush();
                    return Base64.encodeToString(bytes.toByteArray(), 0);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            default: {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                ObjectOutputStream out = new ObjectOutputStream(bytes);
                out.writeObject(list);
                out.flush();
                return Base64.encodeToString(bytes.toByteArray(), 0);
            }
        }
    }

    /**
     * Variants 18 to 23 pick Cipher, KeyAgreement, KeyFactory, KeyPairGenerator, Mac and
     * MessageDigest; any other variant gives Signature. A null provider uses the default provider
     * lookup, and the caller casts the result.
     */
    public Object getCryptoInstance(String algorithm, Provider provider) throws NoSuchAlgorithmException, NoSuchPaddingException {
        switch (variant) {
            case 18:
                return provider == null ? Cipher.getInstance(algorithm) : Cipher.getInstance(algorithm, provider);
            case 19:
                return provider == null ? KeyAgreement.getInstance(algorithm) : KeyAgreement.getInstance(algorithm, provider);
            case 20:
                return provider == null ? KeyFactory.getInstance(algorithm) : KeyFactory.getInstance(algorithm, provider);
            case 21:
                return provider == null ? KeyPairGenerator.getInstance(algorithm) : KeyPairGenerator.getInstance(algorithm, provider);
            case 22:
                return provider == null ? Mac.getInstance(algorithm) : Mac.getInstance(algorithm, provider);
            case 23:
                return provider == null ? MessageDigest.getInstance(algorithm) : MessageDigest.getInstance(algorithm, provider);
            default:
                return provider == null ? Signature.getInstance(algorithm) : Signature.getInstance(algorithm, provider);
        }
    }

    public CharSequence getSummaryText(Preference preference) {
        // Variant 5 reads an EditTextPreference's text; any other variant casts to ListPreference
        // and takes its entry. A null or empty value shows the not_set string.
        CharSequence summary = variant == 5 ? ((EditTextPreference) preference).getText() : ((ListPreference) preference).getEntry();
        return TextUtils.isEmpty(summary) ? preference.getContext().getString(R.string.not_set) : summary;
    }

    /**
     * Sets the variant without registering any channel; only the Messenger constructor does that.
     */
    public VpnStatusHelper(int variant, Object owner) {
        this.variant = variant;
    }

    public VpnStatusHelper(int variant) {
        this.variant = variant;
    }

    // Rethrows a checked throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Generic casts are erased at runtime, so the checked throwable passes through unchanged.
        // The return type lets callers write "throw sneakyThrow(th)".
        throw (T) thrown;
    }
}
