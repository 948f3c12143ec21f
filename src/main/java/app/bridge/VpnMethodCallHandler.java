package app.bridge;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.RouteInfo;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.core.content.FileProvider;

import channel.MethodCallHandler;
import lang.Result;
import tuple.ConnectionEntry;
import lists.ListBuilder;
import message.MethodCall;
import support.StateHolder;
import text.StringUtils;
import util.EmptyMap;
import util.IoUtils;
import util.MapUtils;
import vpn.status.ErrorReporter;
import vpn.status.VpnStatusHelper;

import com.peltezo.android.PELTEZOVpnService;
import com.peltezo.android.MainActivity;
import com.peltezo.android.PaymentActivity;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public final class VpnMethodCallHandler implements MethodCallHandler {
    public final int handlerKind;
    public final MainActivity activity;

    public VpnMethodCallHandler(MainActivity mainActivity, int kind) {
        this.handlerKind = kind;
        this.activity = mainActivity;
    }

    @Override
    public final void onMethodCall(MethodCall call, ErrorReporter errorReporter) {
        call.getClass();
        switch (this.handlerKind) {
            case 0: {
                String methodName = call.method;
                switch (methodName.hashCode()) {
                    case 447286954:
                        if (methodName.equals("getUpdateCacheDirectory")) {
                            this.activity.getClass();
                            File updateDir = new File(this.activity.getCacheDir(), "verified-updates");
                            updateDir.mkdirs();
                            String canonicalPath;
                            try {
                                canonicalPath = updateDir.getCanonicalPath();
                            } catch (IOException ioException) {
                                throw sneakyThrow(ioException);
                            }
                            errorReporter.success(canonicalPath);
                            return;
                        }
                        errorReporter.notImplemented();
                        return;
                    case 900412033:
                        if (methodName.equals("installApk")) {
                            String pathArgument = (String) call.argument("path");
                            String apkPath = pathArgument == null ? "" : pathArgument;
                            this.activity.getClass();
                            File requestedFile = new File(apkPath);
                            File canonicalCacheDir;
                            try {
                                canonicalCacheDir = this.activity.getCacheDir().getCanonicalFile();
                            } catch (IOException ioException) {
                                throw sneakyThrow(ioException);
                            }
                            Object canonicalResult;
                            try {
                                canonicalResult = requestedFile.getCanonicalFile();
                            } catch (Throwable th) {
                                canonicalResult = new Result.Failure(th);
                            }
                            File file;
                            if (!(canonicalResult instanceof Result.Failure)) {
                                file = (File) canonicalResult;
                            } else {
                                file = null;
                            }
                            if (file == null || !file.isFile() || file.length() <= 0) {
                                errorReporter.success(MapUtils.mapOf(new ConnectionEntry("status", "failed"), new ConnectionEntry("error", "APK is outside the application cache or is empty")));
                                return;
                            }
                            String path = file.getPath();
                            path.getClass();
                            // Only APKs inside the application cache may be installed
                            if (!path.startsWith(canonicalCacheDir.getPath() + File.separator)) {
                                errorReporter.success(MapUtils.mapOf(new ConnectionEntry("status", "failed"), new ConnectionEntry("error", "APK is outside the application cache or is empty")));
                                return;
                            } else if (!this.activity.requestUnknownSourcesPermission(errorReporter)) {
                                return;
                            } else {
                                Object uriResult;
                                try {
                                    uriResult = FileProvider.getUriForFile(this.activity, this.activity.getPackageName() + ".update-files", file);
                                } catch (Throwable th2) {
                                    uriResult = new Result.Failure(th2);
                                }
                                Throwable uriError = Result.exceptionOrNull(uriResult);
                                if (uriError != null) {
                                    String message = uriError.getMessage();
                                    errorReporter.success(MapUtils.mapOf(new ConnectionEntry("status", "failed"), new ConnectionEntry("error", message == null ? uriError.toString() : message)));
                                    return;
                                }
                                Uri uri = (Uri) uriResult;
                                Intent intent = new Intent("android.intent.action.VIEW");
                                intent.setDataAndType(uri, "application/vnd.android.package-archive");
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                Object launchResult;
                                try {
                                    this.activity.startActivity(intent);
                                    launchResult = Unit.INSTANCE;
                                } catch (Throwable th3) {
                                    launchResult = new Result.Failure(th3);
                                }
                                if (!(launchResult instanceof Result.Failure)) {
                                    errorReporter.success(Collections.singletonMap("status", "launched"));
                                }
                                Throwable launchError = Result.exceptionOrNull(launchResult);
                                if (launchError != null) {
                                    String message = launchError.getMessage();
                                    errorReporter.success(MapUtils.mapOf(new ConnectionEntry("status", "failed"), new ConnectionEntry("error", message == null ? launchError.toString() : message)));
                                    return;
                                }
                                return;
                            }
                        }
                        errorReporter.notImplemented();
                        return;
                    case 1143500001:
                        if (methodName.equals("prepareInstallation")) {
                            if (this.activity.requestUnknownSourcesPermission(errorReporter)) {
                                errorReporter.success(Collections.singletonMap("status", "ready"));
                            }
                            return;
                        }
                        errorReporter.notImplemented();
                        return;
                    default:
                        errorReporter.notImplemented();
                        return;
                }
            }
            case 1: {
                String methodName = call.method;
                if (methodName.equals("listApplications")) {
                    this.activity.getClass();
                    Intent launcherIntent = new Intent("android.intent.action.MAIN");
                    launcherIntent.addCategory("android.intent.category.LAUNCHER");
                    LinkedHashMap applications = new LinkedHashMap();
                    for (ResolveInfo resolveInfo : this.activity.getPackageManager().queryIntentActivities(launcherIntent, 0)) {
                        ActivityInfo activityInfo = resolveInfo.activityInfo;
                        if (!(activityInfo == null || activityInfo.applicationInfo == null)) {
                            ApplicationInfo applicationInfo = activityInfo.applicationInfo;
                            String packageName = applicationInfo.packageName;
                            if (packageName == null) {
                                packageName = "";
                            }
                            String trimmedName = StringUtils.trim(packageName).toString();
                            if (trimmedName.length() != 0 && !trimmedName.equals(this.activity.getPackageName())) {
                                String displayName = StringUtils.trim(applicationInfo.loadLabel(this.activity.getPackageManager()).toString()).toString();
                                if (StringUtils.isBlank(displayName)) {
                                    displayName = trimmedName;
                                }
                                applications.putIfAbsent(trimmedName, MapUtils.mapOf(new ConnectionEntry("packageName", trimmedName), new ConnectionEntry("displayName", displayName)));
                            }
                        }
                    }
                    Collection values = applications.values();
                    values.getClass();
                    errorReporter.success(CollectionsKt.sortedWith(values, new PackageNameComparator(new SortKeyComparator(1))));
                    return;
                } else if (methodName.equals("getApplicationIcon")) {
                    Object arguments = call.arguments;
                    String packageName;
                    if (arguments instanceof String) {
                        packageName = (String) arguments;
                    } else {
                        packageName = null;
                    }
                    this.activity.getClass();
                    byte[] iconBytes = null;
                    if (packageName != null && !StringUtils.isBlank(packageName)) {
                        try {
                            Drawable applicationIcon = this.activity.getPackageManager().getApplicationIcon(packageName);
                            applicationIcon.getClass();
                            Bitmap createBitmap = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
                            try {
                                applicationIcon.setBounds(0, 0, 48, 48);
                                applicationIcon.draw(new Canvas(createBitmap));
                                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                                try {
                                    createBitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
                                    iconBytes = byteArrayOutputStream.toByteArray();
                                } catch (Throwable th) {
                                    IoUtils.closeFinally(byteArrayOutputStream, th);
                                    throw th;
                                }
                                byteArrayOutputStream.close();
                            } finally {
                                createBitmap.recycle();
                            }
                        } catch (Exception unused) {
                            iconBytes = null;
                        }
                    }
                    errorReporter.success(iconBytes);
                    return;
                } else {
                    errorReporter.notImplemented();
                    return;
                }
            }
            default: {
                String methodName = call.method;
                switch (methodName.hashCode()) {
                    case -1888184208:
                        if (methodName.equals("chooseSubscriptionFile")) {
                            if (this.activity.importFileCallback != null) {
                                errorReporter.error("FILE_IMPORT_BUSY", "A subscription file is already being selected", (Object) null);
                                return;
                            }
                            this.activity.importFileCallback = errorReporter;
                            try {
                                Intent openIntent = new Intent("android.intent.action.OPEN_DOCUMENT");
                                openIntent.addCategory("android.intent.category.OPENABLE");
                                openIntent.setType("*/*");
                                openIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                this.activity.startActivityForResult(openIntent, 7003);
                                return;
                            } catch (Exception exception) {
                                this.activity.importFileCallback = null;
                                errorReporter.error("FILE_IMPORT_FAILED", exception.getMessage(), (Object) null);
                                return;
                            }
                        }
                    case -1825525222:
                        if (methodName.equals("directDnsLookup")) {
                            String host = (String) call.argument("host");
                            if (host == null) {
                                host = "";
                            }
                            Number number = (Number) call.argument("timeoutMs");
                            PendingMapResult pendingMapResult = new PendingMapResult(this.activity, errorReporter);
                            this.activity.pendingProbes.add(pendingMapResult);
                            try {
                                this.activity.probeExecutor.execute(new ResolveAddressesTask(this.activity, host, number != null ? number.intValue() : 4000, pendingMapResult));
                                return;
                            } catch (Exception exception) {
                                String message = exception.getMessage();
                                pendingMapResult.deliver(Collections.singletonMap("error", message != null ? message : exception.toString()));
                                return;
                            }
                        }
                    case -1728811115:
                        if (methodName.equals("storeRuntimeSelection")) {
                            String config = (String) call.argument("config");
                            if (config == null) {
                                config = "";
                            }
                            String language = (String) call.argument("language");
                            if (language == null) {
                                language = "";
                            }
                            String mode = (String) call.argument("mode");
                            if (mode == null) {
                                mode = "";
                            }
                            String scene = (String) call.argument("scene");
                            if (scene == null) {
                                scene = "";
                            }
                            if (StringUtils.isBlank(config) || StringUtils.isBlank(mode) || StringUtils.isBlank(scene)) {
                                errorReporter.error("RUNTIME_SELECTION_INVALID", "Runtime config, mode, and scene are required", (Object) null);
                                return;
                            }
                            Number expiresAt = (Number) call.argument("authorizationExpiresAt");
                            long authorizationExpiresAt = expiresAt != null ? expiresAt.longValue() : 0L;
                            this.activity.getClass();
                            VpnStatusHelper.saveLastConfig(this.activity, config, language, mode, scene, authorizationExpiresAt);
                            errorReporter.success(Boolean.TRUE);
                            return;
                        }
                    case -1600430902:
                        if (methodName.equals("guestMachineId")) {
                            String androidId = Settings.Secure.getString(this.activity.getContentResolver(), "android_id");
                            String machineId;
                            if (androidId != null) {
                                machineId = StringUtils.trim(androidId).toString().toLowerCase(Locale.ROOT);
                            } else {
                                machineId = null;
                            }
                            errorReporter.success(machineId == null ? "" : machineId);
                            return;
                        }
                    case -1334013372:
                        if (methodName.equals("switchOutbound")) {
                            String group = (String) call.argument("group");
                            if (group == null) {
                                group = "";
                            }
                            String groupTag = StringUtils.trim(group).toString();
                            String outbound = (String) call.argument("outbound");
                            if (outbound == null) {
                                outbound = "";
                            }
                            String outboundTag = StringUtils.trim(outbound).toString();
                            String config = (String) call.argument("config");
                            if (config == null) {
                                config = "";
                            }
                            String mode = (String) call.argument("mode");
                            if (mode == null) {
                                mode = "";
                            }
                            String scene = (String) call.argument("scene");
                            if (scene == null) {
                                scene = "";
                            }
                            if (groupTag.length() == 0 || outboundTag.length() == 0) {
                                errorReporter.error("OUTBOUND_INVALID", "Outbound group and selection are required", (Object) null);
                                return;
                            }
                            Number expiresAt = (Number) call.argument("authorizationExpiresAt");
                            Long authorizationExpiresAt = expiresAt != null ? Long.valueOf(expiresAt.longValue()) : null;
                            CallbackTask callback = new CallbackTask(3, this.activity, errorReporter);
                            PELTEZOVpnService runningService = (PELTEZOVpnService) PELTEZOVpnService.serviceState.service.get();
                            SequenceGuard runtimeHandle;
                            Long snapshotId;
                            if (runningService != null && (runtimeHandle = runningService.startGate) != null) {
                                snapshotId = runtimeHandle.current();
                            } else {
                                snapshotId = null;
                            }
                            PELTEZOVpnService.executor.execute(new OutboundSwitchTask(callback, runningService, snapshotId, groupTag, outboundTag, config, mode, scene, authorizationExpiresAt));
                            return;
                        }
                    case -1263203643:
                        if (methodName.equals("openUrl")) {
                            String url = (String) call.argument("url");
                            if (url == null) {
                                url = "";
                            }
                            String trimmedUrl = StringUtils.trim(url).toString();
                            Uri uri = Uri.parse(trimmedUrl);
                            String scheme = uri.getScheme();
                            String lowerScheme;
                            if (scheme != null) {
                                lowerScheme = scheme.toLowerCase(Locale.ROOT);
                                lowerScheme.getClass();
                            } else {
                                lowerScheme = null;
                            }
                            if (lowerScheme == null) {
                                lowerScheme = "";
                            }
                            boolean equals = lowerScheme.equals("http");
                            if (equals || lowerScheme.equals("https")) {
                                equals = true;
                            }
                            if (!StringUtils.isBlank(trimmedUrl)) {
                                String host = uri.getHost();
                                if (!(host == null || StringUtils.isBlank(host) || !equals)) {
                                    try {
                                        this.activity.startActivity(new Intent("android.intent.action.VIEW", uri));
                                        errorReporter.success(Boolean.TRUE);
                                        return;
                                    } catch (Throwable unused) {
                                    }
                                }
                            }
                            errorReporter.success(Boolean.FALSE);
                            return;
                        }
                    case -1105371727:
                        if (methodName.equals("setAutoStart")) {
                            boolean equal = Intrinsics.areEqual(call.argument("enabled"), Boolean.TRUE);
                            this.activity.getClass();
                            VpnStatusHelper.getPreferences(this.activity).edit().putBoolean("auto_start", equal).apply();
                            errorReporter.success(Boolean.TRUE);
                            return;
                        }
                    case -1025557616:
                        if (methodName.equals("getDownloadAttributionSessionID")) {
                            errorReporter.success(MainActivity.parseDownloadSession(this.activity.getIntent()));
                            return;
                        }
                    case -892481550:
                        if (methodName.equals("status")) {
                            errorReporter.success(VpnStatusHelper.buildStatusMap(this.activity));
                            return;
                        }
                    case -318370553:
                        if (methodName.equals("prepare")) {
                            this.activity.getClass();
                            Intent prepare = VpnService.prepare(this.activity);
                            if (prepare == null) {
                                errorReporter.success(Boolean.TRUE);
                                return;
                            }
                            // While the first consent dialog is pending, a second prepare is
                            // answered false, as openPaymentUrl does, so the first keeps its answer.
                            if (this.activity.installSourcesCallback != null) {
                                errorReporter.success(Boolean.FALSE);
                                return;
                            }
                            this.activity.installSourcesCallback = errorReporter;
                            this.activity.startActivityForResult(prepare, 7001);
                            return;
                        }
                    case 3540994:
                        if (methodName.equals("stop")) {
                            this.activity.getClass();
                            Log.i("PELTEZOVpnService", "stop requested");
                            VpnStatusHelper.setConnectionDesired(this.activity, false);
                            StateHolder serviceState = PELTEZOVpnService.serviceState;
                            PELTEZOVpnService runningService = (PELTEZOVpnService) serviceState.service.get();
                            if (runningService != null) {
                                PELTEZOVpnService.requestStop(runningService, false, null, 6);
                            } else {
                                // No running service: reset the shared state directly
                                serviceState.status.set("stopped");
                                SessionResolver sessions = PELTEZOVpnService.sessions;
                                MitmDetectionState sessionInfo = new MitmDetectionState();
                                sessions.current.set(sessionInfo);
                                PELTEZOVpnService.lastConfigVersion.set(sessionInfo.state.get().record.interceptionSequence);
                                PELTEZOVpnService.tunEstablished.set(Boolean.FALSE);
                                ProxySettings proxySettings = PELTEZOVpnService.stateHolder;
                                proxySettings.values = new RuntimeSelectionSnapshot(7, null, null);
                                VpnStatusHelper.resetTrafficCounters();
                                this.activity.stopService(new Intent(this.activity, PELTEZOVpnService.class));
                            }
                            errorReporter.success(Boolean.TRUE);
                            return;
                        }
                    case 109757538:
                        if (methodName.equals("start")) {
                            String config = (String) call.argument("config");
                            if (config == null) {
                                config = "";
                            }
                            String language = (String) call.argument("language");
                            if (language == null) {
                                language = "";
                            }
                            String mode = (String) call.argument("mode");
                            if (mode == null) {
                                mode = "";
                            }
                            if (StringUtils.isBlank(mode)) {
                                mode = "Rule";
                            }
                            String scene = (String) call.argument("scene");
                            if (scene == null) {
                                scene = "";
                            }
                            if (StringUtils.isBlank(scene)) {
                                scene = "automatic";
                            }
                            if (StringUtils.isBlank(config)) {
                                errorReporter.error("VPN_CONFIG_EMPTY", "PELTEZOService config is empty", (Object) null);
                                return;
                            }
                            Number expiresAt = (Number) call.argument("authorizationExpiresAt");
                            long authorizationExpiresAt = expiresAt != null ? expiresAt.longValue() : 0L;
                            Number stopGeneration = (Number) call.argument("expectedUserStopGeneration");
                            if (VpnStatusHelper.startVpnService(this.activity, config, language, mode, scene, authorizationExpiresAt, stopGeneration != null ? Long.valueOf(stopGeneration.longValue()) : null)) {
                                errorReporter.success(Boolean.TRUE);
                                return;
                            } else {
                                errorReporter.error("VPN_USER_STOPPED", "VPN connection was stopped by the user", (Object) null);
                                return;
                            }
                        }
                    case 396711301:
                        if (methodName.equals("directHttpGet")) {
                            String url = (String) call.argument("url");
                            if (url == null) {
                                url = "";
                            }
                            Number number = (Number) call.argument("timeoutMs");
                            Map headers = (Map) call.argument("headers");
                            if (headers == null) {
                                headers = EmptyMap.INSTANCE;
                            }
                            PendingMapResult pendingMapResult = new PendingMapResult(this.activity, errorReporter);
                            this.activity.pendingProbes.add(pendingMapResult);
                            try {
                                this.activity.probeExecutor.execute(new HttpRequestTask(this.activity, url, number != null ? number.intValue() : 8000, headers, pendingMapResult));
                                return;
                            } catch (Exception exception) {
                                String message = exception.getMessage();
                                pendingMapResult.deliver(Collections.singletonMap("error", message != null ? message : exception.toString()));
                                return;
                            }
                        }
                    case 406529254:
                        if (methodName.equals("vpnConflict")) {
                            Object systemService = this.activity.getSystemService("connectivity");
                            systemService.getClass();
                            ConnectivityManager connectivityManager = (ConnectivityManager) systemService;
                            Network[] allNetworks = connectivityManager.getAllNetworks();
                            allNetworks.getClass();
                            ArrayList<VpnTransportSnapshot> snapshots = new ArrayList<>();
                            for (Network network : allNetworks) {
                                NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);
                                VpnTransportSnapshot snapshot;
                                if (networkCapabilities == null || !networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                                    snapshot = null;
                                } else {
                                    Integer ownerUid = null;
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                        int uid = networkCapabilities.getOwnerUid();
                                        if (uid >= 0) {
                                            ownerUid = Integer.valueOf(uid);
                                        }
                                    }
                                    LinkProperties linkProperties = connectivityManager.getLinkProperties(network);
                                    String interfaceName = linkProperties != null ? linkProperties.getInterfaceName() : null;
                                    snapshot = new VpnTransportSnapshot(ownerUid, interfaceName != null ? interfaceName : "");
                                }
                                if (snapshot != null) {
                                    snapshots.add(snapshot);
                                }
                            }
                            Map status = VpnStatusHelper.buildStatusMap(this.activity);
                            boolean tunRunning = Intrinsics.areEqual(status.get("state"), "running") && Intrinsics.areEqual(status.get("tun"), "true");
                            int myUid = android.os.Process.myUid();
                            boolean vpnPrepared = VpnService.prepare(this.activity) == null;
                            VpnConflict conflict;
                            if (!tunRunning || !vpnPrepared) {
                                // Skip VPNs owned by this app; an unknown owner counts as ours when VPN permission is held
                                VpnTransportSnapshot foreignSnapshot = null;
                                for (VpnTransportSnapshot snapshot : snapshots) {
                                    Integer ownerUid = snapshot.ownerUid;
                                    boolean ownedByApp = ownerUid != null ? ownerUid.intValue() == myUid : vpnPrepared;
                                    if (!ownedByApp) {
                                        foreignSnapshot = snapshot;
                                        break;
                                    }
                                }
                                if (foreignSnapshot != null) {
                                    String iface = foreignSnapshot.interfaceName;
                                    if (StringUtils.isBlank(iface)) {
                                        iface = "VPN/TUN";
                                    }
                                    conflict = new VpnConflict(iface);
                                } else {
                                    conflict = null;
                                }
                            } else {
                                conflict = null;
                            }
                            Map conflictMap;
                            if (conflict == null) {
                                conflictMap = null;
                            } else {
                                conflictMap = MapUtils.mapOf(new ConnectionEntry("active", Boolean.TRUE), new ConnectionEntry("interface", conflict.interfaceName));
                            }
                            errorReporter.success(conflictMap);
                            return;
                        }
                    case 583844723:
                        if (methodName.equals("openPaymentUrl")) {
                            String url = (String) call.argument("url");
                            if (url == null) {
                                url = "";
                            }
                            this.activity.getClass();
                            String paymentUrl = StringUtils.trim(url).toString();
                            if (!IoUtils.isValidUrl(paymentUrl) || this.activity.vpnPermissionCallback != null) {
                                errorReporter.success(Boolean.FALSE);
                                return;
                            }
                            this.activity.vpnPermissionCallback = errorReporter;
                            try {
                                this.activity.startActivityForResult(new Intent(this.activity, PaymentActivity.class).putExtra("payment_url", paymentUrl), 7002);
                                return;
                            } catch (Throwable unused) {
                                this.activity.vpnPermissionCallback = null;
                                errorReporter.success(Boolean.FALSE);
                                return;
                            }
                        }
                    case 780852260:
                        if (methodName.equals("deviceInfo")) {
                            this.activity.getClass();
                            String manufacturer = Build.MANUFACTURER;
                            if (manufacturer == null) {
                                manufacturer = "";
                            }
                            String model = Build.MODEL;
                            if (model == null) {
                                model = "";
                            }
                            String deviceName;
                            if (!StringUtils.isBlank(manufacturer)) {
                                if (StringUtils.isBlank(model)) {
                                    deviceName = manufacturer;
                                } else {
                                    String lowerModel = model.toLowerCase(Locale.ROOT);
                                    String lowerManufacturer = manufacturer.toLowerCase(Locale.ROOT);
                                    if (lowerModel.startsWith(lowerManufacturer)) {
                                        deviceName = model;
                                    } else {
                                        String capitalized = manufacturer;
                                        if (manufacturer.length() > 0) {
                                            String upperCase = String.valueOf(manufacturer.charAt(0)).toUpperCase(Locale.ROOT);
                                            capitalized = upperCase + manufacturer.substring(1);
                                        }
                                        deviceName = capitalized + " " + model;
                                    }
                                }
                            } else {
                                deviceName = model;
                            }
                            if (StringUtils.isBlank(deviceName)) {
                                deviceName = "PELTEZO Android";
                            }
                            ConnectionEntry[] pairs = new ConnectionEntry[10];
                            pairs[0] = new ConnectionEntry("name", deviceName);
                            pairs[1] = new ConnectionEntry("manufacturer", manufacturer);
                            pairs[2] = new ConnectionEntry("model", model);
                            String brand = Build.BRAND;
                            if (brand == null) {
                                brand = "";
                            }
                            pairs[3] = new ConnectionEntry("brand", brand);
                            String device = Build.DEVICE;
                            if (device == null) {
                                device = "";
                            }
                            pairs[4] = new ConnectionEntry("device", device);
                            String product = Build.PRODUCT;
                            if (product == null) {
                                product = "";
                            }
                            pairs[5] = new ConnectionEntry("product", product);
                            pairs[6] = new ConnectionEntry("sdk_int", Integer.valueOf(Build.VERSION.SDK_INT));
                            String release = Build.VERSION.RELEASE;
                            if (release == null) {
                                release = "";
                            }
                            pairs[7] = new ConnectionEntry("release", release);
                            String[] supportedAbis = Build.SUPPORTED_ABIS;
                            String architecture;
                            if (supportedAbis.length == 0) {
                                architecture = null;
                            } else {
                                architecture = supportedAbis[0];
                            }
                            if (architecture == null) {
                                architecture = "";
                            }
                            pairs[8] = new ConnectionEntry("architecture", architecture);
                            pairs[9] = new ConnectionEntry("timezone", TimeZone.getDefault().getID());
                            errorReporter.success(MapUtils.mapOf(pairs));
                            return;
                        }
                    case 902012677:
                        if (methodName.equals("routeTable")) {
                            Object systemService2 = this.activity.getSystemService("connectivity");
                            systemService2.getClass();
                            ConnectivityManager connectivityManager2 = (ConnectivityManager) systemService2;
                            Network activeNetwork = connectivityManager2.getActiveNetwork();
                            // The active network comes first, followed by all others
                            ListBuilder listBuilder = new ListBuilder(10);
                            if (activeNetwork != null) {
                                listBuilder.add(activeNetwork);
                            }
                            Network[] allNetworks2 = connectivityManager2.getAllNetworks();
                            allNetworks2.getClass();
                            for (Network network2 : allNetworks2) {
                                if (!Intrinsics.areEqual(network2, activeNetwork)) {
                                    listBuilder.add(network2);
                                }
                            }
                            listBuilder.checkIsMutable();
                            listBuilder.isReadOnly = true;
                            ListBuilder listBuilder2 = listBuilder.length <= 0 ? ListBuilder.EMPTY : listBuilder;
                            LinkedHashMap routes = new LinkedHashMap();
                            ListIterator listIterator = listBuilder2.listIterator(0);
                            while (listIterator.hasNext()) {
                                Network network3 = (Network) listIterator.next();
                                LinkProperties linkProperties2 = connectivityManager2.getLinkProperties(network3);
                                if (linkProperties2 != null) {
                                    String interfaceName2 = linkProperties2.getInterfaceName();
                                    if (interfaceName2 == null) {
                                        interfaceName2 = "";
                                    }
                                    for (RouteInfo route : linkProperties2.getRoutes()) {
                                        String destination = route.getDestination().toString();
                                        destination.getClass();
                                        InetAddress gateway = route.getGateway();
                                        String hostAddress = null;
                                        if (!(gateway == null || gateway.isAnyLocalAddress())) {
                                            hostAddress = gateway.getHostAddress();
                                        }
                                        if (hostAddress == null) {
                                            hostAddress = "";
                                        }
                                        routes.putIfAbsent(((destination + "\u0000") + hostAddress + "\u0000") + interfaceName2, MapUtils.mapOf(new ConnectionEntry("destination", destination), new ConnectionEntry("gateway", hostAddress), new ConnectionEntry("interface", interfaceName2)));
                                    }
                                }
                            }
                            Collection routeValues = routes.values();
                            routeValues.getClass();
                            errorReporter.success(CollectionsKt.toList(routeValues));
                            return;
                        }
                    case 1699638366:
                        if (methodName.equals("measureNodeLatency")) {
                            String host = (String) call.argument("host");
                            if (host == null) {
                                host = "";
                            }
                            Number portNumber = (Number) call.argument("port");
                            int port = portNumber != null ? portNumber.intValue() : 0;
                            Number timeoutNumber = (Number) call.argument("timeoutMs");
                            int timeoutMs = timeoutNumber != null ? timeoutNumber.intValue() : 4000;
                            boolean fallbackDisabled = Intrinsics.areEqual(call.argument("allowDefaultRouteFallback"), Boolean.FALSE);
                            PendingIntegerResult pendingIntegerResult = new PendingIntegerResult(this.activity, errorReporter);
                            this.activity.pendingCallbacks.add(pendingIntegerResult);
                            try {
                                this.activity.taskExecutor.execute(new ConnectionLatencyTask(this.activity, pendingIntegerResult, host, port, timeoutMs, !fallbackDisabled));
                                return;
                            } catch (Throwable unused) {
                                pendingIntegerResult.deliver(null);
                                return;
                            }
                        }
                    case 1722002277:
                        if (methodName.equals("userStopGeneration")) {
                            errorReporter.success(VpnStatusHelper.getUserStopGeneration(this.activity));
                            return;
                        }
                    case 2053427131:
                        if (methodName.equals("getChannelAttributionIdentifier")) {
                            errorReporter.success(MainActivity.parseChannelIdentifier(this.activity.getIntent()));
                            return;
                        }
                }
                errorReporter.notImplemented();
                return;
            }
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
