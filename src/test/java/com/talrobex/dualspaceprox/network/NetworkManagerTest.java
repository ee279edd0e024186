/*
 * Sends a feedback request through NetworkManager to a local ApiServer and checks the reply, the
 * stored feedback and the failure path. setUp starts the server and points the base URL at it, and
 * tearDown stops it and clears the URL. send() wraps one request, waits for its callback and
 * records what arrived in a Call.
 */
package com.talrobex.dualspaceprox.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.talrobex.apiserver.ApiServer;
import com.talrobex.framework.utils.ContextHolder;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** Calls reach the API server stand-in and its answers come back on the main thread. */
@RunWith(RobolectricTestRunner.class)
public class NetworkManagerTest {
    private int port;

    @Before
    public void setUp() throws Exception {
        ContextHolder.init(RuntimeEnvironment.getApplication());
        // Port 0 lets the server take a free port; the port it returns builds the loopback base
        // URL.
        port = ApiServer.start(0);
        NetworkManager.getInstance().setBaseUrl("http://127.0.0.1:" + port + "/api/");
    }

    @After
    public void tearDown() {
        ApiServer.stop();
        NetworkManager.getInstance().setBaseUrl(null);
    }

    @Test
    public void feedbackReachesServer() throws Exception {
        Call ok = send("a message long enough to be feedback");
        assertTrue(ok.success);
        assertEquals("FB1", ok.json.getString("data"));
        assertEquals("a message long enough to be feedback", ApiServer.getFeedback().get(0).getString("message"));

        // An empty message is refused with errno 1, and the server still holds only the first
        // feedback.
        Call refused = send("");
        assertFalse(refused.success);
        assertEquals(1, refused.json.getInt("errno"));
        assertEquals(1, ApiServer.getFeedback().size());
    }

    @Test
    public void connectionFailureGivesNoReply() throws Exception {
        // With the server stopped the connection fails, and the callback gets success false and no
        // JSON.
        ApiServer.stop();
        Call failed = send("message");
        assertFalse(failed.success);
        assertNull(failed.json);
    }

    private static Call send(final String message) throws Exception {
        final Call call = new Call();
        NetworkManager.getInstance().send(new ApiRequest() {
            @Override
            public boolean onResult(boolean success, JSONObject json) {
                call.onMainThread = Looper.myLooper() == Looper.getMainLooper();
                call.success = success;
                call.json = json;
                call.done = true;
                return true;
            }

            @Override
            public String getMethodName() {
                return "uploadUserFeedback";
            }

            @Override
            public JSONObject buildPayload() {
                try {
                    return new JSONObject().put("message", message).put("contact", "a@b.c");
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        });
        // The reply is posted to the main looper, so each pass idles it; 500 passes of 10 ms give
        // about 5 s before the asserts fail.
        for (int i = 0; i < 500 && !call.done; i++) {
            Thread.sleep(10);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("no answer", call.done);
        assertTrue(call.onMainThread);
        return call;
    }

    /**
     * Written by the callback and read by the polling loop after idle runs that callback on the
     * main thread.
     */
    private static class Call {
        boolean done;
        boolean onMainThread;
        boolean success;
        JSONObject json;
    }
}
