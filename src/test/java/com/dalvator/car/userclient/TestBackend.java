/*
 * Starts one in-process backend server for the whole test JVM and points the app's hosts at it
 * through system properties. It also lets tests poll for the results of work done on background
 * threads. start must run before any app code reads those properties, and
 * TestCarApplication.onCreate calls it first. waitFor idles the Robolectric main looper between
 * polls, so callbacks that tasks post back to the main thread get to run.
 */
package com.dalvator.car.userclient;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import backend.BackendServer;

import java.util.function.BooleanSupplier;

/** Starts the backend replacement once and points the app at it; waits for asynchronous work. */
public class TestBackend {
    public static BackendServer server;

    /**
     * synchronized plus the null check means only the first call starts a server; later calls
     * reuse it, so its port and stored data persist across every test in the JVM.
     */
    public static synchronized void start() {
        if (server == null) {
            try {
                // Port 0 asks for any free port; getPort then reports the one actually bound.
                server = BackendServer.start(0);
            } catch (java.io.IOException e) {
                throw new AssertionError(e);
            }
            String host = "http://127.0.0.1:" + server.getPort() + "/";
            System.setProperty("dalvator.host", host);
            System.setProperty("wechat.api.host", host);
        }
    }

    /** Runs the main looper until the condition holds (tasks work on real background threads). */
    public static void waitFor(BooleanSupplier condition) {
        // A 15-second cap, so a condition that never holds fails with "timed out waiting" instead
        // of hanging the run.
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting");
            }
            // Results posted to the main looper run only when the test thread idles it, so without
            // this most conditions would never become true.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One last idle, so callbacks queued along with the result that satisfied the condition
        // also run before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
