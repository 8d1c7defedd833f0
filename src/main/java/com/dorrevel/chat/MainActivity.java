/*
 * Hosts the chat site in a full-screen WebView, with an optional popup WebView and an error panel
 * stacked above it in one FrameLayout. Main-frame navigation stays inside the app only for the
 * site's chat paths and its file-transfer path. Other http and https links open in an external
 * browser. File picking and camera or microphone grants are two-step: the WebView's callback or
 * request is parked in a field, a system picker or permission dialog runs, and onActivityResult or
 * onRequestPermissionsResult completes it. Picked content URIs are collected in attachmentUris,
 * which shouldInterceptRequest checks before letting any content URI load.
 */
package com.dorrevel.chat;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.UriPermission;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class MainActivity extends Activity {
    static final Uri ORIGIN = Uri.parse("https://chat-site.example");
    /**
     * Start page, loaded on a fresh start, when saved state cannot be restored, and by the retry
     * button while the main view still exists.
     */
    private static final String HOME = ORIGIN + "/chat/";
    private static final int PICK_FILE = 1;
    private static final int MEDIA_PERMISSION = 2;
    static final int SAVE_FILE = 3;
    /**
     * A concurrent set, because WebView calls shouldInterceptRequest off the UI thread while the
     * UI thread adds picked URIs.
     */
    private final Set<Uri> attachmentUris = ConcurrentHashMap.newKeySet();

    private FrameLayout root; private WebView web, popup; private LinearLayout popupLayout, errorPanel;
    private ValueCallback<Uri[]> fileResult; private PermissionRequest mediaRequest; private Downloads downloads;

    /**
     * The scheme and raw authority must match exactly, so an authority carrying a port or user
     * info is treated as off-site.
     */
    static boolean isSite(Uri uri) { return uri != null && "https".equals(uri.getScheme()) && "chat-site.example".equals(uri.getEncodedAuthority()); }
    /**
     * Prefix checks need the slash, so "/chat" and "/chat/x" pass but "/chatroom" does not; the
     * same holds for "/chat-browser".
     */
    static boolean isChat(Uri uri) { if (!isSite(uri)) return false; String p = uri.getPath(); return p != null && (p.equals("/chat") || p.startsWith("/chat/") || p.equals("/chat-browser") || p.startsWith("/chat-browser/")); }

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Read grants persisted by earlier picks are reloaded so those attachments still pass the
        // content-URI check after a restart.
        for (UriPermission grant : getContentResolver().getPersistedUriPermissions())
            if (grant.isReadPermission()) attachmentUris.add(grant.getUri());
        root = new FrameLayout(this); root.setBackgroundColor(Color.WHITE); setContentView(root);
        try {
            downloads = new Downloads(this);
            web = createWebView(); root.addView(web, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
            // restoreState returns null when the bundle holds no usable state, and then the home
            // page is loaded instead.
            if (saved == null || web.restoreState(saved) == null) web.loadUrl(HOME);
        } catch (RuntimeException e) {
            // A WebView or Downloads that fails to construct throws here, leaving web null, so the
            // panel's retry button recreates the activity.
            showError("无法启动网页组件。请更新 Android System WebView 或 Chrome 后重试。");
        }
    }

    private WebView createWebView() {
        WebView view = new WebView(this);
        WebSettings s = view.getSettings(); s.setJavaScriptEnabled(true);
        s.setUserAgentString(s.getUserAgentString() + " SQRSAndroid/1.0.4"); s.setDomStorageEnabled(true);
        // File access is off, but content access stays on because picked attachments are content
        // URIs; shouldInterceptRequest narrows which of them may load.
        s.setSupportMultipleWindows(true); s.setAllowFileAccess(false); s.setAllowContentAccess(true);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // Third-party cookies are refused for each view built here, the popup included.
        CookieManager.getInstance().setAcceptCookie(true); CookieManager.getInstance().setAcceptThirdPartyCookies(view, false);
        view.setWebViewClient(new WebViewClient() {
            @Override public WebResourceResponse shouldInterceptRequest(WebView pageView, WebResourceRequest request) {
                Uri uri = request.getUrl();
                // Content URIs load only as subresources, and only those the user picked.
                if ("content".equals(uri.getScheme()) && (request.isForMainFrame() || !attachmentUris.contains(uri)))
                    return new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream(new byte[0]));
                // Every request that is not a content URI takes WebView's default loading.
                return super.shouldInterceptRequest(pageView, request);
            }
            @Override public boolean shouldOverrideUrlLoading(WebView pageView, WebResourceRequest request) {
                // Subframe navigations are never redirected; only top-level page loads are routed.
                if (!request.isForMainFrame()) return false;
                Uri uri = request.getUrl(); String path = uri.getPath();
                // In the popup, a local-export "open" path whose segment is exactly 36 hex digits
                // or dashes closes the popup and is handed to downloads as a PDF, using the main
                // view rather than the closing popup.
                if (pageView == popup && isChat(uri) && path != null && path.matches("/chat/local-export/[0-9a-f-]{36}/open")) {
                    closePopup(); downloads.begin(web, uri.toString(), null, "application/pdf");
                    return true;
                }
                if (isChat(uri) || (isSite(uri) && path != null && path.startsWith("/file-transfer/"))) return false;
                // Non-web schemes fall through and are simply swallowed, because the method still
                // returns true.
                if ("https".equals(uri.getScheme()) || "http".equals(uri.getScheme())) openBrowser(uri);
                if (pageView == popup) closePopup(); return true;
            }
            // Only the main view clears the error panel, so popup loads leave it in place.
            @Override public void onPageStarted(WebView pageView, String url, Bitmap icon) { if (pageView == web) hideError(); }
            // Cookies are flushed after every page so the session survives the process being
            // killed.
            @Override public void onPageFinished(WebView pageView, String url) { CookieManager.getInstance().flush(); }
            @Override public void onReceivedError(WebView pageView, WebResourceRequest req, WebResourceError error) {
                // Only main-frame failures of the main view replace the page; failed subresources
                // and popup errors are ignored.
                if (pageView == web && req.isForMainFrame()) showError("暂时无法打开对话。请检查网络后重试。");
            }
            @Override public void onReceivedHttpError(WebView pageView, WebResourceRequest req, WebResourceResponse res) {
                // Only status codes of 500 and above show the panel; 4xx pages are left for the
                // site to render.
                if (pageView == web && req.isForMainFrame() && res.getStatusCode() >= 500) showError("对话站点暂时不可用，请稍后重试。");
            }
            @Override public boolean onRenderProcessGone(WebView pageView, RenderProcessGoneDetail detail) {
                if (pageView == popup) closePopup();
                else if (pageView == web) { root.removeView(web); web.destroy(); web = null; showError("网页组件已停止，请重试。"); }
                // Returning true keeps the app process alive after the renderer dies.
                return true;
            }
        });
        // The view that started the download is passed along, so popup downloads go through the
        // popup.
        view.setDownloadListener((url, ua, disposition, mime, length) -> downloads.begin(view, url, disposition, mime));
        view.setWebChromeClient(new WebChromeClient() {
            @Override public boolean onShowFileChooser(WebView pageView, ValueCallback<Uri[]> cb, FileChooserParams p) {
                // A null page URL becomes an empty Uri, which fails isChat, so the chooser is
                // refused.
                Uri current = Uri.parse(pageView.getUrl() == null ? "" : pageView.getUrl());
                if (!isChat(current)) { cb.onReceiveValue(null); return true; }
                // Any chooser still pending is answered with null before its field is overwritten,
                // so each callback is answered once.
                finishFileChoice(null); fileResult = cb;
                Intent document = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                List<String> types = new ArrayList<>();
                for (String value : p.getAcceptTypes()) for (String type : value.split(","))
                    if ((type = type.trim()).contains("/")) types.add(type);
                document.setType(types.size() == 1 ? types.get(0) : "*/*");
                if (types.size() > 1) document.putExtra(Intent.EXTRA_MIME_TYPES, types.toArray(new String[0]));
                document.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, p.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE);
                try { startActivityForResult(document, PICK_FILE); }
                catch (ActivityNotFoundException ignored) { finishFileChoice(null); notice("此设备没有可用的系统文件选择器。"); }
                return true;
            }
            @Override public void onPermissionRequest(PermissionRequest request) {
                // Only one media request waits for the permission dialog at a time; a second one
                // arriving meanwhile is denied.
                if (isSite(request.getOrigin()) && isChat(Uri.parse(view.getUrl() == null ? "" : view.getUrl())) && mediaRequest == null) {
                    List<String> missing = new ArrayList<>();
                    for (String resource : request.getResources()) { String permission = permissionFor(resource); if (permission != null && checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) missing.add(permission); }
                    // When nothing is missing the grant happens at once without a dialog.
                    if (missing.isEmpty()) grantMedia(request);
                    else { mediaRequest = request; requestPermissions(missing.toArray(new String[0]), MEDIA_PERMISSION); }
                } else request.deny();
            }
            @Override public void onPermissionRequestCanceled(PermissionRequest request) { if (mediaRequest == request) mediaRequest = null; }
            @Override public boolean onCreateWindow(WebView parent, boolean dialog, boolean gesture, Message message) {
                // Returning false refuses the window. Popups need a user gesture, must come from
                // the main view, and only one may be open at a time.
                if (!gesture || parent != web || popup != null) return false;
                // The new view goes back through the transport message; sending it completes
                // WebView's window creation.
                createPopup(); ((WebView.WebViewTransport) message.obj).setWebView(popup); message.sendToTarget(); return true;
            }
            @Override public void onCloseWindow(WebView window) { if (window == popup) closePopup(); }
        });
        return view;
    }

    private void createPopup() {
        // The popup is built by createWebView, so it gets the same settings and the same
        // navigation, intercept and permission handlers as the main view.
        popup = createWebView(); popupLayout = new LinearLayout(this); popupLayout.setOrientation(LinearLayout.VERTICAL); popupLayout.setBackgroundColor(Color.WHITE);
        Button back = new Button(this); back.setText("返回对话"); back.setOnClickListener(v -> closePopup());
        popupLayout.addView(back, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        // Zero height with weight 1 makes the popup fill the space below the back button.
        popupLayout.addView(popup, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        root.addView(popupLayout, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    }
    private void closePopup() {
        // Destruction is posted for later, so a popup closed from inside one of its own callbacks
        // is not destroyed while still in that callback.
        if (popup == null) return; WebView previous = popup; root.removeView(popupLayout); popupLayout.removeView(previous); popup = null; popupLayout = null; root.post(previous::destroy);
    }
    private void openBrowser(Uri uri) { try { startActivity(new Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE)); } catch (ActivityNotFoundException ignored) { notice("此设备没有可用的浏览器。"); } }
    private static String permissionFor(String resource) {
        if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)) return Manifest.permission.CAMERA;
        if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)) return Manifest.permission.RECORD_AUDIO;
        return null;
    }
    /**
     * Only resources whose permission is held now are granted. For example, with camera allowed
     * and microphone refused, only video capture is granted; with neither held, the request is
     * denied.
     */
    private void grantMedia(PermissionRequest request) {
        List<String> granted = new ArrayList<>();
        for (String resource : request.getResources()) { String permission = permissionFor(resource); if (permission != null && checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) granted.add(resource); }
        if (granted.isEmpty()) request.deny(); else request.grant(granted.toArray(new String[0]));
    }
    @Override public void onRequestPermissionsResult(int code, String[] items, int[] result) {
        super.onRequestPermissionsResult(code, items, result);
        // Results for other request codes, or arriving after the page cancelled its request, are
        // ignored.
        if (code != MEDIA_PERMISSION || mediaRequest == null) return;
        // The field is cleared before granting, so a new media request is accepted afterwards.
        PermissionRequest request = mediaRequest; mediaRequest = null; grantMedia(request);
    }
    private void collectDocument(List<Uri> result, Uri uri, int flags) {
        // Skips null and non-content URIs, URIs this app cannot read, and duplicates, since the
        // same URI can appear both in getData and in the clip items.
        if (uri == null || !"content".equals(uri.getScheme()) || checkUriPermission(uri, android.os.Process.myPid(), android.os.Process.myUid(), Intent.FLAG_GRANT_READ_URI_PERMISSION) != PackageManager.PERMISSION_GRANTED || result.contains(uri)) return;
        attachmentUris.add(uri);
        // Persisting the grant is best effort; if it fails the URI is still usable for this
        // session.
        if ((flags & Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION) != 0) try { getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION); } catch (SecurityException ignored) {}
        result.add(uri);
    }
    private void finishFileChoice(Uri[] result) {
        // The field is cleared before the call, so a callback is never answered twice.
        ValueCallback<Uri[]> callback = fileResult; fileResult = null; if (callback != null) callback.onReceiveValue(result);
    }
    @Override protected void onActivityResult(int code, int result, Intent data) {
        super.onActivityResult(code, result, data);
        // A cancelled or empty save result passes null to downloads.
        if (code == SAVE_FILE && downloads != null) downloads.destination(result == RESULT_OK && data != null ? data.getData() : null);
        else if (code == PICK_FILE) {
            List<Uri> picked = new ArrayList<>();
            if (result == RESULT_OK && data != null) {
                int flags = data.getFlags(); collectDocument(picked, data.getData(), flags);
                ClipData clip = data.getClipData(); if (clip != null) for (int i = 0; i < clip.getItemCount(); i++) collectDocument(picked, clip.getItemAt(i).getUri(), flags);
            }
            // The warning appears only when the picker succeeded but no URI survived the checks; a
            // cancelled pick returns null silently.
            if (result == RESULT_OK && picked.isEmpty()) notice("无法读取所选文件。请在系统文件中重新选择本机原件。");
            finishFileChoice(picked.isEmpty() ? null : picked.toArray(new Uri[0]));
        }
    }
    void notice(String text) { Toast.makeText(this, text, Toast.LENGTH_LONG).show(); }

    private void showError(String text) {
        hideError(); errorPanel = new LinearLayout(this); errorPanel.setOrientation(LinearLayout.VERTICAL); errorPanel.setGravity(Gravity.CENTER); errorPanel.setBackgroundColor(Color.WHITE); errorPanel.setPadding(32,32,32,32);
        TextView label = new TextView(this); label.setGravity(Gravity.CENTER); label.setText(text); label.setTextSize(16); errorPanel.addView(label);
        Button retry = new Button(this); retry.setText("重试"); retry.setOnClickListener(v -> { if (web == null) recreate(); else { hideError(); web.loadUrl(HOME); } }); errorPanel.addView(retry);
        root.addView(errorPanel, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    }
    private void hideError() { if (errorPanel == null) return; root.removeView(errorPanel); errorPanel = null; }
    @Override protected void onSaveInstanceState(Bundle out) { super.onSaveInstanceState(out); if (web != null) web.saveState(out); }
    /**
     * Back closes the popup first, then walks the main view's history, and only then leaves the
     * activity.
     */
    @Override public void onBackPressed() { if (popup != null) closePopup(); else if (web != null && web.canGoBack()) web.goBack(); else super.onBackPressed(); }
    /**
     * A pending chooser is answered, then downloads and the popup are closed, and finally the main
     * view is detached before being destroyed.
     */
    @Override protected void onDestroy() { finishFileChoice(null); if (downloads != null) downloads.close(); closePopup(); if (web != null) { ViewGroup parent = (ViewGroup) web.getParent(); if (parent != null) parent.removeView(web); web.destroy(); } super.onDestroy(); }
}
