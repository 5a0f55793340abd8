/*
 * Static helpers with no state besides one shared Random. They cover the server host and port text
 * and a JSON POST over HttpURLConnection that returns the body or null. They also write pieces of
 * a multipart form body, run locale tests that turn the device's first locale into the tags sent
 * to the server and API, and format pixel sizes, durations, random text and JSON or comma-joined
 * lists.
 */
package com.torbeto.mobile.ezuc.util;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommonUtil {
    /**
     * Multipart bodies separate lines with CR LF, so the form helpers use this rather than a bare
     * newline.
     */
    private static final String LINE_FEED = "\r\n";
    private static final String RANDOM_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final Random RANDOM = new Random();

    /**
     * The server the app talks to now: the internal host on 8443 in office, otherwise the external
     * host and port, as WebConnectionListener.getURI picks them.
     */
    public static String getHttpsIpPort(Context context) {
        // Joins the stored host and port with a colon and adds no scheme, e.g. host "h" and port
        // 443 give "h:443".
        return PreferencesUtil.getUcrmHost(context) + ":" + PreferencesUtil.getUcrmPort(context);
    }

    /**
     * POSTs the JSON object as the body; the enterprise number (when not blank) and the post
     * parameters go in the query. Returns the body of a 200 answer, otherwise null.
     */
    public static String doHttpRequest(Context context, String enterpriseNo, String url, JSONObject jo, Map<String, String> postParam) {
        // Declared outside the try so the finally block can disconnect on every path.
        HttpURLConnection conn = null;
        try {
            // Each pair is written with a leading '&'; the first one is dropped when the link is
            // built.
            StringBuilder query = new StringBuilder();
            if (StringUtils.isNotBlank(enterpriseNo)) {
                // URLEncoder turns spaces into '+' and escapes other reserved characters.
                query.append("&enterpriseNo=").append(URLEncoder.encode(enterpriseNo, "UTF-8"));
            }
            if (postParam != null) {
                for (Map.Entry<String, String> e : postParam.entrySet()) {
                    // A null key or value makes encode throw, and the catch below turns that into
                    // a null result.
                    query.append('&').append(URLEncoder.encode(e.getKey(), "UTF-8"))
                            .append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
                }
            }
            String link = query.length() == 0 ? url : url + (url.contains("?") ? "&" : "?") + query.substring(1);
            conn = (HttpURLConnection) new URL(link).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            // A connect or read that passes 10 seconds throws, so the caller gets null.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            // Sets Accept-Language to the tag from getLocaleStrForServer.
            applyLocale(context, conn);
            try (OutputStream os = conn.getOutputStream()) {
                // A null jo throws here, before any request is sent, and the method returns null.
                os.write(jo.toString().getBytes(StandardCharsets.UTF_8));
            }
            // Sends the request and waits for the status line.
            int responseCode = conn.getResponseCode();
            Log.i("CommonUtil", "responseCode:" + responseCode);
            // Any status other than 200, including 201 or 204, returns null without reading the
            // body.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                return null;
            }
            try (InputStream in = conn.getInputStream()) {
                return convertStreamToString(in);
            }
        } catch (Throwable e) {
            Log.e("CommonUtil", "doHttpRequest fail:" + url, e);
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    public static void applyLocale(Context context, HttpURLConnection conn) {
        // setRequestProperty replaces any Accept-Language set earlier on the connection.
        conn.setRequestProperty("Accept-Language", getLocaleStrForServer(context));
    }

    /**
     * Reads until end of stream and decodes the bytes once at the end, so a multi-byte UTF-8
     * character split across two reads is still decoded whole. The stream is not closed here;
     * doHttpRequest closes it through try-with-resources.
     */
    public static String convertStreamToString(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    /**
     * Writes one text part: boundary line, headers, a blank line, then the value and CR LF.
     * Neither form method writes the closing boundary line.
     */
    public static void addFormField(PrintWriter writer, String boundary, String name, String value) {
        writer.append("--").append(boundary).append(LINE_FEED);
        writer.append("Content-Disposition: form-data; name=\"").append(name).append("\"").append(LINE_FEED);
        writer.append("Content-Type: text/plain; charset=UTF-8").append(LINE_FEED);
        writer.append(LINE_FEED);
        writer.append(value).append(LINE_FEED);
        writer.flush();
    }

    /**
     * Writes a file part: headers go through writer and the file's bytes straight to os, with no
     * text encoding. A name whose type cannot be guessed gets application/octet-stream.
     */
    public static void addFilePart(PrintWriter writer, OutputStream os, String boundary, String fieldName, File file) throws IOException {
        String contentType = URLConnection.guessContentTypeFromName(file.getName());
        writer.append("--").append(boundary).append(LINE_FEED);
        writer.append("Content-Disposition: form-data; name=\"").append(fieldName)
                .append("\"; filename=\"").append(file.getName()).append("\"").append(LINE_FEED);
        writer.append("Content-Type: ").append(contentType == null ? "application/octet-stream" : contentType).append(LINE_FEED);
        writer.append("Content-Transfer-Encoding: binary").append(LINE_FEED);
        writer.append(LINE_FEED);
        // Flushes the headers before the raw bytes go to os; otherwise buffered header text could
        // land after the file content.
        writer.flush();
        try (FileInputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                os.write(buffer, 0, n);
            }
        }
        os.flush();
        // The CR LF after the file ends the part, so the next boundary starts on its own line.
        writer.append(LINE_FEED);
        writer.flush();
    }

    public static Locale getPreferredLocale(Context context) {
        // The first entry of the configuration's locale list, i.e. the user's top language.
        return context.getResources().getConfiguration().getLocales().get(0);
    }

    public static boolean isSimpleChinese(Locale locale) {
        // Language zh with country CN or script Hans, e.g. zh-Hans-HK is simplified, while zh-TW
        // and zh-SG without a script are not.
        return "zh".equals(locale.getLanguage()) && ("CN".equals(locale.getCountry()) || "Hans".equals(locale.getScript()));
    }

    public static boolean isSimpleChinese(Context context) {
        return isSimpleChinese(getPreferredLocale(context));
    }

    public static boolean isTraditionalChinese(Locale locale) {
        // Any other zh locale counts as traditional, including a bare "zh" with no country or
        // script.
        return "zh".equals(locale.getLanguage()) && !isSimpleChinese(locale);
    }

    public static boolean isTraditionalChinese(Context context) {
        return isTraditionalChinese(getPreferredLocale(context));
    }

    public static boolean isJapan(Context context) {
        return "ja".equals(getPreferredLocale(context).getLanguage());
    }

    public static boolean isKoren(Context context) {
        return "ko".equals(getPreferredLocale(context).getLanguage());
    }

    public static boolean isChina(Context context) {
        // Tests the country only, whatever the language.
        return "CN".equals(getPreferredLocale(context).getCountry());
    }

    /**
     * Chinese, Japanese and Korean put the family name first.
     */
    public static boolean isWesternStyleName(Locale locale) {
        String language = locale.getLanguage();
        return !"zh".equals(language) && !"ja".equals(language) && !"ko".equals(language);
    }

    public static boolean isWesternStyleName(Context context) {
        return isWesternStyleName(getPreferredLocale(context));
    }

    /**
     * Always "language-country", e.g. "zh-TW"; the server and WebAgent.changeLocale split it at
     * the hyphen.
     */
    public static String getLocaleStrForServer(Context context) {
        // Traditional is tested first; every language not listed falls back to "en-US", e.g. fr-FR
        // gives "en-US".
        if (isTraditionalChinese(context)) {
            return "zh-TW";
        } else if (isSimpleChinese(context)) {
            return "zh-CN";
        } else if (isJapan(context)) {
            return "ja-JP";
        } else if (isKoren(context)) {
            return "ko-KR";
        }
        return "en-US";
    }

    /**
     * Unlike the server tag, other languages pass through as the bare language code, e.g. fr-FR
     * gives "fr" and ja-JP gives "ja".
     */
    public static String getLocaleStrForApi(Context context) {
        if (isTraditionalChinese(context)) {
            return "zh-TW";
        } else if (isSimpleChinese(context)) {
            return "zh-CN";
        }
        return getPreferredLocale(context).getLanguage();
    }

    public static int convertDpToPixel(Context context, float dp) {
        // The cast truncates, e.g. 10 dp at density 2.625 is 26.25, which becomes 26 px.
        return (int) (dp * context.getResources().getDisplayMetrics().density);
    }

    public static String getTimeFormat(long value) {
        // At least two digits with ASCII numerals whatever the default locale; 5 gives "05", 123
        // gives "123".
        return String.format(Locale.US, "%02d", value);
    }

    /**
     * "mm:ss", with "hh:" in front when there are hours.
     */
    public static String getDurationSeconds(long seconds) {
        // E.g. 3725 s gives 1 hour, 2 minutes and 5 seconds, "01:02:05"; 65 s gives "01:05". Hours
        // do not wrap at 24.
        long hours = seconds / 3600;
        String minSec = getTimeFormat(seconds / 60 % 60) + ":" + getTimeFormat(seconds % 60);
        return hours > 0 ? getTimeFormat(hours) + ":" + minSec : minSec;
    }

    public static String getDurationMilliSeconds(long milliSeconds) {
        // Milliseconds are truncated to whole seconds, so 1999 ms shows as "00:01".
        return getDurationSeconds(milliSeconds / 1000);
    }

    public static String getDurationByTime(long startTime) {
        // startTime is epoch milliseconds; the result is the time elapsed since it.
        return getDurationMilliSeconds(System.currentTimeMillis() - startTime);
    }

    public static String randomString(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            // Each character is drawn uniformly from the 62 letters and digits; a length of 0
            // gives "".
            sb.append(RANDOM_CHARS.charAt(RANDOM.nextInt(RANDOM_CHARS.length())));
        }
        return sb.toString();
    }

    /**
     * The value under key of each object in a JSON array text, or null when the text is null or
     * no such array.
     */
    public static String[] getJsonDataArray(String json, String key) {
        if (json == null) {
            return null;
        }
        try {
            // Any element that is not an object or lacks the key throws, so the whole result
            // becomes null rather than a partial array; "[]" gives an empty array.
            JSONArray array = new JSONArray(json);
            String[] result = new String[array.length()];
            for (int i = 0; i < array.length(); i++) {
                result[i] = array.getJSONObject(i).getString(key);
            }
            return result;
        } catch (JSONException e) {
            Log.e("CommonUtil", "getJsonDataArray fail", e);
            return null;
        }
    }

    public static String getJSONArrayString(Collection<String> values) {
        // E.g. ["a","b"]; elements appear in the collection's iteration order.
        return new JSONArray(values).toString();
    }

    /**
     * Comma-joined, e.g. "a,b".
     */
    public static String strSetToString(Set<String> values) {
        return StringUtils.join(values, ",");
    }

    public static String longSetToString(Set<Long> values) {
        // Order follows the set's iteration order, e.g. {1,2} gives "1,2"; an empty set gives ""
        // and a null set gives null.
        return StringUtils.join(values, ",");
    }
}
