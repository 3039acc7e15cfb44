/*
 * Collects key-value request parameters and writes them into an OkHttp header or form builder. On
 * the first write it appends a timestamp and then an HMAC-SHA256 signature. The signature is
 * computed over the key-sorted name=value string of the non-empty values, using a work key derived
 * from packaged resource files. After that first write the signature is fixed, so parameters added
 * later are sent but are not covered by it.
 */
package com.huawei.hwremotedesktop.net;

import android.text.TextUtils;

import app.security.KeyDerivation;
import app.util.DeviceUtils;

import com.huawei.hwremotedesktop.R;

import okhttp3.FormBody;
import okhttp3.Headers;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class HttpParams {
    private static final String AND = "&";

    private static final String SIGNATURE = "signature";

    private static final String TIMESTAMP = "timestamp";

    private static final char EQUAL = '=';

    private static final int STRING_BUFFER_SIZE = 16;

    /**
     * Parameters stay in insertion order until getPayload sorts this list in place by key. That
     * sort also sets the order in which they are later written to the builders.
     */
    private List<HttpParam> mHttpParams = new ArrayList<>(10);

    /**
     * Makes addSignature run once per instance, so the timestamp and signature are appended only
     * once even if both addToBuilder overloads are called.
     */
    private boolean mIsSignatureAdded = false;


    /**
     * 添加Http请求的普通参数，参数都是Key-Value格式的。
     *
     * @param key   参数的键
     * @param value 参数的值
     */
    public void add(String key, String value) {
        mHttpParams.add(new HttpParam(key, value));
    }

    /**
     * post multipart
     */
    public void addToBuilder(Headers.Builder readOnlyBodyBuilder) {
        // The timestamp and signature are appended to the list before the loop, so they are
        // written along with the caller's parameters.
        addSignature();
        for (HttpParam param : mHttpParams) {
            readOnlyBodyBuilder.add(param.mKey, param.mValue);
        }
    }

    /**
     * post url default
     *
     */
    public void addToBuilder(FormBody.Builder formEncodingBuilder) {
        addSignature();
        for (HttpParam param : mHttpParams) {
            // The builder encodes each key and value by the form encoding rules.
            formEncodingBuilder.add(param.mKey, param.mValue);
        }
    }

    private void addSignature() {
        if (mIsSignatureAdded) {
            return;
        }
        addTimestamp();
        String payload = getPayload();
        String hmacSha = "";
        if (TextUtils.isEmpty(payload)) {
            DeviceUtils.logRdError("SecureUtil", "hmacSha fail, data is null.");
        } else {
            // 由密钥材料导出根密钥，再得到用于签名的工作密钥
            String firstPart = new String(DeviceUtils.readAssets("map"), StandardCharsets.UTF_8);
            String secondPart = new String(DeviceUtils.readRaw(R.raw.list), StandardCharsets.UTF_8);
            String thirdPart = new String(DeviceUtils.readAssets("bigdata"), StandardCharsets.UTF_8);
            String fourthPart = new String(DeviceUtils.readRaw(R.raw.tt), StandardCharsets.UTF_8);
            String fifthPart = new String(DeviceUtils.readAssets("config"), StandardCharsets.UTF_8);
            // The salt text is hex-decoded into bytes. The other parts are passed on as UTF-8
            // strings.
            byte[] salt = DeviceUtils.hexToBytes(
                new String(DeviceUtils.readRaw(R.raw.color), StandardCharsets.UTF_8));
            DeviceUtils.logRdInfo("RootKeyUtil", "initRootKey: sha256");
            byte[] rootKey = KeyDerivation.deriveRootKey(thirdPart, fourthPart, fifthPart, salt, true);
            // The two decryptAes calls nest. The inner call takes secondPart and the hex form of
            // the root key, its output goes with firstPart to the outer call, and that hex result
            // is decoded into the work key bytes.
            byte[] workKey = DeviceUtils.hexToBytes(DeviceUtils.decryptAes(firstPart,
                DeviceUtils.decryptAes(secondPart, DeviceUtils.bytesToHex(rootKey))));
            // An empty work key skips the HMAC entirely, leaving hmacSha as the empty string.
            if (workKey.length != 0) {
                // Starting empty means a GeneralSecurityException leaves length 0, so the length
                // check below skips hex conversion and the signature stays empty.
                byte[] digest = new byte[0];
                try {
                    byte[] data = payload.getBytes(StandardCharsets.UTF_8);
                    SecretKeySpec keySpec = new SecretKeySpec(workKey, "HmacSHA256");
                    Mac mac = Mac.getInstance(keySpec.getAlgorithm());
                    mac.init(keySpec);
                    digest = mac.doFinal(data);
                } catch (GeneralSecurityException e) {
                    DeviceUtils.logRdError("SecureUtil", "doHmacSha fail");
                }
                if (digest != null && digest.length != 0) {
                    // 转为大写十六进制字符串
                    StringBuilder builder = new StringBuilder(STRING_BUFFER_SIZE);
                    for (byte digestByte : digest) {
                        // The & 0xff mask stops sign extension. Byte -1 gives "ff", and byte 10
                        // gives "a", which is padded to "0a" and becomes "0A". A 32-byte digest
                        // yields 64 characters, and the builder grows past its initial capacity of
                        // 16.
                        String hex = Integer.toHexString(digestByte & 0xff);
                        if (hex.length() == 1) {
                            hex = "0" + hex;
                        }
                        builder.append(hex.toUpperCase(Locale.ENGLISH));
                    }
                    hmacSha = builder.toString();
                }
            } else {
                DeviceUtils.logRdError("SecureUtil", "hmacSha fail, workKey is null.");
            }
        }
        // Added even when empty, so every request carries a signature key. It is appended after
        // the payload was built, so the signature value is not part of what it signs.
        mHttpParams.add(new HttpParam(SIGNATURE, hmacSha));
        mIsSignatureAdded = true;
    }

    /**
     * 添加时间戳
     */
    private void addTimestamp() {
        // Appended before getPayload runs, so the millisecond timestamp is inside the signed
        // string.
        HttpParam httpParam = new HttpParam(TIMESTAMP, String.valueOf(System.currentTimeMillis()));
        mHttpParams.add(httpParam);
    }

    /**
     * 根据规则获取消息体
     * 规则：
     * 1、请求参数按照 name=value 组装（多个请求参数通过 & 连接）。
     *
     * @return 消息体
     */
    private String getPayload() {
        // List.sort is stable, so duplicate keys keep their insertion order. A null key throws
        // NullPointerException. Example: b=2, a=1 and timestamp=5 give "a=1&b=2&timestamp=5".
        mHttpParams.sort(Comparator.comparing((HttpParam param) -> param.mKey));
        StringBuilder stringBuilder = new StringBuilder(STRING_BUFFER_SIZE);
        for (HttpParam httpParam : mHttpParams) {
            // Parameters with null or empty values are left out of the signed string but are still
            // written to the builders. For example, a="" and b=2 sign as "b=2".
            if (httpParam == null || TextUtils.isEmpty(httpParam.mValue)) {
                continue;
            }
            stringBuilder.append(httpParam.mKey).append(EQUAL).append(httpParam.mValue).append(AND);
        }

        // Drops the trailing separator, so "a=1&b=2&" becomes "a=1&b=2". When nothing was
        // appended, the empty string is returned.
        if (stringBuilder.length() > 0) {
            stringBuilder.deleteCharAt(stringBuilder.length() - 1);
            return stringBuilder.toString();
        }

        return stringBuilder.toString();
    }

    /**
     * The fields are private, but the enclosing class reads them directly when building the
     * payload and filling the builders.
     */
    public static class HttpParam {
        private String mKey;

        private String mValue;

        public HttpParam(String key, String value) {
            this.mKey = key;
            this.mValue = value;
        }
    }
}
