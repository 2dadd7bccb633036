package com.sytenia.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import com.sytenia.pgap.MainActivity;

import java.io.BufferedReader;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.cordova.ExposedJsApi;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for the app's page (its www with cordova.js) in a run under Robolectric. It starts
 * MainActivity as Android does; loads the page as the WebView would, setting up Cordova's bridge as cordova.js does at
 * start (gap_init, polling mode); then sends the page's cordova.exec calls through the bridge and
 * reads back every message that Cordova queues for the page, in order.
 */
public class Page {

    public final ActivityController<MainActivity> app;
    /** Every message read so far, in order: "J" and a statement, or "S"/"F" and a callback result. */
    public final List<String> messages = new CopyOnWriteArrayList<>();
    private final ExposedJsApi mBridge;
    private final int mSecret;
    private int mCallbackId;

    public Page() {
        app = Robolectric.buildActivity(MainActivity.class).setup();
        WebView webView = app.get().findViewById(100);
        ShadowWebView shadow = shadowOf(webView);
        String url = shadow.getLastLoadedUrl();
        shadow.getWebViewClient().onPageStarted(webView, url, null);
        JsPromptResult secret = new JsPromptResult(result -> { });
        shadow.getWebChromeClient().onJsPrompt(webView, url, "", "gap_init:0", secret);
        mSecret = Integer.parseInt(secret.getStringResult());
        shadow.getWebViewClient().onPageFinished(webView, url);
        mBridge = (ExposedJsApi) shadow.getJavascriptInterface("_cordovaNative");
    }

    /** cordova.exec(ok, fail, "WinkPlugin", action, args): the messages read back. */
    public List<String> exec(String action, String args) throws Exception {
        List<String> read = unpack(mBridge.exec(mSecret, "WinkPlugin", action, "WinkPlugin" + ++mCallbackId, args));
        read.addAll(read());
        return read;
    }

    /** The messages that Cordova has queued for the page. */
    public List<String> read() throws Exception {
        List<String> read = new ArrayList<>();
        String packed;
        while ((packed = mBridge.retrieveJsMessages(mSecret, false)) != null) {
            read.addAll(unpack(packed));
        }
        return read;
    }

    /** Lets that much time pass, for the app's threads and its main looper: the messages read meanwhile. */
    public List<String> waitFor(long milliseconds) throws Exception {
        List<String> read = new ArrayList<>();
        for (long step; milliseconds > 0; milliseconds -= step) {
            step = Math.min(milliseconds, 20);
            Thread.sleep(step);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
            read.addAll(read());
        }
        return read;
    }

    /**
     * Plays a page script, one call a line: the action and its JSON argument array (none is []),
     * or "wait <ms>". Prints each line, then the messages that follow it.
     */
    public void run(BufferedReader script, PrintStream out) throws Exception {
        for (String line; (line = script.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            out.println("> " + line);
            String[] call = line.split("\\s+", 2);
            String args = call.length > 1 ? call[1] : "[]";
            for (String message : call[0].equals("wait") ? waitFor(Long.parseLong(args)) : exec(call[0], args)) {
                out.println(message);
            }
        }
    }

    /** Android closes the app. */
    public void close() {
        app.pause().stop().destroy();
    }

    private List<String> unpack(String packed) {
        List<String> read = new ArrayList<>();
        for (int at = 0; packed != null && at < packed.length() && packed.charAt(at) != '*'; ) {
            int space = packed.indexOf(' ', at);
            int end = space + 1 + Integer.parseInt(packed.substring(at, space));
            read.add(packed.substring(space + 1, end));
            at = end;
        }
        messages.addAll(read);
        return read;
    }
}
