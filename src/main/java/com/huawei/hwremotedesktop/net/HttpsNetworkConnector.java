/*
 * Wraps the platform default SSLSocketFactory so that every socket it creates, and every cipher
 * suite list it reports, omits any suite whose name contains one of a fixed set of substrings.
 * setSslSocketFactory builds this wrapper and passes it to a SslTrustConfigurator constructed
 * around the given OkHttp builder. If the default factory is not an SSLSocketFactory, nothing is
 * passed.
 */
package com.huawei.hwremotedesktop.net;

import app.ssl.SslTrustConfigurator;
import app.util.DeviceUtils;

import okhttp3.OkHttpClient;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Optional;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * 证书配置类，禁用指定密码套件
 *
 **/
public class HttpsNetworkConnector {
    private static final String TAG = "HttpsNetworkConnector";

    private HttpsNetworkConnector() {
    }

    /**
     * 获取SSLSocketFactory
     * @return 获取SSLSocketFactory
     */
    private static Optional<CustomSslSocketFactory> getCustomSslSocketFactory() {
        // getDefault is typed as SocketFactory, so the instanceof check guards the cast below.
        SocketFactory sslSocketFactory = SSLSocketFactory.getDefault();
        if (sslSocketFactory instanceof SSLSocketFactory) {
            SSLSocketFactory customSslSocketFactory = null;
            customSslSocketFactory = (SSLSocketFactory)sslSocketFactory;
            return Optional.of(new CustomSslSocketFactory(customSslSocketFactory));
        }
        return Optional.empty();
    }

    /**
     * 设置自定义证书
     * @param builder 证书建造
     */
    public static void setSslSocketFactory(OkHttpClient.Builder builder) {
        Optional<CustomSslSocketFactory> customSslSocketFactory = getCustomSslSocketFactory();

        try {
            // An IllegalStateException from the configurator is logged and not rethrown, so the
            // caller's builder setup carries on.
            customSslSocketFactory.ifPresent(new SslTrustConfigurator(builder));
        } catch (IllegalStateException exception) {
            DeviceUtils.logRdError(TAG, "setSslSocketFactory fail.");
        }
    }

    public static class CustomSslSocketFactory extends SSLSocketFactory {
        /**
         * 需要禁用的不安全密码套件
         */
        private static final String[] UNSAFE_SUITES = {"TLS_RSA_WITH_AES_128_GCM_SHA256",
            "TLS_RSA_WITH_AES_256_GCM_SHA384", "TLS_AES_128_GCM_SHA256", "TLS_AES_256_GCM_SHA384",
            "TLS_CHACHA20_POLY1305_SHA256", "CBC"};

        private final SSLSocketFactory mFactory;

        /**
         * 初始化
         * @param factory SSLSocketFactory
         */
        public CustomSslSocketFactory(final SSLSocketFactory factory) {
            mFactory = factory;
        }

        /**
         * 过滤密码套件
         * @param suites 密码套件
         * @return 密码套件
         */
        private String[] filterCipherSuites(final String[] suites) {
            // A null array yields an empty array. Null entries are dropped, and the remaining
            // suites keep their original order.
            if (suites == null) {
                return new String[0];
            }
            final ArrayList<String> cipherSuites = new ArrayList<>(10);
            for (final String cipherSuite : suites) {
                if (cipherSuite != null && !isUnsafeSuite(cipherSuite)) {
                    cipherSuites.add(cipherSuite);
                }
            }
            return cipherSuites.toArray(new String[0]);
        }

        /**
         * 获取过滤后的Socket
         * @param socket socket
         * @return Socket
         */
        private Socket getFilteredSocket(final Socket socket) {
            // Sockets that are not SSLSocket instances are returned untouched.
            if (socket instanceof SSLSocket) {
                final SSLSocket sslSocket = (SSLSocket)socket;
                final String[] cipherSuites = sslSocket.getEnabledCipherSuites();
                // Runs on each new socket before it is returned, so the narrowed list is set
                // before the caller can use the socket.
                sslSocket.setEnabledCipherSuites(filterCipherSuites(cipherSuites));
            }
            return socket;
        }

        /**
         * 是否是不安全的密码套件
         * @param cipherSuite 密码套件
         * @return true or false
         */
        private boolean isUnsafeSuite(final String cipherSuite) {
            for (final String unsafeSuite : UNSAFE_SUITES) {
                if (cipherSuite.contains(unsafeSuite)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public Socket createSocket(final String host, final int port) throws IOException {
            return getFilteredSocket(mFactory.createSocket(host, port));
        }

        @Override
        public Socket createSocket(final String host, final int port, final InetAddress localHost, final int localPort)
            throws IOException {
            return getFilteredSocket(mFactory.createSocket(host, port, localHost, localPort));
        }

        @Override
        public Socket createSocket(final InetAddress host, final int port) throws IOException {
            return getFilteredSocket(mFactory.createSocket(host, port));
        }

        @Override
        public Socket createSocket(final InetAddress address, final int port, final InetAddress localAddress,
            final int localPort) throws IOException {
            return getFilteredSocket(mFactory.createSocket(address, port, localAddress, localPort));
        }

        @Override
        public Socket createSocket(final Socket socket, final String host, final int port, final boolean autoClose)
            throws IOException {
            // Sockets layered over an existing connection go through the same filtering.
            return getFilteredSocket(mFactory.createSocket(socket, host, port, autoClose));
        }

        @Override
        public String[] getDefaultCipherSuites() {
            // The default and supported lists pass through the same filter, so they match what the
            // created sockets actually enable.
            return filterCipherSuites(mFactory.getDefaultCipherSuites());
        }

        @Override
        public String[] getSupportedCipherSuites() {
            return filterCipherSuites(mFactory.getSupportedCipherSuites());
        }
    }
}
