/*
 * Keeps the process-wide authorization state for ID card reading and hands out a reader bound to
 * it. init posts device and app details to a verify endpoint; a successful JSON reply stores cid,
 * token and expiry in static fields, schedules a periodic refresh check and reports to the shared
 * EidCall. openReader builds an EidLinkSE from the stored cid when authorization is current, or
 * re-authorizes first and reopens the reader once that succeeds. A connectivity listener and a
 * 60-second timer task both re-authorize silently when needRefresh reports the token stale,
 * ReadResultListener turns card-read events into callback codes and uploaded reports, and destroy
 * resets the state and stops the timer and receiver.
 */
package com.sunmi.eidlibrary;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.eidlink.idocr.sdk.EidLinkSE;
import com.eidlink.idocr.sdk.EidLinkSEFactory;
import com.eidlink.idocr.sdk.bean.EidlinkInitParams;
import com.eidlink.idocr.sdk.bean.EidlinkResult;
import com.eidlink.idocr.sdk.listener.OnEidInitListener;
import com.eidlink.idocr.sdk.listener.OnGetResultListener;
import com.sunmi.util.DeviceInfo;
import com.sunmi.util.HttpClient;
import com.sunmi.util.Logger;
import com.sunmi.util.NetworkUtils;
import com.sunmi.util.RefreshTimer;
import com.sunmi.util.report.ReportInfo;
import com.sunmi.util.report.ReportService;
import com.sunmi.bean.VerifyRequestBean;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

final class EidCore {

    /**
     * The single callback that notifyCallback targets; init and openReader replace it, and
     * reinitialize swaps in a one-shot wrapper for the duration of one authorization.
     */
    static EidCall callback;
    static Context appContext;
    /**
     * Starts empty so the shortcut check in init fails until the first successful authorization.
     */
    private static String cid = "";
    private static String token;
    private static int expireSeconds;
    /**
     * refreshTime and tokenExpireTime are seconds of elapsedRealtime, which counts from boot and
     * ignores wall-clock changes; for example expire 3600 received at uptime 1000 s gives 2200 and
     * 4600.
     */
    private static long refreshTime;
    private static long tokenExpireTime;
    /**
     * Wall-clock millis when the current authorization request or card read began; buildReport
     * combines it with elapsedMillis.
     */
    private static long startTime;
    private static int elapsedMillis;
    private static String appId;

    private static ReportInfo report;  //上报信息
    private static long lastVerifyTime;  //上次init记录时间
    private static int authState = 0;  //授权状态, 1成功  任意其他看message
    /**
     * A byte, reset only by an HTTP 200, and capped at 5 by authorize.
     */
    private static byte retryCount = 0;  //重试次数
    /**
     * Kept so the CID-error path can reopen the reader with the same count.
     */
    private static int readCount;
    @SuppressLint("StaticFieldLeak")
    private static EidReader eidReader;
    private static RefreshTimer refreshTimer;

    private static final NetworkUtils.NetworkStateListener netStateListener = connected -> {
        Logger.info("EidCore", "netState - " + connected + ", currentTime:" + SystemClock.elapsedRealtime() / 1000
                + connected + ", refreshTime: " + refreshTime + ",tokenExpireTime:" + tokenExpireTime);
        // Disconnects are ignored; on reconnect a stale or never-granted authorization is renewed
        // without reporting success.
        if (!connected) {
            return;
        }
        if (needRefresh()) {
            ensureAuthorized(true);
        }
    };

    /**
     * 初始化SDK
     *
     * @param context 上下文，不可为空
     * @param appId   appId，必传
     * @param call    异步回调，必传
     */
    static void init(Context context, final String appId, final EidCall call) {
        // Reuses the current authorization for the same appId while authState is 1 and refreshTime
        // has not passed; this path leaves appContext and callback unchanged and makes no request.
        if (TextUtils.equals(appId, EidCore.appId) && !TextUtils.isEmpty(token)
                && !TextUtils.isEmpty(cid) && !needRefresh()) {
            Logger.debug("init params available, continue");
            call.onCallData(1, "init success");
            return;
        }

        appContext = context.getApplicationContext();
        EidCore.appId = appId;
        EidCore.callback = call;
        // Created once and reused; authorize only schedules retries when this timer exists.
        if (refreshTimer == null) {
            refreshTimer = new RefreshTimer("refresh_token");
        }

        // When offline, 4008 is reported but the listener below is still registered; authState is
        // then not 1, so the reconnect event triggers a silent authorization.
        if (!NetworkUtils.isConnected(appContext)) {
            call.onCallData(4008, "Network not connected");
        } else {
            authorize(false);
        }

        // 注册网络状态监听
        if (!NetworkUtils.Monitor.getInstance().registered) {
            if (appContext != null) {
                NetworkUtils.Monitor.getInstance().context = appContext.getApplicationContext();
                IntentFilter filter = new IntentFilter();
                filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
                NetworkUtils.Monitor.getInstance().context.registerReceiver(NetworkUtils.Monitor.getInstance().receiver, filter);
                NetworkUtils.Monitor.getInstance().registered = true;
            }
            NetworkUtils.Monitor.getInstance().listeners.add(netStateListener);
        }
    }

