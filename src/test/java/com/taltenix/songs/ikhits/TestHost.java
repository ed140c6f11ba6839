package com.taltenix.songs.ikhits;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Plays the phone's part in the tests: starts each service the code asks for, delivers what is
 * posted to the main looper, records local broadcasts and serves files on the loopback address.
 */
final class TestHost {

    private TestHost() {
    }

    /** Records the local broadcasts of the given actions. */
    static final class Broadcasts extends BroadcastReceiver {
        final List<Intent> received = new CopyOnWriteArrayList<>();

        Broadcasts(String... actions) {
            IntentFilter filter = new IntentFilter();
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            for (String action : actions) {
                filter.addAction(action);
            }
            LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(this, filter);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }

        /** LocalBroadcastManager outlives a test: stop listening after it. */
        void close() {
            LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(this);
        }

        int count(String action) {
            int count = 0;
            for (Intent intent : received) {
                if (action.equals(intent.getAction())) count++;
            }
            return count;
        }

        Intent first(String action) {
            for (Intent intent : received) {
                if (action.equals(intent.getAction())) return intent;
            }
            return null;
        }
    }

    /** Starts the service that intent names, as Android would. */
    @SuppressWarnings("unchecked")
    static <T extends Service> ServiceController<T> start(Intent intent) throws ClassNotFoundException {
        Class<T> serviceClass = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1);
    }

    /** Starts every service the code starts and runs the main looper until condition holds. */
    static void runUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next;
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                start(next);
            }
            if (condition.call()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            Thread.sleep(10);
        }
    }

    /** A server on the loopback address, not yet started. */
    static HttpServer server() throws IOException {
        return HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    }

    static String url(HttpServer server, String path) {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort() + path;
    }

    static void respond(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
