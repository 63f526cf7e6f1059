/*
 * Keeps a rolling journal of scrubbed JSON lines on disk and turns it into a size-capped text
 * report. append cleans the payload with clean and redact, stamps it with event, UTC time and a
 * per-instance run id, writes it to the current rotating file and copies failure-like events into
 * a two-file history. prune enforces age and count limits at construction, on rotation and after
 * every append. report reads everything back, re-cleans it and fits failures and recent events
 * into a byte budget.
 */
package com.fenberen.mobile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class SupportJournal {
    /**
     * Byte cap for each rotating file and each failure-history file; the line that would pass it
     * forces a switch.
     */
    static final int FILE_BYTES = 64 * 1024;
    static final int MAX_FILES = 12;
    static final int REPORT_BYTES = 32_000;
    /**
     * Seven days; older files and older report lines are dropped.
     */
    static final long RETENTION_MS = 7L * 24 * 60 * 60 * 1000;
    // JSON keys whose values are never written, whatever they contain.
    private static final Pattern SECRET = Pattern.compile(
            "(?i).*(password|passwd|verification|localAccess|token|secret|authorization|ticket|" +
                    "deviceKey|nonce|credential|icePwd|iceUfrag|clipboard|inputText|sdp|" +
                    "candidateAddress|username|remark).*|(?i)^(pin|pwd|text|candidate)$");
    final File folder;
    /**
     * Written into every line, and its first eight hex characters into each file name, which
     * matches the pattern files() accepts.
     */
    private final String run = UUID.randomUUID().toString();
    /**
     * Rotation counter in file names, keeping names distinct within the same millisecond.
     */
    int part;
    /**
     * Null until the first append forces a rotation; prune never deletes it.
     */
    private File current;

    SupportJournal(File folder) throws IOException {
        this.folder = folder;
        if (!folder.isDirectory() && !folder.mkdirs())
            throw new IOException("Diagnostic directory unavailable");
        prune();
    }

    /**
     * Applies regex replacements in order: values after credential-like keys are masked with the
     * key kept, ICE credential lines and Bearer tokens are masked, listed-scheme URLs and IPv4
     * addresses become [address], and hex runs of 32 or more characters and three-part eyJ tokens
     * become [redacted]. Null becomes empty, and a 5000-character result is cut to its first 4096
     * characters plus " [truncated]".
     */
    static String redact(String s) {
        s = (s == null ? "" : s)
                .replaceAll("(?i)(\\\"?(?:password|passwd|verification|localAccessCode|" +
                        "localAccessProof|accountToken|token|secret|authorization|ticket|" +
                        "deviceKey|bridge|nonce|pin|pwd)\\\"?\\s*[:=]\\s*)" +
                        "(?:\\\"[^\\\"]*\\\"|'[^']*'|[^\\s,;}]+)", "$1[redacted]")
                .replaceAll("(?i)(ice-pwd:|ice-ufrag:)[^\\r\\n]*", "$1[redacted]")
                .replaceAll("(?i)\\bBearer\\s+[^\\s\\\"',;}]+", "Bearer [redacted]")
                .replaceAll("(?i)\\b(?:https?|wss?|stun|turn):[^\\s\\\"'<>]+", "[address]")
                .replaceAll("\\b(?:\\d{1,3}\\.){3}\\d{1,3}(?::\\d+)?\\b", "[address]")
                .replaceAll("\\b[a-fA-F0-9]{32,}\\b", "[redacted]")
                .replaceAll("\\beyJ[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+\\b",
                        "[redacted]");
        return s.length() > 4096 ? s.substring(0, 4096) + " [truncated]" : s;
    }

    /**
     * Returns a scrubbed copy: a key matching SECRET replaces the whole value, nesting past depth
     * 8 becomes a marker, objects keep their first 80 keys and arrays their first 40 elements,
     * strings go through redact and other scalars pass unchanged. Array elements use an empty key,
     * which SECRET does not match.
     */
    static Object clean(Object value, String key, int depth) throws JSONException {
        if (SECRET.matcher(key).matches()) return "[redacted]";
        if (depth > 8) return "[depth limit]";
        if (value instanceof JSONObject) {
            JSONObject clean = new JSONObject();
            JSONObject source = (JSONObject) value;
            int count = 0;
            Iterator<String> names = source.keys();
            while (names.hasNext() && count++ < 80) {
                String name = names.next();
                clean.put(name, clean(source.opt(name), name, depth + 1));
            }
            return clean;
        }
        if (value instanceof JSONArray) {
            JSONArray clean = new JSONArray();
            JSONArray source = (JSONArray) value;
            for (int i = 0, n = Math.min(40, source.length()); i < n; ++i)
                clean.put(clean(source.opt(i), "", depth + 1));
            return clean;
        }
        return value instanceof String ? redact((String) value) : value;
    }

    /**
     * Fixed-width UTC text with milliseconds, so report can compare these strings
     * lexicographically as times; a fresh formatter per call avoids sharing a SimpleDateFormat
     * between threads.
     */
    static String utc(long milliseconds) {
        SimpleDateFormat format =
                new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(milliseconds));
    }

    synchronized void append(String event, JSONObject payload) throws IOException {
        try {
            JSONObject data = (JSONObject) clean(payload == null ? new JSONObject() : payload,
                    "", 0);
            // Put after cleaning, so these keys overwrite same-named payload keys and are never
            // redacted.
            data.put("event", event).put("utc", utc(System.currentTimeMillis())).put("run", run);
            String line = data.toString();
            // Over 12,000 UTF-8 bytes, the payload is dropped and only event, time, run id and
            // payloadOmitted remain.
            if (line.getBytes(StandardCharsets.UTF_8).length > 12_000) {
                data = new JSONObject().put("event", event)
                        .put("utc", utc(System.currentTimeMillis())).put("run", run)
                        .put("payloadOmitted", true);
                line = data.toString();
            }
            byte[] bytes = (line + '\n').getBytes(StandardCharsets.UTF_8);
            // For example, 65,000 bytes already in the file plus a 600-byte line exceeds 65,536,
            // so a new file is opened.
            if (current == null || current.length() + bytes.length > FILE_BYTES) {
                current = new File(folder, "android-" + System.currentTimeMillis() + "-" +
                        run.substring(0, 8) + "-" + part++ + ".jsonl");
                prune();
            }
            try (FileOutputStream file = new FileOutputStream(current, true)) {
                file.write(bytes);
            }
            // Failure-like events also go to failures.jsonl, which count-based pruning does not
            // touch; when it would pass FILE_BYTES it replaces failures.old.jsonl, so at most two
            // history files exist.
            if (important(event)) {
                File history = new File(folder, "failures.jsonl");
                if (history.length() + bytes.length > FILE_BYTES) {
                    File older = new File(folder, "failures.old.jsonl");
                    older.delete();
                    history.renameTo(older);
                }
                try (FileOutputStream file = new FileOutputStream(history, true)) {
                    file.write(bytes);
                }
            }
            prune();
        } catch (JSONException exception) {
            throw new IOException("Diagnostic encoding failed", exception);
        }
    }

    /**
     * Rotating files only, oldest first by modification time then name; the failure files do not
     * match, and an unlistable folder gives an empty list.
     */
    private List<File> files() {
        File[] matches = folder.listFiles((dir, name) ->
                name.matches("android-[0-9]+-[a-f0-9]{8}-[0-9]+\\.jsonl"));
        List<File> result = new ArrayList<>();
        if (matches != null) Collections.addAll(result, matches);
        result.sort(Comparator.comparingLong(File::lastModified)
                .thenComparing(File::getName));
        return result;
    }

    private static boolean important(String event) {
        return event.matches(".*(failed|error|exception|crash|stall|timeout|unclean|unavailable).*");
    }

    /**
     * Age first, then count: with 14 files left the two oldest go, or only one if current is among
     * them. Failure-history files are removed only by age.
     */
    private void prune() {
        List<File> files = files();
        long cutoff = System.currentTimeMillis() - RETENTION_MS;
        for (File file : files)
            if (file.lastModified() < cutoff && !file.equals(current)) file.delete();
        files = files();
        for (int i = 0; i < files.size() - MAX_FILES; ++i)
            if (!files.get(i).equals(current)) files.get(i).delete();
        for (String name : new String[] { "failures.jsonl", "failures.old.jsonl" }) {
            File failure = new File(folder, name);
            if (failure.exists() && failure.lastModified() < cutoff) failure.delete();
        }
    }

    /**
     * Reads rotating files oldest first, then the older and newer failure history, skips
     * unparsable or expired lines and re-cleans the rest. Only rotating-file lines count as
     * recent; important events from any file count as failures.
     */
    synchronized String report(JSONObject metadata) throws IOException {
        prune();
        List<String> recent = new ArrayList<>();
        List<String> failures = new ArrayList<>();
        List<File> historyFiles = files();
        for (String name : new String[] { "failures.old.jsonl", "failures.jsonl" }) {
            File file = new File(folder, name);
            if (file.isFile()) historyFiles.add(file);
        }
        String cutoff = utc(System.currentTimeMillis() - RETENTION_MS);
        for (File file : historyFiles) {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    new FileInputStream(file), StandardCharsets.UTF_8))) {
                String source;
                while ((source = reader.readLine()) != null) {
                    try {
                        JSONObject item = new JSONObject(source);
                        // A line without utc compares as empty and is skipped.
                        if (item.optString("utc").compareTo(cutoff) < 0) continue;
                        String line = clean(item, "", 0).toString();
                        if (!file.getName().startsWith("failures")) recent.add(line);
                        if (important(item.optString("event"))) failures.add(line);
                    } catch (JSONException ignored) {
                    }
                }
            }
        }
        // An important event can be read from both its rotating file and the history as the same
        // cleaned line; the set keeps one, and the stable sort then orders the rest by utc.
        failures = new ArrayList<>(new LinkedHashSet<>(failures));
        failures.sort(Comparator.comparing(item -> {
            try { return new JSONObject(item).optString("utc"); }
            catch (JSONException ignored) { return ""; }
        }));
        StringBuilder report = new StringBuilder(
                "FenbeRen Android diagnostic report v1\n");
        try { report.append(clean(metadata, "", 0).toString()).append('\n'); }
        catch (JSONException ignored) {}
        report.append("Retained up to 7 days / ").append(MAX_FILES).append(" x 64 KiB plus ")
                .append("2 x 64 KiB failure history. Input and images excluded.\n");
        // A third of what remains after the header and a 220-byte margin, capped at 10,000: with a
        // 500-byte header, (32,000 - 220 - 500) / 3 = 10,426, so 10,000 is used.
        int failureBudget = Math.min(10_000, (REPORT_BYTES - 220 -
                report.toString().getBytes(StandardCharsets.UTF_8).length) / 3);
        List<String> failureTail = tail(failures, failureBudget);
        report.append("\nHistorical failures (may also appear below):\n");
        for (String line : failureTail) report.append(line).append('\n');
        // Recent events get the rest, less 160 bytes for the last heading and the counts line.
        int remaining = REPORT_BYTES - 160 -
                report.toString().getBytes(StandardCharsets.UTF_8).length;
        List<String> tail = tail(recent, remaining);
        report.append("\nRecent events across launches:\n");
        for (String line : tail) report.append(line).append('\n');
        report.append("\nRetained events: ").append(recent.size())
                .append("; exported recent events: ").append(tail.size())
                .append("; historical failures: ").append(failureTail.size()).append('\n');
        return report.toString();
    }

    // Keeps the newest lines that fit in the byte budget, in their original order.
    private static List<String> tail(List<String> lines, int maximumBytes) {
        // Skips, rather than stops at, a line that does not fit, so an older shorter one may still
        // be taken: a budget of 100 with sizes 60, 50 and 30 (oldest to newest, newline included)
        // keeps the 50 and 30 lines.
        List<String> output = new ArrayList<>();
        int used = 0;
        for (int i = lines.size() - 1; i >= 0; --i) {
            String line = lines.get(i);
            int size = line.getBytes(StandardCharsets.UTF_8).length + 1;
            if (size > maximumBytes - used) continue;
            output.add(line);
            used += size;
        }
        Collections.reverse(output);
        return output;
    }
}
