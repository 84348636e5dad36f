/*
 * Runs a plain OkHttp client, whose only interceptor is RetryForTransferAPIInterceptor, against a
 * stub server and counts the requests that reach it. The interceptor reads the current transfer
 * from the UploaderManager singleton, so each test registers an empty TransferUploadHelper and
 * clears it afterwards. When the transfer is cancelled or absent, the call answers 20 without
 * sending anything.
 */
package com.syvanex.smash.models.interceptors;

import static org.junit.Assert.assertEquals;

import com.syvanex.smash.models.helpers.TransferUploadHelper;
import com.syvanex.smash.models.managers.UploaderManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.ServerSocket;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import stub.StubBackend;

@RunWith(RobolectricTestRunner.class)
public class RetryInterceptorTest {

    private StubBackend backend;
    private String probe;
    private TransferUploadHelper transfer;
    private final OkHttpClient client = new OkHttpClient.Builder()
            .addInterceptor(new RetryForTransferAPIInterceptor(3, 2)).build();

    @Before
    public void startBackend() throws Exception {
        // Port 0 lets the stub take any free port; start returns its base URL.
        backend = new StubBackend(0, new File("stubs"));
        probe = backend.start() + "/probe";
        transfer = new TransferUploadHelper(new File[0], UploaderManager.getInstance(), null, null);
        UploaderManager.getInstance().setCurrentTransferHelper(transfer);
    }

    @After
    public void stopBackend() {
        backend.stop();
        // Clearing the singleton keeps this transfer from leaking into other tests.
        UploaderManager.getInstance().setCurrentTransferHelper(null);
    }

    private int call() throws Exception {
        // the interceptor's own error answers have no body to close
        return client.newCall(new Request.Builder().url(probe).build()).execute().code();
    }

    @Test
    public void serverErrorsAreRetriedUpToTheLimitThenReported() throws Exception {
        backend.fail("GET /probe ", 500, 2);
        // Two 500s, then the stub's own 404: three requests in all.
        assertEquals(404, call());
        assertEquals(3, backend.requests.size());

        backend.requests.clear();
        backend.fail("GET /probe ", 500, 3);
        // Three 500s use up the attempts, so the third 500 is handed back and no fourth request is
        // made.
        assertEquals(500, call());
        assertEquals(3, backend.requests.size());
    }

    @Test
    public void unauthorizedIsReportedWithoutRetry() throws Exception {
        backend.fail("GET /probe ", 401, 5);
        // A 401 comes back from the first and only request.
        assertEquals(401, call());
        assertEquals(1, backend.requests.size());
    }

    @Test
    public void aTransferCancelledWhileOfflineStopsRetrying() throws Exception {
        int closedPort;
        // Binding and then closing a socket yields a port nothing listens on, so every connection
        // attempt fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // Cancels the transfer after half a second, while the failing call is still in progress.
        new Thread(() -> {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                return;
            }
            transfer.setCancelled(true);
        }).start();
        // Once the transfer is cancelled, the call ends with 20.
        assertEquals(20, client.newCall(new Request.Builder().url("http://127.0.0.1:" + closedPort + "/probe").build()).execute().code());
    }

    @Test
    public void nothingIsSentForACancelledOrMissingTransfer() throws Exception {
        transfer.setCancelled(true);
        assertEquals(20, call());
        UploaderManager.getInstance().setCurrentTransferHelper(null);
        // With no transfer registered at all, the answer is still 20 and nothing is sent.
        assertEquals(20, call());
        assertEquals(0, backend.requests.size());
    }
}
