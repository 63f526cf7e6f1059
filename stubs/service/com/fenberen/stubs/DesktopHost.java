// Stand-in for the desktop host, the FenbeRen program on a desktop (a device; see README.md,
// "Stand-ins"), run inside the service stand-in for each online desktop. On a paired session it
// sends its capabilities, then on "start" the chosen screen's geometry and an SDP offer with one
// video m-section; it sends video frames (one datagram "FRAME <sequence> <w> <h> <y> <u> <v>"
// each, a colour per screen) to whoever probed it, over UDP or over the TLS media lane, opens the
// media probe channel there ("OPEN dd.media.rtt") and sends a probe on it each second
// ("DATA dd.media.rtt T P:<time>"), whose answer ("R:<time>") gives the round trip it reports
// with its metrics, and writes every input line it receives to its log, one line each.
package com.fenberen.stubs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

final class DesktopHost {
  /** Y, U and V of each screen's colour: red, blue, green. */
  static final int[][] COLOURS = {{81, 90, 240}, {41, 240, 110}, {145, 54, 34}};
  static final byte[] OPEN_PROBES = "OPEN dd.media.rtt".getBytes(StandardCharsets.US_ASCII);
  static final String PROBE = "DATA dd.media.rtt T P:", ANSWER = "DATA dd.media.rtt T R:";
  static final ScheduledExecutorService CLOCK = Executors.newScheduledThreadPool(2, task -> {
    Thread thread = new Thread(task, "desktop-host-video"); thread.setDaemon(true); return thread;
  });

  final FenbeRenService service;
  final JSONObject device;
  final File log;
  /** The desktop's local user has taken input priority: the controller may only watch. */
  volatile boolean localPriority;
  volatile Live live;

  DesktopHost(FenbeRenService service, JSONObject device) {
    this.service = service; this.device = device;
    log = new File(service.supportLogs.getParentFile(), "host-" + device.optString("code") + ".log");
  }

  /** The host's side of one paired session: its three lanes, its UDP socket and what it sends. */
  final class Live {
    final JSONObject session;
    final Set<SocketAddress> targets = new CopyOnWriteArraySet<>();
    volatile OutputStream signal, input, media;
    volatile Socket signalSocket, inputSocket, mediaSocket;
    volatile DatagramSocket udp;
    volatile ScheduledFuture<?> clock;
    volatile String screen = "";
    volatile boolean videoPaused, closed;
    volatile int frames, keyframes, ticks;
    /** The last round trip measured on the media probe channel; negative before the first answer. */
    volatile double mediaRoundTripMs = -1;

    Live(JSONObject session) { this.session = session; }

    void close() {
      closed = true;
      if (clock != null) clock.cancel(false);
      for (Socket socket : new Socket[] {signalSocket, inputSocket, mediaSocket}) try { if (socket != null) socket.close(); } catch (IOException ignored) { }
      if (udp != null) udp.close();
    }
  }

  static void write(OutputStream output, JSONObject message) throws IOException {
    synchronized (output) { output.write((message + "\n").getBytes(StandardCharsets.UTF_8)); output.flush(); }
  }

