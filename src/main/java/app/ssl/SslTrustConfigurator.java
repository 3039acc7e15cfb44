/*
 * Configures OkHttp for HTTPS with a custom socket factory. The builder is fixed at construction,
 * and each call to accept pairs the given factory with the trust manager that OkHttp's Platform
 * reports for the running platform.
 */
package app.ssl;

import com.huawei.hwremotedesktop.net.HttpsNetworkConnector;

import okhttp3.OkHttpClient;
import okhttp3.internal.platform.Platform;

import java.util.function.Consumer;

import javax.net.ssl.X509TrustManager;

/**
 * Applied to a CustomSslSocketFactory; installs it, with the platform's trust manager, into the
 * wrapped builder.
 */
public final class SslTrustConfigurator implements Consumer {

    public final OkHttpClient.Builder builder;

    public SslTrustConfigurator(OkHttpClient.Builder builder) {
        this.builder = builder;
    }

    @Override
    public final void accept(Object sslSocketFactory) {
        // An argument that is not a CustomSslSocketFactory throws ClassCastException here, before
        // the builder changes.
        HttpsNetworkConnector.CustomSslSocketFactory customSslSocketFactory = (HttpsNetworkConnector.CustomSslSocketFactory) sslSocketFactory;
        X509TrustManager x509TrustManager = Platform.get().platformTrustManager();
        builder.sslSocketFactory(customSslSocketFactory, x509TrustManager);
    }
}