    // 销毁SDK, 释放资源
    static void destroy() {
        try {
            if (NetworkUtils.Monitor.getInstance().registered) {
                NetworkUtils.Monitor.getInstance().listeners.clear();
                NetworkUtils.Monitor.getInstance().context.unregisterReceiver(NetworkUtils.Monitor.getInstance().receiver);
                NetworkUtils.Monitor.getInstance().registered = false;
            }
            // The pending refreshTask is cancelled before the timer itself is torn down.
            cancelRefresh();
            cid = "";
            token = null;
            expireSeconds = 0;
            // With authState back at 0, needRefresh reports stale, so a later openReader goes
            // through reinitialize.
            authState = 0;
            if (refreshTimer != null) {
                RefreshTimer timer = refreshTimer;
                try {
                    // quitSafely lets already-due messages run, and join waits for the thread to
                    // end before the handler is dropped.
                    if (timer.thread != null) {
                        timer.thread.quitSafely();
                        timer.thread.join();
                        timer.thread = null;
                    }
                    if (timer.prepare()) {
                        timer.handler.removeCallbacksAndMessages(null);
                        timer.handler = null;
                    }
                    timer.callback = null;
                    timer.looper = null;
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                refreshTimer = null;
            }
            Logger.info("EidCore", "destroy sdk.");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 创建读卡器
     *
     * @param count 设置读卡次数 1-n
     * @param call  所有的回调参数，都会从该回调中获得
     */
    static EidReader openReader(final int count, final EidCall call) {
        // Both values are kept for the CID-error path and for every later notifyCallback.
        readCount = count;
        callback = call;
        EidLinkSE eid = null;
        // Only a current authorization builds the engine; an engine init failure is reported as
        // 50000001 with the engine's code as the message.
        if (!needRefresh()) {
            eid = EidLinkSEFactory.getEidLinkSE(
                    new EidlinkInitParams(appContext, cid, EidConfig.getIp(), EidConfig.getPort(), EidConfig.getEnvCode()),
                    new OnEidInitListener() {
                        @Override
                        public void onSuccess() {
                            if (call != null) {
                                Log.e("EidCore", "初始化成功");
                            }
                        }

                        @Override
                        public void onFailed(int code) {
                            if (call != null) {
                                Logger.error("EidCore", String.format(Locale.getDefault(), "初始化失败code:%d", code));
                                call.onCallData(50000001, String.valueOf(code));
                            }
                        }
                    });
            eid.setReadCount(count);
            eid.setDeviceType(1);
        } else {
            // The engine stays null here; after authorization succeeds, reinitialize calls
            // openReader again, which updates this same reader with a real engine.
            reinitialize(count, call);
        }

        // One reader instance is shared; later calls only swap its engine.
        if (eidReader == null) {
            eidReader = new EidReader(eid);
        } else {
            eidReader.updateEidReader(eid);
        }
        return eidReader;
    }

    private static boolean needRefresh() {
        // For example with refreshTime 2200, uptime second 2199 gives false and 2200 gives true.
        return authState != 1 || SystemClock.elapsedRealtime() / 1000 >= refreshTime;
    }

    /**
     * Throws if init has not set a context and appId. Otherwise it re-authorizes; when silent,
     * success is not reported to the callback.
     */
    private static void ensureAuthorized(boolean silent) {
        if (appContext == null) {
            throw new RuntimeException("-53007: Context instance is null.");
        }

        if (TextUtils.isEmpty(appId)) {
            throw new RuntimeException(String.format("%d: appId is null or Empty,Please initialize the SDK for EidSDKFactory#init(Context context,String appId,EidCall call).", 4001));
        }
        authorize(silent);
    }

    private static void cancelRefresh() {
        if (refreshTimer != null) {
            refreshTimer.cancel(refreshTask);
        }
    }

    @NonNull
    private static VerifyRequestBean buildVerifyRequest() {
        VerifyRequestBean request = new VerifyRequestBean();
        request.msn = DeviceInfo.msn();
        request.imei = DeviceInfo.imei(appContext);
        request.appid = appId;
        request.package_name = appContext.getPackageName();
        // The app name is read through the application's label resource id.
        request.app_name = appContext.getString(appContext.getApplicationInfo().labelRes);
        request.model = Build.MODEL;
        return request;
    }

    /**
     * 向服务器校验appId并获取cid与token。<br>
     * 成功后在有效期的三分之一处需要刷新，每60秒检查一次；
     * 请求失败且网络可用时最多重试5次，间隔500毫秒。
     */
    private static void authorize(final boolean silent) {
        // Attempts within 200 ms of the previous one return without a request or any callback;
        // retries are spaced 500 ms so they pass this check.
        if (System.currentTimeMillis() - lastVerifyTime < 200) {
            return;
        }
        lastVerifyTime = System.currentTimeMillis();
        startTime = System.currentTimeMillis();
        HttpClient.post(EidConfig.getBaseUrl() + "v2/api/eid/auth/verify", buildVerifyRequest(), (httpCode, body) -> {
            if (httpCode == 200) {
                elapsedMillis = (int) (System.currentTimeMillis() - startTime);
                retryCount = 0;
                // The response is handled through a one-off timer on the main looper, so the
                // static state and the callback are touched on the main thread.
                RefreshTimer timer = new RefreshTimer(Looper
                        .getMainLooper(), message -> {
                    try {
                        Logger.debug("EidCore", "handleResponse: received");
                        JSONObject json = new JSONObject(body);
                        int code = json.getInt("code");//1成功
                        String msg = json.getString("msg");
                        Logger.debug("EidCore", "handleResponse: code:" + code + ",msg:" + msg);
                        if (code == 1) {
                            JSONObject data = json.getJSONObject("data");
                            // Any scheduled check is cancelled before a new one is scheduled, so
                            // only one chain of refresh checks runs.
                            cancelRefresh();
                            cid = data.getString("cid");
                            token = data.getString("token");
                            expireSeconds = data.getInt("expire");
                            authState = code;
                            msg = "init success";

                            if (refreshTimer == null) {
                                refreshTimer = new RefreshTimer("refresh_token");
                            }
                            // A third of the lifetime, truncated to whole seconds: expire 10 at
                            // uptime 100 gives 103.
                            refreshTime = (long) (SystemClock.elapsedRealtime() / 1000 + expireSeconds * (1f / 3));
                            tokenExpireTime = SystemClock.elapsedRealtime() / 1000 + expireSeconds;
                            // The first check runs after 60 s; refreshTask then reschedules
                            // itself.
                            refreshTimer.schedule(refreshTask, 60000L);
                            ReportInfo info = buildReport();
                            info.message = "init success";
                            info.state = 1;
                            info.result = "success";
                            info.resultCode = 1;
                            ReportService.Holder.instance.upload(info);
                        }
                        // A server code other than 1 is passed on with the server's msg and leaves
                        // the stored cid, token and authState as they were.
                        if (!silent) {
                            notifyCallback(code, msg, callback);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // Parse failures reach the callback as 4003 even for silent calls.
                        notifyCallback(4003, "parse json response fail!", callback);
                    }
                    return true;
                });

                if (timer.prepare()) {
                    timer.handler.sendEmptyMessage(0);
                } else {
                    Log.e(timer.tag, "Handler is Null.");
                    throw new RuntimeException("Handler is Null.");
                }
            } else {
                Logger.debug("EidCore", "handleVerifyFail: code:" + httpCode + ",msg:" + body);
                //判断网络是否连接，再进一步判断是否进行重试
                if (NetworkUtils.isConnected(appContext)) {
                    // While connected, up to five retries run 500 ms apart; since retryCount only
                    // resets on an HTTP 200, later failures report 4003 at once until a request
                    // succeeds.
                    if (refreshTimer != null && retryCount < 5) {
                        retryCount++;
                        refreshTimer.schedule(() -> authorize(silent), 500L);
                    } else {
                        notifyCallback(4003, "Network connection abnormal on handleAuthorization.", callback);
                    }
                } else {
                    notifyCallback(4003, "Network connection abnormal on handleAuthorization.", callback);
                }
            }
        });
    }

    private static void reinitialize(final int count, final EidCall call) {
        // The wrapper fires on the next authorization result, restores the previous callback,
        // reopens the reader on success (which sets callback to call) and then forwards the result
        // to the previous callback.
        final EidCall previous = callback;
        callback = (code, msg) -> {
            callback = previous;
            if (code == 1) {  //刷新成功
                openReader(count, call);
                Logger.error("EidCore", "handleInit: 1:refresh success.");
            }
            notifyCallback(code, msg, previous);
        };
        // Not silent, so the wrapper installed above always receives the result.
        ensureAuthorized(false);
    }

    private static final Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            try {
                Logger.info("EidCore", "check refresh , currentTime:" + SystemClock.elapsedRealtime() / 1000
                        + ", refreshTime: " + refreshTime + ",tokenExpireTime:" + tokenExpireTime);
                // An exception from ensureAuthorized lands in the catch below and skips the
                // reschedule, ending the chain until the next successful authorization starts it
                // again.
                if (NetworkUtils.isConnected(appContext) && needRefresh()) {
                    ensureAuthorized(true);
                }
                if (refreshTimer != null) {
                    refreshTimer.schedule(this, 60000L);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private static void notifyCallback(int code, String msg, EidCall call) {
        if (call != null) {
            call.onCallData(code, msg);
        }
    }

    private static ReportInfo buildReport() {
        ReportInfo info;
        // The first call fills the cached report and returns that instance itself, so the caller's
        // message and state become part of what later copies carry; later calls return a copy with
        // a fresh timestamp.
        if (report == null) {
            report = new ReportInfo();
            report.msn = DeviceInfo.msn();
            report.imei = DeviceInfo.imei(appContext);
            report.appId = appId;
            report.packageName = appContext.getPackageName();
            report.appName = appContext.getString(appContext.getApplicationInfo().labelRes);
            report.model = Build.MODEL;
            // Subtracts the measured duration from the start: startTime 10,000 with elapsedMillis
            // 350 gives 9,650.
            report.timestamp = startTime - elapsedMillis;
            info = report;
        } else {
            info = report.copy();
            info.timestamp = startTime - elapsedMillis;
        }
        return info;
    }

    /***
     * 监听身份信息回调
     */
    static final class ReadResultListener extends OnGetResultListener {

        /**
         * 读卡成功
         *
         * @param result 返回用户信息数据
         */
        @Override
        public void onSuccess(EidlinkResult result) {
            // A missing result or request id is reported with the message mapped to -3.
            if (result == null || TextUtils.isEmpty(result.reqId)) {
                notifyCallback(90000009, EidConstants.ERROR_CODE.get(-3), callback);
                return;
            }
            // This checks tokenExpireTime rather than refreshTime, so it re-authorizes only once
            // the token itself has expired, and the callback below still gets the current token at
            // once.
            if (authState != 1 || SystemClock.elapsedRealtime() / 1000 >= tokenExpireTime) {
                ensureAuthorized(true);
            }
            Logger.error("EidCore", String.format(Locale.getDefault(), "正在获取身份信息(%s)，请稍等.....", result.reqId));
            elapsedMillis = (int) (System.currentTimeMillis() - startTime);
            // The message is the token directly followed by the request id.
            notifyCallback(30000003, token + result.reqId, callback);
        }

        /***
         * 读卡失败
         * @param code 错误码
         * @param msg 错误信息
         */
        @Override
        public void onFailed(int code, String msg) {
            Logger.info("process-->onFailed" + code + ", msg : " + msg);
            Logger.debug("EidCore", String.format(Locale.getDefault(), "读卡错误,请重新贴卡：%s", code));
            elapsedMillis = (int) (System.currentTimeMillis() - startTime);
            switch (code) {
                // CID errors report 4004 to the current callback, then start a re-authorization
                // that reopens the reader.
                case -13003:
                case -13002:
                case -13001: {
                    notifyCallback(4004, "Inner CID Error("
                            + code + ")，" + "Inner CID Error,Please contact Acme technical support.", callback);
                    // The 4004 notice goes out first, then reinitialize wraps the current callback
                    // and starts a non-silent authorization.
                    reinitialize(readCount, callback);
                    Logger.info("EidCore", "handleMessage: CID Error：" + EidConstants.ERROR_CODE.get(code));
                    break;
                }
                case -53009:
                case -53010:
                case -53011:
                    // IP and port errors are only logged here; they reach no callback but are
                    // still uploaded below.
                    Logger.info("EidCore", "handleMessage: IP or PORT Error，" + EidConstants.ERROR_CODE.get(code));
                    break;
                default: {
                    // Unmapped codes become "code:msg", or just the code when msg is empty: -99
                    // with "timeout" gives "-99:timeout".
                    String message = TextUtils.isEmpty(msg) ? String.valueOf(code) : code + ":" + msg;
                    notifyCallback(90000009, EidConstants.ERROR_CODE.containsKey(code) ? EidConstants.ERROR_CODE.get(code) : message, callback);
                    break;
                }
            }

            // Every failure branch, including the logged-only ones, uploads a state-2 report.
            ReportInfo info = buildReport();
            info.message = EidConstants.ERROR_CODE.get(code);
            info.state = 2;
            info.result = "fail";
            info.resultCode = code;
            ReportService.Holder.instance.upload(info);
        }

        @Override
        public void onStart() {
            super.onStart();
            Logger.debug("EidCore", "开始读卡，请勿移动");
            // Resetting startTime here makes elapsedMillis in onSuccess and onFailed measure this
            // read.
            startTime = System.currentTimeMillis();
            notifyCallback(10000001, "开始读卡，请勿移动", callback);
        }
    }
}
