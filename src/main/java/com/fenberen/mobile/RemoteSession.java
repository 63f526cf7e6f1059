/*
 * Runs one controller-side remote-desktop session. It asks the server for authorization, waits for
 * approval or a local code, then opens two sockets on the tunnel port: a signalling lane and a
 * separate input lane. Over the signalling lane it negotiates a WebRTC peer whose video track
 * feeds the caller's sink. Signalling lines are read on the network pool and replayed in order on
 * the single-threaded rtc executor, which owns all peer, fragment and candidate state, while each
 * lane's writes go through its own single-thread executor. A scheduled clock drives pings,
 * mouse-move batching, statistics and timeouts. Failures end either in fail, which reports once
 * and closes everything, or in transportFailed, which may poll the server for a desktop transition
 * and hand over to a replacement built by resume.
 */
package com.fenberen.mobile;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import javax.net.ssl.SSLSocket;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.DataChannel;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RTCStats;
import org.webrtc.RTCStatsReport;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpTransceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.VideoCodecInfo;
import org.webrtc.VideoSink;
import org.webrtc.VideoTrack;

final class RemoteSession {
    /**
     * Read timeout for the input lane. The clock sends an input ping every second and the host
     * echoes it, so 15 s with no line at all means the lane is dead and the read loop ends with an
     * IOException.
     */
    private static final int INPUT_READ_TIMEOUT_MS = 15_000;
    /**
     * If more than 6 s pass between received input-lane lines, non-urgent input is dropped, and
     * the next line that arrives triggers inputRecovered.
     */
    private static final long INPUT_PAUSE_NS = TimeUnit.SECONDS.toNanos(6);
    /**
     * Callbacks that this class sends through ui() or fail() run on the app's main thread, and
     * only while the session is not closed. The default resumeDesktop simply fails the previous
     * session, so a listener that doesn't override it never gets a desktop handover.
     */
    interface Listener {
        void picture();
        void status(String text, boolean failed);
        default void reconnecting() {}
        default void resumeDesktop(RemoteSession previous, long deadline) {
            previous.fail(resumeFailed());
        }
        void geometry(int x, int y, int width, int height);
        void screens(JSONArray screens);
        default void localAccess(String text, Consumer<String> result) { result.accept(null); }
        void paused(boolean value);
        default void statistics(JSONObject summary) {}
    }

    /**
     * No-op base observer, so the anonymous observers in the offer/answer chain override only the
     * callbacks they need.
     */
    static class SdpAdapter implements SdpObserver {
        @Override public void onCreateSuccess(SessionDescription description) {}
        @Override public void onSetSuccess() {}
        @Override public void onCreateFailure(String error) {}
        @Override public void onSetFailure(String error) {}
    }

    final AppState app;
    private final Api api;
    final String target;
    final String verification;
    final boolean readOnly;
    final EglBase.Context egl;
    final Listener listener;
    /**
     * Single shutdown flag, set once by close. Every worker, timer and callback checks it before
     * acting, because executors may still run tasks that were queued before close.
     */
    final AtomicBoolean closed = new AtomicBoolean();
    /**
     * Not final and not set here; the caller must set it before start, because it is copied into
     * the authorization request.
     */
    boolean accountDevice;
    final AtomicBoolean firstPicture = new AtomicBoolean();
    /**
     * Lets fail report and close only once. While it is set, a pending desktop handover in
     * checkDesktopTransition is skipped.
     */
    final AtomicBoolean failureScheduled = new AtomicBoolean();
    /**
     * Set by the first transport failure that is allowed to try a resume, and never cleared
     * afterwards. While it is set, sendInputRaw drops all input and the authorization timeout no
     * longer fires.
     */
    private final AtomicBoolean checkingDesktop = new AtomicBoolean();
    /**
     * Marks the first interrupted transport failure. It triggers a single reconnecting callback
     * and switches desktop polling to the longer deadline and the 1250 ms retry delay.
     */
    private final AtomicBoolean transportInterrupted = new AtomicBoolean();
    /**
     * Bumped by inputRecovered, so non-urgent writes queued before an input gap are discarded when
     * they reach the writer.
     */
    private final AtomicInteger inputGeneration = new AtomicInteger();
    /**
     * paired becomes true once the signalling lane answers READY. resumeAllowed comes from the
     * connect response. resumeDeadline is nonzero only on a session created by resume.
     */
    private volatile boolean paired;
    private volatile boolean resumeAllowed;
    private long resumeDeadline;
    /**
     * When set, local ICE candidates are not sent and remote candidates other than the ddtls one
     * are ignored, so video can only arrive over the TLS bridge.
     */
    static volatile boolean forceTlsForTests;
    final long beganNs = System.nanoTime();
    final String traceId = UUID.randomUUID().toString();
    volatile String phase = "created";
    volatile String hostVersion = "";
    /**
     * network runs blocking HTTP and socket work; mainWrite and inputWrite keep writes on each
     * lane in submission order; rtc owns WebRTC and signalling state; clock runs periodic tasks
     * and timeouts.
     */
    final ExecutorService network = Executors.newCachedThreadPool();
    final ExecutorService mainWrite = Executors.newSingleThreadExecutor();
    final ExecutorService inputWrite = Executors.newSingleThreadExecutor();
    final ExecutorService rtc = Executors.newSingleThreadExecutor();
    final ScheduledExecutorService clock = Executors.newSingleThreadScheduledExecutor();
    /**
     * Holds a 64-character ticket only when READY reports mediaTlsVersion 2. It is cleared once it
     * is handed to TlsVideoBridge, and again on close, so the TLS backup can start at most once.
     */
    volatile String mediaTicket = "";

    PeerConnectionFactory factory;
    PeerConnection peer;
    MobileDecoderFactory decoders;
    volatile VideoSink sink;
    VideoTrack track;
    VideoSink trackSink;
    volatile TlsVideoBridge tlsBridge;

    volatile String id = "";
    volatile boolean paused;
    /**
     * The size starts at 1×1 rather than zero. Only the geometry message changes these values, and
     * it keeps both sides between 1 and 16384.
     */
    volatile int originX, originY, width = 1, height = 1;
    volatile JSONArray screens = new JSONArray();
    volatile boolean mediaConnected;

    volatile OutputStream signalOut;
    volatile OutputStream inputOut;
    volatile Socket mainRaw;
    volatile Socket inputRaw;
    volatile SSLSocket mainSocket;
    volatile SSLSocket inputSocket;
    volatile int tunnelPort;
    volatile boolean inputReady;
    private volatile long lastInputNs;
    volatile long lastPictureNs;
    /**
     * Used only on the rtc thread to space keyframe requests at least 1.5 s apart.
     */
    long lastRecoveryNs;

    /**
     * Replaced by the first a=mid line of the host's offer. It is used as the mid of the relay and
     * TLS candidates that this class builds.
     */
    String videoMid = "0";
    /**
     * Until the remote offer is set, incoming ICE candidates are buffered in candidates, up to 96,
     * and then replayed in arrival order.
     */
    boolean remoteDescription;
    boolean relayRegistered;
    boolean h264Baseline;
    JSONObject localCredentials;
    JSONObject remoteCredentials;
    List<IceCandidate> candidates = new ArrayList<>();
    DataChannel mediaProbe;
    volatile JSONObject hostMetrics = new JSONObject();
    volatile double inputRttMs = -1;
    /**
     * The latest coalesced move, guarded by this object's monitor and flushed every 12 ms. Only
     * the newest position between two flushes is sent.
     */
    private JSONObject pendingMove;
    /**
     * MIN_VALUE is a sentinel that no real coordinate matches, so the next move after a reset is
     * always queued.
     */
    int queuedMouseX = Integer.MIN_VALUE;
    int queuedMouseY = Integer.MIN_VALUE;

