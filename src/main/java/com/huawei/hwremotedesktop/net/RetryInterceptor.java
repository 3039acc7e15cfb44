/*
 * Retries any exchange whose response code is outside 200–299 by sending the same request again,
 * up to three extra attempts, so at most four calls, and returns the last response, failed or not.
 * An IOException from proceed is not caught and ends the interceptor at once.
 */
package com.huawei.hwremotedesktop.net;

import app.text.util.StringHelper;
import app.util.DeviceUtils;
import java.io.IOException;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 重试拦截器
 *
 */
public class RetryInterceptor implements Interceptor {
    private static final String TAG = "RetryInterceptor";

    /**
     * 最大重试次数
     */
    private static final int MAX_RETRY = 3;

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request request = chain.request();
        int retryNum = 0;
        DeviceUtils.logRdWarning(TAG, StringHelper.newBuilderWith("retryNum=").append(retryNum).toString());

        Response response;
        while (true) {
            response = chain.proceed(request);

            if (response.isSuccessful()) {
                break;
            }

            if (retryNum < MAX_RETRY) {
                retryNum++;
                DeviceUtils.logRdWarning(TAG, StringHelper.newBuilderWith("retryNum=").append(retryNum).toString());
                // Each discarded response is closed before the next proceed call.
                response.close();
                continue;
            }

            break;
        }
        return response;
    }
}
