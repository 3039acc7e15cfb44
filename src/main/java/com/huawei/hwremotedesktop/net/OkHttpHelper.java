package com.huawei.hwremotedesktop.net;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import app.device.CommonUtils;
import base.env.AppEnvironment;
import app.util.CollectionUtils;
import app.util.DeviceUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.huawei.hwremotedesktop.utils.RemoteDesktopException;

import d.n.j;

import f.a0;
import f.c0;
import f.e0;
import f.f_2;
import f.g_2;
import f.i0.c_2;
import f.i0.g.e_2;
import f.l;
import f.q;
import f.u;
import f.z;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * 使用Okhttp组件实现http相关功能
 *
 **/
public class OkHttpHelper {
    private static final String TAG = "OkHttpHelper";

    private static final int WRITE_TIME_OUT = 30;

    private static final int CONNECT_TIME_OUT = 30;

    private static final int READ_TIME_OUT = 30;

    /**
     * http请求失败错误码
     */
    private static final int HTTP_REQUEST_FAIL = -1;

    /**
     * http请求成功码
     */
    private static final int REQUEST_SUCCESS = 200;

    /**
     * 最大连接数
     */
    private static final int MAX_CONNECTIONS = 32;

    /**
     * volatile is required for the double-checked locking in getInstance.
     */
    private static volatile OkHttpHelper sOkHttpHelper;

    private z mClient;

    private Handler mHandler;

