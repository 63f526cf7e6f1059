/*
 * Checks Api's request rules against a local HTTPS server that answers every path with the status
 * and body set by the last answer call. The server records each request's Authorization header so
 * the tests can see which token, if any, Api sent. failure() turns an expected Api.Failure into a
 * value, so one test can check several paths in a row.
 */
package com.fenberen.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fenberen.stubs.FenbeRenService;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Api.request's rules: status and reason to Failure, error bodies, the size cap and the token header. */
@RunWith(RobolectricTestRunner.class)
public class ApiRulesTest {
  HttpsServer server;
  int status;
  byte[] body;
  /**
   * String.valueOf turns a missing header into the text null, which is how the empty-token case
   * shows up here.
   */
  final List<String> authorizations = new ArrayList<>();

  @Before public void serve() throws Exception {
    server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 40030), 8);
    server.setHttpsConfigurator(new HttpsConfigurator(FenbeRenService.tls()));
    server.createContext("/", exchange -> {
      authorizations.add(String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")));
      exchange.getRequestBody().readAllBytes();
      exchange.sendResponseHeaders(status, body.length);
      // If the client closes the connection before the whole body is written, the write throws;
      // that is swallowed so the handler ends quietly.
      try (OutputStream output = exchange.getResponseBody()) { output.write(body); } catch (IOException closedEarly) {}
    });
    server.start();
  }

  @After public void stop() { server.stop(0); }

  void answer(int status, String text) { this.status = status; body = text.getBytes(StandardCharsets.UTF_8); }

  Api.Failure failure(String path) throws IOException {
    try { new Api().post(path, "", new JSONObject()); } catch (Api.Failure expected) { return expected; }
    throw new AssertionError("no failure");
  }

  @Test public void statusesBecomeFailuresWithTheServiceReason() throws Exception {
    answer(404, "{\"error\":\"对方不在线\"}");
    Api.Failure offline = failure("/agent/connect");
    assertEquals(404, offline.status);
    assertEquals("对方不在线", offline.reason);
    // When the body is not JSON, the reason depends only on the path: both login routes share one
    // text, /agent/connect has its own, and /client/me gets an empty reason.
    answer(401, "not json");
    assertEquals("账号或密码不正确", failure("/client/login").reason);
    assertEquals("账号或密码不正确", failure("/client/android/login").reason);
    assertEquals("验证码不正确", failure("/agent/connect").reason);
    assertEquals("", failure("/client/me").reason);
    answer(500, "");
    assertEquals(500, failure("/client/me").status);
    answer(200, "{\"ok\":true}");
    assertTrue(new Api().get("/client/me", "abc").getBoolean("ok"));
    assertEquals("Bearer abc", authorizations.get(authorizations.size() - 1));
    // An empty token sends no Authorization header at all, rather than an empty Bearer value.
    new Api().get("/client/me", "");
    assertEquals("null", authorizations.get(authorizations.size() - 1));
  }

  @Test public void badOrOversizedSuccessBodiesAreTransportErrors() throws Exception {
    answer(200, "not json");
    try { new Api().get("/client/me", "t"); fail(); }
    catch (IOException expected) { assertFalse(expected instanceof Api.Failure); assertEquals("Invalid service response", expected.getMessage()); }
    // The run of x alone is 1048576 bytes, so with the JSON around it the body is just over that
    // size.
    answer(200, "{\"a\":\"" + "x".repeat(1048576) + "\"}");
    try { new Api().get("/client/me", "t"); fail(); }
    catch (IOException expected) { assertEquals("Response too large", expected.getMessage()); }
  }
}