    /**
     * Reassembly state for fragmented rtc messages, touched only on the rtc thread. It is reset
     * whenever a part with index 0 arrives.
     */
    String fragmentId = "";
    int fragmentNext;
    int fragmentCount;
    ByteArrayOutputStream fragments = new ByteArrayOutputStream();
    volatile String screen = "";
    volatile boolean videoSuspended;
    volatile boolean awaitingLocalAccess;
    /**
     * Counts input writes submitted but not yet finished. The submitter increments it, and the
     * writer's finally block decrements it. Past 128 the input lane counts as congested.
     */
    AtomicInteger inputQueue = new AtomicInteger();
    /**
     * Each authorization request takes a new number, so the 100 s timeout of an earlier attempt
     * does nothing after a retry with a local code.
     */
    final AtomicInteger authorizationAttempt = new AtomicInteger();
    /**
     * Cumulative receiver counters from the previous stats sample. Each report subtracts them to
     * get per-interval averages.
     */
    double previousDecoded;
    double previousJitterDelay;
    double previousJitterCount;
    double previousDecodeTime;

    RemoteSession(AppState app, String code, String verification, boolean readOnly,
                  EglBase.Context egl, Listener listener) {
        this(app, app.api, code, verification, readOnly, egl, listener);
    }

    RemoteSession(AppState app, Api api, String code, String verification, boolean readOnly,
                  EglBase.Context egl, Listener listener) {
        this.app = app;
        this.api = api;
        target = Json.code(code);
        this.verification = verification;
        this.readOnly = readOnly;
        this.egl = egl;
        this.listener = listener;
    }

    /**
     * Adds correlation fields (trace id, session id, target, phase, elapsed ms) to the passed
     * object in place. JSON errors are swallowed so that logging never throws into the caller.
     */
    void trace(String name, JSONObject details) {
        try {
            details.put("trace", traceId);
            details.put("session", id);
            details.put("targetCode", target);
            details.put("phase", phase);
            details.put("elapsedMs", (System.nanoTime() - beganNs) / 1_000_000);
        } catch (JSONException ignored) {}
        SupportLog.event(name, details);
    }

    void stage(String value) { phase = value; trace("remote.stage", new JSONObject()); }

    /**
     * The closed check runs when the posted task executes, not when it is posted, so callbacks
     * queued just before close are dropped.
     */
    void ui(Runnable callback) {
        app.main.post(() -> {
            if (!closed.get()) callback.run();
        });
    }

    void status(String text, boolean failed) {
        ui(() -> listener.status(text, failed));
    }

    /**
     * The timers start before the first request so that the input ping and move flushing are
     * already running when the input lane opens. The 100000 ms logged here matches the 100 s
     * timeout set in requestConnection.
     */
    void start() {
        trace("remote.begin", Json.object("viewOnly", readOnly, "accountDevice", accountDevice,
                "network", SupportLog.network(), "firstPictureDeadlineMs", 100000));
        status(L.t("正在连接远程设备…", "Connecting to the remote device…"), false);
        startLoops();
        requestConnection("");
    }

    /**
     * All three tasks are fixed-rate on clock and stop when close calls shutdownNow. Pings wait
     * for inputReady, moves flush every 12 ms, and video statistics are measured on the rtc thread
     * every 2 s.
     */
    private void startLoops() {
        clock.scheduleAtFixedRate(() -> {
            // The ping carries the send time in nanoseconds as a string. The host echoes it back
            // as pong, and inputLoop turns that into inputRttMs.
            if (inputReady && !closed.get()) sendInputRaw(Json.object("ping", Long.toString(System.nanoTime())));
        }, 1, 1, TimeUnit.SECONDS);
        clock.scheduleAtFixedRate(this::flushMove, 0, 12, TimeUnit.MILLISECONDS);
        clock.scheduleAtFixedRate(() -> onRtc(this::measureVideo), 2, 2, TimeUnit.SECONDS);
    }

    private static String resumeFailed() {
        return L.t("远程桌面恢复失败，请重新连接", "Could not restore the remote desktop. Please reconnect");
    }

    /**
     * True only for an approved session whose reason marks a desktop transition. Both resume paths
     * use this test.
     */
    static boolean desktopTransition(JSONObject session) {
        return "approved".equals(session.optString("status"))
                && "desktop_transition".equals(session.optString("reason"));
    }

    /**
     * Builds the replacement session. It reuses the server session id, the chosen screen, the
     * pause state and the new sink, and gets an empty verification because it never re-authorizes.
     * This session is closed without ending the server-side session. The caller must call
     * startResume on the returned object, not start.
     */
    RemoteSession resume(long deadline, VideoSink sink) {
        RemoteSession next = new RemoteSession(app, api, target, "", readOnly, egl, listener);
        next.id = id;
        next.screen = screen;
        next.videoSuspended = videoSuspended;
        next.sink = sink;
        next.resumeDeadline = deadline;
        close(false);
        return next;
    }

    /**
     * Skips authorization and waits for the backend instead. If no frame has arrived by the
     * deadline, the session fails; a deadline already in the past is clamped to zero and fires at
     * once.
     */
    void startResume() {
        stage("desktop-resume");
        startLoops();
        clock.schedule(() -> {
            if (!firstPicture.get()) fail(resumeFailed());
        }, Math.max(0, resumeDeadline - System.nanoTime()), TimeUnit.NANOSECONDS);
        network.execute(this::pollDesktop);
    }

    /**
     * Polls the session until the backend is ready, then connects with desktopResume required.
     * Errors 409 and 429, statuses of 500 and above, and I/O errors retry. Any other HTTP failure,
     * parse error, or a session that has left the transition state fails the resume.
     */
    private void pollDesktop() {
        if (closed.get() || failureScheduled.get()) return;
        try {
            JSONObject session = api.get("/agent/sessions/" + id, app.deviceKey);
            if (!desktopTransition(session)) {
                fail(resumeFailed());
                return;
            }
            if (session.optBoolean("backendReady")) {
                JSONObject response = api.post("/agent/sessions/" + id + "/connect",
                        app.deviceKey, new JSONObject());
                if (!response.optBoolean("desktopResume")) {
                    fail(resumeFailed());
                    return;
                }
                openTunnel(response);
                return;
            }
        } catch (Api.Failure error) {
            if (error.status != 409 && error.status != 429 && error.status < 500) {
                fail(resumeFailed());
                return;
            }
        } catch (IOException error) {
            if (!closed.get()) SupportLog.exception("remote.desktop-resume-retry", error,
                    Json.object("trace", traceId));
        } catch (JSONException | IllegalArgumentException error) {
            fail(resumeFailed());
            return;
        }
        // Retries every 500 ms by way of clock and then network. After close the schedule is
        // rejected and polling stops quietly.
        try { clock.schedule(() -> network.execute(this::pollDesktop), 500, TimeUnit.MILLISECONDS); }
        catch (RejectedExecutionException ignored) {}
    }

    private void transportFailed(String fallback) {
        transportFailed(fallback, false);
    }

    /**
     * With resume not allowed, or with a session that never paired and was not created by resume,
     * the failure is final. Otherwise only the first caller starts a desktop check. Example: a
     * paired session loses its signalling read at time T, so trustedDeadline is T+90 s and
     * temporaryDeadline is T+3 s. A resumed session that has shown no frame keeps its own deadline
     * instead.
     */
    private void transportFailed(String fallback, boolean interrupted) {
        if (closed.get()) return;
        if (!resumeAllowed || (!paired && resumeDeadline == 0)) {
            fail(fallback);
            return;
        }
        if (interrupted && transportInterrupted.compareAndSet(false, true))
            ui(listener::reconnecting);
        if (!checkingDesktop.compareAndSet(false, true)) return;
        long now = System.nanoTime();
        long deadline = resumeDeadline != 0 && !firstPicture.get()
                ? resumeDeadline
                : now + TimeUnit.SECONDS.toNanos(90);
        checkDesktopTransition(fallback, deadline,
                now + TimeUnit.SECONDS.toNanos(3));
    }

