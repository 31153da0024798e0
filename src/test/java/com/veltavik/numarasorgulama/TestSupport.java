package com.veltavik.numarasorgulama;

import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.veltavik.numarasorgulama.callblocker.db.NumbersDbHelper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import apistub.ApiServer;

/** The API stand-in on a free loopback port, and waiting for what Volley answers on its threads. */
public final class TestSupport {

    public static ApiServer startApi(String subscriptionMode) throws IOException {
        ApiServer server = new ApiServer(0, subscriptionMode, Paths.get("stubs/server/apistub"));
        pointAppAt(server.getPort());
        return server;
    }

    private static void pointAppAt(int port) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("api_url", "http://localhost:" + port).commit();
    }

    /** A server on a free loopback port that answers every request with this body; the app is pointed at it. */
    public static HttpServer replying(String body) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        pointAppAt(server.getAddress().getPort());
        return server;
    }

    /** A row of the blocker's "numbers" table. */
    public static void insert(String number, String name, int type) {
        NumbersDbHelper helper = new NumbersDbHelper(RuntimeEnvironment.getApplication());
        ContentValues values = new ContentValues();
        values.put("number", number);
        values.put("name", name);
        values.put("type", type);
        helper.getWritableDatabase().insert("numbers", null, values);
        helper.close();
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }

    /** A POST to the API stand-in, as another device would send it; returns the JSON text. */
    public static String post(ApiServer server, String endpoint, String form) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + server.getPort()
                + "/api/new/method/update/" + endpoint).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** The shown view under root with exactly this text, or null. */
    public static View withText(View root, CharSequence text) {
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root instanceof TextView && text.toString().equals(((TextView) root).getText().toString())) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = withText(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
