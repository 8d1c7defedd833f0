/*
 * Exercises MainActivity's download path under Robolectric. A download started on the WebView
 * makes the activity evaluate a transfer script, and the test then acts as the page by posting
 * "data:" chunks, "done" or "error" on the newest created message port. After "done" the activity
 * opens a create-document picker. Once the picker's result arrives, the activity writes the
 * collected bytes to the chosen content URI and shows a toast. The helpers share one activity, its
 * WebView and the current page port, so each begin call replaces the port that send targets. Tests
 * also check that cache files with the sqrs-export- prefix are gone after a save, a cancel or a
 * failure.
 */
package com.dorrevel.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.WebMessage;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboWebMessagePort;
import org.robolectric.shadows.ShadowToast;

/** Downloads through MainActivity's DownloadListener, playing the page's side of the message channel. */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
    /**
     * An on-site URL under the chat path, so downloads of it are accepted; the refusal test
     * contrasts it with an off-site URL and the pdf tool path.
     */
    private static final String FILE = "https://chat-site.example/chat/files/report";
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    /**
     * The content root holds one layout whose first child is the main WebView; this cast chain
     * depends on that child order.
     */
    private final WebView web = (WebView) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
    /**
     * The page's end of the newest port pair; its connected port is the activity's end, which the
     * first test checks is closed after "done".
     */
    private RoboWebMessagePort page;

    /**
     * The answer plays the result of the evaluated script: "true" lets the transfer go on, and
     * "false" makes the activity report an unreadable file. Ports are read last and from the end
     * of the list, so a later begin targets the new pair and not a finished one.
     */
    private void begin(String url, String disposition, String mime, String answer) {
        shadowOf(web).getDownloadListener().onDownloadStart(url, "agent", disposition, mime, 0);
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue(answer);
        List<RoboWebMessagePort[]> ports = shadowOf(web).getCreatedPorts();
        page = ports.get(ports.size() - 1)[1];
    }

    /**
     * Every message is one string: "data:" plus base64 for a chunk, or a bare "done" or "error".
     */
    private void send(String data) { page.postMessage(new WebMessage(data)); }

    /**
     * Runs an empty transfer to the picker, then cancels it with request code 3 so the download
     * slot is free again; this lets a test call it several times in a row.
     */
    private Intent picker(String url, String disposition, String mime) {
        begin(url, disposition, mime, "true");
        send("done");
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        activity.onActivityResult(3, Activity.RESULT_CANCELED, null);
        return intent;
    }

    /**
     * Polls up to 200 times, sleeping 10 ms and idling the main looper each time (about 2 s in
     * all), because the save's toast is not shown synchronously; it returns null text if no toast
     * comes.
     */
    private String toastAfterSave() throws InterruptedException {
        for (int i = 0; i < 200 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Temporary transfer files are recognised only by this name prefix in the cache directory.
     */
    private String[] exports() { return activity.getCacheDir().list((directory, name) -> name.startsWith("sqrs-export-")); }

    @Test
    public void siteDownloadStreamsChunksAndSavesWhereThePickerPoints() throws Exception {
        // The values repeat with period 251, so a chunk written at the wrong offset is caught:
        // byte 32768 holds 32768 % 251 = 138, not 0.
        byte[] bytes = new byte[70000];
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) (i % 251);
        begin(FILE, "attachment; filename=\"report.txt\"", "text/plain; charset=utf-8", "true");
        // The evaluated code must be transfer.js, trimmed and called with the quoted URL and then
        // a second string argument; the relative path means the test runs from the module root.
        String script = new String(Files.readAllBytes(Paths.get("src/main/assets/transfer.js")), StandardCharsets.UTF_8).trim();
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().startsWith(script + "(" + JSONObject.quote(FILE) + ",\""));
        // 70000 bytes in 32768-byte chunks gives three messages: 32768, 32768 and 4464 bytes.
        for (int offset = 0; offset < bytes.length; offset += 32768)
            send("data:" + Base64.encodeToString(bytes, offset, Math.min(32768, bytes.length - offset), Base64.NO_WRAP));
        // The activity answers each accepted chunk with "next"; "done" gets no reply but closes
        // the port.
        assertEquals(List.of("next", "next", "next"), page.getReceivedMessages());
        send("done");
        assertTrue(page.getConnectedPort().isClosed());
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        // The MIME parameters are stripped, so "text/plain; charset=utf-8" becomes "text/plain",
        // and the title comes from the quoted filename.
        assertEquals("text/plain", picker.getType());
        assertEquals("report.txt", picker.getStringExtra(Intent.EXTRA_TITLE));
        Uri saved = Uri.parse("content://docs/report.txt");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        shadowOf(activity.getContentResolver()).registerOutputStream(saved, written);
        // Request code 3 ties this result to the save picker.
        activity.onActivityResult(3, Activity.RESULT_OK, new Intent().setData(saved));
        assertEquals("文件已保存。", toastAfterSave());
        assertArrayEquals(bytes, written.toByteArray());
        assertEquals(0, exports().length);

        // A second transfer in the same activity works once the first is saved, and an unquoted
        // filename token is read as well.
        begin(FILE + "/2", "attachment; filename=notes.md", "text/markdown", "true");
        send("data:" + Base64.encodeToString("# notes".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        send("done");
        assertEquals("notes.md", shadowOf(activity).getNextStartedActivityForResult().intent.getStringExtra(Intent.EXTRA_TITLE));
        // Both resets are needed: otherwise toastAfterSave would return the first save's toast at
        // once and the buffer would still hold the first file.
        ShadowToast.reset();
        written.reset();
        activity.onActivityResult(3, Activity.RESULT_OK, new Intent().setData(saved));
        assertEquals("文件已保存。", toastAfterSave());
        assertEquals("# notes", written.toString("UTF-8"));
    }

    @Test
    public void fileNameAndTypeRules() {
        // A blob URL with no disposition gets the fixed default base name plus the extension for
        // application/pdf.
        Intent pdf = picker("blob:https://chat-site.example/5d0c", null, "application/pdf");
        assertEquals("三千弱水-题解.pdf", pdf.getStringExtra(Intent.EXTRA_TITLE));
        // A null MIME becomes application/octet-stream even though the URL ends in .bin.
        assertEquals("application/octet-stream", picker(FILE + ".bin", null, null).getType());
        // The backslash and the tab in the filename are each replaced by an underscore, giving
        // "a_b_c.bin".
        assertEquals("a_b_c.bin", picker(FILE, "attachment; filename=\"a\\b\tc.bin\"", "text").getStringExtra(Intent.EXTRA_TITLE));
    }

    @Test
    public void pdfToolPathOffSiteLinksAndASecondDownloadAreRefused() {
        shadowOf(web).getDownloadListener().onDownloadStart("https://chat-site.example/chat-browser/api/tools/pdf-download", "agent", null, "application/pdf", 0);
        assertEquals("请选择「下载 PDF」或「本机下载 PDF」保存本次生成的文件。", ShadowToast.getTextOfLatestToast());
        // An off-site download URL is ignored. The next lines show that, while the main view shows
        // another site, even an on-site file URL evaluates no script.
        shadowOf(web).getDownloadListener().onDownloadStart("https://elsewhere.example/f.bin", "agent", null, null, 0);
        web.loadUrl("https://elsewhere.example/");
        shadowOf(web).getDownloadListener().onDownloadStart(FILE, "agent", null, null, 0);
        assertNull(shadowOf(web).getLastEvaluatedJavascript());
        // Returning the main view to an on-site page makes downloads accepted again.
        web.loadUrl(FILE);
        begin(FILE, null, null, "true");
        // While a transfer is running, another download is refused with a toast and no new port
        // pair is created.
        shadowOf(web).getDownloadListener().onDownloadStart(FILE, "agent", null, null, 0);
        assertEquals("请先完成当前下载。", ShadowToast.getTextOfLatestToast());
        assertEquals(1, shadowOf(web).getCreatedPorts().size());
    }

    @Test
    public void brokenChunksAFailedScriptAndIdleTransfersFailAndFreeTheSlot() {
        begin(FILE, null, null, "true");
        // 44000 base64 characters decode to 33000 bytes, more than the 32768 per chunk the first
        // test sends; the activity aborts the transfer with a toast and removes the temporary
        // file.
        send("data:" + "A".repeat(44000));
        assertEquals("下载中断，请重试。", ShadowToast.getTextOfLatestToast());
        assertEquals(0, exports().length);
        // A new begin works at once, which shows the failure freed the download slot.
        begin(FILE, null, null, "true");
        send("error");
        assertEquals("下载中断，请重试。", ShadowToast.getTextOfLatestToast());
        begin(FILE, null, null, "false");
        assertEquals("无法读取下载文件，请重试。", ShadowToast.getTextOfLatestToast());

        // The idle timer restarts on each chunk: 29 s, a chunk, then 29 s more (58 s from the
        // start) brings no timeout, and the toast is still the previous one. One more second
        // reaches 30 s since the last chunk, and the timeout fires.
        begin(FILE, null, null, "true");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        send("data:AAAA");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertEquals("无法读取下载文件，请重试。", ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("下载超时，请重试。", ShadowToast.getTextOfLatestToast());
        assertEquals(0, exports().length);
    }

    @Test
    public void cancelDiscardsTheFileAndAFailedSaveIsReported() throws Exception {
        // Cancelling the picker removes the buffered file and shows no toast.
        picker(FILE, null, null);
        assertEquals(0, exports().length);
        assertNull(ShadowToast.getLatestToast());
        begin(FILE, null, null, "true");
        send("data:AAAA");
        send("done");
        Uri saved = Uri.parse("content://docs/broken");
        // Every write to this stream throws, so the save fails; the failure is toasted and the
        // temporary file is still removed.
        shadowOf(activity.getContentResolver()).registerOutputStream(saved, new OutputStream() {
            @Override public void write(int b) throws IOException { throw new IOException("disk full"); }
        });
        activity.onActivityResult(3, Activity.RESULT_OK, new Intent().setData(saved));
        assertEquals("文件保存失败，请重试。", toastAfterSave());
        assertEquals(0, exports().length);
    }
}
