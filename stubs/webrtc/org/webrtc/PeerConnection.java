// Stand-in for the Android WebRTC library (org.webrtc), whose native code cannot load on the JVM:
// only the members FenbeRen calls. See README.md, "Stand-ins".
package org.webrtc;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Answers an offer, gathers one host candidate on a real UDP socket and probes each remote
 * candidate from it ("PROBE <ufrag>"). Each datagram "FRAME <sequence> <width> <height> <y> <u> <v>"
 * that comes back waits in a one-frame buffer until the decoder thread turns it into an I420 frame
 * of that size and colour for the video track's sinks; a frame still waiting when the next one
 * arrives is dropped, a gap in the sequence counts its frames as lost, and a repeated or older
 * sequence (the same frame over a second route) is ignored. "OPEN <label>" opens the remote side's
 * data channel; "DATA <label> <T|B> <payload>" carries a text or binary message each way.
 */
public class PeerConnection {
  public enum SdpSemantics { UNIFIED_PLAN }
  public enum BundlePolicy { MAXBUNDLE }
  public enum TcpCandidatePolicy { DISABLED }
  public enum ContinualGatheringPolicy { GATHER_CONTINUALLY }
  public enum SignalingState { STABLE, HAVE_REMOTE_OFFER }
  public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, CLOSED }
  public enum IceGatheringState { GATHERING, COMPLETE }

  /** The stand-in gathers host candidates only, so a server is not asked. */
  public static class IceServer {
    public static Builder builder(String uri) { return new Builder(); }

    public static class Builder {
      public IceServer createIceServer() { return new IceServer(); }
    }
  }

  public static class RTCConfiguration {
    public SdpSemantics sdpSemantics;
    public BundlePolicy bundlePolicy;
    public TcpCandidatePolicy tcpCandidatePolicy;
    public ContinualGatheringPolicy continualGatheringPolicy;

    /**
     * The server list is dropped in this stub, while the library keeps it in the iceServers field.
     */
    public RTCConfiguration(List<IceServer> iceServers) {}
  }

  public interface Observer {
    void onSignalingChange(SignalingState state);
    void onIceConnectionChange(IceConnectionState state);
    void onIceConnectionReceivingChange(boolean receiving);
    void onIceGatheringChange(IceGatheringState state);
    void onIceCandidate(IceCandidate candidate);
    void onIceCandidatesRemoved(IceCandidate[] candidates);
    void onAddStream(MediaStream stream);
    void onRemoveStream(MediaStream stream);
    void onDataChannel(DataChannel channel);
    void onRenegotiationNeeded();
    default void onAddTrack(RtpReceiver receiver, MediaStream[] streams) {}
    default void onTrack(RtpTransceiver transceiver) {}
  }

  /** No frame this long after the first probe fails the connection. */
  static final long FAILURE_MS = 10000;
  private static final SecureRandom RANDOM = new SecureRandom();

  private final VideoDecoderFactory decoders;
  private final Observer observer;
  private final ExecutorService signaling = Executors.newSingleThreadExecutor(task -> new Thread(task, "webrtc-signaling"));
  private final ScheduledExecutorService timers = Executors.newSingleThreadScheduledExecutor(task -> new Thread(task, "webrtc-ice"));
  private final ExecutorService decoding = Executors.newSingleThreadExecutor(task -> new Thread(task, "webrtc-decoder"));
  private final VideoTrack track = new VideoTrack("video-" + Long.toHexString(RANDOM.nextLong()));
  private final AtomicReference<Arrival> waiting = new AtomicReference<>();
  /** When each frame of the last second was handed to the track. */
  private final ArrayDeque<Long> handedOver = new ArrayDeque<>();
  private final Map<String, DataChannel> channels = new HashMap<>();
  private final List<InetSocketAddress> remotes = new ArrayList<>();
  private final Map<String, String> remoteTypes = new HashMap<>();
  private final String ufrag = token(8), password = token(24);
  private SessionDescription remote;
  private String payloadType, codecName, mid;
  private VideoDecoder decoder;
  private volatile DatagramSocket socket;
  private volatile InetSocketAddress selected;
  private volatile IceConnectionState state = IceConnectionState.NEW;
  private volatile long frames, bytes, lost, dropped, lastSequence = -1, decodeNs, bufferedNs;
  private volatile int width, height;
  private volatile boolean probing, closed;

  /** A frame's size and colour as its datagram gives them, and when it arrived. */
  private static final class Arrival {
    final int width, height, luma, blue, red; final long at;
    Arrival(String[] fields, long at) {
      width = Integer.parseInt(fields[2]); height = Integer.parseInt(fields[3]);
      luma = Integer.parseInt(fields[4]); blue = Integer.parseInt(fields[5]); red = Integer.parseInt(fields[6]); this.at = at;
    }
  }

  PeerConnection(VideoDecoderFactory decoders, Observer observer) { this.decoders = decoders; this.observer = observer; }

  static String token(int length) {
    String alphabet = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    StringBuilder value = new StringBuilder();
    for (int index = 0; index < length; index++) value.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
    return value.toString();
  }

  public void setRemoteDescription(SdpObserver result, SessionDescription description) {
    signaling.execute(() -> {
      String section = "0", chosenPayload = null; VideoCodecInfo chosen = null;
      List<String> payloads = new ArrayList<>(); Map<String, String> names = new HashMap<>();
      for (String line : description.description.split("\r?\n")) {
        if (line.startsWith("m=video ")) { String[] parts = line.split(" "); for (int index = 3; index < parts.length; index++) payloads.add(parts[index]); }
        else if (line.startsWith("a=mid:")) section = line.substring(6);
        else if (line.startsWith("a=rtpmap:")) { String[] parts = line.substring(9).split("[ /]"); if (parts.length > 1) names.put(parts[0], parts[1]); }
      }
      for (String payload : payloads) for (VideoCodecInfo supported : decoders.getSupportedCodecs())
        if (chosen == null && supported.name.equalsIgnoreCase(names.get(payload))) { chosen = supported; chosenPayload = payload; }
      // An offer with no video codec the factory supports fails here, while the library accepts it
      // and rejects only the video section.
      if (description.type != SessionDescription.Type.OFFER || chosen == null) { result.onSetFailure("No video codec in common"); return; }
      decoder = decoders.createDecoder(chosen);
      if (decoder == null) { result.onSetFailure("No decoder for " + chosen.name); return; }
      remote = description; payloadType = chosenPayload; codecName = names.get(chosenPayload); mid = section;
      observer.onSignalingChange(SignalingState.HAVE_REMOTE_OFFER);
      // Only onTrack is called here, while for a new remote track in Unified Plan the library also
      // calls onAddTrack.
      observer.onTrack(new RtpTransceiver(new RtpReceiver(track)));
      result.onSetSuccess();
    });
  }

  public void createAnswer(SdpObserver result, MediaConstraints constraints) {
    signaling.execute(() -> {
      if (remote == null) { result.onCreateFailure("No remote offer"); return; }
      result.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, "v=0\r\no=- " + Math.abs(RANDOM.nextLong())
          + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\na=group:BUNDLE " + mid + "\r\nm=video 9 UDP/TLS/RTP/SAVPF " + payloadType
          + "\r\nc=IN IP4 0.0.0.0\r\na=ice-ufrag:" + ufrag + "\r\na=ice-pwd:" + password + "\r\na=mid:" + mid
          + "\r\na=recvonly\r\na=rtcp-mux\r\na=rtpmap:" + payloadType + " " + codecName + "/90000\r\n"));
    });
  }

  public void setLocalDescription(SdpObserver result, SessionDescription description) {
    signaling.execute(() -> {
      if (remote == null || description.type != SessionDescription.Type.ANSWER) { result.onSetFailure("No remote offer"); return; }
      observer.onSignalingChange(SignalingState.STABLE);
      result.onSetSuccess();
      gather();
    });
  }

  private void gather() {
    try {
      DatagramSocket bound = new DatagramSocket(new InetSocketAddress(0));
      socket = bound;
      observer.onIceGatheringChange(IceGatheringState.GATHERING);
      observer.onIceCandidate(new IceCandidate(mid, 0, "candidate:1 1 udp 2122260223 "
          + InetAddress.getLoopbackAddress().getHostAddress() + " " + bound.getLocalPort() + " typ host generation 0 ufrag " + ufrag));
      observer.onIceGatheringChange(IceGatheringState.COMPLETE);
      Thread receiver = new Thread(() -> receive(bound), "webrtc-network");
      receiver.setDaemon(true); receiver.start();
      synchronized (remotes) { for (InetSocketAddress address : remotes) probe(address); }
    } catch (Exception error) { change(IceConnectionState.FAILED); }
  }

  public boolean addIceCandidate(IceCandidate candidate) {
    String[] parts = candidate.sdp.split(" ");
    if (closed || parts.length < 8 || !parts[2].equalsIgnoreCase("udp")) return false;
    signaling.execute(() -> {
      try {
        InetSocketAddress address = new InetSocketAddress(InetAddress.getByName(parts[4]), Integer.parseInt(parts[5]));
        synchronized (remotes) { remotes.add(address); remoteTypes.put(address.toString(), parts[7]); }
        if (socket != null) probe(address);
      } catch (Exception ignored) {}
    });
    return true;
  }

  /** Probes once a second until a frame arrives, and fails when none has come by the deadline. */
  private void probe(InetSocketAddress address) {
    if (!probing) {
      probing = true;
      change(IceConnectionState.CHECKING);
      timers.schedule(() -> { if (frames == 0 && !closed) change(IceConnectionState.FAILED); }, FAILURE_MS, TimeUnit.MILLISECONDS);
    }
    byte[] data = ("PROBE " + ufrag).getBytes(StandardCharsets.US_ASCII);
    timers.execute(new Runnable() {
      int sent;
      @Override public void run() {
        DatagramSocket current = socket;
        if (closed || frames > 0 || current == null || sent++ >= FAILURE_MS / 1000) return;
        try { current.send(new DatagramPacket(data, data.length, address)); } catch (Exception ignored) {}
        timers.schedule(this, 1, TimeUnit.SECONDS);
      }
    });
  }

  private void receive(DatagramSocket bound) {
    byte[] data = new byte[2048];
    while (!closed) {
      try {
        DatagramPacket packet = new DatagramPacket(data, data.length);
        bound.receive(packet);
        long arrived = System.nanoTime();
        String text = new String(data, 0, packet.getLength(), StandardCharsets.ISO_8859_1);
        if (text.startsWith("OPEN ") || text.startsWith("DATA ")) {
          selected = (InetSocketAddress) packet.getSocketAddress();
          channel(text.split(" ", 4), Arrays.copyOf(data, packet.getLength()));
          continue;
        }
        String[] parts = text.trim().split(" ");
        if (parts.length != 7 || !parts[0].equals("FRAME")) continue;
        long sequence = Long.parseLong(parts[1]);
        Arrival arrival = new Arrival(parts, arrived);
        if (arrival.width < 1 || arrival.height < 1 || arrival.width > 8192 || arrival.height > 8192 || sequence <= lastSequence) continue;
        if (lastSequence >= 0) lost += sequence - lastSequence - 1;
        lastSequence = sequence;
        selected = (InetSocketAddress) packet.getSocketAddress();
        bytes += packet.getLength();
        if (waiting.getAndSet(arrival) != null) dropped++;
        else decoding.execute(this::decode);
      } catch (Exception error) { if (bound.isClosed()) return; }
    }
  }

  /** Takes the waiting frame, turns it into an I420 frame and hands it to the track. */
  private void decode() {
    Arrival arrival = waiting.getAndSet(null);
    if (arrival == null || closed) return;
    long started = System.nanoTime();
    VideoFrame frame = new VideoFrame(JavaI420Buffer.filled(arrival.width, arrival.height, arrival.luma, arrival.blue, arrival.red), 0, started);
    long decoded = System.nanoTime();
    bufferedNs += started - arrival.at; decodeNs += decoded - started;
    width = arrival.width; height = arrival.height; frames++;
    synchronized (handedOver) { handedOver.add(decoded); }
    recentFrames(decoded);
    if (frames == 1) change(IceConnectionState.CONNECTED);
    track.deliver(frame);
    frame.release();
  }

  /** How many frames were handed to the track in the second before now; older times are let go. */
  private int recentFrames(long now) {
    synchronized (handedOver) {
      while (!handedOver.isEmpty() && handedOver.peekFirst() < now - 1_000_000_000L) handedOver.pollFirst();
      return handedOver.size();
    }
  }

  /** "OPEN <label>" opens a channel once; "DATA <label> <T|B> <payload>" goes to its observer. */
  private void channel(String[] head, byte[] datagram) {
    DataChannel channel;
    synchronized (channels) {
      channel = channels.get(head[1]);
      if (head[0].equals("OPEN") && head.length == 2 && channel == null) {
        DataChannel opened = new DataChannel(head[1], this);
        channels.put(head[1], opened);
        signaling.execute(() -> observer.onDataChannel(opened));
        return;
      }
    }
    if (channel == null || !head[0].equals("DATA") || head.length != 4 || !(head[2].equals("T") || head[2].equals("B"))) return;
    ByteBuffer payload = ByteBuffer.wrap(Arrays.copyOfRange(datagram, datagram.length - head[3].length(), datagram.length));
    DataChannel.Buffer message = new DataChannel.Buffer(payload, head[2].equals("B"));
    signaling.execute(() -> channel.deliver(message));
  }

  /** Sends a channel's message over the selected route. */
  boolean send(String label, DataChannel.Buffer message) {
    InetSocketAddress route = selected; DatagramSocket bound = socket;
    if (closed || route == null || bound == null) return false;
    byte[] head = ("DATA " + label + (message.binary ? " B " : " T ")).getBytes(StandardCharsets.US_ASCII);
    ByteBuffer payload = message.data.duplicate();
    byte[] datagram = Arrays.copyOf(head, head.length + payload.remaining());
    payload.get(datagram, head.length, datagram.length - head.length);
    try { bound.send(new DatagramPacket(datagram, datagram.length, route)); return true; }
    catch (java.io.IOException failed) { return false; }
  }

  private void change(IceConnectionState next) {
    if (state == next || state == IceConnectionState.CLOSED) return;
    state = next;
    signaling.execute(() -> observer.onIceConnectionChange(next));
  }

  public void getStats(RTCStatsCollectorCallback callback) {
    signaling.execute(() -> {
      // The keys are fixed here, while the library's ids are generated, so entries are best found
      // by getType.
      Map<String, RTCStats> stats = new LinkedHashMap<>();
      Map<String, Object> inbound = new HashMap<>();
      // Values are boxed straight from the fields here, as Long or Integer, while the library maps
      // uint64 members such as bytesReceived to BigInteger, uint32 ones such as frameWidth to
      // Long, and doubles such as framesPerSecond to Double.
      inbound.put("kind", "video"); inbound.put("framesDecoded", frames); inbound.put("bytesReceived", bytes);
      inbound.put("frameWidth", width); inbound.put("frameHeight", height); inbound.put("packetsLost", lost);
      inbound.put("framesDropped", dropped); inbound.put("decoderImplementation", decoder == null ? "none" : decoder.getClass().getName());
      inbound.put("totalDecodeTime", decodeNs / 1e9); inbound.put("jitterBufferDelay", bufferedNs / 1e9);
      inbound.put("jitterBufferEmittedCount", frames);
      inbound.put("framesPerSecond", recentFrames(System.nanoTime()));
      stats.put("inbound-video", new RTCStats("inbound-rtp", inbound));
      InetSocketAddress route = selected; DatagramSocket bound = socket;
      if (route != null && bound != null) {
        Map<String, Object> pair = new HashMap<>(), localCandidate = new HashMap<>(), remoteCandidate = new HashMap<>();
        pair.put("state", "succeeded"); pair.put("nominated", true); pair.put("bytesReceived", bytes);
        pair.put("localCandidateId", "local"); pair.put("remoteCandidateId", "remote");
        localCandidate.put("candidateType", "host"); localCandidate.put("protocol", "udp");
        String type; synchronized (remotes) { type = remoteTypes.getOrDefault(route.toString(), "prflx"); }
        remoteCandidate.put("candidateType", type); remoteCandidate.put("protocol", "udp");
        stats.put("pair", new RTCStats("candidate-pair", pair));
        stats.put("local", new RTCStats("local-candidate", localCandidate));
        stats.put("remote", new RTCStats("remote-candidate", remoteCandidate));
      }
      callback.onStatsDelivered(new RTCStatsReport(stats));
    });
  }

  public void close() {
    closed = true;
    change(IceConnectionState.CLOSED);
    DatagramSocket bound = socket;
    if (bound != null) bound.close();
    timers.shutdownNow(); signaling.shutdown(); decoding.shutdownNow();
  }

  /**
   * Does nothing in this stub, so only close stops the threads and the socket, while the library's
   * dispose closes the connection itself before freeing it.
   */
  public void dispose() {}
}
