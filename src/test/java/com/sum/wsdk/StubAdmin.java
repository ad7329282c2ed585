package com.sum.wsdk;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import com.bravitor.common.util.http.ThreadLoopUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

/** Test helper: the stand-in server's admin calls, and waiting on work that crosses threads. */
public final class StubAdmin {

    private StubAdmin() {
    }

    /** GET https://stub.admin.example/admin/{pathAndQuery}; waits for the server to be up. */
    public static String call(String pathAndQuery) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL("https://stub.admin.example/admin/" + pathAndQuery).openConnection();
                try (InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream()) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    in.transferTo(out);
                    return out.toString(StandardCharsets.UTF_8);
                }
            } catch (java.net.ConnectException e) {
                if (System.currentTimeMillis() > end) {
                    throw new IllegalStateException("stand-in server not reachable", e);
                }
                sleep(200);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static JSONObject json(String pathAndQuery) {
        return read(() -> new JSONObject(call(pathAndQuery)));
    }

    /** Requests received whose path ends with path, in order. */
    public static JSONArray requests(String path) {
        return read(() -> new JSONArray(call("requests?path=" + path)));
    }

    public static int count(String path) {
        return requests(path).length();
    }

    /** The parameters of the i-th request whose path ends with path. */
    public static JSONObject params(String path, int i) {
        return read(() -> requests(path).getJSONObject(i).getJSONObject("params"));
    }

    /** The stand-in's account with that uid. */
    public static JSONObject account(String uid) {
        return read(() -> {
            JSONArray all = new JSONArray(call("accounts"));
            for (int i = 0; i < all.length(); i++) {
                if (all.getJSONObject(i).getString("uid").equals(uid)) {
                    return all.getJSONObject(i);
                }
            }
            throw new AssertionError("no account " + uid);
        });
    }

    /** JSON reads without checked exceptions, for use inside waitFor conditions. */
    public interface Read<T> {
        T get() throws Exception;
    }

    public static <T> T read(Read<T> r) {
        try {
            return r.get();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Settings back to defaults and all state emptied, once the requests still running have ended. */
    public static void reset() {
        quiet();
        call("reset");
    }

    /**
     * Waits (at most 20 s) until no request of the code's HTTP pool and no AsyncTask is running,
     * without running the main looper: what they post to it then goes when the test ends.
     */
    public static void quiet() {
        ThreadPoolExecutor http = (ThreadPoolExecutor) ThreadLoopUtils.poolExecutor();
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long end = System.currentTimeMillis() + 20000;
        for (int idle = 0; idle < 2; idle = http.getActiveCount() + tasks.getActiveCount() == 0 ? idle + 1 : 0) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("requests still running");
            }
            sleep(20);
        }
    }

    /** Runs the main looper until the condition holds (at most 15 s); fails otherwise. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(20);
        }
    }

    /** Lets background requests finish and runs what they posted to the main looper. */
    public static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
