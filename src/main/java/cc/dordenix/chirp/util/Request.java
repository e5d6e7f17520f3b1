/*
 * Performs blocking HTTP calls against a server base URL read from preferences, adding the stored
 * token header when one exists. get and post go through send, which opens the connection, writes
 * an optional body, and returns the UTF-8 response text for 2xx codes, or null for any other code
 * or exception. upload builds a multipart body in memory and posts it the same way; downFile
 * streams a GET response into a file, throws instead of returning null, and always disconnects.
 */
package cc.dordenix.chirp.util;

import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * 同步网络请求(在子线程调用)。服务器地址是设置项 SpUtil "server", 例如 http://127.0.0.1:8080,
 * 路径以 /kraton/ 开头。登录后的 token 放在请求头 "token" 中。失败时返回 null。
 */
public class Request {

    private static final int TIMEOUT = 15000;
    private static final String UPLOAD_PATH = "/kraton/file/upload";

    // the server's address (the setting "server") with this path; an absolute url stays as it is
    public static String url(String path) {
        // Absolute URLs skip the prefix; with no saved server a relative path such as /kraton/x
        // stays relative, new URL rejects it in open, and send then returns null.
        if (path.startsWith("http://") || path.startsWith("https://")) {
            return path;
        }
        return SpUtil.getInstance().getString("server", "") + path;
    }

    private static HttpURLConnection open(String path, String method) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url(path)).openConnection();
        conn.setRequestMethod(method);
        conn.setConnectTimeout(TIMEOUT);
        conn.setReadTimeout(TIMEOUT);
        String token = SpUtil.getInstance().getString("token", "");
        // An empty or missing token leaves the header out rather than sending it blank.
        if (!TextUtils.isEmpty(token)) {
            conn.setRequestProperty("token", token);
        }
        return conn;
    }

    public static String get(String path) {
        return send(path, "GET", null, null);
    }

    public static String get2(String path) {
        return get(path);
    }

    public static String post(String path, String json) {
        // A null json still sends a POST with an empty body, so send still switches the connection
        // to output mode.
        byte[] body = json == null ? new byte[0] : json.getBytes(StandardCharsets.UTF_8);
        return send(path, "POST", "application/json; charset=utf-8", body);
    }

    /**
     * 上传本地文件(multipart, 字段名 file), 返回 {"code":"200","data":{"fileUrl":...}}
     */
    public static String upload(String localFilePath) {
        try {
            File file = new File(localFilePath);
            // The boundary carries the current time in milliseconds; the closing delimiter below
            // appends "--" after it, as multipart requires.
            String boundary = "----chirp" + System.currentTimeMillis();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(("--" + boundary + "\r\n"
                    + "Content-Disposition: form-data; name=\"file\"; filename=\"" + file.getName() + "\"\r\n"
                    + "Content-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            // The whole file is read into memory before sending, so memory use grows with the file
            // size.
            out.write(readAll(new FileInputStream(file)));
            out.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
            return send(UPLOAD_PATH, "POST", "multipart/form-data; boundary=" + boundary, out.toByteArray());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 下载文件到 dest, 完成返回 -1, 否则返回 http 状态码
     */
    public static int downFile(String url, File dest) throws Exception {
        // Unlike send, exceptions reach the caller, and success is reported as -1 so it cannot be
        // confused with any HTTP status.
        HttpURLConnection conn = open(url, "GET");
        try {
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                return code;
            }
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(dest)) {
                copy(in, out);
            }
            return -1;
        } finally {
            conn.disconnect();
        }
    }

    private static String send(String path, String method, String contentType, byte[] body) {
        HttpURLConnection conn = null;
        try {
            conn = open(path, method);
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", contentType);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body);
                }
            }
            int code = conn.getResponseCode();
            // Non-2xx codes return null without reading the error stream, so a caller sees the
            // same null for a 404 as for a network failure.
            if (code < 200 || code >= 300) {
                return null;
            }
            return new String(readAll(conn.getInputStream()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private static byte[] readAll(InputStream in) throws Exception {
        // Closes the stream it is given once it is drained, so callers must not use that stream
        // again.
        try (InputStream is = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(is, out);
            return out.toByteArray();
        }
    }

    private static void copy(InputStream in, OutputStream out) throws Exception {
        // Works in 8 KiB chunks and writes only the len bytes actually read, so a short final read
        // is not padded.
        byte[] buffer = new byte[8192];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
    }
}
