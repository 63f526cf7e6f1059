/*
 * Keeps this Android client's device enrollment, account session and list of peer devices, and
 * pushes every change to one UI listener. Blocking network calls run on a three-thread pool.
 * Results and notifications are posted back to the main looper, where they are dropped once
 * close() has run. The deviceIo lock serializes every request that uses or may replace the device
 * key and code, and locking profile guards the persisted settings. authGeneration is bumped on
 * each sign-in, logout and removal, so async work started under an older generation discards its
 * result. Callers construct the object, call start(), and call close() when done.
 */
package com.fenberen.mobile;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class AppState {
  interface LoginResult { void done(boolean ok, String error); }

  final Api api = new Api();
  final SecureStore store;
  final JSONObject profile;
  /**
   * Three worker threads, so a heartbeat, a refresh and a user action can overlap; that is why the
   * device and profile locks are needed.
   */
  final ExecutorService io = Executors.newFixedThreadPool(3);
  final Handler main = new Handler(Looper.getMainLooper());
  /**
   * Work that is in flight captures this value when it starts and only applies its result if it is
   * unchanged; any login, logout, removal or restore invalidates it.
   */
  final AtomicLong authGeneration = new AtomicLong();
  final Object deviceIo = new Object();
  final Runnable heartbeatTick = this::runHeartbeatTick;
  final String clientVersion;
  final String androidIdentity;
  /**
   * Volatile because pool threads write these fields while the main thread reads them.
   */
  volatile String deviceKey = "", code = "", accountToken = "";
  volatile boolean online, submittingSupport, signingIn, resetRequired, closed;
  /**
   * Bumped by a successful updateName, so a refresh that started earlier does not overwrite the
   * renamed user.
   */
  volatile long profileRevision;
  /**
   * Guarded by synchronizing on this object, together with refreshWaiters.
   */
  boolean refreshing;
  volatile JSONObject user = new JSONObject();
  volatile JSONArray devices = new JSONArray();
  Runnable listener;
  Consumer<String> notice;
  final Runnable refreshTick = () -> { if (!closed && loggedIn()) io.execute(this::refresh); };
  final ArrayList<Runnable> refreshWaiters = new ArrayList<>();

  AppState(Context context) {
    clientVersion = SupportLog.version(context);
    androidIdentity = AndroidDeviceIdentity.read(context);
    store = new SecureStore(context); profile = store.load();
    deviceKey = profile.optString("deviceKey"); code = profile.optString("code");
    // A stored key that is not 64 lowercase hex characters is replaced, and the code is cleared
    // because it belongs to the old key.
    if (!deviceKey.matches("[a-f0-9]{64}")) {
      code = ""; byte[] bytes = new byte[32]; new SecureRandom().nextBytes(bytes);
      // Each of the 32 random bytes becomes two hex digits, for example a byte of -1 gives 255 and
      // so "ff", which yields the 64 characters the check above expects.
      StringBuilder key = new StringBuilder(); for (byte b : bytes) key.append(String.format(Locale.US, "%02x", b & 255));
      deviceKey = key.toString();
    }
    resetRequired = profile.optBoolean("accountResetRequired");
    // A pending reset drops the saved account, so restore() has nothing to sign in with.
    if (resetRequired) profile.remove("account");
    // signingIn starts true only when there is a saved account to restore.
    signingIn = profile.has("account");
  }

  /**
   * The listener is read once on the main thread, so close() clearing it in between cannot cause a
   * null call.
   */
  void changed() { main.post(() -> { if (!closed) { Runnable current = listener; if (current != null) current.run(); } }); }
  void tell(String text) { main.post(() -> { if (!closed) { Consumer<String> current = notice; if (current != null) current.accept(text); } }); }
  /**
   * A failed save is logged and reported to the user but not thrown, so the in-memory state keeps
   * going.
   */
  private void save() { try { store.save(profile); } catch (Exception error) { SupportLog.exception("profile.save-failed", error, null); tell(L.t("本地加密保存失败", "Encrypted settings could not be saved")); } }

  void start() {
    // With no code but an Android identity, enrollment is skipped: the Android login route returns
    // the key and code instead.
    if (code.isEmpty() && !androidIdentity.isEmpty()) { if (signingIn) { signingIn = false; changed(); } return; }
    io.execute(() -> enroll(0));
  }
  /**
   * Persists the key before any request sends it, so a key the server may register is not lost; if
   * the save fails the entry is removed again, so the next call retries the save.
   */
  private void saveDeviceKeyBeforeRequest() throws Exception {
    synchronized (profile) {
      if (!deviceKey.equals(profile.optString("deviceKey"))) {
        profile.put("deviceKey", deviceKey);
        try { store.save(profile); } catch (Exception error) { profile.remove("deviceKey"); throw error; }
      }
    }
  }
  /**
   * Enrolls only while the code is empty. Callers hold deviceIo, so two threads cannot enroll at
   * once.
   */
  private void ensureDevice() throws Exception {
    if (closed) throw new IOException("Activity closed");
    if (!code.isEmpty()) return;
    saveDeviceKeyBeforeRequest();
    JSONObject enrolled = api.post("/agent/enroll", "", Json.object(
        "deviceKey", deviceKey, "hostname", Build.MANUFACTURER + " " + Build.MODEL, "platform", "android"));
    String nextCode = enrolled.getString("code"); if (!Json.validCode(nextCode)) throw new IOException("Invalid device response");
    synchronized (profile) { profile.put("code", nextCode); save(); code = nextCode; }
    if (enrolled.optBoolean("accountResetRequired")) removed();
  }
  /**
   * On failure it retries with delay min(15000, 1000 << min(attempt, 4)): attempts 0 to 3 wait 1,
   * 2, 4 and 8 seconds, and attempt 4 or later waits 15 seconds. The attempt count stops at 5.
   */
  private void enroll(int attempt) {
    if (closed) return;
    try {
      synchronized (deviceIo) {
        ensureDevice();
        checkPresence();
      }
      scheduleHeartbeat();
      if (!resetRequired) restore();
      changed();
    } catch (Exception error) {
      SupportLog.exception("agent.enroll-failed", error, Json.object("retry", attempt));
      online = false; signingIn = false; changed();
      main.postDelayed(() -> { if (!closed) io.execute(() -> enroll(Math.min(attempt + 1, 5))); },
          Math.min(15000L, 1000L << Math.min(attempt, 4)));
    }
  }
  /**
   * Reports presence; a reply flagging an account reset triggers removed(), which leaves online
   * false.
   */
  private void checkPresence() throws Exception {
    if (api.post("/agent/heartbeat", deviceKey, Json.object(
        "hostname", Build.MANUFACTURER + " " + Build.MODEL, "platform", "android", "screens", new JSONArray(), "rdpPort", 3389))
        .optBoolean("accountResetRequired")) removed();
    online = !resetRequired;
  }
  private void runHeartbeatTick() { if (!closed) io.execute(this::heartbeat); }
  /**
   * Removing the callback first keeps at most one tick pending.
   */
  private void scheduleHeartbeat() {
    main.removeCallbacks(heartbeatTick);
    if (!closed) main.postDelayed(heartbeatTick, 5000);
  }
  private void heartbeat() {
    if (closed || code.isEmpty()) return;
    // Only a change in the online state is logged and sent to the UI, so a server that stays down
    // does not repeat the same log.
    boolean wasOnline = online;
    try { synchronized (deviceIo) { checkPresence(); } }
    catch (Exception error) {
      if (wasOnline) SupportLog.exception("agent.heartbeat-failed", error, null);
      online = false;
    }
    if (wasOnline != online) {
      SupportLog.event("agent.online-changed", Json.object("online", online));
      changed();
    }
    // Reschedules after success or failure; the chain stops only when the object is closed or the
    // code is empty.
    scheduleHeartbeat();
  }

  void prepareDevice(LoginResult result) {
    if (closed) return;
    io.execute(() -> {
      String error = null;
      try { synchronized (deviceIo) { ensureDevice(); checkPresence(); }
        // online is still false after checkPresence only when the server asked for a reset.
        if (!online) throw new Api.Failure(403, "设备已被移除，请手动登录");
        scheduleHeartbeat();
      } catch (Exception exception) { error = L.error(exception); }
      String ready = error;
      main.post(() -> { if (!closed) result.done(ready == null, ready); });
    });
  }
  /**
   * Restores the saved account: with a saved login and password it runs a non-manual loginWork,
   * otherwise it checks the saved token against /client/me.
   */
  private void restore() {
    JSONObject account; long generation;
    synchronized (profile) {
      account = profile.optJSONObject("account");
      if (account == null) { signingIn = false; changed(); return; }
      generation = authGeneration.incrementAndGet();
    }
    signingIn = true; changed();
    String login = account.optString("login"), password = account.optString("password");
    if (!login.isEmpty() && !password.isEmpty()) { loginWork(login, password, generation, false); return; }
    String token = account.optString("token");
    try {
      JSONObject session = api.get("/client/me", token).getJSONObject("user");
      // Applies the session only if no login or logout happened while the request ran.
      if (generation == authGeneration.get()) { accountToken = token; user = session; refresh(); }
    } catch (Exception ignored) {
      if (generation == authGeneration.get()) { accountToken = ""; user = new JSONObject(); }
    } finally { if (generation == authGeneration.get()) { signingIn = false; changed(); } }
  }
  boolean loggedIn() { return !accountToken.isEmpty() && user.length() > 0; }
  String savedLogin() { JSONObject item = profile.optJSONObject("account"); return item == null ? "" : item.optString("login"); }
  /**
   * Ignored while another sign-in runs. The result is delivered only if no newer sign-in or logout
   * has replaced this one.
   */
  void login(String login, String password, LoginResult result) {
    if (signingIn) return;
    signingIn = true; long generation = authGeneration.incrementAndGet(); changed();
    io.execute(() -> {
      String error = loginWork(login, password, generation, true);
      main.post(() -> { if (generation == authGeneration.get()) result.done(error == null, error); });
    });
  }
  /**
   * Returns null on success or the error text. Without an Android identity the device must be
   * enrolled first; with one, the Android route takes care of it.
   */
  private String loginWork(String login, String password, long generation, boolean manual) {
    try {
      JSONObject session;
      synchronized (deviceIo) {
        // Checked again inside the lock, because waiting for it may have outlasted a cancel.
        if (closed || generation != authGeneration.get()) return L.t("登录已取消", "Sign-in cancelled");
        saveDeviceKeyBeforeRequest();
        JSONObject request = Json.object("login", login, "password", password, "manualLogin", manual);
        if (androidIdentity.isEmpty()) {
          ensureDevice(); checkPresence();
          session = api.post("/client/login", deviceKey, request);
        } else {
          request.put("androidIdentity", androidIdentity);
          request.put("hostname", Build.MANUFACTURER + " " + Build.MODEL);
          session = api.post("/client/android/login", deviceKey, request);
        }
        String nextToken = session.getString("token");
        // The server may issue a new key or code; the fallbacks keep the current ones.
        String nextDevice = session.optString("deviceKey", deviceKey);
        String nextCode = session.optString("code", code);
        if (!nextDevice.matches("[a-f0-9]{64}") || !Json.validCode(nextCode)) throw new IOException("Invalid device response");
        synchronized (profile) {
          deviceKey = nextDevice; code = nextCode;
          profile.put("deviceKey", deviceKey); profile.put("code", code);
          // Cancelled while the request was in flight: the new identity is still saved, but the
          // server session is ended at once.
          if (closed || generation != authGeneration.get()) {
            save();
            try { api.post("/client/logout", nextToken, new JSONObject()); } catch (Exception ignored) {}
            return L.t("登录已取消", "Sign-in cancelled");
          }
          accountToken = nextToken; user = session.getJSONObject("user");
          resetRequired = false; online = true;
          profile.remove("accountResetRequired");
          // The saved login, password and token let restore() sign in again after a restart.
          profile.put("account", Json.object("login", login, "password", password, "token", accountToken));
          save();
        }
      }
      scheduleHeartbeat();
      refresh();
      return null;
    } catch (Exception error) {
      // A 403 during automatic restore whose reason contains the manual-sign-in text is handled as
      // a device removal rather than a plain error.
      if (!manual && error instanceof Api.Failure failure && failure.status == 403 &&
          failure.reason.contains("手动登录") && generation == authGeneration.get()) removed();
      return L.error(error);
    } finally { if (generation == authGeneration.get()) { signingIn = false; changed(); } }
  }
  /**
   * Waiters run on the main thread once a refresh ends, including when it was skipped or failed.
   */
  void finishRefresh() {
    ArrayList<Runnable> waiting;
    synchronized (this) { refreshing = false; waiting = new ArrayList<>(refreshWaiters); refreshWaiters.clear(); }
    main.post(() -> { for (Runnable waiter : waiting) waiter.run(); });
  }

  /**
   * Runs once at a time: a call made while a refresh is running returns at once, and its waiters
   * are run by the running refresh.
   */
  void refresh() {
    synchronized (this) { if (refreshing) return; refreshing = true; }
    long generation = authGeneration.get();
    long userRevision = profileRevision; String token = accountToken;
    try {
      if (closed || !loggedIn()) return;
      JSONObject profileResponse = api.get("/client/me", token).getJSONObject("user");
      JSONArray peers = api.get("/client/devices", token).optJSONArray("items");
      // Discards the results if the account changed during the two requests.
      if (generation != authGeneration.get() || !token.equals(accountToken)) return;
      JSONArray visibleDevices = new JSONArray();
      if (peers != null) for (int index = 0; index < peers.length(); ++index) {
        JSONObject peer = peers.optJSONObject(index);
        // Leaves out Android peers and this device's own code.
        if (peer == null || peer.optString("platform").equalsIgnoreCase("android") ||
            peer.optString("code").equals(code)) continue;
        visibleDevices.put(peer);
      }
      // Serialized strings are compared so that unchanged data does not redraw the UI.
      boolean changedRows = !profileResponse.toString().equals(user.toString()) ||
          !visibleDevices.toString().equals(devices.toString());
      if (userRevision == profileRevision) user = profileResponse;
      devices = visibleDevices;
      if (changedRows) changed();
    } catch (Exception error) {
      // A 401 under the current generation means the session has expired, so the account is signed
      // out.
      if (generation == authGeneration.get() && error instanceof Api.Failure failure && failure.status == 401) logout();
    } finally {
      finishRefresh();
      main.removeCallbacks(refreshTick);
      // Polls every 3 seconds while signed in; logout and removal cancel the pending tick.
      if (!closed && loggedIn()) main.postDelayed(refreshTick, 3000);
    }
  }
  void refreshNow() { refreshNow(null); }
  /**
   * A closed object still runs the callback, so callers are never left waiting.
   */
  void refreshNow(Runnable callback) {
    if (closed) { if (callback != null) main.post(callback); return; }
    synchronized (this) { if (callback != null) refreshWaiters.add(callback); }
    io.execute(this::refresh);
  }
  /**
   * The reply is applied on the main thread, and only if the session that made the request is
   * still current.
   */
  void updateName(String name, LoginResult result) {
    if (!loggedIn()) { result.done(false, L.t("请先登录", "Please sign in")); return; }
    String token = accountToken; long generation = authGeneration.get();
    io.execute(() -> {
      String error; JSONObject payload = null;
      try { payload = api.post("/client/profile", token, Json.object("display_name", name)).getJSONObject("user"); error = null; }
      catch (Exception exception) { error = L.error(exception); }
      String ready = error; JSONObject readyUser = payload;
      main.post(() -> {
        if (closed || generation != authGeneration.get()) return;
        if (ready == null) { profileRevision++; user = readyUser; changed(); }
        result.done(ready == null, ready);
      });
    });
  }
  /**
   * Local state is cleared first, under the profile lock; the server logout then runs in the
   * background with the token taken beforehand.
   */
  void logout() {
    String token = accountToken;
    synchronized (profile) {
      authGeneration.incrementAndGet(); profile.remove("account");
      accountToken = ""; user = new JSONObject(); devices = new JSONArray();
      signingIn = false; save();
    }
    main.removeCallbacks(refreshTick);
    io.execute(() -> { try { api.post("/client/logout", token, new JSONObject()); } catch (Exception ignored) {} });
    changed();
  }
  /**
   * Runs at most once until a later login clears resetRequired. The flag is persisted, so the
   * constructor also drops the account on the next start.
   */
  private void removed() {
    if (resetRequired) return;
    resetRequired = true; online = false;
    synchronized (profile) {
      authGeneration.incrementAndGet(); profile.remove("account");
      try { profile.put("accountResetRequired", true); } catch (JSONException ignored) {}
      accountToken = ""; user = new JSONObject(); devices = new JSONArray();
      signingIn = false; save();
    }
    main.removeCallbacks(refreshTick);
    changed();
  }
  /**
   * The device matching this device's own code is refused here.
   */
  void removeDevice(JSONObject device, LoginResult result) {
    if (!loggedIn() || device.optString("code").equals(code)) { result.done(false, L.t("不能删除本机设备", "This device cannot be removed")); return; }
    String token = accountToken; long generation = authGeneration.get();
    io.execute(() -> {
      String error;
      try { api.post("/client/devices/" + device.optLong("id") + "/remove", token, Json.object("deviceKey", deviceKey)); error = null; }
      catch (Exception exception) { error = L.error(exception); }
      String ready = error;
      main.post(() -> {
        if (closed || generation != authGeneration.get()) return;
        result.done(ready == null, ready);
        if (ready == null) refreshNow();
      });
    });
  }
  /**
   * While signed out it returns without calling result.
   */
  void remarkDevice(JSONObject device, String remark, LoginResult result) {
    if (!loggedIn()) return;
    String token = accountToken; long generation = authGeneration.get();
    io.execute(() -> {
      String error;
      try { api.post("/client/devices/" + device.optLong("id") + "/remark", token, Json.object("remark", remark)); error = null; }
      catch (Exception exception) { error = L.error(exception); }
      String ready = error;
      main.post(() -> {
        if (closed || generation != authGeneration.get()) return;
        if (ready == null) {
          // Updates both the passed object and the matching row by id, so the UI shows the remark
          // before the refresh.
          try { device.put("remark", remark);
            for (int index = 0; index < devices.length(); ++index) {
              JSONObject item = devices.optJSONObject(index);
              if (item != null && item.optLong("id") == device.optLong("id")) item.put("remark", remark);
            }
          } catch (JSONException ignored) {}
          changed(); refreshNow();
        }
        result.done(ready == null, ready);
      });
    });
  }

  /**
   * One submission at a time; the flag is cleared on the main thread even after close, and only
   * the result and UI call are skipped.
   */
  void submitSupport(LoginResult result) {
    if (closed || submittingSupport) return;
    submittingSupport = true;
    SupportLog.event("support.submit-request");
    io.execute(() -> {
      String error = null;
      try {
        String logs = SupportLog.submission();
        synchronized (deviceIo) {
          ensureDevice();
          api.post("/agent/support-logs", deviceKey, Json.object(
              "accountToken", accountToken,
              "clientVersion", clientVersion,
              "backendVersion", "Android",
              "text", logs));
        }
        SupportLog.event("support.submit-complete");
      } catch (Exception exception) {
        SupportLog.exception("support.submit-failed", exception, null);
        error = L.error(exception);
      }
      String ready = error;
      main.post(() -> { submittingSupport = false; if (!closed) { result.done(ready == null, ready); changed(); } });
    });
  }

  /**
   * Pending posts are removed and the pool stops taking new work; tasks already running end at
   * their own checks of closed.
   */
  void close() {
    closed = true; listener = null; notice = null;
    main.removeCallbacksAndMessages(null); io.shutdown();
  }
}
