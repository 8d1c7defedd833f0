/*
 * Streams a file download from the web page into the app's cache and then copies it to a location
 * the user picks with the system document picker. The begin method loads a page script with the
 * link and a random id, then hands the page one end of a message channel. The receive method
 * appends the base64 chunks to a temporary file, and a thirty-second idle timer aborts stalled
 * transfers. On "done", pickDestination opens the picker, and destination copies the file on a
 * worker thread. The fail and close methods release the channel, stream and temporary file.
 */
package com.dorrevel.chat;

import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.webkit.URLUtil;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebView;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONObject;

/**
 * The mutable fields hold one transfer at a time and are only touched from the main looper, except
 * the copy thread in destination, which gets its file handed over first.
 */
final class Downloads {
    private static final long IDLE_TIMEOUT_MS = 30000L;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable timeout = () -> fail("下载超时，请重试。");
    private final MainActivity activity;
    private final String script;
    private WebMessagePort channel;
    private OutputStream output;
    private File temporary;
    private String type;
    private String filename;
    private boolean awaitingDestination;

    Downloads(MainActivity activity) {
        this.activity = activity;
        try (InputStream asset = activity.getAssets().open("transfer.js")) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            copy(asset, buffer);
            // The script is trimmed so that appending "(url,id)" forms a direct call expression.
            script = new String(buffer.toByteArray(), StandardCharsets.UTF_8).trim();
        } catch (IOException error) {
            throw new IllegalStateException(error);
        }
        // Remove export temp files left over for more than an hour.
        File[] stale = activity.getCacheDir().listFiles((directory, name) -> name.startsWith("sqrs-export-"));
        if (stale != null) {
            long cutoff = System.currentTimeMillis() - 3600000L;
            for (File file : stale) {
                if (file.lastModified() < cutoff) {
                    file.delete();
                }
            }
        }
    }

    void begin(WebView webView, String url, String contentDisposition, String mime) {
        // A transfer is in progress from temp-file creation until destination hands the file off
        // or close clears it, so a second download is refused meanwhile.
        if (temporary != null) {
            activity.notice("请先完成当前下载。");
            return;
        }
        Uri page = Uri.parse(webView.getUrl() == null ? "" : webView.getUrl());
        Uri resource = Uri.parse(url);
        if ("blob".equals(resource.getScheme())) {
            resource = Uri.parse(resource.getSchemeSpecificPart());
        }
        // Both the current page and the resource must pass isSite, otherwise the download is
        // silently ignored.
        if (!MainActivity.isSite(page) || !MainActivity.isSite(resource)) {
            return;
        }
        String path = resource.getPath();
        if ("/chat/api/tools/pdf-download".equals(path) || "/chat-browser/api/tools/pdf-download".equals(path)) {
            activity.notice("请选择「下载 PDF」或「本机下载 PDF」保存本次生成的文件。");
            return;
        }
        // Parameters are dropped, so "text/plain; charset=utf-8" becomes "text/plain", and a null
        // or slash-less value falls back to octet-stream.
        type = mime == null || !mime.contains("/") ? "application/octet-stream" : mime.split(";")[0];
        filename = URLUtil.guessFileName(url, contentDisposition, type);
        // Slashes, backslashes and control characters become underscores, so "a/b.pdf" becomes
        // "a_b.pdf" and cannot point outside the chosen folder.
        filename = filename.replaceAll("[/\\\\\\p{Cntrl}]", "_");
        if (filename.isEmpty() || filename.equals(".") || filename.equals("..")) {
            filename = "下载文件";
        }
        if (contentDisposition == null && "application/pdf".equals(type)) {
            filename = "三千弱水-题解.pdf";
        }
        try {
            temporary = File.createTempFile("sqrs-export-", ".tmp", activity.getCacheDir());
            output = new BufferedOutputStream(new FileOutputStream(temporary));
            WebMessagePort[] ports = webView.createWebMessageChannel();
            WebMessagePort port = ports[0];
            channel = port;
            channel.setWebMessageCallback(new WebMessagePort.WebMessageCallback() {
                @Override
                public void onMessage(WebMessagePort source, WebMessage message) {
                    // Callbacks from a port of an earlier, already closed transfer are ignored
                    // because channel no longer matches.
                    if (channel == source) {
                        receive(source, message.getData());
                    }
                }
            });
            String id = UUID.randomUUID().toString();
            resetTimer();
            // The page script returns "true" once it is ready to receive the other end of the channel.
            webView.evaluateJavascript(script + "(" + JSONObject.quote(url) + "," + JSONObject.quote(id) + ")", result -> {
                // If the transfer was closed or replaced before the script answered, its port is
                // stale and the result is dropped.
                if (channel != port) {
                    return;
                }
                try {
                    if (!"true".equals(result)) {
                        throw new IllegalStateException();
                    }
                    // The page receives the second port together with the id, so it can match the
                    // channel to the script call.
                    webView.postWebMessage(new WebMessage(id, new WebMessagePort[]{ports[1]}), MainActivity.ORIGIN);
                } catch (RuntimeException error) {
                    fail("无法读取下载文件，请重试。");
                }
            });
        } catch (IOException | RuntimeException error) {
            // fail also deletes the temporary file if it was already created.
            fail("无法准备下载文件，请重试。");
        }
    }

    // Chunks arrive as "data:<base64>"; each one is acknowledged with "next" until "done".
    private void receive(WebMessagePort port, String data) {
        if (data == null) {
            fail("下载中断，请重试。");
            return;
        }
        if (data.equals("done")) {
            pickDestination();
            return;
        }
        // Anything other than the prefix is a protocol error, and the cap of 44000 characters
        // limits one chunk to about 33 KB of decoded data.
        if (!data.startsWith("data:") || data.length() > 44000) {
            fail("下载中断，请重试。");
            return;
        }
        try {
            output.write(Base64.decode(data.substring(5), Base64.DEFAULT));
            // The timer restarts before asking for the next chunk, so only a gap of thirty seconds
            // between chunks times out.
            resetTimer();
            port.postMessage(new WebMessage("next"));
        } catch (IOException | RuntimeException error) {
            fail("无法读取下载文件，请重试。");
        }
    }

    private void pickDestination() {
        try {
            // The stream is closed first so all buffered bytes are on disk before the copy.
            output.close();
            output = null;
            closeChannel();
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType(type)
                    .putExtra(Intent.EXTRA_TITLE, filename);
            // This flag lets destination ignore results that arrive when no picker was opened by
            // this class.
            awaitingDestination = true;
            activity.startActivityForResult(intent, MainActivity.SAVE_FILE);
        } catch (IOException | ActivityNotFoundException error) {
            fail("无法打开系统保存位置。");
        }
    }

    void destination(Uri uri) {
        if (!awaitingDestination) {
            return;
        }
        // A cancelled picker or a non-content URI discards the temporary file.
        if (uri == null || !ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            close();
            return;
        }
        File source = temporary;
        // Clearing temporary before starting the thread keeps close from deleting the file
        // mid-copy and lets a new download begin.
        temporary = null;
        awaitingDestination = false;
        new Thread(() -> {
            boolean ok;
            try (InputStream input = new FileInputStream(source);
                 OutputStream exported = activity.getContentResolver().openOutputStream(uri, "w")) {
                if (exported == null) {
                    throw new IOException("Missing document stream");
                }
                copy(input, exported);
                exported.flush();
                ok = true;
            } catch (IOException | RuntimeException error) {
                ok = false;
            } finally {
                // The cache copy is deleted whether the export succeeded or not.
                source.delete();
            }
            String message = ok ? "文件已保存。" : "文件保存失败，请重试。";
            // The notice is posted back to the main looper because this runs on the worker thread.
            handler.post(() -> activity.notice(message));
        }, "sqrs-save-file").start();
    }

    private void resetTimer() {
        handler.removeCallbacks(timeout);
        handler.postDelayed(timeout, IDLE_TIMEOUT_MS);
    }

    private void closeChannel() {
        handler.removeCallbacks(timeout);
        if (channel != null) {
            channel.close();
            channel = null;
        }
    }

    private void fail(String message) {
        close();
        activity.notice(message);
    }

    /**
     * Every step is null-checked, so close can be called repeatedly or before a transfer starts.
     */
    void close() {
        closeChannel();
        if (output != null) {
            try {
                output.close();
            } catch (IOException ignored) {
            }
            output = null;
        }
        if (temporary != null) {
            temporary.delete();
            temporary = null;
        }
        awaitingDestination = false;
    }

    private static void copy(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[65536];
        int count;
        while ((count = input.read(buffer)) != -1) {
            output.write(buffer, 0, count);
        }
    }
}
