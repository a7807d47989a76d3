/*
 * Turns the text output of shell and adb commands into plain Java values without Android
 * dependencies. It covers key/value listings, a UFS model value, mDNS service lines, `adb devices`
 * tables and the user's pairing reply, and it decides whether pairing succeeded and which serial
 * to use. The line parsers split on \r?\n and trim each line. They return an empty collection or
 * null for null input. kv and ufsModel share separatorIndex and normKey, so keys match regardless
 * of case, underscores and spaces.
 */
package com.norrofen.ufsmodel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** 纯函数：只做解析/判定，无 Android 依赖。 */
public final class Model {
    /**
     * Static functions only; not instantiable.
     */
    private Model() {}

    /**
     * Builds an insertion-ordered map from lines like key=value or key: value, with the key
     * normalized by normKey and the value unquoted by clean. A line whose separator is missing or
     * sits at index 0 is skipped. A repeated key keeps its first value. Example: `Ufs_Model =
     * "ABC"` gives "ufsmodel" → "ABC"; `time=12:30` splits at '=' (index 4, before ':' at 7),
     * giving "12:30".
     */
    public static Map<String, String> kv(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null) return map;
        for (String line : raw.split("\r?\n")) {
            String trimmed = line.trim();
            if (trimmed.isEmpty()) continue;
            int sep = separatorIndex(trimmed);
            if (sep <= 0) continue;
            String key = normKey(trimmed.substring(0, sep));
            String value = clean(trimmed.substring(sep + 1));
            if (!key.isEmpty() && !map.containsKey(key)) map.put(key, value);
        }
        return map;
    }

    /**
     * Returns the first non-empty value whose key normalizes to "ufsmodel", so "UFS Model:",
     * "ufs_model=" and "ufsModel:" all match. An entry with an empty value is passed over and the
     * scan continues. Returns null if nothing matches.
     */
    public static String ufsModel(String raw) {
        if (raw == null) return null;
        for (String line : raw.split("\r?\n")) {
            String trimmed = line.trim();
            if (trimmed.isEmpty()) continue;
            int sep = separatorIndex(trimmed);
            if (sep <= 0) continue;
            if (!normKey(trimmed.substring(0, sep)).equals("ufsmodel")) continue;
            String value = clean(trimmed.substring(sep + 1));
            if (!value.isEmpty()) return value;
        }
        return null;
    }

    /**
     * Returns the first non-blank, unquoted line that neither starts with '/' nor contains "No
     * such file". Output made only of such error lines therefore gives null rather than the error
     * text.
     */
    public static String sysfsModel(String raw) {
        if (raw == null) return null;
        for (String line : raw.split("\r?\n")) {
            String value = clean(line);
            if (value.isEmpty()) continue;
            if (value.startsWith("/") || value.contains("No such file")) continue;
            return value;
        }
        return null;
    }

    /** 从含 marker 的行里取末尾 `ip:PORT` 字段的端口，去重。 */
    public static List<String> mdnsPorts(String raw, String marker) {
        List<String> ports = new ArrayList<>();
        if (raw == null) return ports;
        for (String line : raw.split("\r?\n")) {
            String trimmed = line.trim();
            if (trimmed.isEmpty() || !trimmed.contains(marker)) continue;
            String[] fields = trimmed.split("\\s+");
            // trimmed is non-empty here, so the split yields at least one field and the last index
            // is always valid.
            String endpoint = fields[fields.length - 1];
            int colon = endpoint.lastIndexOf(':');
            if (colon < 0) continue;
            // Non-digits after the colon are removed, so a trailing character such as a bracket
            // still leaves the port readable.
            String port = endpoint.substring(colon + 1).replaceAll("[^0-9]", "");
            if (!port.isEmpty() && !ports.contains(port)) ports.add(port);
        }
        return ports;
    }

    /** 解析 `adb devices` → [[serial, state], ...] */
    public static List<String[]> devices(String raw) {
        List<String[]> result = new ArrayList<>();
        if (raw == null) return result;
        for (String line : raw.split("\r?\n")) {
            String trimmed = line.trim();
            if (trimmed.isEmpty()) continue;
            // The header line and lines starting with '*' (adb daemon status messages) are
            // skipped.
            if (trimmed.startsWith("List of devices") || trimmed.startsWith("*")) continue;
            String[] fields = trimmed.split("\\s+");
            // Lines need at least two fields; `localhost:37123\tdevice` becomes
            // ["localhost:37123", "device"], and any fields beyond the second are ignored.
            if (fields.length >= 2) result.add(new String[]{fields[0], fields[1]});
        }
        return result;
    }

    /**
     * 解析用户回复的「端口 配对码」，返回 [port, code]（code 可能为 null）。
     * 回复里没有端口时，port 取 knownPort。
     */
    public static String[] parsePairReply(String raw, String knownPort) {
        // Starting from [knownPort, null] means a reply without digits keeps the known port and
        // has no code.
        String[] result = {knownPort, null};
        if (raw == null) return result;
        List<String> numbers = new ArrayList<>();
        // Splitting on runs of non-digits extracts each digit group. A reply that starts with a
        // non-digit yields an empty first token, which is dropped here.
        for (String token : raw.trim().split("[^0-9]+")) {
            if (!token.isEmpty()) numbers.add(token);
        }
        if (numbers.isEmpty()) return result;
        if (numbers.size() >= 2) {
            // 首个数字已有 6 位及以上时视为配对码，其余忽略；否则视为「端口 配对码」
            String first = numbers.get(0);
            String second = numbers.get(1);
            // Examples: "37123 482910" gives port 37123 and code 482910. "482910 37123" gives code
            // 482910 and keeps knownPort, because a first number of 6 or more digits is taken as
            // the code.
            if (first.length() >= 6) {
                result[1] = first;
            } else {
                result[0] = first;
                result[1] = second;
            }
        } else {
            String only = numbers.get(0);
            // "482910" becomes [knownPort, "482910"]; "37123" becomes ["37123", null].
            if (only.length() >= 6) result[1] = only;
            else result[0] = only;
        }
        return result;
    }

    /** 判断 `adb pair` 是否真的配对成功（输出先归一为小写再匹配）。 */
    public static boolean pairSucceeded(int exitCode, String raw) {
        // Lowercasing with Locale.US keeps the keyword match independent of the device locale.
        // Success phrases are checked before failure words, so output containing both counts as
        // success. The exit code decides only when neither kind of word appears.
        String out = raw == null ? "" : raw.toLowerCase(Locale.US);
        if (out.contains("successfully paired") || out.contains("paired to")) return true;
        if (out.contains("fail") || out.contains("unable") || out.contains("error")
                || out.contains("refused") || out.contains("cancel") || out.contains("timed out")
                || out.contains("no such")) return false;
        return exitCode == 0;
    }

    /**
     * Returns the first "device"-state serial containing "localhost" or "_adb-tls-connect".
     * Failing that it returns the first "device"-state serial, or null for a null list or when
     * none is in that state. Entries in any other state, such as "unauthorized", are never chosen.
     */
    public static String pickSerial(List<String[]> devices) {
        if (devices == null) return null;
        String alt = null;
        for (String[] device : devices) {
            if (!"device".equals(device[1])) continue;
            if (device[0].contains("localhost") || device[0].contains("_adb-tls-connect")) return device[0];
            if (alt == null) alt = device[0];
        }
        return alt;
    }

    /**
     * True exactly when some entry is in state "device", since pickSerial is non-null in that
     * case.
     */
    public static boolean hasAuthorized(List<String[]> devices) {
        return pickSerial(devices) != null;
    }

    public static boolean hasUnauthorized(List<String[]> devices) {
        if (devices == null) return false;
        for (String[] device : devices) if ("unauthorized".equals(device[1])) return true;
        return false;
    }

    /**
     * Returns the index of whichever of '=' and ':' comes first, or -1 when neither occurs.
     * Callers treat both -1 and 0 as "no key".
     */
    private static int separatorIndex(String line) {
        int eq = line.indexOf('=');
        int colon = line.indexOf(':');
        if (eq < 0) return colon;
        if (colon < 0) return eq;
        return Math.min(eq, colon);
    }

    /**
     * Removes underscores, spaces and tabs, then lowercases, so "UFS_Model" and "ufs model" both
     * become "ufsmodel".
     */
    private static String normKey(String raw) {
        return raw.replace("_", "").replace(" ", "").replace("\t", "").trim().toLowerCase(Locale.US);
    }

    /**
     * Strips matching outer double quotes repeatedly, trimming each time, so `""X""` becomes X.
     * The length > 1 check leaves a lone `"` unchanged, and null becomes "".
     */
    private static String clean(String raw) {
        if (raw == null) return "";
        String value = raw.trim();
        while (value.length() > 1 && value.startsWith("\"") && value.endsWith("\"")) {
            value = value.substring(1, value.length() - 1).trim();
        }
        return value;
    }
}
