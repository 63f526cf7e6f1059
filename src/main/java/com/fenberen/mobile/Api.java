/*
 * Sends JSON requests to one fixed HTTPS service and opens raw TLS sockets to the same host, both
 * through a TLS context that accepts the server only when its leaf certificate's SHA-256 digest
 * equals PIN. request builds each call, caps and parses the reply, logs failures through
 * SupportLog and turns non-2xx statuses into Failure. line and write frame newline-delimited JSON
 * on sockets from socket, with size limits both ways.
 */
package com.fenberen.mobile;

import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Locale;
import java.util.function.Consumer;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONObject;

class Api {
  static final String BASE = "https://local.service.example:40030";
  /**
   * Lowercase hex of a certificate digest, compared byte for byte, so an uppercase override set
   * through the system property never matches.
   */
  static final String PIN = System.getProperty("fenberen.pin", "949b86489fa1cd3504aa159babf09fa430341a2d389b85e7d5de443907004717");
  /**
   * Carries the HTTP status and the service's error text or fallback message; being an
   * IOException, it passes through request's catch without a transport-failure log.
   */
  static final class Failure extends IOException {
    final int status; final String reason;
    Failure(int status, String reason) { super("API request failed (" + status + ")"); this.status = status; this.reason = reason; }
  }
  final SSLSocketFactory tls;
  Api() {
    try {
      SSLContext context = SSLContext.getInstance("TLS");
      context.init(null, new TrustManager[] {new X509TrustManager() {
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException { throw new CertificateException("Client certificates unsupported"); }
        // Accepts only the server certificate whose SHA-256 fingerprint equals PIN.
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
          try {
            if (chain.length == 0) throw new CertificateException();
            // Only chain[0] is checked, for current validity dates and for a digest equal to PIN.
            chain[0].checkValidity();
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(chain[0].getEncoded());
            StringBuilder actual = new StringBuilder();
            // b & 0xff stops negative bytes from sign-extending, so each byte gives exactly two
            // lowercase digits and the whole string is 64 characters.
            for (byte b : digest) actual.append(String.format(Locale.US, "%02x", b & 0xff));
            if (!MessageDigest.isEqual(actual.toString().getBytes(StandardCharsets.US_ASCII), PIN.getBytes(StandardCharsets.US_ASCII))) throw new CertificateException("Server identity mismatch");
          } catch (GeneralSecurityException error) { throw new CertificateException(error); }
        }
        public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
      }}, new SecureRandom());
      tls = context.getSocketFactory();
    } catch (GeneralSecurityException error) { throw new IllegalStateException(error); }
  }
  JSONObject get(String path, String token) throws IOException { return request(path, token, null); }
  JSONObject post(String path, String token, JSONObject body) throws IOException { return request(path, token, body); }
  JSONObject request(String path, String token, JSONObject body) throws IOException {
    long startedAt = SystemClock.elapsedRealtime();
    // Masks ids in the logged route: each segment of eight or more hex digits or dashes becomes
    // [id], so /agent/0123abcd/x gives /agent/[id]/x.
    String route = path.replaceAll("/[0-9a-f-]{8,}", "/[id]");
    HttpsURLConnection connection = (HttpsURLConnection) new URL(BASE + "/api" + path).openConnection(Proxy.NO_PROXY);
    connection.setSSLSocketFactory(tls);
    connection.setHostnameVerifier((host, session) -> host.equals("local.service.example"));
    // A 3xx reply is not followed; it falls into the non-2xx branch and raises Failure.
    connection.setInstanceFollowRedirects(false);
    connection.setConnectTimeout(7000); connection.setReadTimeout(10000);
    connection.setRequestProperty("Content-Type", "application/json");
    if (!token.isEmpty()) connection.setRequestProperty("Authorization", "Bearer " + token);
    try {
      if (body != null) {
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
        connection.setFixedLengthStreamingMode(data.length);
        try (OutputStream output = connection.getOutputStream()) { output.write(data); }
      }
      int status = connection.getResponseCode();
      InputStream stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
      ByteArrayOutputStream raw = new ByteArrayOutputStream();
      if (stream != null) try (InputStream input = stream) {
        byte[] buffer = new byte[8192]; int read;
        while ((read = input.read(buffer)) != -1) {
          // Stops once the running total would pass 1048576 bytes; for example, 1048000 buffered
          // plus an 8192-byte read throws.
          if (raw.size() + read > 1048576) throw new IOException("Response too large");
          raw.write(buffer, 0, read);
        }
      }
      JSONObject value;
      try {
        value = Json.parse(new String(raw.toByteArray(), StandardCharsets.UTF_8));
      } catch (IllegalArgumentException malformed) {
        // An unparseable body is tolerated only for a non-2xx status, so the failure path still
        // has an object to read error from.
        if (status < 200 || status >= 300) value = new JSONObject();
        else throw new IOException("Invalid service response", malformed);
      }
      if (status < 200 || status >= 300) {
        SupportLog.event("api.request-failed", Json.object("route", route, "status", status, "elapsedMs",
          SystemClock.elapsedRealtime() - startedAt));
        // Fallback used when the body has no error field: fixed messages for 401 on the two login
        // paths and on /agent/connect, otherwise empty.
        String message = status == 401 && (path.equals("/client/login") || path.equals("/client/android/login"))
          ? "账号或密码不正确" : status == 401 && path.equals("/agent/connect") ? "验证码不正确" : "";
        throw new Failure(status, value.optString("error", message));
      }
      return value;
    } catch (IOException error) {
      // Failure was logged above, so only other I/O errors are logged here, together with network
      // state.
      if (!(error instanceof Failure)) SupportLog.exception("api.transport-failed", error, Json.object("route", route,
        "elapsedMs", SystemClock.elapsedRealtime() - startedAt, "network", SupportLog.network()));
      throw error;
    }
    finally { connection.disconnect(); }
  }
  SSLSocket socket(int port, Consumer<Socket> configure) throws IOException {
    Socket tcp = new Socket();
    configure.accept(tcp);
    try {
      tcp.connect(new InetSocketAddress("local.service.example", port), 7000);
      tcp.setTcpNoDelay(true);
      // With autoClose set to true, closing the SSLSocket also closes tcp; only TLSv1.2 is
      // enabled.
      SSLSocket secure = (SSLSocket) tls.createSocket(tcp, "local.service.example", port, true);
      secure.setEnabledProtocols(new String[] {"TLSv1.2"});
      secure.setSoTimeout(10000);
      secure.startHandshake();
      return secure;
    } catch (IOException error) {
      tcp.close();
      throw error;
    }
  }
  /**
   * Reads one byte at a time up to '\n', which is dropped; a line longer than limit bytes throws,
   * and end of stream before a newline throws EOFException.
   */
  static String line(InputStream input, int limit) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream(); int value;
    while ((value = input.read()) != -1) { if (value == '\n') return new String(out.toByteArray(), StandardCharsets.UTF_8); if (out.size() >= limit) throw new IOException("Protocol line too large"); out.write(value); }
    throw new EOFException("Connection ended");
  }
  static void write(OutputStream output, JSONObject value) throws IOException {
    byte[] data = (value.toString() + "\n").getBytes(StandardCharsets.UTF_8);
    // The 4097-byte cap counts the trailing newline, which leaves 4096 bytes for the JSON itself.
    if (data.length > 4097) throw new IOException("Protocol message too large");
    output.write(data); output.flush();
  }
}