  static String line(InputStream input) throws IOException {
    StringBuilder text = new StringBuilder();
    for (int value; (value = input.read()) != -1; ) {
      if (value == '\n') return new String(text.toString().getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
      if (text.length() > 65536) throw new IOException("Line too long");
      text.append((char) value);
    }
    throw new IOException("Lane closed");
  }

  JSONArray screens() { return device.optJSONArray("screens") == null ? new JSONArray() : device.optJSONArray("screens"); }

  /** The signal lane, after READY: capabilities, then the controller's messages until it closes. */
  void signal(Live session, Socket socket, InputStream in, OutputStream out) throws Exception {
    Live previous = live;
    if (previous != null && previous != session) previous.close();
    live = session;
    session.signalSocket = socket; session.signal = out;
    if (!line(in).equals("DDMOBILE/1")) throw new IOException("Unknown controller");
    write(out, FenbeRenService.json("type", "capabilities", "mobile", 1, "hostVersion", "stand-in 1", "hardwareRtp", 0, "mobileVideoProfile", 0));
    try {
      while (!session.closed) {
        JSONObject message = FenbeRenService.object(line(in));
        if (!"rtc".equals(message.optString("action"))) continue;
        switch (message.optString("op")) {
          case "start": start(session, message.optString("screen")); break;
          case "screen": show(session, message.optString("screen")); break;
          case "pause": session.videoPaused = message.optBoolean("value"); break;
          case "keyframe": session.keyframes++; sendFrame(session); break;
          case "metrics":
            write(out, FenbeRenService.json("type", "pipeline", "hostVersion", "stand-in 1", "encoder", "stand-in",
                "videoStatistics", FenbeRenService.json("framesEncoded", session.frames, "keyframes", session.keyframes, "paused", session.videoPaused,
                "mediaRoundTripMs", session.mediaRoundTripMs < 0 ? JSONObject.NULL : session.mediaRoundTripMs)));
            break;
          default:
        }
      }
    } finally { if (live == session) session.close(); }
  }

  /** Starts video on the chosen screen: geometry, an offer, and this host's UDP candidate. */
  void start(Live session, String screen) throws Exception {
    if (session.udp == null) {
      DatagramSocket udp = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
      session.udp = udp;
      Thread receiver = new Thread(() -> probes(session, udp), "desktop-host-udp");
      receiver.setDaemon(true); receiver.start();
      session.clock = CLOCK.scheduleAtFixedRate(() -> tick(session), 200, 200, TimeUnit.MILLISECONDS);
      if (session.closed) session.clock.cancel(false);
    }
    show(session, screen);
    String ufrag = service.newToken().substring(0, 8), password = service.newToken().substring(0, 24);
    // The offer names DTLS-SRTP transport (UDP/TLS/RTP/SAVPF) but has no a=fingerprint or a=setup
    // line, which a WebRTC offer carries. The frames sent afterwards are text datagrams, not RTP,
    // so only a peer that reads this stub's FRAME format can use them.
    write(session.signal, FenbeRenService.json("type", "rtc", "op", "sdp", "kind", "offer", "sdp",
        "v=0\r\no=- 1 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\na=group:BUNDLE 0\r\nm=video 9 UDP/TLS/RTP/SAVPF 96 97\r\n"
            + "c=IN IP4 0.0.0.0\r\na=ice-ufrag:" + ufrag + "\r\na=ice-pwd:" + password + "\r\na=mid:0\r\na=sendonly\r\na=rtcp-mux\r\n"
            + "a=rtpmap:96 VP8/90000\r\na=rtpmap:97 H264/90000\r\n"));
    write(session.signal, FenbeRenService.json("type", "rtc", "op", "ice", "mid", "0", "line", 0, "candidate",
        "candidate:1 1 udp 2122260223 127.0.0.1 " + session.udp.getLocalPort() + " typ host"));
  }

  /** Shows a screen: its geometry (screens sit side by side), then its frames. */
  void show(Live session, String screen) throws Exception {
    JSONArray screens = screens();
    int x = 0;
    for (int index = 0; index < screens.length(); index++) {
      JSONObject item = screens.optJSONObject(index);
      if (item.optString("id").equals(screen) || (screen.isEmpty() && index == 0)) {
        session.screen = item.optString("id");
        write(session.signal, FenbeRenService.json("type", "rtc", "op", "geometry", "x", x, "y", 0, "w", item.optInt("w"), "h", item.optInt("h")));
        sendFrame(session);
        return;
      }
      x += item.optInt("w");
    }
  }

  /** Every 200 ms a frame, unless video is paused; every second a probe on the media channel. */
  void tick(Live session) {
    if (!session.videoPaused) sendFrame(session);
    if (++session.ticks % 5 == 0) send(session, (PROBE + System.nanoTime()).getBytes(StandardCharsets.US_ASCII));
  }

  byte[] frame(Live session, int sequence) {
    JSONArray screens = screens();
    for (int index = 0; index < screens.length(); index++) {
      JSONObject item = screens.optJSONObject(index);
      if (!item.optString("id").equals(session.screen)) continue;
      int[] colour = COLOURS[index % COLOURS.length];
      return ("FRAME " + sequence + " " + item.optInt("w") + " " + item.optInt("h") + " " + colour[0] + " " + colour[1] + " " + colour[2]).getBytes(StandardCharsets.US_ASCII);
    }
    return null;
  }

  void sendFrame(Live session) {
    synchronized (session) {
      byte[] data = frame(session, session.frames + 1);
      if (data == null || session.closed) return;
      session.frames++;
      send(session, data);
    }
  }

  /** Sends one datagram to every target: each UDP address that probed, and the media lane. */
  void send(Live session, byte[] data) {
    for (SocketAddress target : session.targets) try { session.udp.send(new DatagramPacket(data, data.length, target)); } catch (IOException ignored) { }
    OutputStream media = session.media;
    if (media != null) try { lane(media, data); } catch (IOException lost) { session.media = null; }
  }

  static void lane(OutputStream media, byte[] data) throws IOException {
    synchronized (media) { media.write(new byte[] {(byte) (data.length >> 8), (byte) data.length}); media.write(data); media.flush(); }
  }

  /** An answer on the media probe channel carries its probe's time: now less that is the round trip. */
  static void answer(Live session, String text) {
    if (text.startsWith(ANSWER)) try { session.mediaRoundTripMs = (System.nanoTime() - Long.parseLong(text.substring(ANSWER.length()).trim())) / 1e6; }
    catch (NumberFormatException ignored) { }
  }

  /** Whoever sends a probe to the host's UDP socket gets the probe channel and the frames from then on. */
  void probes(Live session, DatagramSocket udp) {
    byte[] buffer = new byte[2048];
    while (!udp.isClosed()) try {
      DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
      udp.receive(packet);
      String text = new String(buffer, 0, packet.getLength(), StandardCharsets.US_ASCII);
      // Any datagram starting with "PROBE " makes its sender a target at once, and the ufrag and
      // password from the offer are never checked. An ICE agent, by contrast, sends media only
      // after STUN connectivity checks that use them.
      if (text.startsWith("PROBE ") && session.targets.add(packet.getSocketAddress()))
        udp.send(new DatagramPacket(OPEN_PROBES, OPEN_PROBES.length, packet.getSocketAddress()));
      answer(session, text);
    } catch (IOException closed) { return; }
  }

  /** The input lane: each line goes to the log; pings are answered. A lock switches the desktop. */
  void input(Live session, Socket socket, InputStream in, OutputStream out) throws Exception {
    session.inputSocket = socket; session.input = out;
    if (localPriority) write(out, FenbeRenService.json("paused", true));
    while (!session.closed) {
      String text = line(in);
      JSONObject message = FenbeRenService.object(text);
      if (message.has("ping")) { write(out, FenbeRenService.json("pong", message.opt("ping"))); continue; }
      if (message.has("pong")) continue;
      try (FileOutputStream file = new FileOutputStream(log, true)) { file.write((text + "\n").getBytes(StandardCharsets.UTF_8)); }
      if (message.optString("kind").equals("lock")) service.switchDesktop(this, session);
    }
  }

  /** The media lane: a probe frame makes the lane a target; the probe channel and frames go back through it. */
  void media(Live session, Socket socket, InputStream in, OutputStream out) throws Exception {
    session.mediaSocket = socket;
    while (!session.closed) {
      int high = in.read(), low = in.read();
      if (high < 0 || low < 0) return;
      byte[] packet = in.readNBytes(high << 8 | low);
      String text = new String(packet, StandardCharsets.US_ASCII);
      if (text.startsWith("PROBE ") && session.media != out) { lane(out, OPEN_PROBES); session.media = out; }
      answer(session, text);
    }
  }

  /** Gives the local user input priority, or takes it back. */
  void priority(boolean value) {
    localPriority = value;
    Live current = live;
    if (current != null && current.input != null) try { write(current.input, FenbeRenService.json("paused", value)); } catch (IOException ignored) { }
  }

  /** A relay on media-relay.example: forwards the controller's probes to the host and frames back. */
  int relay(Live session) throws IOException {
    DatagramSocket relay = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
    relay.setSoTimeout(500);
    SocketAddress[] controller = {null};
    Thread forwarder = new Thread(() -> {
      byte[] buffer = new byte[2048];
      while (!session.closed) try {
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        relay.receive(packet);
        DatagramSocket host = session.udp;
        boolean fromHost = host != null && packet.getPort() == host.getLocalPort() && packet.getAddress().isLoopbackAddress();
        if (!fromHost) controller[0] = packet.getSocketAddress();
        SocketAddress target = fromHost ? controller[0] : host == null ? null : new InetSocketAddress(InetAddress.getLoopbackAddress(), host.getLocalPort());
        if (target != null) relay.send(new DatagramPacket(buffer, packet.getLength(), target));
      } catch (java.net.SocketTimeoutException idle) {
        // Checks again whether the session has closed.
      } catch (IOException closed) { break; }
      relay.close();
    }, "media-relay");
    forwarder.setDaemon(true); forwarder.start();
    return relay.getLocalPort();
  }
}