    /**
     * Queries the server once per round. On a desktop transition it hands this session and
     * trustedDeadline to the listener on the main thread. If the status is "active", it retries
     * every 250 ms until temporaryDeadline. Any other status, or a client error other than 429,
     * fails with the fallback text.
     */
    private void checkDesktopTransition(String fallback, long trustedDeadline,
                                        long temporaryDeadline) {
        if (closed.get()) return;
        try {
            network.execute(() -> {
                if (closed.get()) return;
                long deadline;
                int delay;
                try {
                    JSONObject session = api.get("/agent/sessions/" + id, app.deviceKey);
                    if (desktopTransition(session)) {
                        trace("remote.desktop-transition", Json.object(
                                "backendReady", session.optBoolean("backendReady")));
                        ui(() -> {
                            if (!failureScheduled.get())
                                listener.resumeDesktop(this, trustedDeadline);
                        });
                        return;
                    }
                    if (!"active".equals(session.optString("status"))) {
                        fail(fallback);
                        return;
                    }
                    deadline = temporaryDeadline;
                    delay = 250;
                } catch (Api.Failure error) {
                    if (error.status != 429 && error.status < 500) {
                        fail(fallback);
                        return;
                    }
                    // Server overload and I/O errors are retried. After an interruption the wait
                    // extends to trustedDeadline with 1250 ms spacing; otherwise it stays on the 3
                    // s window.
                    deadline = transportInterrupted.get() ? trustedDeadline : temporaryDeadline;
                    delay = transportInterrupted.get() ? 1250 : 250;
                } catch (IOException ignored) {
                    deadline = transportInterrupted.get() ? trustedDeadline : temporaryDeadline;
                    delay = transportInterrupted.get() ? 1250 : 250;
                }
                // Checked after every non-terminal answer. Example: with a 3 s window and 250 ms
                // spacing, the session fails after about twelve rounds.
                if (System.nanoTime() >= deadline) {
                    fail(fallback);
                    return;
                }
                try {
                    clock.schedule(() -> checkDesktopTransition(
                            fallback, trustedDeadline, temporaryDeadline), delay, TimeUnit.MILLISECONDS);
                } catch (RejectedExecutionException ignored) {}
            });
        } catch (RejectedExecutionException ignored) {}
    }

    /**
     * Polls every 700 ms until the host approves, rejects, or the request ends or expires. Any
     * exception, including one thrown by connect, fails the session.
     */
    private void pollApproval() {
        if (closed.get()) return;
        try {
            String state = api.get("/agent/sessions/" + id, app.deviceKey).optString("status");
            if (state.equals("approved")) connect();
            else if (state.equals("rejected")) fail(L.t("对方拒绝", "The request was declined"));
            else if (state.equals("ended") || state.equals("expired")) fail(L.t("连接请求已结束", "The connection request has ended"));
            else clock.schedule(() -> network.execute(this::pollApproval), 700, TimeUnit.MILLISECONDS);
        } catch (Exception error) { fail(L.error(error)); }
    }

    private void connect() throws Exception {
        stage("secure-channel");
        status(L.t("正在建立安全连接…", "Establishing a secure connection…"), false);
        openTunnel(api.post("/agent/sessions/" + id + "/connect", app.deviceKey, new JSONObject()));
    }

    /**
     * Records the resume permission and port, then picks a screen. The current screen is kept if
     * it is still listed; otherwise the primary one is used, and failing that the first valid id.
     * Empty ids and "*" are skipped. Example: [{"id":"a"},{"id":"b","primary":true}] with screen
     * "" selects "b".
     */
    private void openTunnel(JSONObject connection) throws JSONException {
        if (closed.get()) return;
        resumeAllowed = connection.optBoolean("desktopResume");
        tunnelPort = connection.getInt("tunnelPort");
        screens = Json.array(connection.optString("screens", "[]"));
        String primary = "";
        String first = "";
        boolean currentExists = false;
        for (int index = 0; index < screens.length(); index++) {
            JSONObject item = screens.optJSONObject(index);
            if (item == null) continue;
            String identifier = item.optString("id");
            if (identifier.isEmpty() || identifier.equals("*")) continue;
            if (first.isEmpty()) first = identifier;
            if (item.optBoolean("primary")) primary = identifier;
            if (identifier.equals(screen)) currentExists = true;
        }
        if (!currentExists) screen = primary.isEmpty() ? first : primary;
        ui(() -> listener.screens(screens));
        try {
            // The callback exposes the raw socket before the TLS handshake finishes, so close()
            // can abort a connection that is still pending. A socket that appears after close is
            // shut at once.
            mainSocket = api.socket(tunnelPort, socket -> {
                mainRaw = socket;
                if (closed.get()) closeSocket(socket);
            });
            if (closed.get()) { mainSocket.close(); return; }
            signalOut = mainSocket.getOutputStream();
            // First line on the signalling lane: the controller role, the ticket from the connect
            // response, lane numbers for input and media, and the resume flag.
            Api.write(signalOut, Json.object("session", id, "role", "controller",
                    "ticket", connection.getString("ticket"), "input", 1, "media", 2,
                    "resume", resumeAllowed ? 1 : 0));
            InputStream input = mainSocket.getInputStream();
            // The reply must begin with "READY ", and the rest is a JSON object carrying the input
            // ticket and optionally a media TLS version and ticket. At most 4096 bytes are read
            // per line.
            String ready = Api.line(input, 4096);
            if (!ready.startsWith("READY ")) throw new IOException("Independent channel unavailable");
            paired = true;
            JSONObject readyDetails = Json.parse(ready.substring(6));
            trace("remote.transport-config", Json.object(
                    "mediaFallbackVersion", readyDetails.optInt("mediaTlsVersion"),
                    "desktopResume", resumeAllowed));
            if (readyDetails.optInt("mediaTlsVersion") == 2)
                mediaTicket = readyDetails.optString("mediaTicket");
            String inputTicket = readyDetails.optString("inputTicket");
            // The input lane opens only with a ticket of exactly 64 lowercase hex characters.
            if (!inputTicket.matches("[a-f0-9]{64}")) throw new IOException("Invalid channel ticket");
            signalOut.write("DDMOBILE/1\n".getBytes(StandardCharsets.US_ASCII));
            signalOut.flush();
            network.execute(() -> inputLoop(inputTicket));
            // A 20 s read timeout, together with the 3 s signalling ping, turns a silent link into
            // an IOException in the loop below.
            mainSocket.setSoTimeout(20_000);
            stage("waiting-for-capabilities");
            clock.scheduleAtFixedRate(() -> writeSignal(Json.object(
                    "ping", Long.toString(System.nanoTime()))), 3, 3, TimeUnit.SECONDS);
            // Each line is parsed on this network thread and handled on the rtc thread, which
            // keeps messages in arrival order without blocking the read.
            while (!closed.get()) {
                JSONObject message = Json.parse(Api.line(input, 4096));
                onRtc(() -> receive(message));
            }
        } catch (IOException error) {
            if (closed.get()) return;
            SupportLog.exception("remote.signal-read-failed", error, Json.object("trace", traceId));
            transportFailed(L.t("远程连接已断开", "The remote connection has ended"), true);
        } catch (RejectedExecutionException ignored) {}
    }

    /**
     * Opens the second socket for input. It writes its own hello with the input ticket, expects an
     * exact "READY" line, then reads pings, pongs and pause notices until close or failure.
     */
    private void inputLoop(String ticket) {
        try {
            inputSocket = api.socket(tunnelPort, socket -> {
                inputRaw = socket;
                if (closed.get()) closeSocket(socket);
            });
            if (closed.get()) { inputSocket.close(); return; }
            inputOut = inputSocket.getOutputStream();
            Api.write(inputOut, Json.object("session", id, "role", "controller",
                    "ticket", ticket, "lane", "input"));
            InputStream input = inputSocket.getInputStream();
            if (!Api.line(input, 1024).equals("READY")) throw new IOException();
            inputSocket.setSoTimeout(INPUT_READ_TIMEOUT_MS);
            // inputReady is set only after lastInputNs has been stamped, so the first input sent
            // does not look like it follows a 6 s gap.
            lastInputNs = System.nanoTime();
            inputReady = true;
            trace("remote.input-ready", new JSONObject());
            while (!closed.get()) {
                JSONObject message = Json.parse(Api.line(input, 1024));
                long now = System.nanoTime();
                // Example: a line arrives at 0 s and the next at 7 s; the 7 s gap exceeds 6 s, so
                // inputRecovered runs instead of a plain timestamp update.
                if (now - lastInputNs > INPUT_PAUSE_NS) inputRecovered(now);
                else lastInputNs = now;
                if (message.has("ping")) {
                    sendInputRaw(Json.object("pong", message.opt("ping")));
                    continue;
                }
                if (message.has("pong")) {
                    try {
                        // Round trip in milliseconds from the echoed nanoTime. Negative values,
                        // values of 30 s or more, and unparsable echoes are ignored.
                        double rtt = (now - Long.parseLong(message.optString("pong"))) / 1_000_000.0;
                        if (rtt >= 0 && rtt < 30_000) inputRttMs = rtt;
                    } catch (NumberFormatException ignored) {}
                }
                if (message.has("paused")) {
                    paused = message.optBoolean("paused");
                    ui(() -> listener.paused(paused));
                }
            }
        } catch (Exception error) {
            if (closed.get()) return;
            SupportLog.exception("remote.input-failed", error, Json.object("trace", traceId));
            // Only an IOException counts as an interruption. A parse error still reaches
            // transportFailed, but without the reconnecting callback.
            transportFailed(L.t("控制通道已断开", "The input connection has ended"),
                    error instanceof IOException);
        }
    }

