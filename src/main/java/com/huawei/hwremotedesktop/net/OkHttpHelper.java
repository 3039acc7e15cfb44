package com.huawei.hwremotedesktop.net;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import app.device.CommonUtils;
import base.env.AppEnvironment;
import app.util.DeviceUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.huawei.hwremotedesktop.utils.RemoteDesktopException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.ConnectionPool;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.IOException;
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

    private OkHttpClient mClient;

    private Handler mHandler;

    /**
     * All callbacks are posted to the main looper, so success and failure run on the UI thread.
     */
    private OkHttpHelper() {
        OkHttpClient.Builder okHttpClientBuilder = new OkHttpClient.Builder();
        TimeUnit unit = TimeUnit.SECONDS;

        // 设置写超时，连接超时，读超时
        okHttpClientBuilder.connectTimeout(CONNECT_TIME_OUT, unit);
        okHttpClientBuilder.writeTimeout(WRITE_TIME_OUT, unit);
        okHttpClientBuilder.readTimeout(READ_TIME_OUT, unit);

        // 禁止失败重连
        okHttpClientBuilder.retryOnConnectionFailure(false);

        // 设置连接池
        okHttpClientBuilder.connectionPool(new ConnectionPool(MAX_CONNECTIONS, 30L, unit));

        okHttpClientBuilder.addInterceptor(new RetryInterceptor());

        // 设置证书
        HttpsNetworkConnector.setSslSocketFactory(okHttpClientBuilder);

        mClient = okHttpClientBuilder.build();

        // 将回调执行在主线程
        mHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * 处理Http请求
     *
     * @param request  请求对象
     * @param callBack 回调
     */
    private void handleRequest(Request request, final OkHttpCallBack callBack) {
        mClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Transport failures are reported with code -1 and the original IOException.
                callBackFailure(callBack, HTTP_REQUEST_FAIL, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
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
    private void handleResponse(Response rawResponse, OkHttpCallBack callBack) {
        // A null response or body returns without any callback, so the caller is never notified.
        if (rawResponse == null) {
            return;
        }
        ResponseBody responseBody = rawResponse.body();
        if (responseBody == null) {
            return;
        }

        try {
            // 校验报文大小
            String message = responseBody.string();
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
            // success; a body that does not parse goes to failure.
            boolean isSuccess = rawResponse.isSuccessful();
            if (isSuccess && rawResponse.code() == REQUEST_SUCCESS) {
                object = JSON.parseObject(message, callBack.type);
            } else {
                DataInfoResponse<Object> dataResponse = CommonUtils.parseJsonAs(message, DataInfoResponse.class)
                        .orElse(null);
                // A non-200 body that does not parse is reported as failure with the HTTP status.
                if (dataResponse == null) {
                    sendErrorMessage(rawResponse.code(), callBack);
                    return;
                }
                dataResponse.setCode(rawResponse.code());
                object = dataResponse;
            }

            callBackSuccess(callBack, object);
        } catch (JSONException | IOException e) {
            // Parse or read errors are reported as failure, carrying the HTTP status code.
            sendErrorMessage(rawResponse.code(), callBack);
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
        // Every queued and running call must carry an Object tag. The dispatcher takes its
        // snapshots under its lock, and calls are cancelled outside it.
        for (Call call : mClient.dispatcher().queuedCalls()) {
            if (call.request().tag().toString().contains(tag)) {
                call.cancel();
            }
        }

        // The running calls are read after, so a call that moved from ready to running after the
        // first snapshot is still found.
        for (Call call : mClient.dispatcher().runningCalls()) {
            if (call.request().tag().toString().contains(tag)) {
                call.cancel();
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
        FormBody.Builder bodyBuilder = new FormBody.Builder();
        // params must be non-null. This call also adds the timestamp and signature.
        params.addToBuilder(bodyBuilder);
        FormBody requestBody = bodyBuilder.build();

        Request.Builder requestBuilder;
        // An IllegalArgumentException while building the request, such as from a malformed url,
        // becomes a failure callback with code -1.
        try {
            requestBuilder = new Request.Builder();

            // 以标识作为请求的tag
            requestBuilder.tag(Object.class, tag);
            requestBuilder.method("POST", requestBody);
            requestBuilder.url(url);
        } catch (IllegalArgumentException e) {
            DeviceUtils.logRdError(TAG, "Invalid URL.");
            callBackFailure(callBack, HTTP_REQUEST_FAIL, e);
            return;
        }

        handleRequest(requestBuilder.build(), callBack);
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
