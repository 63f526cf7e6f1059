/*
 * Relays UDP datagrams between a local socket and a TLS connection, so a local media component can
 * exchange packets with the remote side through one stream. start() needs a local IPv4 address,
 * binds an ephemeral UDP port, opens the TLS lane and sends a JSON join request. It then waits for
 * READY and reports the UDP port through ready. After that, three worker tasks share the sockets:
 * the start task copies TLS frames to the last local sender, receiveLocal queues local datagrams,
 * and sendRemote writes them as length-prefixed frames. close() acts once, every loop stops when
 * closed is set, and statistics() reads the shared counters at any time.
 */
package com.fenberen.mobile;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import javax.net.ssl.SSLSocket;

import org.json.JSONObject;

final class TlsVideoBridge {
    /**
     * MAX_PACKET bounds both datagram sizes and frame lengths; QUEUE_BYTES caps the bytes waiting
     * in outgoing, alongside its 64-entry capacity.
     */
    static final int MAX_PACKET = 2048, QUEUE_BYTES = 64 * 1024;
    final Api api; final ExecutorService workers;
    final IntConsumer ready; final Consumer<String> failure;
    final AtomicBoolean closed = new AtomicBoolean();
    final ArrayBlockingQueue<byte[]> outgoing = new ArrayBlockingQueue<>(64);
    /**
     * Bytes currently reserved in outgoing; receiveLocal adds them before offering a packet and
     * sendRemote subtracts them after each write attempt.
     */
    final AtomicInteger queued = new AtomicInteger();
    volatile SSLSocket tls; volatile Socket raw; volatile DatagramSocket local;
    /**
     * peer is the address of the latest accepted local datagram and the only destination for
     * packets arriving over TLS; until one arrives, incoming frames are counted as dropped.
     */
    volatile SocketAddress peer; volatile boolean connected; volatile String candidateAddress = "";
    final AtomicLong sent = new AtomicLong(), received = new AtomicLong();
    final AtomicLong rtpSent = new AtomicLong(), rtpReceived = new AtomicLong();
    final AtomicLong dropped = new AtomicLong();
    /**
     * readyMs stays -1 until READY arrives, then holds milliseconds since construction.
     */
    volatile long readyMs = -1; final long began = System.nanoTime();

