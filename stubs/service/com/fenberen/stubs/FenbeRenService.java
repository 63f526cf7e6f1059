// Stand-in for the FenbeRen service, the server that brokers devices and sessions (see README.md,
// "Stand-ins"). It serves the routes and fields the app's Api, AppState and AppUpdates use, over
// HTTPS on this machine only, keeps its state in a JSON file it reads and writes back, and takes a
// few typed commands on its standard input for what an administrator would do.
package com.fenberen.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.Base64;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class FenbeRenService {
  public static final int PORT = 40030;
  /** The TLS tunnel that session lanes connect to. */
  public static final int TUNNEL_PORT = 40031;
  /** A phone whose last heartbeat is older than this shows as offline. */
  static final long PRESENCE_MS = 15000;
  static final File STUBS = new File(System.getProperty("fenberen.stubs", "stubs"));
  /** Where the release APKs are (the build makes target/updates/FenbeRen-1.1.0.apk). */
  static final File UPDATES = new File(System.getProperty("fenberen.updates", "target/updates"));

  /** What a route answers with: a status and a JSON body, or an error reason. */
  static final class Reply extends Exception {
    final int status; final JSONObject body;
    Reply(int status, JSONObject body) { super(null, null, false, false); this.status = status; this.body = body; }
  }

  final File stateFile;
  final File supportLogs;
  final SecureRandom random = new SecureRandom();
  JSONObject state;
  private HttpsServer server;
  private javax.net.ssl.SSLServerSocket tunnel;
  final java.util.Map<String, DesktopHost> hosts = new java.util.HashMap<>();

  public FenbeRenService(File stateFile) throws IOException {
    this.stateFile = stateFile;
    File parent = stateFile.getAbsoluteFile().getParentFile();
    supportLogs = new File(parent, "support-logs");
    if (!stateFile.isFile()) Files.copy(new File(STUBS, "sample-state.json").toPath(), stateFile.toPath());
    state = object(new String(Files.readAllBytes(stateFile.toPath()), StandardCharsets.UTF_8));
    try { if (!state.has("sessions")) state.put("sessions", new JSONObject()); } catch (JSONException impossible) { throw new IOException(impossible); }
  }

  public static void main(String[] args) throws Exception {
    FenbeRenService service = new FenbeRenService(new File(args.length > 0 ? args[0] : "target/service-state.json"));
    service.listen();
    System.out.println("FenbeRen service stand-in on https://127.0.0.1:" + PORT + ", state " + service.stateFile + " (type help)");
    BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
    for (String line; (line = input.readLine()) != null; ) if (!line.isBlank()) System.out.println(service.command(line.trim()));
  }

  /** One of the stand-ins' key stores in the stubs folder (PKCS12, password "standin"). */
  public static KeyStore keys(String name) throws Exception {
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream file = new FileInputStream(new File(STUBS, name))) { keys.load(file, "standin".toCharArray()); }
    return keys;
  }

  /** TLS with the stand-in's own certificate, as the service serves it. */
  public static SSLContext tls() throws Exception {
    KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    managers.init(keys("service-tls.p12"), "standin".toCharArray());
    SSLContext context = SSLContext.getInstance("TLS");
    context.init(managers.getKeyManagers(), null, null);
    return context;
  }

  /** Starts listening on 127.0.0.1 with the stand-in's own certificate. */
  public void listen() throws Exception {
    SSLContext context = tls();
    server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 64);
    server.setHttpsConfigurator(new HttpsConfigurator(context));
    server.setExecutor(Executors.newFixedThreadPool(8));
    server.createContext("/", this::handle);
    server.start();
    tunnel = (javax.net.ssl.SSLServerSocket) context.getServerSocketFactory().createServerSocket(TUNNEL_PORT, 64, InetAddress.getLoopbackAddress());
    Thread acceptor = new Thread(() -> {
      while (!tunnel.isClosed()) try {
        java.net.Socket lane = tunnel.accept();
        Thread worker = new Thread(() -> lane(lane), "tunnel-lane");
        worker.setDaemon(true); worker.start();
      } catch (IOException closed) { return; }
    }, "tunnel");
    acceptor.setDaemon(true); acceptor.start();
  }

  public void stop() {
    if (server != null) server.stop(0);
    try { if (tunnel != null) tunnel.close(); } catch (IOException ignored) { }
    synchronized (this) { for (DesktopHost host : hosts.values()) if (host.live != null) host.live.close(); }
  }

  /**
   * One lane of the tunnel: its first line names the session and carries the ticket of that lane;
   * a good one is answered READY and handed to the desktop's host, any other closes the lane.
   */
  void lane(java.net.Socket socket) {
    try (java.net.Socket lane = socket) {
      lane.setSoTimeout(30000);
      InputStream in = lane.getInputStream(); OutputStream out = lane.getOutputStream();
      JSONObject hello = object(DesktopHost.line(in));
      DesktopHost host; DesktopHost.Live live; String kind = hello.optString("lane", "signal");
      synchronized (this) {
        JSONObject session = state.optJSONObject("sessions").optJSONObject(hello.optString("session"));
        if (session == null || !"controller".equals(hello.optString("role"))) return;
        host = host(session);
        String expected = session.optString(kind.equals("signal") ? "ticket" : kind + "Ticket");
        if (host == null || expected.isEmpty() || !expected.equals(hello.optString("ticket"))) return;
        if (kind.equals("signal")) {
          if (!session.optString("status").equals("approved") || host.live != null && !host.live.closed && host.live.session == session) return;
          session.put("ticket", "").put("status", "active").put("inputTicket", newToken())
              .put("mediaTicket", newToken());
          session.remove("reason"); session.remove("backendReady");
          live = host.new Live(session);
          save();
        } else {
          live = host.live;
          if (live == null || live.session != session || live.closed) return;
        }
      }
      if (kind.equals("signal")) {
        out.write(("READY " + json("inputTicket", live.session.optString("inputTicket"), "mediaTicket", live.session.optString("mediaTicket"),
            "mediaTlsVersion", 2) + "\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
        lane.setSoTimeout(0);
        host.signal(live, lane, in, out);
      } else if (kind.equals("input") || kind.equals("media")) {
        out.write("READY\n".getBytes(StandardCharsets.US_ASCII)); out.flush();
        lane.setSoTimeout(0);
        if (kind.equals("input")) host.input(live, lane, in, out); else host.media(live, lane, in, out);
      }
    } catch (Exception closed) {
      // The lane ends with its connection.
    }
  }

  /** The host of an online desktop; offline desktops and phones have none. */
  synchronized DesktopHost host(JSONObject session) {
    JSONObject device = null;
    for (JSONObject item : devices()) if (item.optLong("id") == session.optLong("device")) device = item;
    if (device == null || !device.optBoolean("online") || device.optString("platform").equals("android")) return null;
    JSONObject desktop = device;
    return hosts.computeIfAbsent(device.optString("code"), code -> new DesktopHost(this, desktop));
  }

  /** The host switched desktops (after a lock): the lanes close and the session may resume. */
  void switchDesktop(DesktopHost host, DesktopHost.Live live) throws Exception {
    synchronized (this) {
      live.session.put("status", "approved").put("reason", "desktop_transition").put("backendReady", false);
      save();
    }
    live.close();
    DesktopHost.CLOCK.schedule(() -> {
      synchronized (this) {
        try { if ("desktop_transition".equals(live.session.optString("reason"))) { live.session.put("backendReady", true); save(); } }
        catch (Exception ignored) { }
      }
    }, 1500, java.util.concurrent.TimeUnit.MILLISECONDS);
  }

  static JSONObject object(String text) {
    try { return new JSONObject(text); } catch (JSONException malformed) { throw new IllegalArgumentException(malformed); }
  }

  static JSONObject json(Object... values) {
    JSONObject result = new JSONObject();
    try { for (int index = 0; index < values.length; index += 2) result.put((String) values[index], values[index + 1]); }
    catch (JSONException malformed) { throw new IllegalArgumentException(malformed); }
    return result;
  }

  static Reply error(int status, String reason) { return new Reply(status, json("error", reason)); }

  private void handle(HttpExchange exchange) throws IOException {
    Reply reply;
    try {
      String path = exchange.getRequestURI().getPath(), method = exchange.getRequestMethod();
      if (path.startsWith("/updates/")) { updates(exchange, path); return; }
      byte[] raw = exchange.getRequestBody().readAllBytes();
      JSONObject body = raw.length == 0 ? new JSONObject() : object(new String(raw, StandardCharsets.UTF_8));
      String authorization = exchange.getRequestHeaders().getFirst("Authorization");
      String bearer = authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7) : "";
      if (!path.startsWith("/api/")) throw error(404, "Not found");
      synchronized (this) {
        reply = new Reply(200, route(method, path.substring(4), bearer, body));
        save();
      }
    } catch (Reply answer) {
      reply = answer;
    } catch (IllegalArgumentException | JSONException malformed) {
      reply = error(400, "请求格式错误");
    } catch (Exception failure) {
      reply = error(500, "服务内部错误");
    }
    send(exchange, reply.status, reply.body.toString().getBytes(StandardCharsets.UTF_8), "application/json");
  }

  static void send(HttpExchange exchange, int status, byte[] data, String type) throws IOException {
    exchange.getResponseHeaders().set("Content-Type", type);
    exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
    try (OutputStream output = exchange.getResponseBody()) { output.write(data); }
  }

  /** Answers one API route; a Reply thrown on the way is its error. */
  JSONObject route(String method, String path, String bearer, JSONObject body) throws Exception {
    if (!method.equals("GET") && !method.equals("POST")) throw error(405, "Method not allowed");
    switch (path) {
      case "/agent/enroll": return enroll(body);
      case "/agent/heartbeat": return heartbeat(agent(bearer), body);
      case "/agent/support-logs": return supportLog(agent(bearer), body);
      case "/client/login": return login(agent(bearer), body);
      case "/client/android/login": return androidLogin(bearer, body);
      case "/client/me": return json("user", user(account(bearer)));
      case "/client/devices": return devices(account(bearer));
      case "/client/profile": return profile(account(bearer), body);
      case "/client/logout": state.optJSONObject("tokens").remove(bearer); return json("ok", true);
      default:
    }
    String[] parts = path.split("/");
    if (path.equals("/agent/connect")) return connect(agent(bearer), body);
    if (parts.length >= 4 && parts[1].equals("agent") && parts[2].equals("sessions")) {
      JSONObject session = state.optJSONObject("sessions").optJSONObject(parts[3]);
      if (session == null || session.optLong("controller") != agent(bearer).optLong("id")) throw error(404, "会话不存在");
      if (parts.length == 4) return json("id", parts[3], "status", session.optString("status"), "reason", session.optString("reason"),
          "backendReady", session.optBoolean("backendReady"));
      if (parts[4].equals("connect")) return open(session);
      if (parts[4].equals("media-relay")) return mediaRelay(session);
      if (parts[4].equals("end")) return end(session);
    }
    if (parts.length == 5 && parts[1].equals("client") && parts[2].equals("devices")) {
      JSONObject account = account(bearer), device = owned(account, parts[3]);
      if (parts[4].equals("remark")) return remark(device, body);
      if (parts[4].equals("remove")) return removeByOwner(device, body);
    }
    throw error(404, "Not found");
  }

  // State helpers.

  Iterable<JSONObject> devices() {
    JSONArray items = state.optJSONArray("devices");
    return () -> new Iterator<JSONObject>() {
      int index;
      public boolean hasNext() { return index < items.length(); }
      public JSONObject next() { return items.optJSONObject(index++); }
    };
  }

  JSONObject device(String key, String value) {
    for (JSONObject device : devices()) if (!value.isEmpty() && value.equals(device.optString(key))) return device;
    return null;
  }

  JSONObject accountById(long id) {
    JSONArray accounts = state.optJSONArray("accounts");
    for (int index = 0; index < accounts.length(); index++) if (accounts.optJSONObject(index).optLong("id") == id) return accounts.optJSONObject(index);
    return null;
  }

  long nextId() throws JSONException { long id = state.optLong("nextId"); state.put("nextId", id + 1); return id; }

  String newCode() {
    while (true) {
      String code = String.valueOf(100000000 + random.nextInt(900000000));
      if (device("code", code) == null) return code;
    }
  }

  /** 32 random bytes in lowercase hex: 64 characters, the form tickets must have. */
  String newToken() {
    byte[] bytes = new byte[32]; random.nextBytes(bytes);
    return hex(bytes);
  }


  void save() throws Exception {
    File temporary = new File(stateFile.getPath() + ".tmp");
    Files.write(temporary.toPath(), state.toString(2).getBytes(StandardCharsets.UTF_8));
    Files.move(temporary.toPath(), stateFile.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
  }

  /** The phone or desktop that a device key names; agent routes carry it as bearer. */
  JSONObject agent(String key) throws Reply {
    JSONObject device = device("deviceKey", key);
    if (device == null) throw error(401, "设备未注册");
    return device;
  }

  JSONObject account(String token) throws Reply {
    JSONObject session = state.optJSONObject("tokens").optJSONObject(token);
    JSONObject account = session == null ? null : accountById(session.optLong("account"));
    if (account == null) throw error(401, "登录已失效");
    return account;
  }

  JSONObject owned(JSONObject account, String id) throws Reply {
    for (JSONObject device : devices())
      if (String.valueOf(device.optLong("id")).equals(id) && device.optLong("account", -1) == account.optLong("id")) return device;
    throw error(404, "设备不存在");
  }

  static JSONObject user(JSONObject account) {
    return json("id", account.optLong("id"), "login", account.optString("login"),
        "display_name", account.optString("display_name"), "membership", account.optString("membership"));
  }

  boolean online(JSONObject device) {
    if (!device.optString("platform").equals("android")) return device.optBoolean("online");
    return System.currentTimeMillis() - device.optLong("seen") < PRESENCE_MS;
  }

  // Agent routes.

  JSONObject enroll(JSONObject body) throws Exception {
    String key = body.optString("deviceKey");
    if (!key.matches("[a-f0-9]{64}")) throw error(400, "设备密钥无效");
    JSONObject device = device("deviceKey", key);
    if (device == null) {
      device = json("id", nextId(), "code", newCode(), "deviceKey", key, "hostname", body.optString("hostname"),
          "platform", body.optString("platform"), "remark", "");
      state.optJSONArray("devices").put(device);
    }
    return json("code", device.optString("code"), "accountResetRequired", device.optBoolean("resetRequired"));
  }

  JSONObject heartbeat(JSONObject device, JSONObject body) throws Exception {
    device.put("seen", System.currentTimeMillis());
    if (!body.optString("hostname").isEmpty()) device.put("hostname", body.optString("hostname"));
    return json("ok", true, "accountResetRequired", device.optBoolean("resetRequired"));
  }

  JSONObject supportLog(JSONObject device, JSONObject body) throws Exception {
    String text = body.optString("text");
    if (text.length() > 200_000) throw error(413, "日志过大");
    if (!supportLogs.isDirectory() && !supportLogs.mkdirs()) throw new IOException("No support log folder");
    String name = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS", Locale.ROOT).format(new Date()) + "-" + device.optString("code") + ".txt";
    String header = "device " + device.optString("code") + ", client " + body.optString("clientVersion") + ", backend "
        + body.optString("backendVersion") + ", signed in " + !body.optString("accountToken").isEmpty() + "\n";
    Files.write(new File(supportLogs, name).toPath(), (header + text).getBytes(StandardCharsets.UTF_8));
    return json("ok", true, "id", name);
  }

  // Client routes.

  JSONObject credentials(JSONObject body) throws Reply {
    JSONArray accounts = state.optJSONArray("accounts");
    for (int index = 0; index < accounts.length(); index++) {
      JSONObject account = accounts.optJSONObject(index);
      if (account.optString("login").equals(body.optString("login")) && account.optString("password").equals(body.optString("password"))) return account;
    }
    throw error(401, "账号或密码不正确");
  }

  /** Binds the phone to the account, or refuses an automatic sign-in of a removed phone. */
  JSONObject bind(JSONObject device, JSONObject account, JSONObject body) throws Exception {
    if (device.optBoolean("resetRequired") && !body.optBoolean("manualLogin")) throw error(403, "设备已被移除，请手动登录");
    device.put("resetRequired", false).put("account", account.optLong("id")).put("seen", System.currentTimeMillis());
    String token = newToken();
    state.optJSONObject("tokens").put(token, json("account", account.optLong("id"), "device", device.optLong("id")));
    return json("token", token, "user", user(account), "deviceKey", device.optString("deviceKey"), "code", device.optString("code"));
  }

  JSONObject login(JSONObject device, JSONObject body) throws Exception {
    return bind(device, credentials(body), body);
  }

  JSONObject androidLogin(String key, JSONObject body) throws Exception {
    String identity = body.optString("androidIdentity");
    if (!key.matches("[a-f0-9]{64}") || !identity.matches("[a-f0-9]{64}")) throw error(400, "设备身份无效");
    JSONObject account = credentials(body);
    JSONObject device = device("androidIdentity", identity);
    if (device == null) device = device("deviceKey", key);
    if (device == null) {
      device = json("id", nextId(), "code", newCode(), "platform", "android", "remark", "");
      state.optJSONArray("devices").put(device);
    }
    JSONObject holder = device("deviceKey", key);
    if (holder != null && holder != device) throw error(409, "设备密钥冲突");
    device.put("deviceKey", key).put("androidIdentity", identity).put("hostname", body.optString("hostname"));
    return bind(device, account, body);
  }

  JSONObject devices(JSONObject account) throws Exception {
    JSONArray items = new JSONArray();
    for (JSONObject device : devices()) if (device.optLong("account", -1) == account.optLong("id"))
      items.put(json("id", device.optLong("id"), "code", device.optString("code"), "hostname", device.optString("hostname"),
          "remark", device.optString("remark"), "online", online(device) ? 1 : 0, "platform", device.optString("platform")));
    return json("items", items);
  }

  JSONObject profile(JSONObject account, JSONObject body) throws Exception {
    String name = body.optString("display_name").trim();
    if (name.isEmpty()) throw error(400, "名字不能为空");
    if (name.length() > 64) throw error(400, "名字过长");
    account.put("display_name", name);
    return json("user", user(account));
  }

  JSONObject remark(JSONObject device, JSONObject body) throws Exception {
    String remark = body.optString("remark");
    if (remark.length() > 128) throw error(400, "备注过长");
    device.put("remark", remark);
    return json("ok", true);
  }

  JSONObject removeByOwner(JSONObject device, JSONObject body) throws Exception {
    if (device.optString("deviceKey").equals(body.optString("deviceKey"))) throw error(403, "不能删除本机设备");
    remove(device);
    return json("ok", true);
  }

  /** Takes the device off its account; a phone must then sign in by hand again. */
  void remove(JSONObject device) throws JSONException {
    device.remove("account");
    if (device.optString("platform").equals("android")) device.put("resetRequired", true);
    JSONObject tokens = state.optJSONObject("tokens");
    for (Iterator<String> tokens2 = tokens.keys(); tokens2.hasNext(); )
      if (tokens.optJSONObject(tokens2.next()).optLong("device") == device.optLong("id")) tokens2.remove();
  }

  // Sessions.

  /**
   * A controller asks for a session with a desktop: its own code, an offline desktop, a missing
   * or wrong local code and a wrong verification code are refused; the right verification code, or
   * the account's own desktop, is approved at once; no code waits for the desktop's user.
   */
  JSONObject connect(JSONObject phone, JSONObject body) throws Exception {
    String code = body.optString("code");
    if (code.equals(phone.optString("code"))) throw error(403, "不能连接本机识别码");
    JSONObject desktop = device("code", code);
    if (desktop == null || desktop.optString("platform").equals("android") || !online(desktop)) throw error(404, "对方不在线");
    String localCode = desktop.optString("localCode"), proof = body.optString("localAccessProof");
    if (!localCode.isEmpty() && proof.isEmpty()) throw error(428, "请输入被控电脑的本机验证码");
    if (!localCode.isEmpty() && !localCode.equals(proof)) throw error(403, "本机验证码不正确");
    JSONObject session = state.optJSONObject("tokens").optJSONObject(body.optString("accountToken"));
    boolean owner = body.optBoolean("accountDevice") && session != null && desktop.optLong("account", -1) == session.optLong("account");
    String verification = body.optString("verification");
    if (!owner && !verification.isEmpty() && !verification.equals(desktop.optString("verification"))) throw error(401, "验证码不正确");
    String id = newToken().substring(0, 32), status = owner || !verification.isEmpty() ? "approved" : "pending";
    state.optJSONObject("sessions").put(id, json("id", id, "device", desktop.optLong("id"), "controller", phone.optLong("id"),
        "mode", body.optString("mode"), "status", status));
    return json("id", id, "status", status);
  }

  /** Opens the tunnel for an approved session: a fresh signal ticket and the desktop's screens. */
  JSONObject open(JSONObject session) throws Exception {
    DesktopHost host = host(session);
    if (host == null) throw error(404, "对方不在线");
    boolean transition = "desktop_transition".equals(session.optString("reason"));
    if (!session.optString("status").equals("approved") || transition && !session.optBoolean("backendReady")) throw error(409, "会话尚未就绪");
    session.put("ticket", newToken());
    return json("tunnelPort", TUNNEL_PORT, "ticket", session.optString("ticket"), "screens", host.screens(), "desktopResume", true);
  }

  JSONObject mediaRelay(JSONObject session) throws Exception {
    DesktopHost host = host(session);
    DesktopHost.Live live = host == null ? null : host.live;
    if (live == null || live.session != session) throw error(409, "会话尚未就绪");
    return json("port", host.relay(live));
  }

  JSONObject end(JSONObject session) throws Exception {
    session.put("status", "ended");
    DesktopHost host = host(session);
    if (host != null && host.live != null && host.live.session == session) host.live.close();
    return json("ok", true);
  }

  /** The pending request to a desktop, as its user sees it. */
  JSONObject pending(String code) {
    JSONObject desktop = device("code", code), sessions = state.optJSONObject("sessions");
    if (desktop == null || sessions == null) return null;
    for (Iterator<String> ids = sessions.keys(); ids.hasNext(); ) {
      JSONObject session = sessions.optJSONObject(ids.next());
      if (session.optLong("device") == desktop.optLong("id") && session.optString("status").equals("pending")) return session;
    }
    return null;
  }

  // Update host.

  /**
   * The update host: the signed manifest of the state's release, and its APK from the updates
   * folder, whose size and SHA-256 are computed from the file.
   */
  void updates(HttpExchange exchange, String path) throws IOException {
    try {
      JSONObject release;
      synchronized (this) { release = state.optJSONObject("release"); }
      File apk = release == null ? null : new File(UPDATES, "FenbeRen-" + release.optString("version") + ".apk");
      if (apk == null || !apk.isFile()) { send(exchange, 404, new byte[0], "text/plain"); return; }
      if (path.equals("/updates/" + apk.getName())) { send(exchange, 200, Files.readAllBytes(apk.toPath()), "application/vnd.android.package-archive"); return; }
      if (!path.equals("/updates/android.json")) { send(exchange, 404, new byte[0], "text/plain"); return; }
      KeyStore keys = keys("signing.p12");
      byte[] payload = json("platform", "android", "package", "com.fenberen.mobile",
          "signingCertificateSha256", hex(MessageDigest.getInstance("SHA-256").digest(keys.getCertificate("signing").getEncoded())),
          "version", release.optString("version"), "versionCode", release.optLong("versionCode"), "minSdk", release.optInt("minSdk"),
          "path", "/updates/" + apk.getName(), "size", apk.length(),
          "sha256", hex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(apk.toPath())))).toString().getBytes(StandardCharsets.UTF_8);
      Signature signer = Signature.getInstance("SHA256withRSA");
      signer.initSign((PrivateKey) keys.getKey("signing", "standin".toCharArray()));
      signer.update(payload);
      send(exchange, 200, json("payload", Base64.getEncoder().encodeToString(payload),
          "signature", Base64.getEncoder().encodeToString(signer.sign())).toString().getBytes(StandardCharsets.UTF_8), "application/json");
    } catch (IOException failure) {
      throw failure;
    } catch (Exception failure) {
      send(exchange, 500, new byte[0], "text/plain");
    }
  }

  static String hex(byte[] bytes) {
    StringBuilder text = new StringBuilder();
    for (byte value : bytes) text.append(String.format(Locale.ROOT, "%02x", value & 255));
    return text.toString();
  }

  // Typed commands.

  /** One command as typed on standard input; returns what to print. */
  public synchronized String command(String line) {
    String[] words = line.split("\\s+");
    try {
      switch (words[0]) {
        case "list": {
          StringBuilder text = new StringBuilder();
          for (JSONObject device : devices()) {
            JSONObject account = accountById(device.optLong("account", -1));
            text.append(device.optString("code")).append(' ').append(device.optString("platform")).append(' ')
                .append(device.optString("hostname")).append(" account=").append(account == null ? "-" : account.optString("login"))
                .append(online(device) ? " online" : " offline").append(device.optBoolean("resetRequired") ? " removed" : "").append('\n');
          }
          return text.toString().trim();
        }
        case "remove": {
          JSONObject device = words.length > 1 ? device("code", words[1]) : null;
          if (device == null) return "no device " + (words.length > 1 ? words[1] : "");
          remove(device); save();
          return "removed " + words[1];
        }
        case "approve":
        case "decline": {
          JSONObject session = words.length > 1 ? pending(words[1]) : null;
          if (session == null) return "no pending request for " + (words.length > 1 ? words[1] : "");
          session.put("status", words[0].equals("approve") ? "approved" : "rejected"); save();
          return (words[0].equals("approve") ? "approved " : "declined ") + session.optString("id");
        }
        case "priority":
        case "switch": {
          JSONObject device = words.length > 1 ? device("code", words[1]) : null;
          DesktopHost host = device == null ? null : hosts.get(words[1]);
          if (host == null || host.live == null || host.live.closed) return "no session on " + (words.length > 1 ? words[1] : "");
          if (words[0].equals("switch")) { switchDesktop(host, host.live); return "switched " + words[1]; }
          host.priority(words.length > 2 && words[2].equals("on"));
          return "local input priority " + (host.localPriority ? "on" : "off") + " on " + words[1];
        }
        default:
          return "commands: list | remove <code> | approve <code> | decline <code> | priority <code> on|off | switch <code>";
      }
    } catch (Exception failure) {
      return "failed: " + failure;
    }
  }
}
