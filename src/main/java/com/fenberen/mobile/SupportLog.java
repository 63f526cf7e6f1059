/*
 * Process-wide diagnostics on top of SupportJournal: start builds one instance that records
 * process start, an unclean previous exit, uncaught exceptions, main-thread stalls and network
 * changes. Records pass through enqueue to a single background writer, so event and exception
 * calls do not wait on disk unless a durable event meets a full queue. The static methods do
 * nothing until start succeeds. submission drains the queue, adds device metadata and recent exit
 * reasons, and returns the journal's report.
 */
package com.fenberen.mobile;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class SupportLog {
    private static volatile SupportLog instance;
    private final Context context;
    private final SupportJournal journal;
    /**
     * One thread and a 256-slot queue keep appends in order; when the queue is full, execute
     * throws RejectedExecutionException, which enqueue counts as a drop.
     */
    private final ThreadPoolExecutor writer = new ThreadPoolExecutor(1, 1, 0L,
            TimeUnit.SECONDS, new ArrayBlockingQueue<>(256), task -> {
                Thread thread = new Thread(task, "FenbeRen diagnostics");
                thread.setDaemon(true);
                return thread;
            });
    /**
     * Pending drop count; the next task to run writes it as one log.queue-dropped record and
     * resets it.
     */
    private final AtomicInteger dropped = new AtomicInteger();
    /**
     * Set on the main thread every second and read by the watchdog thread, hence volatile.
     */
    private volatile long heartbeat = SystemClock.uptimeMillis();
    /**
     * Guarded by this; identical consecutive snapshots produce one record.
     */
    private String lastNetwork = "";
    private boolean stalled;

    private SupportLog(Context context) throws IOException {
        this.context = context;
        journal = new SupportJournal(new File(context.getFilesDir(), "diagnostics"));
        // A marker left over from a previous run means that process did not clean up.
        File marker = new File(journal.folder, "process.running");
        // Read before the marker is rewritten for this run.
        boolean previousUnclean = marker.exists();
        try (FileOutputStream file = new FileOutputStream(marker)) {
            file.write("running".getBytes(StandardCharsets.US_ASCII));
        }
        // instance is still null during construction, so the network() call inside metadata gives
        // an empty object here.
        enqueue("process.start", metadata(), false);
        if (previousUnclean) enqueue("process.previous-exit",
                Json.object("note", "Prior process ended without an activity cleanup " +
                        "marker; Android may have reclaimed it"), false);

        Thread.UncaughtExceptionHandler previous =
                Thread.getDefaultUncaughtExceptionHandler();
        // Writes the crash as a durable event, waits up to 1.8 s for queued writes, then defers to
        // the earlier handler or, without one, kills the process.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            exception("process.uncaught-exception", error,
                    Json.object("thread", thread.getName()));
            flush();
            if (previous != null) previous.uncaughtException(thread, error);
            else {
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(10);
            }
        });

        Handler main = new Handler(Looper.getMainLooper());
        // Re-posts itself every second; a blocked main looper stops the heartbeat from advancing.
        main.post(new Runnable() {
            @Override public void run() {
                heartbeat = SystemClock.uptimeMillis();
                main.postDelayed(this, 1000);
            }
        });
        Executors.newSingleThreadScheduledExecutor(task -> {
            Thread thread = new Thread(task, "FenbeRen diagnostic watchdog");
            thread.setDaemon(true);
            return thread;
        }).scheduleAtFixedRate(() -> {
            long age = SystemClock.uptimeMillis() - heartbeat;
            if (age > 4000 && !stalled) {
                stalled = true;
                enqueue("ui.stall", Json.object("unresponsiveMs", age), false);
            } else if (age < 2000 && stalled) {
                stalled = false;
                enqueue("ui.recovered", new JSONObject(), false);
            }
        }, 2, 2, TimeUnit.SECONDS);

        ConnectivityManager connectivity = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // If registration throws, the failure is logged and only snapshots taken by direct
        // networkEvent calls are recorded.
        try {
            connectivity.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
                @Override public void onAvailable(Network network) { networkEvent(); }
                @Override public void onCapabilitiesChanged(Network network,
                        NetworkCapabilities capabilities) { networkEvent(); }
                @Override public void onLost(Network network) { networkEvent(); }
            });
        } catch (RuntimeException exception) {
            enqueue("network.monitor-unavailable",
                    Json.object("exception", exception.getClass().getSimpleName()), false);
        }
        networkEvent();
    }

    static void start(Context context) {
        // A failed construction leaves instance null, so a later start tries again.
        if (instance != null) return;
        try {
            instance = new SupportLog(context.getApplicationContext());
            // The constructor's call saw an empty snapshot; with instance now set this records the
            // real network state.
            instance.networkEvent();
        } catch (Exception ignored) {
            Log.e("FenbeRen", "diagnostic_start_failed");
        }
    }

    static String version(Context context) {
        try {
            return context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception ignored) {
            return "unknown";
        }
    }

    /**
     * Available memory in whole MiB, for example 3,221,225,472 bytes gives 3072; without an
     * ActivityManager the MemoryInfo keeps its defaults.
     */
    private JSONObject metadata() {
        ActivityManager activity = (ActivityManager)
                context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        if (activity != null) activity.getMemoryInfo(memory);
        return Json.object(
                "platform", "android",
                "version", version(context),
                "sdk", Build.VERSION.SDK_INT,
                "osRelease", Build.VERSION.RELEASE,
                "manufacturer", Build.MANUFACTURER,
                "model", Build.MODEL,
                "abi", TextUtils.join(",", Build.SUPPORTED_ABIS),
                "pid", android.os.Process.myPid(),
                "memoryAvailableMiB", memory.availMem / 1048576L,
                "lowMemory", memory.lowMemory,
                "network", network());
    }

    /**
     * Empty before an instance exists; with no capabilities every flag but metered is false; a
     * runtime failure yields only the exception's simple name.
     */
    static JSONObject network() {
        SupportLog current = instance;
        if (current == null) return new JSONObject();
        try {
            ConnectivityManager connectivity = (ConnectivityManager)
                    current.context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkCapabilities capabilities = connectivity.getNetworkCapabilities(
                    connectivity.getActiveNetwork());
            return Json.object(
                    "connected", capabilities != null,
                    "vpn", capabilities != null &&
                            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN),
                    "wifi", capabilities != null &&
                            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI),
                    "cellular", capabilities != null &&
                            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR),
                    "ethernet", capabilities != null &&
                            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET),
                    "validated", capabilities != null &&
                            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED),
                    "metered", connectivity.isActiveNetworkMetered());
        } catch (RuntimeException exception) {
            return Json.object("snapshotUnavailable", exception.getClass().getSimpleName());
        }
    }

    /**
     * The snapshot is taken outside the lock; only the comparison with lastNetwork and its update
     * are synchronized.
     */
    private void networkEvent() {
        JSONObject snapshot = network();
        String value = snapshot.toString();
        synchronized (this) {
            if (value.equals(lastNetwork)) return;
            lastNetwork = value;
        }
        enqueue("network.changed", snapshot, false);
    }

    /**
     * The task swallows failures so diagnostics never throw into callers, and writes any pending
     * drop count first: three rejected tasks give a log.queue-dropped record with count 3 before
     * the next event.
     */
    private void enqueue(String event, JSONObject payload, boolean durable) {
        Runnable task = () -> {
            try {
                int count = dropped.getAndSet(0);
                if (count > 0)
                    journal.append("log.queue-dropped", Json.object("count", count));
                journal.append(event, payload);
            } catch (Exception ignored) {
            }
        };
        try {
            writer.execute(task);
        } catch (RejectedExecutionException exception) {
            dropped.incrementAndGet();
            // Durable events are written on the caller's thread when the queue is full.
            if (durable) task.run();
        }
    }

    static void event(String event, JSONObject payload) {
        SupportLog current = instance;
        if (current != null) current.enqueue(event, payload, false);
    }

    static void event(String event) {
        event(event, new JSONObject());
    }

    /**
     * Adds the class name and a flattened stack: the error and up to two causes, each as its class
     * name followed by at most 16 frames, so at most 51 entries. The given payload is modified in
     * place.
     */
    static void exception(String event, Throwable error, JSONObject payload) {
        JSONObject data = payload != null ? payload : new JSONObject();
        try {
            data.put("exception", error.getClass().getName());
            JSONArray trace = new JSONArray();
            Throwable current = error;
            for (int level = 0; level < 3 && current != null; ++level) {
                trace.put(current.getClass().getName());
                for (int i = 0; i < Math.min(16, current.getStackTrace().length); ++i)
                    trace.put(current.getStackTrace()[i].toString());
                current = current.getCause();
            }
            data.put("stack", trace);
        } catch (JSONException ignored) {
        }
        SupportLog current = instance;
        if (current != null) current.enqueue(event, data, true);
    }

    private void flush() {
        try {
            // With one writer thread running tasks in order, this empty task finishing means every
            // earlier append has run; waiting stops after 1.8 s and timeouts or rejections are
            // ignored.
            writer.submit(() -> {}).get(1800, TimeUnit.MILLISECONDS);
        } catch (Exception ignored) {
        }
    }

    /**
     * Flushes first so the report includes events queued so far.
     */
    static String submission() throws IOException {
        SupportLog current = instance;
        if (current == null) throw new IOException("Diagnostic logging unavailable");
        current.flush();
        JSONObject metadata = current.metadata();
        // On API 30 and later adds up to five exit records, with reason, status and importance as
        // raw codes; any failure leaves them out.
        if (Build.VERSION.SDK_INT >= 30) {
            try {
                ActivityManager activity = (ActivityManager)
                        current.context.getSystemService(Context.ACTIVITY_SERVICE);
                JSONArray exits = new JSONArray();
                for (ApplicationExitInfo exit :
                        activity.getHistoricalProcessExitReasons(current.context.getPackageName(),
                                0, 5)) {
                    exits.put(Json.object(
                            "timestampUtc", SupportJournal.utc(exit.getTimestamp()),
                            "reason", exit.getReason(),
                            "status", exit.getStatus(),
                            "importance", exit.getImportance()));
                }
                metadata.put("previousProcessExits", exits);
            } catch (Exception ignored) {
            }
        }
        return current.journal.report(metadata);
    }
}