    /**
     * A new generation invalidates queued non-urgent writes, and the pending move and sentinels
     * are cleared. The release is sent as urgent because lastInputNs is still stale at that point
     * and would block a non-urgent write. lastInputNs is updated after the trace so the reported
     * gap is correct.
     */
    private synchronized void inputRecovered(long now) {
        inputGeneration.incrementAndGet();
        pendingMove = null;
        queuedMouseX = queuedMouseY = Integer.MIN_VALUE;
        sendInputRaw(true, Json.object("kind", "release"));
        trace("remote.input-recovered",
                Json.object("gapMs", (now - lastInputNs) / 1_000_000));
        lastInputNs = now;
    }

    void setSink(VideoSink value) { sink = value; }

    /**
     * After close shuts rtc down, submission is rejected. That counts as a failure only while the
     * session is still open.
     */
    private void onRtc(Runnable callback) {
        try { rtc.execute(callback); }
        catch (RejectedExecutionException error) {
            if (!closed.get()) fail(L.t("画面连接已结束", "The video connection has ended"));
        }
    }

    /**
     * Runs once per session. A decoder named H264 with no profile, or a profile starting with 42,
     * marks baseline support, which is needed for the hardware path. The peer uses unified plan, a
     * single bundle, UDP-only candidates, continual gathering and one STUN server.
     */
    private void setupPeer() {
        if (peer != null) return;
        stage("decoder-and-peer");
        decoders = new MobileDecoderFactory(egl);
        for (VideoCodecInfo codec : decoders.getSupportedCodecs()) {
            android.util.Log.i("FenbeRenRTC", "decoder " + codec.name + " " + codec.params);
            String profile = codec.params.get("profile-level-id");
            if (codec.name.equalsIgnoreCase("H264") && (profile == null || profile.startsWith("42"))) h264Baseline = true;
        }
        PeerConnection.IceServer server = PeerConnection.IceServer
                .builder("stun:stun.cloudflare.com:3478").createIceServer();
        factory = PeerConnectionFactory.builder()
                .setVideoDecoderFactory(decoders)
                .createPeerConnectionFactory();
        PeerConnection.RTCConfiguration configuration = new PeerConnection.RTCConfiguration(
                Collections.singletonList(server));
        configuration.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
        configuration.bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE;
        configuration.tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.DISABLED;
        configuration.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;
        peer = factory.createPeerConnection(configuration, new PeerConnection.Observer() {
            @Override public void onSignalingChange(PeerConnection.SignalingState state) {}
            @Override public void onIceConnectionChange(PeerConnection.IceConnectionState state) {
                android.util.Log.i("FenbeRenRTC", "ice " + state);
                // The media path counts as connected only in CONNECTED or COMPLETED. On FAILED it
                // falls back to TLS while a ticket exists and no frame has arrived; otherwise it
                // is a transport failure, unless a TLS bridge is already running.
                mediaConnected = state == PeerConnection.IceConnectionState.CONNECTED
                        || state == PeerConnection.IceConnectionState.COMPLETED;
                trace("video.ice-state", Json.object("state", state.toString(), "network", SupportLog.network()));
                if (state == PeerConnection.IceConnectionState.FAILED) {
                    if (mediaTicket.length() == 64 && !firstPicture.get()) onRtc(RemoteSession.this::startTlsBackup);
                    else if (tlsBridge == null) transportFailed(L.t("画面连接失败，请重新连接", "Video connection failed. Please reconnect"));
                }
            }
            @Override public void onIceConnectionReceivingChange(boolean val) {
                trace("video.receiving", Json.object("receiving", val));
            }
            @Override public void onIceGatheringChange(PeerConnection.IceGatheringState state) {
                trace("video.gathering-state", Json.object("state", state.toString()));
            }
            @Override public void onIceCandidate(IceCandidate candidate) {
                // The candidate type (the token after "typ") and the protocol (third token) are
                // extracted only for tracing. The full candidate is sent to the host unchanged.
                if (forceTlsForTests) return;
                String type = "unknown";
                String protocol = "unknown";
                String[] parts = candidate.sdp.split(" ");
                for (int index = 0; index + 1 < parts.length; ++index)
                    if (parts[index].equals("typ")) type = parts[index + 1];
                if (parts.length > 2) protocol = parts[2];
                trace("video.local-candidate", Json.object("candidateType", type, "protocol", protocol));
                signal(Json.object("op", "ice", "mid", candidate.sdpMid,
                        "line", candidate.sdpMLineIndex, "candidate", candidate.sdp));
            }
            @Override public void onIceCandidatesRemoved(IceCandidate[] candidates) {}
            @Override public void onAddStream(MediaStream stream) {}
            @Override public void onRemoveStream(MediaStream stream) {}
            // Only the "dd.media.rtt" channel is kept. Text messages of up to 128 bytes starting
            // with "P:" are echoed back as "R:" with the same payload; binary or larger messages
            // are ignored.
            @Override public void onDataChannel(DataChannel channel) {
                if (!channel.label().equals("dd.media.rtt")) { channel.close(); return; }
                mediaProbe = channel;
                channel.registerObserver(new DataChannel.Observer() {
                    @Override public void onBufferedAmountChange(long value) {}
                    @Override public void onStateChange() {}
                    @Override public void onMessage(DataChannel.Buffer buffer) {
                        if (buffer.binary || buffer.data.remaining() > 128) return;
                        byte[] bytes = new byte[buffer.data.remaining()];
                        buffer.data.get(bytes);
                        String text = new String(bytes, StandardCharsets.UTF_8);
                        if (text.startsWith("P:"))
                            channel.send(new DataChannel.Buffer(ByteBuffer.wrap(
                                    ("R:" + text.substring(2)).getBytes(StandardCharsets.UTF_8)), false));
                    }
                });
            }
            // Both track callbacks may report the same track; attach ignores a track whose id
            // matches the current one.
            @Override public void onAddTrack(RtpReceiver receiver, MediaStream[] streams) {
                attach(receiver.track());
            }
            @Override public void onTrack(RtpTransceiver transceiver) {
                attach(transceiver.getReceiver().track());
            }
            @Override public void onRenegotiationNeeded() {}
        });
        if (peer == null) throw new IllegalStateException("Peer creation failed");
    }

    /**
     * Switches to a new video track on the rtc thread, detaching the old sink first. The frame
     * sink stamps lastPictureNs, forwards to whatever sink is current, and runs the first-picture
     * steps only once through compareAndSet.
     */
    private void attach(MediaStreamTrack incoming) {
        android.util.Log.i("FenbeRenRTC", "track " + (incoming == null ? "none" : incoming.kind()));
        if (!(incoming instanceof VideoTrack) || closed.get()) return;
        onRtc(() -> {
            if (closed.get() || (track != null && track.id().equals(incoming.id()))) return;
            if (track != null && trackSink != null) track.removeSink(trackSink);
            track = (VideoTrack) incoming;
            trackSink = frame -> {
                if (closed.get()) return;
                lastPictureNs = System.nanoTime();
                VideoSink current = sink;
                if (current != null) current.onFrame(frame);
                if (firstPicture.compareAndSet(false, true)) {
                    // Repeats a suspension that was set before any frame, such as one carried over
                    // by resume, so the host also stops sending.
                    if (videoSuspended) signal(Json.object("op", "pause", "value", true));
                    stage("first-picture");
                    trace("video.first-picture", Json.object("width",
                            frame.getBuffer().getWidth(), "height",
                            frame.getBuffer().getHeight()));
                    signal(Json.object("op", "presented"));
                    ui(listener::picture);
                }
            };
            track.addSink(trackSink);
        });
    }

