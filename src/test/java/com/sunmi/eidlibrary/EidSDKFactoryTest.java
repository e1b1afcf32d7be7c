/*
 * Robolectric tests driving the SDK end to end through EidSDKFactory against a local AuthServer.
 * Each test points eid.baseUrl at a new server, collects every callback as "code message" in
 * calls, and polls with await, which also idles the main looper so broadcasts and main-thread
 * posts run. ShadowSystemClock.advanceBy moves the clock that delayed retries and refreshes
 * follow, so expiry is tested without real waiting. tearDown destroys the SDK and stops the
 * server, so each test starts from a clean state.
 */
package com.sunmi.eidlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Looper;

import com.eidlink.idocr.sdk.bean.EidlinkResult;
import com.sunmi.util.NetworkUtils;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import stub.AuthServer;

@RunWith(RobolectricTestRunner.class)
public class EidSDKFactoryTest {

    /**
     * CopyOnWriteArrayList because callbacks may arrive on other threads while the test thread
     * reads the list.
     */
    private final List<String> calls = new CopyOnWriteArrayList<>();
    /**
     * The "code msg" form lets asserts compare whole strings, such as "1 init success".
     */
    private final EidCall call = (code, msg) -> calls.add(code + " " + msg);
    private Application app;
    private AuthServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new AuthServer();
        // Set before every test because each server gets a random port and tests change
        // eid.baseUrl.
        System.setProperty("eid.baseUrl", server.baseUrl());
        Thread.sleep(250);  // EidCore drops an authorization within 200 ms of the last one
    }

    @After
    public void tearDown() {
        // destroy resets the SDK's static state for the next test; stop(0) closes the server at
        // once without waiting for open exchanges.
        EidSDKFactory.destroy();
        server.server.stop(0);
    }

    /**
     * Only the id matters to reads; tag() with no bytes gives an empty id, which the read rejects
     * with -3.
     */
    static Tag tag(byte... id) {
        return Tag.createMockTag(id, new int[]{1}, new Bundle[]{new Bundle()}, 0L);
    }

    private void await(BooleanSupplier done) throws InterruptedException {
        // Up to 100 rounds of 50 ms, about 5 s, idling the main looper each round so queued
        // main-thread work such as broadcast delivery runs.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The calls list is the failure message, so a timeout shows which callbacks did arrive.
        assertTrue(calls.toString(), done.getAsBoolean());
    }

    private void initOk() throws InterruptedException {
        EidSDKFactory.init(app, "demo-app", call);
        await(() -> calls.contains("1 init success"));
    }

    @Test
    public void initAuthorizesOnceAndReports() throws Exception {
        initOk();
        // The first verify request must carry the app id and the app identity taken from the
        // Robolectric application.
        String body = server.verifyBodies.get(0);
        assertTrue(body, body.contains("\"appid\":\"demo-app\"") && body.contains("\"package_name\":\"com.sunmi.eidlibrary\"")
                && body.contains("\"app_name\":\"EID Library\"") && body.contains("\"model\":"));
        // The state 1 report is uploaded asynchronously, hence the await.
        await(() -> server.reportBodies.stream().anyMatch(b -> b.contains("\"state\":1")));
        // A second init with the same app id must answer success at once, without a new verify
        // request: the assertions right after need no await and expect one verify body.
        EidSDKFactory.init(app, "demo-app", call);
        assertEquals(List.of("1 init success", "1 init success"), calls);
        assertEquals(1, server.verifyBodies.size());
    }

    @Test
    public void offlineInitAnswers4008AndReconnectAuthorizes() throws Exception {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the same NetworkInfo can be restored after the offline step.
        NetworkInfo online = manager.getActiveNetworkInfo();
        shadowOf(manager).setActiveNetworkInfo(null);
        EidSDKFactory.init(app, "demo-app", call);
        // Offline init answers synchronously with 4008, asserted with no await.
        assertEquals(List.of("4008 Network not connected"), calls);
        shadowOf(manager).setActiveNetworkInfo(online);
        // The broadcast reaches the Monitor receiver, which now sees a connection; the test
        // expects that to start authorization.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        await(() -> server.verifyBodies.size() == 1);
    }

    @Test
    public void failedAuthorizationsReachTheCall() throws Exception {
        // AuthServer answers an empty appid with 4001 "appid is empty", and that pair must reach
        // the call unchanged.
        EidSDKFactory.init(app, "", call);
        await(() -> calls.contains("4001 appid is empty"));

        // /bad/ answers 200 with a body that is not JSON, which must surface as 4003 with the
        // parse message.
        server.server.createContext("/bad/", exchange -> AuthServer.write(exchange, "not json"));
        // HttpServer matches contexts by longest path prefix, so /bad/v2/api/eid/auth/verify goes
        // to the /bad/ context.
        System.setProperty("eid.baseUrl", server.baseUrl() + "bad/");
        Thread.sleep(250);
        EidSDKFactory.init(app, "demo-app", call);
        await(() -> calls.contains("4003 parse json response fail!"));

        AtomicInteger tries = new AtomicInteger();
        // Counts every request; 503 with length -1 sends no body, so HttpClient hands back 503 and
        // "".
        server.server.createContext("/down/", exchange -> {
            tries.incrementAndGet();
            exchange.sendResponseHeaders(503, -1);
        });
        System.setProperty("eid.baseUrl", server.baseUrl() + "down/");
        Thread.sleep(250);
        EidSDKFactory.init(app, "demo-app", call);
        // Each round sleeps 250 ms and advances the clock 500 ms so delayed retries come due; at
        // most 20 rounds.
        for (int i = 0; i < 20 && !calls.contains("4003 Network connection abnormal on handleAuthorization."); i++) {
            Thread.sleep(250);
            ShadowSystemClock.advanceBy(Duration.ofMillis(500));
        }
        // The failing endpoint is hit exactly six times before the final 4003 callback.
        assertEquals(6, tries.get());
        // Three callbacks in all, one per init, so the repeated tries report nothing in between.
        assertEquals(3, calls.size());
    }

    @Test
    public void reauthorizesOnceAThirdOfExpireHasPassed() throws Exception {
        // expire 360 s puts the refresh point at a third of it, 120 s.
        server.expire = 360;
        initOk();
        // At 60 s, before the refresh point, a connectivity broadcast must not reauthorize: still
        // one verify body after 300 ms.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(60));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(300);
        assertEquals(1, server.verifyBodies.size());
        List<String> refused = new CopyOnWriteArrayList<>();
        // /refuse/ answers code 4002 and records the path, proving a refresh attempt reached it.
        server.server.createContext("/refuse/", exchange -> {
            refused.add(exchange.getRequestURI().getPath());
            AuthServer.write(exchange, "{\"code\":4002,\"msg\":\"refused\"}");
        });
        System.setProperty("eid.baseUrl", server.baseUrl() + "refuse/");
        // The clock is now at 120 s, one third of 360, so a refresh comes due and goes to
        // /refuse/.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(60));
        await(() -> !refused.isEmpty());
        // Back to the working endpoint; after the refusal the SDK must try again.
        System.setProperty("eid.baseUrl", server.baseUrl());
        Thread.sleep(250);
        // A further 60 s must bring another attempt, which now yields the second verify body.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(60));
        await(() -> server.verifyBodies.size() == 2);
    }

    @Test
    public void readerOpenedAfterTheRefreshPointReadsAfterReauthorizing() throws Exception {
        // expire 90 s puts the refresh point at 30 s.
        server.expire = 90;
        initOk();
        // Reaching exactly the refresh point before the reader is opened.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
        Thread.sleep(250);
        EidReader reader = EidSDKFactory.openReader(1, call);
        // Waits for one more callback after init success before reading.
        await(() -> calls.size() == 2);
        reader.read(tag((byte) 1));
        // Index 2 is the read's start message and index 3 its result; server.token holds the last
        // token issued, so the read uses the token from reauthorizing.
        assertTrue(calls.toString(), calls.get(3).startsWith("30000003 " + server.token));
    }

    @Test
    public void readerReadsCardsWithTheIssuedToken() throws Exception {
        initOk();
        EidReader reader = EidSDKFactory.openReader(1, call);
        reader.read(tag((byte) 1, (byte) 2));
        reader.read(tag((byte) 3));
        // Every read first reports this start message, then its result, so results sit at indexes
        // 2, 4 and 6.
        assertEquals("10000001 开始读卡，请勿移动", calls.get(1));
        String first = calls.get(2);
        String second = calls.get(4);
        assertTrue(first.startsWith("30000003 " + server.token) && second.startsWith("30000003 " + server.token));
        // Different tag ids must give different results, since the request id depends on the tag
        // id.
        assertNotEquals(first, second);
        reader.read(tag());
        // The empty-id tag fails with the message mapped from -3.
        assertEquals("90000009 " + EidConstants.ERROR_CODE.get(-3), calls.get(6));
        // State 2 marks the report of a read.
        await(() -> server.reportBodies.stream().anyMatch(b -> b.contains("\"state\":2")));
    }

    @Test
    public void readerOpenedBeforeTheAnswerReadsAfterIt() throws Exception {
        EidSDKFactory.init(app, "demo-app", call);
        // Opened while init has not yet answered, so the reader has no handle.
        EidReader reader = EidSDKFactory.openReader(1, call);
        reader.read(tag((byte) 1));
        // That early read reports nothing at all.
        assertTrue(calls.isEmpty());
        await(() -> calls.contains("1 init success"));
        reader.read(tag((byte) 1));
        // The same reader now reads: index 1 is its start message, index 2 the result with the
        // token.
        assertTrue(calls.toString(), calls.get(2).startsWith("30000003 " + server.token));
    }

    @Test
    public void destroyReleasesAll() throws Exception {
        initOk();
        EidSDKFactory.destroy();
        // destroy must clear the Monitor flag, unregister every receiver and end the refresh_token
        // thread.
        assertFalse(NetworkUtils.Monitor.getInstance().registered);
        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
        assertTrue(Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("refresh_token")));
        Thread.sleep(250);
        EidSDKFactory.init(app, "demo-app", call);
        // Init after destroy must verify anew, giving the second body, and lastIndexOf == 1 allows
        // exactly one more success.
        await(() -> server.verifyBodies.size() == 2 && calls.lastIndexOf("1 init success") == 1);
    }

    @Test
    public void readFailuresFollowTheirCode() throws Exception {
        initOk();
        EidReader reader = EidSDKFactory.openReader(1, call);
        reader.read(tag((byte) 1));
        // Keeps the result after the token, which depends on the cid in use.
        String before = calls.get(2).substring(("30000003 " + server.token).length());
        Thread.sleep(250);
        // A fresh listener is fed failures directly, without a card.
        EidCore.ReadResultListener listener = new EidCore.ReadResultListener();
        listener.onFailed(-13002, "cid");
        // -13002 maps to 4004 with the raw code in parentheses.
        assertTrue(calls.get(3).startsWith("4004 Inner CID Error(-13002)"));
        // Two more callbacks follow; the next read's tail must differ, so a CID failure makes the
        // SDK authorize again with a new cid.
        await(() -> calls.size() == 5);
        reader.read(tag((byte) 1));
        assertNotEquals(before, calls.get(6).substring(("30000003 " + server.token).length()));

        listener.onFailed(-53010, "port");
        // -53010 adds no callback, the size stays 7, yet it must produce a report carrying that
        // resultCode.
        assertEquals(7, calls.size());
        await(() -> server.reportBodies.stream().anyMatch(b -> b.contains("\"resultCode\":-53010")));

        listener.onFailed(-7, "boom");
        listener.onSuccess(new EidlinkResult());
        // A code missing from ERROR_CODE comes through as "code:msg", and a success whose reqId is
        // null is reported like -3.
        assertEquals(List.of("90000009 -7:boom", "90000009 " + EidConstants.ERROR_CODE.get(-3)), calls.subList(7, 9));
    }
}
