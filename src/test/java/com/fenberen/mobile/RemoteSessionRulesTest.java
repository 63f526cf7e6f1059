/*
 * Tests RemoteSession on its own, with a scripted queue in place of its service calls and a
 * listener that records events and failure texts. Each case does one of three things: feeds rtc
 * messages to receive, points the session's signal or input stream at an in-memory stream, or sets
 * the resume flags and calls transportFailed. It then waits, idling the main looper, until the
 * listener or stream shows the outcome. Every request except an end call consumes the next answer,
 * so a test's request count shows how many polls a flow made.
 */
package com.fenberen.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Base64;

import com.fenberen.stubs.AndroidHost;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javax.net.ssl.SSLSocket;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.webrtc.DataChannel;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;

/**
 * RemoteSession's rules, with the service's answers scripted: parts and their limits, signal
 * splitting, the input gates and queue cap, screen choice, desktop-transition checks, resume
 * polling and input recovery.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteSessionRulesTest {
  /** The service's answers, in order, for each route; an Api.Failure or IOException is thrown. */
  final Deque<Object> answers = new ArrayDeque<>();
  /**
   * Paths of every answered request, in order; end calls are not recorded.
   */
  final List<String> requests = new ArrayList<>();
  /**
   * Holds only texts reported as failures; other statuses are dropped, so each entry means the
   * session failed once.
   */
  final List<String> statuses = new ArrayList<>();
  /**
   * Listener calls other than status and screens, as short strings.
   */
  final List<String> events = new ArrayList<>();
  AppState app;
  RemoteSession session;

  final Api api = new Api() {
    @Override JSONObject request(String path, String token, JSONObject body) throws IOException {
      // The session makes requests from other threads while tests keep adding answers, so both
      // sides lock the queue.
      synchronized (answers) {
        // End calls always succeed with an empty object and leave the queue untouched, so closing
        // a session never consumes a scripted answer.
        if (path.endsWith("/end")) return new JSONObject();
        requests.add(path);
        // An empty queue fails the request with an IOException instead of blocking.
        Object answer = answers.isEmpty() ? new IOException("no answer") : answers.poll();
        if (answer instanceof IOException) throw (IOException) answer;
        return Json.parse(answer.toString());
      }
    }
    // Tunnel sockets can never open here.
    @Override SSLSocket socket(int port, Consumer<Socket> configure) throws IOException { throw new IOException("no tunnel"); }
  };

  final RemoteSession.Listener listener = new RemoteSession.Listener() {
    public void picture() { events.add("picture"); }
    public void status(String text, boolean failed) { if (failed) statuses.add(text); }
    public void reconnecting() { events.add("reconnecting"); }
    public void resumeDesktop(RemoteSession previous, long deadline) { events.add("resume"); }
    public void geometry(int x, int y, int width, int height) { events.add("geometry " + x + " " + y + " " + width + " " + height); }
    public void screens(JSONArray screens) {}
    public void paused(boolean value) { events.add("paused " + value); }
  };

  /**
   * Status texts are forced to English so the assertions can compare strings, and the shared
   * session is given an id up front.
   */
  @Before public void session() throws Exception {
    L.english = true;
    AndroidHost.install(RuntimeEnvironment.getApplication(), null);
    app = new AppState(RuntimeEnvironment.getApplication());
    session = new RemoteSession(app, api, "482913570", "", false, null, listener);
    session.id = "abcdef0123456789";
  }

  @After public void close() { session.close(); app.close(); }

  void answer(Object... values) { synchronized (answers) { for (Object value : values) answers.add(value); } }

  /**
   * Polls up to 400 times, sleeping 10 ms and advancing the main looper 10 ms each time so posted
   * callbacks run. After about four seconds the final assertion fails.
   */
  static void waitFor(BooleanSupplier condition) throws InterruptedException {
    for (int step = 0; step < 400 && !condition.getAsBoolean(); step++) { Thread.sleep(10); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)); }
    assertTrue(condition.getAsBoolean());
  }

  /**
   * Finds a declared RemoteSession method by name and argument count only, makes it accessible and
   * invokes it. Exceptions it throws arrive wrapped in InvocationTargetException.
   */
  static Object call(Object target, String name, Object... arguments) throws Exception {
    for (Method method : RemoteSession.class.getDeclaredMethods())
      if (method.getName().equals(name) && method.getParameterCount() == arguments.length) { method.setAccessible(true); return method.invoke(target, arguments); }
    throw new NoSuchMethodException(name);
  }

  /**
   * Writes a declared RemoteSession field, private ones included.
   */
  static void set(Object target, String name, Object value) throws Exception {
    Field field = RemoteSession.class.getDeclaredField(name);
    field.setAccessible(true);
    field.set(target, value);
  }

  /**
   * Runs the session's message handler, then drains the main looper so the listener calls have
   * happened before the assertions.
   */
  void receive(JSONObject message) throws Exception { call(session, "receive", message); shadowOf(Looper.getMainLooper()).idle(); }

  /**
   * One piece of a split rtc message: i is its index, n the piece count, and data the bytes in
   * Base64 without line breaks.
   */
  static JSONObject part(String id, int index, int count, byte[] data) {
    return Json.object("type", "rtc", "op", "part", "id", id, "i", index, "n", count, "data", Base64.encodeToString(data, Base64.NO_WRAP));
  }

  @Test public void partsAreReassembledInOrderAndWithinTheirLimits() throws Exception {
    // The geometry message is split at its byte midpoint into two parts with id a. The second part
    // completes it, and the result is handled like a direct geometry message.
    byte[] geometry = Json.object("op", "geometry", "x", 1920, "y", 0, "w", 1280, "h", 1024).toString().getBytes(StandardCharsets.UTF_8);
    int half = geometry.length / 2;
    receive(part("a", 0, 2, java.util.Arrays.copyOfRange(geometry, 0, half)));
    receive(part("a", 1, 2, java.util.Arrays.copyOfRange(geometry, half, geometry.length)));
    assertEquals(List.of("geometry 1920 0 1280 1024"), events);
    assertEquals(1280, session.width);
    // Part b claims two pieces, but its second piece has index 2, outside 0..1, which fails the
    // session with the negotiation message.
    receive(part("b", 0, 2, new byte[] {'{'}));
    receive(part("b", 0 + 2, 2, new byte[] {'}'}));
    assertEquals(List.of("Connection negotiation failed. Please retry"), statuses);
  }

  @Test public void partsPastTheirCountOrSizeAndBadGeometryFail() throws Exception {
    // A count of 33 pieces and a zero-width geometry each get a fresh session, and two statuses
    // show both failed.
    for (JSONObject bad : new JSONObject[] {part("c", 0, 33, new byte[] {1}), Json.object("type", "rtc", "op", "geometry", "w", 0, "h", 10)}) {
      session = new RemoteSession(app, api, "482913570", "", false, null, listener);
      receive(bad);
    }
    assertEquals(2, statuses.size());
    RemoteSession big = new RemoteSession(app, api, "482913570", "", false, null, listener);
    // Nine 4000-byte parts, 36000 bytes within a count of nine, are expected to fail on size
    // alone. The looper is drained once, after all nine.
    for (int index = 0; index < 9; index++) call(big, "receive", part("d", index, 9, new byte[4000]));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(3, statuses.size());
    big.close();
  }

  @Test public void longSignalsAreSplitIntoPartsThatRebuildTheMessage() throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Signals are written to signalOut as newline-separated JSON.
    session.signalOut = out;
    // The small message goes out whole as one line with action rtc. The 3000-character one becomes
    // three part lines, giving four lines in all, and the wait allows for them being written
    // asynchronously.
    session.signal(Json.object("op", "small"));
    String large = "x".repeat(3000);
    session.signal(Json.object("op", "sdp", "sdp", large));
    waitFor(() -> out.toString().split("\n").length == 4);
    String[] lines = out.toString().split("\n");
    assertEquals("rtc", Json.parse(lines[0]).getString("action"));
    ByteArrayOutputStream rebuilt = new ByteArrayOutputStream();
    // Joining the decoded data of parts 0 to 2 rebuilds the full JSON, action included, so the
    // action is added before the message is split.
    for (int index = 1; index < 4; index++) {
      JSONObject part = Json.parse(lines[index]);
      assertEquals(index - 1, part.getInt("i"));
      assertEquals(3, part.getInt("n"));
      rebuilt.write(Base64.decode(part.getString("data"), Base64.NO_WRAP));
    }
    JSONObject whole = Json.parse(rebuilt.toString("UTF-8"));
    assertEquals(large, whole.getString("sdp"));
    assertEquals("rtc", whole.getString("action"));
  }

  /**
   * Opens the input lane: sets the stream, backdates the last input time by quietForNs and marks
   * input ready. A test can thus choose whether the lane looks freshly used or silent.
   */
  void inputLane(OutputStream out, long quietForNs) throws Exception {
    session.inputOut = out;
    set(session, "lastInputNs", System.nanoTime() - quietForNs);
    session.inputReady = true;
  }

  @Test public void inputPassesItsGatesOnly() throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Sent before the lane is ready, so it is dropped.
    session.key(65, true);
    inputLane(out, 0);
    // Button coordinates are offset by originX, so x 10 becomes 1930 on the wire.
    session.originX = 1920;
    session.button(10, 20, 1, true);
    waitFor(() -> out.size() > 0);
    // A paused session drops keys.
    session.paused = true;
    session.key(66, true);
    session.paused = false;
    set(session, "lastInputNs", System.nanoTime() - TimeUnit.SECONDS.toNanos(7));
    // Seven seconds of silence were just set, so this key and the release after it are both
    // dropped, leaving the single button line.
    session.key(67, true);
    session.release();
    Thread.sleep(100);
    String[] lines = out.toString().split("\n");
    assertEquals(1, lines.length);
    assertEquals(1930, Json.parse(lines[0]).getInt("x"));
    // A read-only session, the fifth argument true, sends neither text nor moves even with a ready
    // lane.
    RemoteSession viewer = new RemoteSession(app, api, "482913570", "", true, null, listener);
    viewer.inputReady = true;
    viewer.inputOut = out;
    viewer.text("a");
    viewer.move(1, 1);
    viewer.flushMove();
    Thread.sleep(100);
    assertEquals(1, out.toString().split("\n").length);
    viewer.close();
  }

  @Test public void aCongestedInputQueueFailsTheSession() throws Exception {
    CountDownLatch stuck = new CountDownLatch(1);
    // Every write blocks until the latch opens, so nothing leaves the input queue.
    inputLane(new OutputStream() {
      @Override public void write(int value) throws IOException {
        try { stuck.await(); } catch (InterruptedException ended) { throw new IOException(ended); }
      }
    }, 0);
    // 140 keys overflow the queue and fail the session with the congestion message. The latch is
    // opened afterwards to free the blocked writer.
    for (int index = 0; index < 140; index++) session.key(65, index % 2 == 0);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(List.of("The input connection is congested. Please reconnect"), statuses);
    stuck.countDown();
  }

  @Test public void theScreenKeptIsTheCurrentOneThenThePrimaryThenTheFirst() throws Exception {
    // Each row is the current screen, the screen list and the screen expected after opening the
    // tunnel. The expected screen is the current one if listed, else the primary, else the first
    // id other than * and the empty id, else the empty string when the list is empty.
    String[][] cases = {
        {"2", "[{\"id\":\"1\",\"primary\":true},{\"id\":\"2\"}]", "2"},
        {"9", "[{\"id\":\"1\"},{\"id\":\"2\",\"primary\":true}]", "2"},
        {"", "[{\"id\":\"*\"},{\"id\":\"\"},{\"id\":\"3\"},{\"id\":\"4\"}]", "3"},
        {"5", "[]", ""}};
    for (String[] item : cases) {
      RemoteSession next = new RemoteSession(app, api, "482913570", "", false, null, listener);
      next.screen = item[0];
      // openTunnel is called directly with a port and ticket, and only the chosen screen is
      // checked.
      call(next, "openTunnel", Json.object("tunnelPort", 40031, "ticket", "t", "screens", new JSONArray(item[1])));
      assertEquals(item[1], item[2], next.screen);
      next.close();
    }
  }

  /**
   * Makes the session eligible for resume, then reports a transport failure with the message
   * ended.
   */
  void brokenTransport(boolean interrupted) throws Exception {
    set(session, "resumeAllowed", true);
    set(session, "paired", true);
    call(session, "transportFailed", "ended", interrupted);
  }

  @Test public void aBrokenTransportLooksForADesktopTransitionBeforeFailing() throws Exception {
    // Without the resume flags, the failure is reported at once with its own message.
    call(session, "transportFailed", "not resumable", true);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(List.of("not resumable"), statuses);

    session = new RemoteSession(app, api, "482913570", "", false, null, listener);
    session.id = "abcdef0123456789";
    // A 503 and an active status are polled past until approved with reason desktop_transition.
    // That gives reconnecting and then a resume, three requests and no new failure.
    answer(new Api.Failure(503, ""), Json.object("status", "active"), Json.object("status", "approved", "reason", "desktop_transition"));
    brokenTransport(true);
    waitFor(() -> events.contains("resume"));
    assertEquals(List.of("reconnecting", "resume"), events);
    assertEquals(3, requests.size());
    assertTrue(statuses.size() == 1);

    session = new RemoteSession(app, api, "482913570", "", false, null, listener);
    session.id = "abcdef0123456789";
    // An ended status from the poll fails the session.
    answer(Json.object("status", "ended"));
    brokenTransport(false);
    waitFor(() -> statuses.size() == 2);
    assertEquals("ended", statuses.get(1));
  }

  @Test public void aSessionThatStaysActiveFailsAfterItsShortDeadline() throws Exception {
    // There are more active answers than the deadline can use. The session gives up with its
    // message between 2.9 and 8 seconds after the failure, however many answers remain.
    for (int index = 0; index < 40; index++) answer(Json.object("status", "active"));
    long started = System.nanoTime();
    brokenTransport(false);
    waitFor(() -> statuses.size() == 1);
    long waited = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - started);
    assertTrue("waited " + waited, waited >= 2900 && waited < 8000);
    assertEquals(List.of("ended"), statuses);
  }

  @Test public void resumePollingRetriesWhileTheBackendStartsAndFailsOnAnythingElse() throws Exception {
    // Each row scripts one resume attempt, and every attempt ends in the same restore failure. A
    // 409 is retried, and an approved transition with backendReady leads to a further request
    // whose desktopResume false fails. A 404 or an active status fails at once.
    Object[][] outcomes = {
        {new Api.Failure(409, ""), Json.object("status", "approved", "reason", "desktop_transition", "backendReady", true), Json.object("desktopResume", false)},
        {new Api.Failure(404, "")},
        {Json.object("status", "active")}};
    for (Object[] outcome : outcomes) {
      statuses.clear();
      requests.clear();
      answer(outcome);
      // Each resume starts from the previous resumed session with a 30-second deadline. A request
      // count equal to the row length shows no poll went past the scripted answers.
      RemoteSession resumed = session.resume(System.nanoTime() + TimeUnit.SECONDS.toNanos(30), null);
      resumed.startResume();
      waitFor(() -> statuses.size() == 1);
      assertEquals("Could not restore the remote desktop. Please reconnect", statuses.get(0));
      assertEquals(outcome.length, requests.size());
      resumed.close();
      session = resumed;
    }
  }

  @Test public void inputAfterALongSilenceRecoversWithAnUrgentRelease() throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // The lane has been silent for seven seconds. Of the two moves to the same point, only one
    // move line is logged, and it follows the release that inputRecovered sends.
    inputLane(out, TimeUnit.SECONDS.toNanos(7));
    session.move(5, 5);
    call(session, "inputRecovered", System.nanoTime());
    session.flushMove();
    session.move(5, 5);
    session.flushMove();
    waitFor(() -> out.toString().split("\n").length == 2);
    String[] lines = out.toString().split("\n");
    assertEquals("release", Json.parse(lines[0]).getString("kind"));
    assertEquals("move", Json.parse(lines[1]).getString("kind"));
  }

  /** A channel the host opens: keeps what the app sends on it and whether the app closed it. */
  static final class HostChannel extends DataChannel {
    /**
     * Each buffer the app sends, decoded as UTF-8, in order.
     */
    final List<String> sent = new ArrayList<>();
    DataChannel.Observer observer;
    boolean closed;

    HostChannel(String label) { super(label, null); }
    @Override public void registerObserver(DataChannel.Observer observer) { this.observer = observer; }
    @Override public boolean send(DataChannel.Buffer buffer) { sent.add(StandardCharsets.UTF_8.decode(buffer.data).toString()); return true; }
    @Override public void close() { closed = true; }
    /**
     * Delivers the text to the registered observer as a text or binary buffer, as if the host had
     * sent it.
     */
    void message(String text, boolean binary) { observer.onMessage(new DataChannel.Buffer(ByteBuffer.wrap(text.getBytes(StandardCharsets.UTF_8)), binary)); }
  }

  @Test public void onlyTheMediaProbeChannelIsKeptAndOnlyShortTextProbesAreAnswered() throws Exception {
    // The library is initialised so setupPeer can build a peer connection.
    PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(RuntimeEnvironment.getApplication()).createInitializationOptions());
    call(session, "setupPeer");
    // The peer's observer is read back through reflection so the test can play the host's side and
    // open channels.
    Field field = PeerConnection.class.getDeclaredField("observer");
    field.setAccessible(true);
    PeerConnection.Observer peer = (PeerConnection.Observer) field.get(session.peer);
    HostChannel other = new HostChannel("dd.other"), probes = new HostChannel("dd.media.rtt");
    // A label other than dd.media.rtt is closed and not kept.
    peer.onDataChannel(other);
    assertTrue(other.closed);
    assertNull(session.mediaProbe);
    peer.onDataChannel(probes);
    assertSame(probes, session.mediaProbe);
    // A 128-character probe: P: plus 126 digits.
    String longest = "P:" + "7".repeat(126);
    // Only text messages starting with P: and at most 128 characters long are answered, with R:
    // and the same digits. Q:43, the 129-character probe and the binary P:44 get no reply, and the
    // channel stays open.
    for (String text : new String[] {"P:42", "Q:43", longest, longest + "7"}) probes.message(text, false);
    probes.message("P:44", true);
    assertEquals(List.of("R:42", "R:" + longest.substring(2)), probes.sent);
    assertFalse(probes.closed);
  }
}