    /**
     * All callbacks are posted to the main looper, so success and failure run on the UI thread.
     */
    private OkHttpHelper() {
        z.a okHttpClientBuilder = new z.a();
        TimeUnit unit = TimeUnit.SECONDS;

        // 设置写超时，连接超时，读超时
        okHttpClientBuilder.x = c_2.c("timeout", CONNECT_TIME_OUT, unit);
        okHttpClientBuilder.z_2 = c_2.c("timeout", WRITE_TIME_OUT, unit);
        okHttpClientBuilder.y = c_2.c("timeout", READ_TIME_OUT, unit);

        // 禁止失败重连
        okHttpClientBuilder.f_4 = false;

        // 设置连接池
        okHttpClientBuilder.b = new l(MAX_CONNECTIONS, 30L, unit);

        okHttpClientBuilder.c.add(new RetryInterceptor());

        // 设置证书
        HttpsNetworkConnector.setSslSocketFactory(okHttpClientBuilder);

        mClient = new z(okHttpClientBuilder);

        // 将回调执行在主线程
        mHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * 处理Http请求
     *
     * @param request  请求对象
     * @param callBack 回调
     */
    private void handleRequest(a0 request, final OkHttpCallBack callBack) {
        new e_2(mClient, request, false).f(new g_2() {
            @Override
            public void onFailure(f_2 call, IOException e) {
                // Transport failures are reported with code -1 and the original IOException.
                callBackFailure(callBack, HTTP_REQUEST_FAIL, e);
            }

            @Override
            public void onResponse(f_2 call, c0 response) {
                handleResponse(response, callBack);
            }
        });
    }

    /**
     * 处理请求响应
     *
     * @param rawResponse 响应
     * @param callBack    回调
     */
    private void handleResponse(c0 rawResponse, OkHttpCallBack callBack) {
        // A null response or body returns without any callback, so the caller is never notified.
        if (rawResponse == null) {
            return;
        }
        e0 responseBody = rawResponse.g;
        if (responseBody == null) {
            return;
        }

        try {
            // 校验报文大小
            String message = responseBody.l();
            if (message == null) {
                DeviceUtils.logRdError(TAG, "receive message is null.");
                return;
            }
            // The limit is 2,097,152 characters (2 × 1024 × 1024). It is checked only after the
            // whole body has been read.
            if (message.length() >= 2097152L) {
                sendErrorMessage(HTTP_REQUEST_FAIL, callBack);
                DeviceUtils.logRdError(TAG, "receive message is too large.");
                return;
            }

            Object object;

            // Only status exactly 200 is parsed into callBack.type. Every other status is parsed
            // as DataInfoResponse, its code is set to the HTTP status, and it is delivered through
            // success.
            boolean isSuccess = REQUEST_SUCCESS <= rawResponse.d_4 && rawResponse.d_4 < 300;
            if (isSuccess && rawResponse.d_4 == REQUEST_SUCCESS) {
                object = JSON.parseObject(message, callBack.type);
            } else {
                DataInfoResponse<Object> dataResponse = CommonUtils.parseJsonAs(message, DataInfoResponse.class)
                        .orElse(null);
                // A non-200 body that does not parse returns with no callback.
                if (dataResponse == null) {
                    return;
                }
                dataResponse.setCode(rawResponse.d_4);
                object = dataResponse;
            }

            callBackSuccess(callBack, object);
        } catch (JSONException | IOException e) {
            // Parse or read errors are reported as failure, carrying the HTTP status code.
            sendErrorMessage(rawResponse.d_4, callBack);
            DeviceUtils.logRdError(TAG, "Error when parsing json object");
        }
    }

    /**
     * 发送错误信息
     *
     * @param errorCode 错误码
     * @param callBack  回调
     */
    private void sendErrorMessage(int errorCode, OkHttpCallBack callBack) {
        String errorMessage = AppEnvironment.windowHelper.getStringByName("okhttp_error_msg");
        callBackFailure(callBack, errorCode, new RemoteDesktopException(errorMessage));
    }

    /**
     * 取消请求
     *
     * @param tag 标识
     */
    public void cancel(String tag) {
        // A call is cancelled when its Object tag's string contains tag, so "a" also cancels "ab".
        // Every queued and running call must carry an Object tag. Snapshots are taken under the
        // dispatcher lock, and calls are cancelled outside it.
        q ppDispatcher = mClient.a_4;
        List queuedCalls;
        synchronized (ppDispatcher) {
            // 等待执行的异步请求
            Iterable readyCalls = ppDispatcher.b;
            ArrayList calls = new ArrayList<>(CollectionUtils.collectionSizeOrDefault(readyCalls, 10));
            for (e_2.a asyncCall : (Iterable<e_2.a>) readyCalls) {
                calls.add(asyncCall.this$0);
            }
            queuedCalls = Collections.unmodifiableList(calls);
        }
        for (f_2 call : (List<f_2>) queuedCalls) {
            a0 request = call.b();
            if (Object.class.cast(request.e.get(Object.class)).toString().contains(tag)) {
                call.a();
            }
        }

        // The dispatcher is read again, so a call that moved from ready to running after the first
        // snapshot is still found.
        ppDispatcher = mClient.a_4;
        List runningCalls;
        synchronized (ppDispatcher) {
            // 正在执行的同步请求和异步请求
            ArrayDeque syncCalls = ppDispatcher.d_4;
            Iterable asyncCalls = ppDispatcher.c;
            ArrayList calls = new ArrayList<>(CollectionUtils.collectionSizeOrDefault(asyncCalls, 10));
            for (e_2.a asyncCall : (Iterable<e_2.a>) asyncCalls) {
                calls.add(asyncCall.this$0);
            }
            runningCalls = Collections.unmodifiableList(j.r(syncCalls, calls));
        }
        for (f_2 call : (List<f_2>) runningCalls) {
            a0 request = call.b();
            if (Object.class.cast(request.e.get(Object.class)).toString().contains(tag)) {
                call.a();
            }
        }
    }

    /**
     * Post请求
     *
     * @param tag      标识
     * @param url      url
     * @param params   参数
     * @param callBack 回调
     */
    public void doPost(String tag, String url, HttpParams params, OkHttpCallBack callBack) {
        // 参数校验
        if (TextUtils.isEmpty(tag) || TextUtils.isEmpty(url)) {
            // An empty tag or url only logs and returns. No callback is made.
            DeviceUtils.logRdError(TAG, "doPost param error");
            return;
        }

        // 发送请求，HTTP Form表单
        u.a bodyBuilder = new u.a();
        // params must be non-null. This call also adds the timestamp and signature.
        params.addToBuilder(bodyBuilder);
        u requestBody = new u(bodyBuilder.b, bodyBuilder.c);

        a0.a requestBuilder;
        // An IllegalArgumentException while building the request, such as from a malformed url,
        // becomes a failure callback with code -1.
        try {
            requestBuilder = new a0.a();

            // 以标识作为请求的tag
            if (tag == null) {
                requestBuilder.e.remove(Object.class);
            } else {
                if (requestBuilder.e.isEmpty()) {
                    requestBuilder.e = new LinkedHashMap<>();
                }
                Map tags = requestBuilder.e;
                tags.put(Object.class, Object.class.cast(tag));
            }
            requestBuilder.c("POST", requestBody);
            requestBuilder.e(url);
        } catch (IllegalArgumentException e) {
            DeviceUtils.logRdError(TAG, "Invalid URL.");
            callBackFailure(callBack, HTTP_REQUEST_FAIL, e);
            return;
        }

        handleRequest(requestBuilder.a(), callBack);
    }

    /**
     * 回调失败
     *
     * @param callBack  回调
     * @param errorCode 错误码
     * @param e         exception
     */
    private void callBackFailure(final OkHttpCallBack callBack, final int errorCode, final Exception e) {
        // With a null callBack, the result is dropped silently.
        if (mHandler != null && callBack != null) {
            mHandler.post(() -> callBack.failure(errorCode, e));
        }
    }

    /**
     * 回调成功
     *
     * @param callBack 回调
     * @param data     响应数据
     */
    private <T> void callBackSuccess(final OkHttpCallBack<T> callBack, T data) {
        if (mHandler != null && callBack != null) {
            mHandler.post(() -> callBack.success(data));
        }
    }

    /**
     * 获取单例对象
     *
     * @return 单例对象
     */
    public static OkHttpHelper getInstance() {
        if (sOkHttpHelper == null) {
            synchronized (OkHttpHelper.class) {
                if (sOkHttpHelper == null) {
                    sOkHttpHelper = new OkHttpHelper();
                }
            }
        }
        return sOkHttpHelper;
    }

}