    /**
     * Dispatches on type. Capabilities build the peer and ask the host to start streaming,
     * pipeline stores host encoder metrics, and rtc carries fragments, geometry, SDP, ICE and
     * fallback requests. Any exception fails the session with a negotiation error.
     */
    private void receive(JSONObject message) {
        if (closed.get()) return;
        try {
            if (message.optString("type").equals("capabilities")) {
                hostVersion = message.optString("hostVersion");
                trace("remote.capabilities", Json.object("hostVersion", hostVersion,
                        "hardwareRtp", message.optInt("hardwareRtp"),
                        "mobileVideoProfile", message.optInt("mobileVideoProfile")));
                if (message.optInt("mobile") != 1) throw new IOException();
                setupPeer();
                // The hardware path is requested only when the host offers hardware RTP and the
                // mobile profile and a baseline H264 decoder exists locally.
                boolean hardware = message.optInt("hardwareRtp") == 1
                          && message.optInt("mobileVideoProfile") == 1
                          && h264Baseline;
                signal(Json.object("op", "start", "hardwareRtp", hardware,
                        "screen", screen, "mobileMaxWidth", decoders.maxWidth,
                        "mobileMaxHeight", decoders.maxHeight,
                        "mobileMaxBlocks", decoders.maxBlocks,
                        "mobileLevel", decoders.level));
            } else if (message.optString("type").equals("pipeline")) {
                JSONObject statistics = message.optJSONObject("videoStatistics");
                hostMetrics = Json.object("version", message.optString("hostVersion"),
                        "encoder", message.optString("encoder"),
                        "encodePipelineMs", statistics == null ? JSONObject.NULL : statistics.opt("encodePipelineMs"),
                        "senderQueueMs", statistics == null ? JSONObject.NULL : statistics.opt("pacerQueueMs"),
                        "encoderInputFormat", statistics == null ? JSONObject.NULL : statistics.opt("encoderInputFormat"),
                        "sender", statistics == null ? JSONObject.NULL : statistics);
            } else if (message.optString("type").equals("rtc")) {
                String operation = message.optString("op");
                // A part with index 0 starts a new message. Every part must have the same id and
                // count, a count from 1 to 32, and the next index in sequence, and the total must
                // stay at or below 32 KB. Example: with n=3, parts 0, 1, 2 rebuild the message,
                // while part 2 arriving before part 1 throws.
                if (operation.equals("part")) {
                    int index = message.optInt("i", -1), total = message.optInt("n");
                    if (index == 0) {
                        fragmentId = message.optString("id");
                        fragmentNext = 0;
                        fragmentCount = total;
                        fragments.reset();
                    }
                    if (total < 1 || total > 32 || total != fragmentCount ||
                        index != fragmentNext++ ||
                        !fragmentId.equals(message.optString("id"))) throw new IOException("Fragment order");
                    fragments.write(Base64.decode(message.getString("data"), Base64.NO_WRAP));
                    if (fragments.size() > 32 * 1024) throw new IOException("Description too large");
                    // The reassembled JSON gets type rtc and is dispatched again, so a fragmented
                    // offer takes the same path as an unfragmented one.
                    if (fragmentNext == total) {
                        JSONObject full = Json.parse(new String(
                                fragments.toByteArray(), StandardCharsets.UTF_8));
                        full.put("type", "rtc");
                        receive(full);
                    }
                } else if (operation.equals("geometry")) {
                    int nextWidth = message.optInt("w"), nextHeight = message.optInt("h");
                    if (nextWidth < 1 || nextHeight < 1 ||
                        nextWidth > 16_384 || nextHeight > 16_384) throw new IOException();
                    originX = message.optInt("x");
                    originY = message.optInt("y");
                    width = nextWidth;
                    height = nextHeight;
                    android.util.Log.i("FenbeRenRTC", "native desktop " + nextWidth + "x" + nextHeight);
                    ui(() -> listener.geometry(originX, originY, nextWidth, nextHeight));
                } else if (operation.equals("failed")) {
                    trace("video.host-failed", Json.object("stage", message.optString("stage"),
                            "details", message.opt("details"), "hostVersion", hostVersion));
                    transportFailed(L.t("对方画面服务暂不可用", "The remote video service is unavailable"));
                } else if (operation.equals("sdp")) {
                    // Only an offer, and only after capabilities have created the peer. The offer
                    // is limited to 32 KB, its ICE credentials are kept for the relay, and its
                    // first a=mid becomes videoMid.
                    if (peer == null || !message.optString("kind").equals("offer")) throw new IOException();
                    stage("remote-offer");
                    String remoteSdp = message.getString("sdp");
                    logMedia("offer", remoteSdp);
                    if (remoteSdp.length() > 32 * 1024) throw new IOException();
                    remoteCredentials = credentials(remoteSdp);
                    for (String line : remoteSdp.split("\r?\n")) if (line.startsWith("a=mid:")) {
                        videoMid = line.substring(6);
                        break;
                    }
                    peer.setRemoteDescription(new SdpAdapter() {
                        @Override public void onSetFailure(String error) {
                            negotiationFailed("set-remote-offer", error);
                        }
                        // Each asynchronous SDP callback hops back onto rtc and rechecks closed.
                        // Buffered candidates are applied as soon as the remote offer is set; the
                        // answer goes to the host only after it is set locally, and only then is
                        // the relay registered.
                        @Override public void onSetSuccess() {
                            onRtc(() -> {
                                if (closed.get()) return;
                                remoteDescription = true;
                                stage("creating-answer");
                                for (IceCandidate candidate : candidates) peer.addIceCandidate(candidate);
                                candidates.clear();
                                peer.createAnswer(new SdpAdapter() {
                                    @Override public void onCreateFailure(String error) {
                                        negotiationFailed("create-answer", error);
                                    }
                                    @Override public void onCreateSuccess(SessionDescription local) {
                                        logMedia("answer", local.description);
                                        onRtc(() -> {
                                            if (closed.get()) return;
                                            peer.setLocalDescription(new SdpAdapter() {
                                                @Override public void onSetSuccess() {
                                                    onRtc(() -> {
                                                        if (closed.get()) return;
                                                        localCredentials = credentials(local.description);
                                                        stage("connecting-video");
                                                        signal(Json.object("op", "sdp", "kind", "answer",
                                                                "sdp", local.description));
                                                        registerRelay();
                                                    });
                                                }
                                                @Override public void onSetFailure(String error) {
                                                    negotiationFailed("set-local-answer", error);
                                                }
                                            }, local);
                                        });
                                    }
                                }, new MediaConstraints());
                            });
                        }
                    }, new SessionDescription(SessionDescription.Type.OFFER, remoteSdp));
                } else if (operation.equals("tls-needed")) {
                    // The host asks for the TLS path; it starts only if media is not connected and
                    // no frame has been shown.
                    if (!mediaConnected && !firstPicture.get()) startTlsBackup();
                } else if (operation.equals("ice")) {
                    if (forceTlsForTests && !message.optString("candidate").startsWith("candidate:ddtls ")) return;
                    IceCandidate candidate = new IceCandidate(message.optString("mid", "0"),
                            message.optInt("line"), message.optString("candidate"));
                    if (candidate.sdp.length() > 2048) throw new IOException();
                    // Candidates that arrive before the remote offer is set are held, up to 96;
                    // later ones are silently dropped.
                    if (!remoteDescription || peer == null) {
                        if (candidates.size() < 96) candidates.add(candidate);
                    } else peer.addIceCandidate(candidate);
                }
            }
        } catch (Exception error) {
            SupportLog.exception("video.signal-failed", error, Json.object("trace", traceId, "phase", phase));
            fail(L.t("连接协商异常，请重试", "Connection negotiation failed. Please retry"));
        }
    }

    /**
     * Missing or non-numeric stats members read as 0.
     */
    private static double metric(Map<String, Object> members, String key) {
        Object value = members.get(key);
        return value instanceof Number ? ((Number) value).doubleValue() : 0;
    }

