/*
 * Drives the sing-box libbox engine entirely through reflection, so a build without the library
 * still loads and start fails with a clear message. start tears down any earlier server, runs a
 * one-time global setup, writes the config to a file, then builds a CommandServer from a
 * dynamic-proxy handler and an AndroidSingBoxPlatform proxy, validates the config and starts the
 * service. The commandServer and platform fields are the state that stop releases. start and stop
 * are synchronized on the instance so they cannot interleave.
 */
package com.pellatec.vps.vpn;

import android.net.VpnService;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

public final class ReflectiveSingBoxRuntime implements SingBoxRuntime {
    private static final String TAG = "SingBoxRuntime";
    /**
     * Prefix joined with simple class names to form the fully qualified libbox class names looked
     * up by reflection; the trailing dot is needed for that concatenation.
     */
    private static final String LIBBOX_PACKAGE = "io.nekohasekai.libbox.";

    /**
     * Running libbox CommandServer, or null when nothing is started; stop clears it before
     * closing, so a repeated stop finds nothing to close.
     */
    private Object commandServer;
    /**
     * Platform bridge handed to the current server; stop calls closeTun on it and then drops it.
     */
    private AndroidSingBoxPlatform platform;
    /**
     * Set only after Libbox.setup returns, so global setup runs once per instance and a failed
     * setup is retried on the next start.
     */
    private boolean setupComplete;

    @Override
    public synchronized void start(VpnService service, String configJson) throws Exception {
        // Checked first so a missing library surfaces as this user-facing IllegalStateException
        // rather than a ClassNotFoundException from deep inside the reflection calls.
        if (!isAvailable()) {
            throw new IllegalStateException("缺少连接组件，请重新安装最新版 APK");
        }
        // Releases any server and tun left from a previous start, so a restart never leaves two
        // engines running.
        stop();
        setup(service);
        dumpConfig(service, configJson);
        Object commandServerHandler = createCommandServerHandler();
        platform = new AndroidSingBoxPlatform(service);
        Object platformInterface = platform.createProxy();
        commandServer = LibboxReflection.newInstance(
                LIBBOX_PACKAGE + "CommandServer",
                commandServerHandler,
                platformInterface
        );
        try {
            // checkConfig runs after the server object exists but before it starts, so an invalid
            // config throws inside this try and the catch still tears down the half-built server.
            LibboxReflection.invokeStatic(LIBBOX_PACKAGE + "Libbox", "checkConfig", configJson);
            LibboxReflection.invoke(commandServer, "start");
            Object overrideOptions = LibboxReflection.newInstance(LIBBOX_PACKAGE + "OverrideOptions");
            LibboxReflection.setProperty(overrideOptions, "autoRedirect", false);
            LibboxReflection.invoke(commandServer, "startOrReloadService", configJson, overrideOptions);
        } catch (Exception error) {
            // Rolls back the partly started server and platform before rethrowing, leaving both
            // fields null so the next start begins clean.
            stop();
            throw error;
        }
    }

    /**
     * Overwrites sing-box-active.json in internal storage with the exact config given to start;
     * any failure is only logged, so writing this file can never stop a connection.
     */
    private void dumpConfig(VpnService service, String configJson) {
        try {
            File output = new File(service.getFilesDir(), "sing-box-active.json");
            try (FileOutputStream stream = new FileOutputStream(output, false)) {
                stream.write(configJson.getBytes(StandardCharsets.UTF_8));
            }
            Log.i(TAG, "sing-box config written to " + output.getAbsolutePath());
        } catch (Exception error) {
            Log.w(TAG, "write sing-box config failed", error);
        }
    }

    @Override
    public synchronized void stop() {
        Object server = commandServer;
        commandServer = null;
        if (server != null) {
            try {
                LibboxReflection.invoke(server, "closeService");
            } catch (Exception error) {
                Log.w(TAG, "close service failed", error);
            }
            try {
                LibboxReflection.invoke(server, "close");
            } catch (Exception error) {
                Log.w(TAG, "close command server failed", error);
            }
        }
        if (platform != null) {
            platform.closeTun();
            platform = null;
        }
    }

