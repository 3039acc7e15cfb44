package app.ssl;

import com.huawei.hwremotedesktop.net.HttpsNetworkConnector;

import d.t.b.o;

import f.i0.k.h;
import f.z;

import java.util.function.Consumer;

import javax.net.ssl.X509TrustManager;

/**
 * Applied to a CustomSslSocketFactory; installs it, with the trust manager from h.b.n(), into the
 * wrapped builder.
 */
public final class SslTrustConfigurator implements Consumer {

    public final z.a builder;

    public SslTrustConfigurator(z.a builder) {
        this.builder = builder;
    }

    @Override
    public final void accept(Object sslSocketFactory) {
        HttpsNetworkConnector.CustomSslSocketFactory customSslSocketFactory = (HttpsNetworkConnector.CustomSslSocketFactory) sslSocketFactory;
        X509TrustManager x509TrustManager = h.b.n();
        z.a newBuilder = builder;
        o.e(customSslSocketFactory, "sslSocketFactory");
        o.e(x509TrustManager, "trustManager");
        // This comparison must run before p_2 and q are overwritten below, because it compares
        // against the old values. C is cleared only when one of them changes.
        if (!o.a(customSslSocketFactory, newBuilder.p_2) || !o.a(x509TrustManager, newBuilder.q)) {
            newBuilder.C = null;
        }
        newBuilder.p_2 = customSslSocketFactory;
        o.e(x509TrustManager, "trustManager");
        h.a companion = h.a_4;
        newBuilder.v = h.b.b(x509TrustManager);
        newBuilder.q = x509TrustManager;
    }
}