    /**
     * Runs every 2 s on rtc. If frames stop for over 1.5 s while video is not suspended, it
     * requests a keyframe, at most once per 1.5 s. Each video inbound report yields per-interval
     * averages. Example: framesDecoded going from 60 to 120 and totalDecodeTime from 0.6 to 0.9 s
     * gives 0.3×1000/60 = 5 ms per frame.
     */
    private void measureVideo() {
        if (closed.get() || peer == null) return;
        if (!firstPicture.get())
            trace("video.pending-transport", Json.object("primaryConnected", mediaConnected,
                    "tlsVideo", tlsBridge == null ? JSONObject.NULL : tlsBridge.statistics()));
        long now = System.nanoTime();
        if (firstPicture.get() && !videoSuspended && lastPictureNs > 0 &&
            now - lastPictureNs > 1_500_000_000 && now - lastRecoveryNs > 1_500_000_000) {
            lastRecoveryNs = now;
            trace("video.frame-stall", Json.object("frameAgeMs", (now - lastPictureNs) / 1_000_000,
                    "network", SupportLog.network()));
            signal(Json.object("op", "keyframe"));
            android.util.Log.i("FenbeRenRTC", "requesting video recovery after frame stall");
        }
        // Asks the host for its pipeline metrics; the reply updates hostMetrics for later reports.
        signal(Json.object("op", "metrics"));
        peer.getStats(report -> {
            recordRoutes(report);
            for (RTCStats item : report.getStatsMap().values()) {
            Map<String, Object> data = item.getMembers();
            if (!item.getType().equals("inbound-rtp") || !"video".equals(data.get("kind"))) continue;
            double decoded = metric(data, "framesDecoded");
            double jitterCount = metric(data, "jitterBufferEmittedCount");
            double jitterDelay = metric(data, "jitterBufferDelay");
            double decodeTime = metric(data, "totalDecodeTime");
            double newFrames = decoded - previousDecoded;
            double newJitter = jitterCount - previousJitterCount;
            JSONObject summary = Json.object("host", hostMetrics,
                    "framesDecoded", decoded,
                    "frameWidth", data.get("frameWidth"),
                    "frameHeight", data.get("frameHeight"), "decoder", data.get("decoderImplementation"),
                    "decodeAverageMs", newFrames > 0 ? (decodeTime - previousDecodeTime) * 1000 / newFrames : JSONObject.NULL,
                    "jitterAverageMs", newJitter > 0 ? (jitterDelay - previousJitterDelay) * 1000 / newJitter : JSONObject.NULL,
                    "framesDropped", data.get("framesDropped"),
                    "decodedFps", data.get("framesPerSecond"),
                    "inputRoundTripMs", inputRttMs < 0 ? JSONObject.NULL : inputRttMs);
            trace("video.receiver-metrics", Json.object("decoded", decoded,
                    "receivedBytes", data.get("bytesReceived"),
                    "lostPackets", data.get("packetsLost"),
                    "framesDropped", data.get("framesDropped"),
                    "fps", data.get("framesPerSecond"),
                    "jitterAverageMs", summary.opt("jitterAverageMs"),
                    "decodeAverageMs", summary.opt("decodeAverageMs"),
                    "frameAgeMs", lastPictureNs == 0 ? -1 : (System.nanoTime() - lastPictureNs) / 1_000_000,
                    "width", data.get("frameWidth"), "height", data.get("frameHeight"),
                    "decoder", data.get("decoderImplementation"), "host", compactHost(),
                    "tlsVideo", tlsBridge == null ? JSONObject.NULL : tlsBridge.statistics()));
            // Saved after each video inbound report, so the next sample measures only its own
            // interval.
            previousDecoded = decoded;
            previousJitterCount = jitterCount;
            previousJitterDelay = jitterDelay;
            previousDecodeTime = decodeTime;
            ui(() -> listener.statistics(summary));
            }
        });
    }

    /**
     * A flat copy of chosen host and sender fields for logs. Missing keys yield no entry.
     */
    private JSONObject compactHost() {
        JSONObject output = new JSONObject();
        JSONObject sender = hostMetrics.optJSONObject("sender");
        try {
            for (String key : new String[] { "version", "encoder", "encodePipelineMs",
                    "senderQueueMs", "encoderInputFormat" }) output.put(key, hostMetrics.opt(key));
            if (sender != null) for (String key : new String[] {
                    "fps", "mbps", "framesEncoded", "pacerQueueMs", "encoderExecutionMs",
                    "captureGrabMs", "mediaError", "failureStage", "desktopGpuCapture",
                    "encoderStartupFallbacks", "encoderAdapterSelection" })
                output.put(key, sender.opt(key));
        } catch (JSONException ignored) {}
        return output;
    }

    /**
     * Selected or nominated candidate pairs are always traced. Before the first frame, up to 8
     * other pairs per report are traced as route checks; after it, only selected pairs.
     */
    private void recordRoutes(RTCStatsReport report) {
        int recorded = 0;
        for (RTCStats item : report.getStatsMap().values()) {
            Map<String, Object> data = item.getMembers();
            if (!item.getType().equals("candidate-pair")) continue;
            boolean selected = Boolean.TRUE.equals(data.get("nominated")) ||
                               Boolean.TRUE.equals(data.get("selected"));
            if (!selected && (firstPicture.get() || recorded++ >= 8)) continue;
            JSONObject route = Json.object("state", data.get("state"),
                    "currentRoundTripMs", metric(data, "currentRoundTripTime") * 1000,
                    "availableIncomingBitrate", data.get("availableIncomingBitrate"),
                    "bytesReceived", data.get("bytesReceived"),
                    "bytesSent", data.get("bytesSent"),
                    "requestsSent", data.get("requestsSent"),
                    "responsesReceived", data.get("responsesReceived"));
            for (String side : new String[] { "local", "remote" }) {
                RTCStats candidate = report.getStatsMap().get(String.valueOf(data.get(side + "CandidateId")));
                if (candidate == null) continue;
                Map<String, Object> members = candidate.getMembers();
                try {
                    route.put(side, Json.object("candidateType", members.get("candidateType"),
                            "protocol", members.get("protocol"), "networkType", members.get("networkType")));
                } catch (JSONException ignored) {}
            }
            trace(selected ? "video.selected-route" : "video.route-check", route);
        }
    }

    /**
     * Logs only the codec-related SDP lines (m=, rtpmap, fmtp, bundle group, rtcp-mux), both to
     * the trace and to logcat.
     */
    private void logMedia(String stage, String sdp) {
        JSONArray lines = new JSONArray();
        for (String line : sdp.split("\r?\n"))
            if (line.startsWith("m=") || line.startsWith("a=rtpmap:") ||
                line.startsWith("a=fmtp:") || line.startsWith("a=group:BUNDLE") ||
                line.equals("a=rtcp-mux")) lines.put(line);
        trace("video.description", Json.object("descriptionStage", stage, "formats", lines));
        for (String line : sdp.split("\r?\n"))
            if (line.startsWith("m=") || line.startsWith("a=rtpmap:") ||
                line.startsWith("a=fmtp:") || line.startsWith("a=group:BUNDLE") ||
                line.equals("a=rtcp-mux")) android.util.Log.i("FenbeRenRTC", stage + " " + line);
    }

    /**
     * Before the error text goes to logcat, the values after ice-pwd, ice-ufrag and fingerprint
     * are masked and the text is cut to 600 characters; then the session fails.
     */
    private void negotiationFailed(String stage, String error) {
        trace("video.negotiation-failed", Json.object("negotiationStage", stage,
                "reason", SupportJournal.redact(error)));
        String safe = error == null ? "unknown" : error
                .replaceAll("(?i)(ice-pwd:|ice-ufrag:|fingerprint:)[^\\r\\n]*", "$1[redacted]");
        android.util.Log.e("FenbeRenRTC", stage + ": " +
                safe.substring(0, Math.min(safe.length(), 600)));
        fail(L.t("画面协商失败", "Video negotiation failed"));
    }

    /**
     * Collects ice-ufrag and ice-pwd; if either appears more than once, the last line wins.
     */
    private JSONObject credentials(String sdp) {
        JSONObject output = new JSONObject();
        for (String line : sdp.split("\r?\n")) try {
            if (line.startsWith("a=ice-ufrag:")) output.put("ufrag", line.substring(12));
            if (line.startsWith("a=ice-pwd:")) output.put("password", line.substring(10));
        } catch (JSONException ignored) {}
        return output;
    }

