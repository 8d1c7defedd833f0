/*
 * Drives MainActivity through Robolectric and checks its startup, WebView settings, navigation
 * rules, popup window, file chooser, content-URI loading, media permissions, error panel, back
 * handling and saved state. start builds an activity, optionally from a saved bundle, and resets
 * the shared fields root and web, which every other helper reads; web is null when root's first
 * child is not a WebView. The helpers find views by position in root: the main WebView first, then
 * the popup container at index 1 (a back button, then the popup WebView), and the error panel as a
 * trailing LinearLayout. Requests, chooser parameters and permission requests are hand-built
 * fakes, so each test sets exactly the fields the activity reads.
 */
package com.dorrevel.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The start page; the navigation test shows that paths under this prefix stay inside the app.
     */
    static final String HOME = "https://chat-site.example/chat/";
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ViewGroup root;
    private WebView web;
    /**
     * Records every value handed to the chooser callback, nulls included, so tests can count
     * answers as well as check their contents.
     */
    private final List<Uri[]> chosen = new ArrayList<>();
    private final ValueCallback<Uri[]> chooserCallback = chosen::add;

    /**
     * Each call replaces controller, activity, root and web; the permissions test calls it twice
     * to get a fresh activity with no pending dialog.
     */
    private void start(Bundle saved) {
        controller = Robolectric.buildActivity(MainActivity.class);
        controller = saved == null ? controller.setup() : controller.setup(saved);
        activity = controller.get();
        root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        web = root.getChildAt(0) instanceof WebView ? (WebView) root.getChildAt(0) : null;
    }

    private WebViewClient client(WebView view) { return shadowOf(view).getWebViewClient(); }
    private WebChromeClient chrome() { return shadowOf(web).getWebChromeClient(); }

    /**
     * Only the URL and the main-frame flag vary; every fake request is a GET with a gesture and no
     * redirect.
     */
    static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /**
     * Only the mode and the accept types vary; every other field is empty or false.
     */
    private static WebChromeClient.FileChooserParams chooser(int mode, String... types) {
        return new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return mode; }
            @Override public String[] getAcceptTypes() { return types; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        };
    }

    /**
     * Records what the activity does with a request: grant stores the granted resources and deny
     * sets a flag, so an untouched request keeps granted null and denied false.
     */
    private static final class Media extends PermissionRequest {
        final Uri origin; final String[] resources; String[] granted; boolean denied;
        Media(String origin, String... resources) { this.origin = Uri.parse(origin); this.resources = resources; }
        @Override public Uri getOrigin() { return origin; }
        @Override public String[] getResources() { return resources; }
        @Override public void grant(String[] resources) { granted = resources; }
        @Override public void deny() { denied = true; }
    }

    /**
     * The message carries a WebViewTransport made from the main WebView; the return value is
     * whether the activity accepted the new window.
     */
    private boolean createWindow(WebView parent, boolean gesture) {
        Message message = Message.obtain(new Handler(Looper.getMainLooper()), 0, web.new WebViewTransport());
        return chrome().onCreateWindow(parent, false, gesture, message);
    }

    /**
     * The popup WebView is the second child of the container at root index 1, after the back
     * button.
     */
    private WebView popup() { return (WebView) ((ViewGroup) root.getChildAt(1)).getChildAt(1); }

    /**
     * Returns null unless root's last child is a LinearLayout, which is how tests assert that the
     * error panel is gone.
     */
    private LinearLayout panel() { return root.getChildAt(root.getChildCount() - 1) instanceof LinearLayout ? (LinearLayout) root.getChildAt(root.getChildCount() - 1) : null; }

    /**
     * The panel's first child is its message; its second child is the retry button.
     */
    private String panelText() { return ((TextView) panel().getChildAt(0)).getText().toString(); }

    @Test
    public void startLoadsHomeOnWhiteReloadsGrantsAndClearsStaleExports() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // A grant persisted before start lets the new activity's WebView load that URI as a
        // subresource, so persisted grants are read when the activity starts.
        app.getContentResolver().takePersistableUriPermission(Uri.parse("content://docs/kept"), Intent.FLAG_GRANT_READ_URI_PERMISSION);
        File old = new File(app.getCacheDir(), "sqrs-export-old.tmp"), fresh = new File(app.getCacheDir(), "sqrs-export-new.tmp");
        // old is dated 3,700,000 ms (just over an hour) back and fresh is new; start deletes only
        // old, so the age cutoff lies between the two.
        assertTrue(old.createNewFile() && fresh.createNewFile() && old.setLastModified(System.currentTimeMillis() - 3700000L));
        start(null);
        assertEquals(HOME, shadowOf(web).getLastLoadedUrl());
        assertEquals(Color.WHITE, ((ColorDrawable) root.getBackground()).getColor());
        assertNull(client(web).shouldInterceptRequest(web, request("content://docs/kept", false)));
        assertFalse(old.exists());
        assertTrue(fresh.exists());
    }

    /** A WebView that cannot be built, as on a device whose WebView package is missing. */
    @Implements(WebView.class)
    public static class BrokenWebView extends ShadowWebView {
        /**
         * Throwing from the constructor makes creating the WebView fail inside the activity's
         * setup.
         */
        @Implementation protected void __constructor__(Context context) { throw new IllegalStateException("no WebView"); }
    }

    @Test
    @Config(shadows = BrokenWebView.class)
    public void startFailureShowsThePanel() {
        start(null);
        // With no WebView, root shows only the panel with the startup-failure text.
        assertNull(web);
        assertEquals("无法启动网页组件。请更新 Android System WebView 或 Chrome 后重试。", panelText());
    }

    @Test
    public void webViewSettings() {
        // Cookies are switched off first to show that the activity switches them on itself.
        CookieManager.getInstance().setAcceptCookie(false);
        start(null);
        WebSettings s = web.getSettings();
        assertTrue(s.getJavaScriptEnabled() && s.getDomStorageEnabled() && s.supportMultipleWindows() && s.getAllowContentAccess());
        assertFalse(s.getAllowFileAccess());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, s.getMixedContentMode());
        assertTrue(s.getUserAgentString().endsWith(" SQRSAndroid/1.0.4"));
        assertTrue(CookieManager.getInstance().acceptCookie());
        assertFalse(CookieManager.getInstance().acceptThirdPartyCookies(web));
    }

    @Test
    public void navigationKeepsChatAndTransferPathsAndSendsOtherWebLinksToTheBrowser() {
        start(null);
        WebViewClient c = client(web);
        // These stay in the app: the chat path with and without a trailing slash, its subpaths,
        // chat-browser with its subpaths, and file-transfer paths.
        for (String url : new String[]{"https://chat-site.example/chat", HOME + "room/1", "https://chat-site.example/chat-browser",
                "https://chat-site.example/chat-browser/x", "https://chat-site.example/file-transfer/abc"})
            assertFalse(url, c.shouldOverrideUrlLoading(web, request(url, true)));
        // An off-site navigation in a subframe is left to the WebView.
        assertFalse(c.shouldOverrideUrlLoading(web, request("https://elsewhere.example/", false)));
        // mailto is consumed (true) yet starts no activity.
        assertTrue(c.shouldOverrideUrlLoading(web, request("mailto:someone@example.com", true)));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Prefix lookalikes, another port, plain http and other hosts each open in a browser with
        // ACTION_VIEW and the unchanged URL. Matching is therefore by whole path segment, scheme,
        // host and port.
        for (String url : new String[]{"https://chat-site.example/chatroom", "https://chat-site.example/chat-browserx",
                "https://chat-site.example:8443/chat/", "http://chat-site.example/chat/", "https://elsewhere.example/"}) {
            assertTrue(url, c.shouldOverrideUrlLoading(web, request(url, true)));
            Intent opened = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertEquals(url, opened.getDataString());
        }
        // With activity checking on, an intent that nothing resolves fails to start, and the
        // activity shows the no-browser toast.
        shadowOf(activity.getApplication()).checkActivities(true);
        c.shouldOverrideUrlLoading(web, request("https://elsewhere.example/", true));
        assertEquals("此设备没有可用的浏览器。", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void popupOpensOnceOnAGestureFromTheMainViewAndClosesEveryWay() {
        start(null);
        // Without a user gesture no window is opened.
        assertFalse(createWindow(web, false));
        assertTrue(createWindow(web, true));
        Button back = (Button) ((ViewGroup) root.getChildAt(1)).getChildAt(0);
        assertEquals("返回对话", back.getText().toString());
        WebView popup = popup();
        // Only one popup exists at a time, and a popup cannot open another.
        assertFalse(createWindow(web, true));
        assertFalse(createWindow(popup, true));
        // The back button removes the container at once, but the popup WebView is destroyed only
        // after the main looper runs.
        back.performClick();
        assertEquals(1, root.getChildCount());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(popup).wasDestroyCalled());

        // Three more ways to close the popup: the page closing the window, system back (which
        // closes the popup instead of finishing), and an off-site link in the popup, which also
        // opens in the browser.
        createWindow(web, true);
        chrome().onCloseWindow(popup());
        assertEquals(1, root.getChildCount());
        createWindow(web, true);
        activity.onBackPressed();
        assertEquals(1, root.getChildCount());
        assertFalse(activity.isFinishing());
        createWindow(web, true);
        popup = popup();
        assertTrue(client(popup).shouldOverrideUrlLoading(popup, request("https://elsewhere.example/", true)));
        assertEquals(1, root.getChildCount());
        assertEquals("https://elsewhere.example/", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void localExportLinkInThePopupClosesItAndDownloadsThePdfInTheMainView() {
        start(null);
        // A local-export link whose id is UUID-shaped.
        String export = HOME + "local-export/0f8e6c1a-2b3d-4e5f-9a8b-7c6d5e4f3a21/open";
        // In the main view the same link is an ordinary navigation.
        assertFalse(client(web).shouldOverrideUrlLoading(web, request(export, true)));
        createWindow(web, true);
        WebView popup = popup();
        // An id that is not UUID-shaped is an ordinary navigation in the popup.
        assertFalse(client(popup).shouldOverrideUrlLoading(popup, request(HOME + "local-export/short/open", true)));
        // A valid id closes the popup, and the main WebView evaluates a call whose first argument
        // is the quoted export URL, the same shape as a download.
        assertTrue(client(popup).shouldOverrideUrlLoading(popup, request(export, true)));
        assertEquals(1, root.getChildCount());
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("(" + JSONObject.quote(export) + ","));
    }

    @Test
    public void fileChooserAsksForTheAcceptTypesOnlyOnChatPages() {
        start(null);
        assertTrue(chrome().onShowFileChooser(web, chooserCallback, chooser(WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE, "image/png, image/jpeg", ".pdf")));
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertEquals("*/*", picker.getType());
        assertArrayEquals(new String[]{"image/png", "image/jpeg"}, picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        // Opening a chooser while another is pending answers the first callback with null.
        chrome().onShowFileChooser(web, chooserCallback, chooser(WebChromeClient.FileChooserParams.MODE_OPEN, "application/pdf"));
        assertEquals(1, chosen.size());
        assertNull(chosen.get(0));
        picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A single type goes directly into the picker's type, with no extra array.
        assertEquals("application/pdf", picker.getType());
        assertNull(picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        assertFalse(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, true));

        // Off the chat pages the chooser is answered with null at once and no picker starts.
        web.loadUrl("https://chat-site.example/about");
        chrome().onShowFileChooser(web, chooserCallback, chooser(WebChromeClient.FileChooserParams.MODE_OPEN, "*/*"));
        assertEquals(2, chosen.size());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void pickedDocumentsAreCheckedGrantedAndAnsweredOnce() {
        start(null);
        Uri a = Uri.parse("content://docs/a"), b = Uri.parse("content://docs/b");
        chrome().onShowFileChooser(web, chooserCallback, chooser(WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE, "*/*"));
        ClipData clip = new ClipData("files", new String[]{"*/*"}, new ClipData.Item(a));
        clip.addItem(new ClipData.Item(b));
        clip.addItem(new ClipData.Item(Uri.parse("file:///sdcard/c")));
        Intent data = new Intent().setData(a).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        data.setClipData(clip);
        // Request code 1 returns picker results. The clip's content URIs are kept in order and the
        // file URI is dropped; a appears as both data and clip item but is answered once. The
        // repeated delivery is ignored because the callback was already answered, and a
        // persistable grant is taken for each kept URI.
        activity.onActivityResult(1, Activity.RESULT_OK, data);
        activity.onActivityResult(1, Activity.RESULT_OK, data);
        assertEquals(1, chosen.size());
        assertArrayEquals(new Uri[]{a, b}, chosen.get(0));
        assertEquals(2, activity.getContentResolver().getPersistedUriPermissions().size());

        chrome().onShowFileChooser(web, chooserCallback, chooser(WebChromeClient.FileChooserParams.MODE_OPEN, "*/*"));
        // A cancel answers null without a toast.
        activity.onActivityResult(1, Activity.RESULT_CANCELED, null);
        assertNull(chosen.get(1));
        assertNull(ShadowToast.getLatestToast());
        chrome().onShowFileChooser(web, chooserCallback, chooser(WebChromeClient.FileChooserParams.MODE_OPEN, "*/*"));
        // A pick holding only a file URI answers null and shows a toast asking to choose again.
        activity.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/c")));
        assertNull(chosen.get(2));
        assertEquals("无法读取所选文件。请在系统文件中重新选择本机原件。", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void contentUrisLoadOnlyAsPickedSubresources() {
        start(null);
        Uri picked = Uri.parse("content://docs/picked");
        // Even with no pending chooser, a request-code-1 result makes its URI loadable.
        activity.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(picked));
        WebViewClient c = client(web);
        // A picked URI loads only as a subresource: as a main frame it gets a text/plain response,
        // an unpicked content URI gets a non-null response, and an on-site https main frame passes
        // through.
        assertNull(c.shouldInterceptRequest(web, request(picked.toString(), false)));
        WebResourceResponse blocked = c.shouldInterceptRequest(web, request(picked.toString(), true));
        assertEquals("text/plain", blocked.getMimeType());
        assertNotNull(c.shouldInterceptRequest(web, request("content://docs/other", false)));
        assertNull(c.shouldInterceptRequest(web, request(HOME, true)));
    }

    @Test
    public void mediaRequestsAskForMissingPermissionsAndGrantOnlyWhatIsHeld() {
        start(null);
        Media both = new Media("https://chat-site.example/", PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        // Both permissions are missing, so camera and microphone are requested in that order.
        chrome().onPermissionRequest(both);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        Media second = new Media("https://chat-site.example/", PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        // A second request while a dialog is pending is denied.
        chrome().onPermissionRequest(second);
        assertTrue(second.denied);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Only the camera is now held, so the pending request is granted video alone; the activity
        // grants by what is held, not by the whole request.
        activity.onRequestPermissionsResult(2, new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertArrayEquals(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE}, both.granted);

        Media video = new Media("https://chat-site.example/", PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        // With the camera already held, the request is granted at once without a dialog.
        chrome().onPermissionRequest(video);
        assertArrayEquals(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE}, video.granted);
        Media offSite = new Media("https://elsewhere.example/", PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        // A request from another origin is denied.
        chrome().onPermissionRequest(offSite);
        assertTrue(offSite.denied);

        start(null); // Android keeps one permission dialog per activity; a fresh one takes the next
        Media cancelled = new Media("https://chat-site.example/", PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        chrome().onPermissionRequest(cancelled);
        // A cancelled request is neither granted nor denied when its result comes later, and the
        // slot is freed, so the next request starts a new dialog.
        chrome().onPermissionRequestCanceled(cancelled);
        activity.onRequestPermissionsResult(2, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(cancelled.denied);
        assertNull(cancelled.granted);
        Object asked = shadowOf(activity).getLastRequestedPermission();
        chrome().onPermissionRequest(new Media("https://chat-site.example/", PermissionRequest.RESOURCE_AUDIO_CAPTURE));
        assertNotSame(asked, shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void mainFrameErrorsShowThePanelAndRetryReloadsHome() {
        start(null);
        WebViewClient c = client(web);
        // Neither a subresource error, a 404 on the main frame nor an error in the popup shows the
        // panel; the 500 below does.
        c.onReceivedError(web, request(HOME + "x.png", false), null);
        c.onReceivedHttpError(web, request(HOME, true), new WebResourceResponse("text/html", "UTF-8", 404, "Not Found", null, null));
        createWindow(web, true);
        c.onReceivedError(popup(), request(HOME, true), null);
        chrome().onCloseWindow(popup());
        assertNull(panel());
        c.onReceivedHttpError(web, request(HOME, true), new WebResourceResponse("text/html", "UTF-8", 500, "Server Error", null, null));
        assertEquals("对话站点暂时不可用，请稍后重试。", panelText());
        // A new page load hides the panel.
        c.onPageStarted(web, HOME, null);
        assertNull(panel());
        c.onReceivedError(web, request(HOME, true), null);
        assertEquals("暂时无法打开对话。请检查网络后重试。", panelText());
        assertEquals("重试", ((Button) panel().getChildAt(1)).getText().toString());
        // Retry reloads HOME, not the page the WebView last loaded.
        web.loadUrl(HOME + "room");
        panel().getChildAt(1).performClick();
        assertNull(panel());
        assertEquals(HOME, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void deadRendererShowsThePanelAndRetryRecreatesTheActivity() {
        start(null);
        // The activity handles the lost renderer by destroying the WebView and showing the panel;
        // retry recreates the activity once the looper runs.
        assertTrue(client(web).onRenderProcessGone(web, null));
        assertTrue(shadowOf(web).wasDestroyCalled());
        assertEquals("网页组件已停止，请重试。", panelText());
        panel().getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(controller.get() != activity);
    }

    @Test
    public void backSaveAndDestroy() {
        start(null);
        shadowOf(web).setCanGoBack(true);
        // Back goes back in history when possible and otherwise finishes the activity.
        activity.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        shadowOf(web).setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        shadowOf(web).pushEntryToHistory(HOME + "room");
        Bundle saved = new Bundle();
        // The state is saved with a room page in history, and then a chooser is left pending.
        // Destroying the activity answers that callback once and destroys the WebView; restoring
        // from the bundle loads the saved page instead of HOME.
        controller.saveInstanceState(saved);
        chrome().onShowFileChooser(web, chooserCallback, chooser(WebChromeClient.FileChooserParams.MODE_OPEN, "*/*"));
        WebView first = web;
        controller.pause().stop().destroy();
        assertEquals(1, chosen.size());
        assertTrue(shadowOf(first).wasDestroyCalled());
        start(saved);
        assertEquals(HOME + "room", shadowOf(web).getLastLoadedUrl());
    }
}