    @Override
    public boolean isAvailable() {
        try {
            Class.forName(LIBBOX_PACKAGE + "Libbox");
            Class.forName(LIBBOX_PACKAGE + "CommandServer");
            Class.forName(LIBBOX_PACKAGE + "PlatformInterface");
            return true;
        } catch (ClassNotFoundException ignored) {
            return false;
        }
    }

    private void setup(VpnService service) throws Exception {
        if (setupComplete) {
            return;
        }
        Object options = LibboxReflection.newInstance(LIBBOX_PACKAGE + "SetupOptions");
        File baseDir = service.getFilesDir();
        // External files are preferred as the working path; when external storage is unavailable
        // this returns null and a sing-box folder under internal storage is used instead.
        File workingDir = service.getExternalFilesDir(null);
        if (workingDir == null) {
            workingDir = new File(baseDir, "sing-box");
        }
        File tempDir = service.getCacheDir();
        baseDir.mkdirs();
        workingDir.mkdirs();
        tempDir.mkdirs();
        LibboxReflection.setProperty(options, "basePath", baseDir.getAbsolutePath());
        LibboxReflection.setProperty(options, "workingPath", workingDir.getAbsolutePath());
        LibboxReflection.setProperty(options, "tempPath", tempDir.getAbsolutePath());
        LibboxReflection.setProperty(options, "fixAndroidStack", true);
        LibboxReflection.setProperty(options, "logMaxLines", 3000L);
        LibboxReflection.setProperty(options, "debug", true);
        LibboxReflection.trySetProperty(options, "crashReportSource", "VpnConnectionService");
        LibboxReflection.trySetProperty(options, "oomKillerEnabled", false);
        LibboxReflection.trySetProperty(options, "oomKillerDisabled", false);
        LibboxReflection.trySetProperty(options, "oomMemoryLimit", 0L);
        try {
            // Java language tags use hyphens while the value passed to setLocale uses underscores,
            // e.g. zh-CN becomes zh_CN; a failure is logged at debug level and setup continues.
            String locale = Locale.getDefault().toLanguageTag().replace("-", "_");
            LibboxReflection.invokeStatic(LIBBOX_PACKAGE + "Libbox", "setLocale", locale);
        } catch (Exception error) {
            Log.d(TAG, "set locale failed", error);
        }
        LibboxReflection.invokeStatic(LIBBOX_PACKAGE + "Libbox", "setup", options);
        setupComplete = true;
    }

    /**
     * Builds a dynamic proxy implementing libbox's CommandServerHandler, created with that
     * interface's own class loader, and routes every call on it to handleCommandServerCall.
     */
    private Object createCommandServerHandler() throws Exception {
        Class<?> handlerClass = Class.forName(LIBBOX_PACKAGE + "CommandServerHandler");
        return Proxy.newProxyInstance(
                handlerClass.getClassLoader(),
                new Class<?>[]{handlerClass},
                (proxy, method, args) -> handleCommandServerCall(method, args)
        );
    }

    /**
     * Answers engine callbacks by method name: serviceStop tears the runtime down, reload and
     * system-proxy toggling are ignored, system proxy status is reported unavailable and disabled,
     * writeDebugMessage logs its first argument, and triggerNativeCrash throws.
     */
    private Object handleCommandServerCall(Method method, Object[] args) throws Exception {
        String name = method.getName();
        if ("serviceStop".equals(name)) {
            stop();
            return null;
        }
        if ("serviceReload".equals(name)) {
            return null;
        }
        if ("getSystemProxyStatus".equals(name)) {
            Object status = LibboxReflection.newInstance(LIBBOX_PACKAGE + "SystemProxyStatus");
            LibboxReflection.setProperty(status, "available", false);
            LibboxReflection.setProperty(status, "enabled", false);
            return status;
        }
        if ("setSystemProxyEnabled".equals(name)) {
            return null;
        }
        if ("triggerNativeCrash".equals(name)) {
            throw new RuntimeException("debug native crash requested");
        }
        if ("writeDebugMessage".equals(name)) {
            // A dynamic proxy passes null args for a method with no parameters, hence the guard.
            if (args != null && args.length > 0) {
                Log.d(TAG, String.valueOf(args[0]));
            }
            return null;
        }
        // Every other method, including hashCode, equals and toString called on the proxy, gets
        // LibboxReflection.defaultValue for its return type.
        return LibboxReflection.defaultValue(method.getReturnType());
    }
}