    /**
     * Runs once, and only after both local and remote credentials exist. It arms a 30 s timer that
     * starts the TLS backup if the primary path is still down. It then registers both credential
     * sets with the server and builds a relay candidate from the first IPv4 address of the relay
     * host and the port the server returns.
     */
    private void registerRelay() {
        if (relayRegistered || localCredentials == null || remoteCredentials == null) return;
        relayRegistered = true;
        try {
            clock.schedule(() -> onRtc(() -> {
                if (!closed.get() && !mediaConnected && !firstPicture.get() &&
                    mediaTicket.length() == 64 && tlsBridge == null) {
                    trace("video.primary-timeout", Json.object("primaryAttemptMs", 30000));
                    startTlsBackup();
                }
            }), 30, TimeUnit.SECONDS);
        } catch (RejectedExecutionException ignored) {}
        trace("video.relay-register", new JSONObject());
        JSONObject body = Json.object("host", remoteCredentials, "controller", localCredentials);
        network.execute(() -> {
            try {
                JSONObject relay = api.post("/agent/sessions/" + id + "/media-relay", app.deviceKey, body);
                trace("video.relay-registered", Json.object("protocol", "udp"));
                if (forceTlsForTests) onRtc(RemoteSession.this::startTlsBackup);
                String ipv4 = "";
                for (InetAddress address : InetAddress.getAllByName("media-relay.example")) {
                    if (address instanceof Inet4Address) { ipv4 = address.getHostAddress(); break; }
                }
                if (ipv4.isEmpty() || closed.get()) {
                    if (ipv4.isEmpty()) trace("video.relay-unavailable",
                            Json.object("reason", "no-ipv4-address"));
                    return;
                }
                JSONObject local = Json.object("op", "ice", "mid", videoMid, "line", 0,
                        "candidate", "candidate:ddrelay 1 udp 16777215 " + ipv4 + " " +
                        relay.getInt("port") + " typ relay raddr 0.0.0.0 rport 0");
                // Re-parsed copy, so adding type for local handling does not change the message
                // signalled to the host. The same relay candidate is added locally and sent to the
                // host.
                JSONObject remote = Json.parse(local.toString());
                remote.put("type", "rtc");
                onRtc(() -> receive(remote));
                signal(local);
            } catch (Exception error) {
                SupportLog.exception("video.relay-unavailable", error,
                        Json.object("trace", traceId, "network", SupportLog.network()));
                android.util.Log.w("FenbeRen", "media_relay_unavailable");
            }
        });
    }

    /**
     * Does nothing after connection, after the first frame, without a ticket, or once a bridge
     * exists. When the bridge reports its local port, a ddtls relay candidate for that port is fed
     * into receive. If no media connects within 20 s, the session fails.
     */
    private void startTlsBackup() {
        if (closed.get() || mediaConnected || firstPicture.get() ||
            mediaTicket.length() != 64 || tlsBridge != null) return;
        trace("video.tls-fallback-requested", Json.object("primaryFailed", !forceTlsForTests));
        signal(Json.object("op", "tls-fallback"));
        tlsBridge = new TlsVideoBridge(api, network, port -> {
            trace("video.tls-ready", Json.object("independentLane", true));
            onRtc(() -> {
                if (closed.get() || mediaConnected || firstPicture.get() || peer == null) return;
                JSONObject candidate = Json.object("type", "rtc", "op", "ice",
                        "mid", videoMid, "line", 0, "candidate",
                        "candidate:ddtls 1 udp 16777000 " + tlsBridge.candidateAddress +
                        " " + port + " typ relay raddr 0.0.0.0 rport 0");
                trace("video.tls-candidate-added", Json.object("afterPrimaryFailure", !forceTlsForTests));
                receive(candidate);
            });
        }, category -> trace("video.tls-unavailable", Json.object("stage", category)));
        tlsBridge.start(tunnelPort, id, mediaTicket);
        mediaTicket = "";
        try {
            clock.schedule(() -> {
                if (!closed.get() && !mediaConnected && !firstPicture.get()) {
                    fail(L.t("画面连接失败，请重新连接", "Video connection failed. Please reconnect"));
                }
            }, 20, TimeUnit.SECONDS);
        } catch (RejectedExecutionException ignored) {}
    }

    /**
     * Sends a copy tagged with action rtc. Up to 1800 bytes go in one line; larger messages are
     * split into 1200-byte Base64 parts. Example: 3000 bytes gives (3000+1199)/1200 = 3 parts
     * covering 0–1199, 1200–2399 and 2400–2999.
     */
    void signal(JSONObject message) {
        if (closed.get()) return;
        try {
            JSONObject copy = Json.parse(message.toString());
            copy.put("action", "rtc");
            byte[] raw = copy.toString().getBytes(StandardCharsets.UTF_8);
            if (raw.length <= 1800) { writeSignal(copy); return; }
            int partCount = (raw.length + 1199) / 1200;
            String id = UUID.randomUUID().toString();
            for (int index = 0; index < partCount; ++index)
                writeSignal(Json.object("action", "rtc", "op", "part", "id", id,
                        "i", index, "n", partCount, "data", Base64.encodeToString(
                                Arrays.copyOfRange(raw, index * 1200,
                                        Math.min(raw.length, (index + 1) * 1200)), Base64.NO_WRAP)));
        } catch (JSONException error) { fail(L.t("连接数据异常", "Invalid connection data")); }
    }

    /**
     * Every signalling write is serialized on mainWrite in call order. A write error is treated as
     * an interrupted transport.
     */
    private void writeSignal(JSONObject message) {
        if (closed.get()) return;
        try { mainWrite.execute(() -> {
            if (closed.get() || signalOut == null) return;
            try { Api.write(signalOut, message); }
            catch (IOException error) {
                SupportLog.exception("remote.signal-write-failed", error,
                        Json.object("trace", traceId));
                transportFailed(L.t("远程连接已断开", "The remote connection has ended"), true);
            }
        }); } catch (RejectedExecutionException ignored) {}
    }

    /**
     * Coalesces pointer moves into pendingMove in desktop coordinates by adding the screen origin.
     * A repeat of the last queued position is ignored.
     */
    synchronized void move(int x, int y) {
        if (readOnly || paused || (x == queuedMouseX && y == queuedMouseY)) return;
        queuedMouseX = x;
        queuedMouseY = y;
        pendingMove = Json.object("kind", "move", "x", originX + x, "y", originY + y);
    }

    /**
     * Called every 12 ms. A move queued while paused is dropped rather than kept.
     */
    synchronized void flushMove() {
        if (pendingMove != null && !paused) sendInputRaw(pendingMove);
        pendingMove = null;
    }

    /**
     * Sends at once with its own position. The pending move is cancelled so that an older position
     * cannot arrive after the click.
     */
    synchronized void button(int x, int y, int button, boolean down) {
        if (readOnly || paused) return;
        moveForButton(x, y, Json.object("kind", "button", "x", originX + x,
                "y", originY + y, "code", button, "down", down));
    }

    synchronized void wheel(int x, int y, int delta) {
        if (readOnly || paused) return;
        moveForButton(x, y, Json.object("kind", "wheel",
                "x", originX + x, "y", originY + y, "code", delta));
    }

    /**
     * Recording the button's position makes an identical following move a duplicate, so it is not
     * sent again.
     */
    private void moveForButton(int x, int y, JSONObject message) {
        queuedMouseX = x;
        queuedMouseY = y;
        pendingMove = null;
        sendInputRaw(message);
    }

    void key(int code, boolean down) {
        if (!readOnly && !paused) sendInputRaw(Json.object(
                "kind", "key", "code", code, "down", down));
    }

    void scan(int scanCode, boolean extended, boolean down) {
        if (!readOnly && !paused) sendInputRaw(Json.object(
                "kind", "scan", "code", scanCode, "extended", extended, "down", down));
    }