    TlsVideoBridge(Api api, ExecutorService workers, IntConsumer ready, Consumer<String> failure) {
        this.api = api; this.workers = workers; this.ready = ready; this.failure = failure;
    }
    void start(int epoch, String session, String token) {
        workers.execute(() -> {
            try {
                // Takes the first non-loopback IPv4 address of an up, non-loopback interface; the
                // outer loop stops as soon as one is found.
                for (Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces(); ifaces.hasMoreElements() && candidateAddress.isEmpty();) {
                    NetworkInterface iface = ifaces.nextElement(); if (!iface.isUp() || iface.isLoopback()) continue;
                    for (Enumeration<InetAddress> addresses = iface.getInetAddresses(); addresses.hasMoreElements();) {
                        InetAddress item = addresses.nextElement(); if (item instanceof Inet4Address && !item.isLoopbackAddress()) { candidateAddress = item.getHostAddress(); break; }
                    }
                }
                if (candidateAddress.isEmpty()) throw new IOException("Local IPv4 unavailable");
                local = new DatagramSocket(new InetSocketAddress(0)); local.setReceiveBufferSize(256 * 1024); local.setSoTimeout(500);
                // close() may already have run while this socket was being created and would have
                // seen a null field, so each setup step re-checks closed and releases what it just
                // opened.
                if (closed.get()) { local.close(); return; }
                // The callback keeps the plain socket as soon as it exists, letting close() shut
                // it before the TLS socket is returned; if already closed it is shut immediately.
                tls = api.socket(epoch, socket -> { raw = socket; if (closed.get()) try { socket.close(); } catch (IOException ignored) {} });
                if (closed.get()) { tls.close(); return; }
                Api.write(tls.getOutputStream(), Json.object("session", session, "role", "controller", "ticket", token, "lane", "media"));
                // Any reply line other than READY aborts setup before ready is reported or the
                // relay tasks start.
                InputStream input = tls.getInputStream(); if (!Api.line(input, 64).equals("READY")) throw new IOException("Media lane rejected");
                // Clears the read timeout so the frame loop below can block indefinitely between
                // packets.
                tls.setSoTimeout(0); connected = true; readyMs = (System.nanoTime() - began) / 1_000_000; ready.accept(local.getLocalPort());
                workers.execute(this::receiveLocal); workers.execute(this::sendRemote);
                // Every incoming frame is counted as received, even when no peer is known yet and
                // the frame is dropped.
                while (!closed.get()) { byte[] packet = readFrame(input); received.addAndGet(packet.length); if (isRtp(packet)) rtpReceived.addAndGet(packet.length); SocketAddress target = peer; if (target != null) local.send(new DatagramPacket(packet, packet.length, target)); else dropped.incrementAndGet(); }
            } catch (Exception exception) { if (!closed.get()) fail(exception); } finally { close(); }
        });
    }
    private void receiveLocal() {
        // One byte larger than MAX_PACKET, so an oversized datagram fills the buffer past the
        // limit and is rejected instead of passing as a truncated 2048-byte packet.
        byte[] buffer = new byte[MAX_PACKET + 1];
        // The 500 ms receive timeout lets this loop recheck closed; only datagrams from loopback
        // or this device's own interface addresses are accepted, and each accepted one becomes the
        // new peer. The copy is needed because buffer is reused by the next receive.
        try { while (!closed.get()) { DatagramPacket packet = new DatagramPacket(buffer, buffer.length); try { local.receive(packet); } catch (SocketTimeoutException ignored) { continue; } if (packet.getLength() < 1 || packet.getLength() > MAX_PACKET) continue; InetAddress address = packet.getAddress(); if (!address.isLoopbackAddress() && !isLocal(address)) continue; peer = packet.getSocketAddress(); byte[] copy = Arrays.copyOf(buffer, packet.getLength());
                // Bytes are reserved before the offer and released again when either the byte cap
                // or the 64-entry capacity refuses the packet. With 2048-byte packets the
                // 65536-byte cap admits 32; with 100-byte packets the queue fills first, at 6400
                // bytes.
                if (queued.addAndGet(copy.length) > QUEUE_BYTES || !outgoing.offer(copy)) { queued.addAndGet(-copy.length); dropped.incrementAndGet(); } } }
        catch (Exception exception) { if (!closed.get()) fail(exception); }
    }
    private void sendRemote() {
        // The 500 ms poll lets the loop notice closed; the finally releases the packet's reserved
        // bytes whether or not the write succeeds.
        try { OutputStream output = tls.getOutputStream(); while (!closed.get()) { byte[] packet = outgoing.poll(500, TimeUnit.MILLISECONDS); if (packet == null) continue; try { writeFrame(output, packet); sent.addAndGet(packet.length); if (isRtp(packet)) rtpSent.addAndGet(packet.length); } finally { queued.addAndGet(-packet.length); } } }
        catch (Exception exception ) { if (!closed.get()) fail(exception); }
    }
    private boolean isLocal(InetAddress address) throws SocketException { return NetworkInterface.getByInetAddress(address) != null; }
    /**
     * Treats a packet as RTP when its top two bits give version 2.
     */
    private static boolean isRtp(byte[] packet) { return packet.length > 0 && (packet[0] & 0xC0) == 0x80; }
    // Frames carry a two-byte big-endian length prefix followed by the packet.
    static byte[] readFrame(InputStream input) throws IOException { int high = input.read(), low = input.read(); if (high < 0 || low < 0) throw new EOFException(); int length = high << 8 | low; if (length < 1 || length > MAX_PACKET) throw new IOException("Invalid media length"); byte[] packet = new byte[length]; for (int offset = 0; offset < length;) { int read = input.read(packet, offset, length - offset); if (read < 0) throw new EOFException(); offset += read; } return packet; }
    /**
     * Prefix and payload go out in one write followed by a flush; a 300-byte packet gets prefix
     * bytes 0x01 0x2C, which readFrame decodes back to 300. Lengths outside 1..MAX_PACKET are
     * refused on both sides.
     */
    static void writeFrame(OutputStream output, byte[] packet) throws IOException { if (packet.length < 1 || packet.length > MAX_PACKET) throw new IOException("Invalid media length"); byte[] frame = new byte[packet.length + 2]; frame[0] = (byte) (packet.length >> 8); frame[1] = (byte) packet.length; System.arraycopy(packet, 0, frame, 2, packet.length); output.write(frame); output.flush(); }
    /**
     * Returns early once closed, so a failure during shutdown is not reported; otherwise it logs,
     * closes, and passes only the exception's simple class name to failure.
     */
    private void fail(Exception exception) { if (closed.get()) return; SupportLog.exception("video.tls-failed", exception, null); close(); failure.accept(exception.getClass().getSimpleName()); }
    /**
     * compareAndSet lets only the first caller proceed. Sockets are closed on a separate daemon
     * thread so the caller does not wait on their shutdown; closing them makes the workers'
     * blocked socket calls throw, and the loops then exit without reporting because closed is
     * already set.
     */
    void close() { if (!closed.compareAndSet(false, true)) return; connected = false; outgoing.clear(); Thread closer = new Thread(() -> { DatagramSocket currentLocal = local; if (currentLocal != null) currentLocal.close(); try { if (raw != null) raw.close(); } catch (IOException | RuntimeException ignored) {} try { if (tls != null) tls.close(); } catch (IOException | RuntimeException ignored) {} }, "FenbeRen-TLS-close"); closer.setDaemon(true); closer.start(); }
    /**
     * pendingBytes is floored at zero before reporting.
     */
    JSONObject statistics() { return Json.object("protocol", "tls", "ready", connected, "readyMs", readyMs, "sentBytes", sent.get(), "receivedBytes", received.get(), "rtpSentBytes", rtpSent.get(), "rtpReceivedBytes", rtpReceived.get(), "droppedPackets", dropped.get(), "pendingBytes", Math.max(0, queued.get()), "queueLimitBytes", QUEUE_BYTES); }
}