    /**
     * Each UTF-16 unit is sent as a down and an up. A surrogate pair therefore goes out as two
     * separate units. The whole text is one queued write, so a long paste is not congestion.
     */
    void text(String text) {
        if (readOnly || paused) return;
        ArrayList<JSONObject> messages = new ArrayList<>();
        for (char value : text.toCharArray()) {
            messages.add(Json.object("kind", "unicode", "code", (int) value, "down", true));
            messages.add(Json.object("kind", "unicode", "code", (int) value, "down", false));
        }
        // Sent as non-urgent, so the whole text is dropped while the input lane has been silent
        // for more than 6 s.
        sendInputRaw(false, messages.toArray(new JSONObject[0]));
    }

    void lock() {
        if (readOnly || paused) return;
        trace("remote.lock-requested", Json.object("desktopResume", resumeAllowed));
        sendInputRaw(Json.object("kind", "lock"));
    }

    /**
     * Resets the sentinels, so the first move after a release is sent even at the same spot.
     */
    synchronized void release() {
        queuedMouseX = queuedMouseY = Integer.MIN_VALUE;
        pendingMove = null;
        sendInputRaw(Json.object("kind", "release"));
    }

    /**
     * Pings and pongs are urgent: they bypass the gap check and never trigger the congestion
     * failure.
     */
    private void sendInputRaw(JSONObject message) {
        sendInputRaw(message.has("ping") || message.has("pong"), message);
    }

    /**
     * Drops everything while closed, during a desktop check or before the input lane is ready.
     * Non-urgent messages are also dropped after a 6 s input gap. With more than 128 writes
     * outstanding, non-urgent input fails the session and urgent input is skipped. The worker
     * checks again, because the generation or the gap may have changed while the write was queued.
     */
    private void sendInputRaw(boolean urgent, JSONObject... messages) {
        if (closed.get() || checkingDesktop.get() || !inputReady) return;
        if (!urgent && System.nanoTime() - lastInputNs > INPUT_PAUSE_NS) return;
        int generation = inputGeneration.get();
        if (inputQueue.incrementAndGet() > 128) {
            inputQueue.decrementAndGet();
            if (!urgent) fail(L.t("控制链路拥塞，请重连",
                    "The input connection is congested. Please reconnect"));
            return;
        }
        try { inputWrite.execute(() -> {
            try {
                if (closed.get() || checkingDesktop.get() || inputOut == null) return;
                if (!urgent && (generation != inputGeneration.get() ||
                                System.nanoTime() - lastInputNs > INPUT_PAUSE_NS)) return;
                for (JSONObject message : messages) Api.write(inputOut, message);
            } catch (IOException error) {
                SupportLog.exception("remote.input-write-failed", error, Json.object("trace", traceId));
                transportFailed(L.t("控制连接已断开", "The input connection has ended"), true);
            } finally { inputQueue.decrementAndGet(); }
        }); } catch (RejectedExecutionException error) { inputQueue.decrementAndGet(); }
    }

    /**
     * Releases held input before switching, so keys or buttons don't stay down on the new screen.
     */
    void selectScreen(String identifier) {
        trace("remote.screen-select", new JSONObject());
        release();
        screen = identifier;
        signal(Json.object("op", "screen", "screen", identifier));
    }

    /**
     * Besides telling the host, this suppresses stall recovery in measureVideo while video is
     * suspended.
     */
    void pause(boolean value) {
        trace("remote.pause", Json.object("paused", value));
        videoSuspended = value;
        signal(Json.object("op", "pause", "value", value));
    }

    /**
     * Reports only once. The status and close run together on the main thread, so the listener
     * sees the failure text before teardown.
     */
    void fail(String text) {
        if (closed.get() || !failureScheduled.compareAndSet(false, true)) return;
        trace("remote.failed", Json.object("reason", text, "hostVersion", hostVersion,
                "firstPicture", firstPicture.get(), "network", SupportLog.network(),
                "host", compactHost()));
        app.main.post(() -> {
            if (closed.get()) return;
            listener.status(text, true);
            close();
        });
    }

    /**
     * Each call starts a new attempt with a 100 s timeout. The timeout does nothing once a retry
     * has begun, a local code is awaited, a frame has arrived or a desktop check is running. If
     * the session closed while the request was in flight, the new server session is ended at once.
     */
    void requestConnection(String localProof) {
        if (closed.get()) return;
        stage("authorization");
        int attempt = authorizationAttempt.incrementAndGet();
        try {
            clock.schedule(() -> {
                if (authorizationAttempt.get() == attempt && !closed.get() &&
                    !awaitingLocalAccess && !firstPicture.get() && !checkingDesktop.get())
                    fail(L.t("连接超时，请重新连接", "Connection timed out. Please reconnect"));
            }, 100, TimeUnit.SECONDS);
            network.execute(() -> {
                try {
                    if (closed.get()) return;
                    if (!app.online) throw new IOException();
                    JSONObject response = api.post("/agent/connect", app.deviceKey, Json.object(
                            "code", target, "verification", verification,
                            "localAccessProof", localProof, "accountToken", app.accountToken,
                            "accountDevice", accountDevice,
                            "mode", readOnly ? "view" : "control"));
                    id = response.getString("id");
                    if (closed.get()) { endOnServer(); return; }
                    if (response.optString("status").equals("approved")) connect();
                    else {
                        stage("waiting-for-approval");
                        status(L.t("正在等待对方接受", "Waiting for acceptance"), false);
                        pollApproval();
                    }
                } catch (Api.Failure error) {
                    trace("remote.authorization-result", Json.object("httpStatus", error.status));
                    // A 428, or a 403 whose reason contains the local-code marker text, asks the
                    // listener for a local proof. A null answer closes the session; anything else
                    // retries with that proof as a new attempt.
                    if (error.status == 428 || (error.status == 403 &&
                        error.reason.contains("本机验证码"))) {
                        awaitingLocalAccess = true;
                        ui(() -> listener.localAccess(error.status == 428 ?
                            L.t("请输入被控电脑的本机验证码",
                                "Enter the remote computer's local code") :
                            L.t("本机验证码不正确", "Incorrect local code"), proof -> {
                                awaitingLocalAccess = false;
                                if (proof == null) {
                                    RemoteSession.this.close();
                                    return;
                                }
                                if (!closed.get()) RemoteSession.this.requestConnection(proof);
                            }));
                    } else fail(L.error(error));
                } catch (Exception error) {
                    if (!closed.get()) {
                        SupportLog.exception("remote.connection-exception", error,
                                Json.object("trace", traceId, "phase", phase));
                        fail(L.error(error));
                    }
                }
            });
        } catch (RejectedExecutionException ignored) {}
    }

    /**
     * Best effort: without an id nothing is sent, and any error is ignored.
     */
    private void endOnServer() {
        if (id.isEmpty()) return;
        try { api.post("/agent/sessions/" + id + "/end", app.deviceKey, new JSONObject()); }
        catch (Exception ignored) {}
    }

    private static void closeSocket(Socket socket) {
        if (socket == null) return;
        try { socket.close(); } catch (IOException ignored) {}
    }

    void close() { close(true); }

    /**
     * Sets the closed flag first, so every later task returns early. Socket closing and ending the
     * server session run on network because they block. The rtc cleanup is queued before
     * rtc.shutdown, so it runs after already-queued rtc work; rtc and network then finish their
     * queued tasks, while clock and both writers are stopped immediately.
     */
    private void close(boolean endRemote) {
        if (!closed.compareAndSet(false, true)) return;
        trace("remote.closed", Json.object("failed", failureScheduled.get(),
                "firstPicture", firstPicture.get(), "endSession", endRemote));
        sink = null;
        inputReady = false;
        clock.shutdownNow();
        if (tlsBridge != null) tlsBridge.close();
        mediaTicket = "";
        network.execute(() -> {
            closeSocket(mainRaw);
            closeSocket(inputRaw);
            if (endRemote) endOnServer();
        });
        onRtc(() -> {
            if (mediaProbe != null) {
                mediaProbe.unregisterObserver();
                mediaProbe.close();
                mediaProbe.dispose();
                mediaProbe = null;
            }
            if (track != null && trackSink != null) {
                track.removeSink(trackSink);
                trackSink = null;
            }
            if (peer != null) {
                peer.close();
                peer.dispose();
                peer = null;
            }
            if (factory != null) {
                factory.dispose();
                factory = null;
            }
            track = null;
        });
        mainWrite.shutdownNow();
        inputWrite.shutdownNow();
        rtc.shutdown();
        network.shutdown();
    }
}
