/*
 * Rates how sensitive an app is for casting, using configuration fetched from the server.
 * getBlockAppList and getSensitiveassess POST the room id and device type, and their callbacks
 * store a white list, a sensitive list and an assessment bean in instance fields. queryTopAppLevel
 * reads those fields: white-listed or empty names give 1 and sensitive-listed names give 4. Any
 * other name is scored by summing case-insensitive sensitive-word matches and the protection
 * levels of the permissions its package requests, then the total is graded 1, 2 or 5 against a
 * threshold. Until the callbacks have stored data, the lists are empty and the bean is null, so
 * every query returns 1.
 */
package com.huawei.hwremotedesktop.controller;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Build;
import android.text.TextUtils;

import base.env.AppEnvironment;

import app.device.CommonUtils;
import app.util.DeviceUtils;

import com.huawei.hwremotedesktop.bean.AppListBean;
import com.huawei.hwremotedesktop.bean.AppSensitiveassessBean;
import com.huawei.hwremotedesktop.net.ApiService;
import com.huawei.hwremotedesktop.net.DataInfoResponse;
import com.huawei.hwremotedesktop.net.HttpParams;
import com.huawei.hwremotedesktop.net.OkHttpCallBack;
import com.huawei.hwremotedesktop.net.OkHttpHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * 投屏黑白名单配置
 *
 */
public class BlockAppConfig {
    private static final String TAG = "BlockAppConfig";
    /**
     * Keeps the low four bits of a permission's protection level, which hold the base protection
     * type, and drops the flag bits above them.
     */
    public static final int PROTECTION_MASK = 15;
    /**
     * A total of exactly this value is graded as level 1 by judgeAppLevel.
     */
    private static final int SENSITIVEASSESS_DEFAULT_SCORE = 0;
    // normal
    private static final String PROTECTION_NORMAL_TAG = "protection_normal";
    // dangerous
    private static final String PROTECTION_DANGEROUS_TAG = "protection_dangerous";
    // signature
    private static final String PROTECTION_SIGNATURE_TAG = "protection_signature";
    // signatureOrSystem
    private static final String PROTECTION_SIGNATURE_OR_SYSTEM_TAG = "protection_signature_or_system";
    private static final String QUERY_PARAM_ROOM_ID = "roomId";
    private static final String QUERY_PARAM_EQUIPMENT = "equipment";
    /**
     * Names that always get level 1; setAppList swaps in the list from the server response.
     */
    private List<String> mWhiteList = new ArrayList<>(10);
    /**
     * Names that get level 4 unless they are also white-listed, because the white list is checked
     * first.
     */
    private List<String> mSensitiveList = new ArrayList<>(10);
    /**
     * Stays null until the assessment callback succeeds; while it is null, every unlisted app is
     * level 1.
     */
    private AppSensitiveassessBean mAppSensitiveassessBean;

    private String protectionToString(int level) {
        String levelStr;
        // Masking first lets flagged levels match their base type, e.g. 18 (signature 2 plus flag
        // bit 16) masks to 2 and yields the signature tag; unknown types yield an empty string.
        switch (level & PROTECTION_MASK) {
            case PermissionInfo.PROTECTION_SIGNATURE:
                levelStr = PROTECTION_SIGNATURE_TAG;
                break;
            case PermissionInfo.PROTECTION_SIGNATURE_OR_SYSTEM:
                levelStr = PROTECTION_SIGNATURE_OR_SYSTEM_TAG;
                break;
            case PermissionInfo.PROTECTION_DANGEROUS:
                levelStr = PROTECTION_DANGEROUS_TAG;
                break;
            case PermissionInfo.PROTECTION_NORMAL:
                levelStr = PROTECTION_NORMAL_TAG;
                break;
            default:
                levelStr = "";
                break;
        }
        return levelStr;
    }

    /**
     * 根据配置列表，匹配给定字符串并计算得分
     *
     * @param scoreMaps map list
     * @param data data
     * @return 得分
     */
    private int computeScore(String data, List<HashMap<String, Integer>> scoreMaps) {
        // Both strings are lower-cased with the English locale, so a key matches as a
        // case-insensitive substring. Every matching key in every map adds its value, so a key
        // repeated across maps counts again. E.g. data "com.MyBank.pay" with
        // {"bank":3,"pay":2,"game":4} gives 5.
        int sum = 0;
        for (HashMap<String, Integer> scoreMap : scoreMaps) {
            for (String key : scoreMap.keySet()) {
                if (data.toLowerCase(Locale.ENGLISH).contains(key.toLowerCase(Locale.ENGLISH))) {
                    sum += scoreMap.get(key);
                }
            }
        }
        return sum;
    }

    /**
     * 根据所获取的敏感词和权限分数，来评定app等级
     *
     * @param score     总得分
     * @param threshold 分级阈值
     * @return AppLevel
     */
    private int judgeAppLevel(int score, int threshold) {
        // With threshold 10, a total of 0 gives 1, 7 gives 2 and 10 or more gives 5; a negative
        // total is below the threshold and gives 2.
        if (score == SENSITIVEASSESS_DEFAULT_SCORE) {
            return 1;
        }
        if (score < threshold) {
            return 2;
        }
        return 5;
    }

    /**
     * Sums, over each permission the package requests, the score of that permission's protection
     * tag against the config maps. An unknown package, no requested permissions, or permissions
     * the system cannot resolve all contribute 0.
     */
    private int getPermissionLevelScore(String packageName, List<HashMap<String, Integer>> permissions) {
        PackageManager mPackageManager = null;
        PackageInfo packageInfo = null;
        int permissionLevelScore = SENSITIVEASSESS_DEFAULT_SCORE;
        try {
            mPackageManager = AppEnvironment.windowHelper.getAppContext().getPackageManager();
            packageInfo = mPackageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
        } catch (PackageManager.NameNotFoundException e) {
            DeviceUtils.logRdError(TAG, "get package info error");
        }
        if (mPackageManager == null || packageInfo == null) {
            return permissionLevelScore;
        }
        String[] perms = packageInfo.requestedPermissions;
        if (perms == null || perms.length == 0) {
            return permissionLevelScore;
        }
        for (String perm : perms) {
            PermissionInfo pex = null;
            String protectLevel;
            try {
                pex = mPackageManager.getPermissionInfo(perm, PackageManager.GET_META_DATA);
            } catch (PackageManager.NameNotFoundException e) {
                DeviceUtils.logRdError(TAG, " get permission info error");
            }
            if (pex == null) {
                continue;
            }
            // getProtection exists from API level P and returns the base type; older releases read
            // the raw protectionLevel, which protectionToString masks.
            if (CommonUtils.isSdkAtLeast(Build.VERSION_CODES.P)) {
                protectLevel = protectionToString(pex.getProtection());
            } else {
                protectLevel = protectionToString(pex.protectionLevel);
            }

            if (permissions != null && permissions.size() > 0) {
                // Matching is by substring, so the tag "protection_signature_or_system" also
                // contains a config key "protection_signature" and scores for it. E.g. with
                // {"protection_dangerous":2}, a package requesting two dangerous permissions and
                // one normal permission scores 4.
                permissionLevelScore += computeScore(protectLevel, permissions);
            }
        }

        return permissionLevelScore;
    }

    /**
     * 设置白名单。
     *
     * @param appOptInfoData  appOptInfoData
     */
    private void setAppList(final List<AppListBean> appOptInfoData) {
        // Each element's lists replace the fields, so with several elements only the last one's
        // lists remain; an empty response leaves both lists cleared.
        mWhiteList.clear();
        mSensitiveList.clear();

        for (AppListBean appListBean : appOptInfoData) {
            mSensitiveList = appListBean.getSensitiveList();
            mWhiteList = appListBean.getWhiteList();
        }
    }

    /**
     * 获取sensitiveassess app level
     *
     * @param string 待评分的字符串
     * @return sensitiveassess相对应obj的分数等级
     */
    private int getSensitiveassessAppLevel(String string) {
        // 未获取到评估数据时，按等级1处理
        if (mAppSensitiveassessBean == null) {
            return 1;
        }
        // The same string is both matched against the sensitive words and looked up as a package
        // name for permission scoring. E.g. word score 3 plus permission score 4 with threshold 5
        // gives level 5.
        int totalScore = SENSITIVEASSESS_DEFAULT_SCORE;
        final List<HashMap<String, Integer>> sensitiveWords = mAppSensitiveassessBean.getSensitiveWords();
        if (sensitiveWords != null && sensitiveWords.size() > 0) {
            final int wordScore = computeScore(string, sensitiveWords);
            totalScore += wordScore;
        }
        List<HashMap<String, Integer>> permissions = mAppSensitiveassessBean.getPermissions();
        if (permissions != null && permissions.size() > 0) {
            final int permissionScore = getPermissionLevelScore(string, permissions);
            totalScore += permissionScore;
        }
        return judgeAppLevel(totalScore, mAppSensitiveassessBean.getThreshold());
    }

    /**
     * A failure, or a success without data, only logs and keeps the lists from the previous fetch.
     */
    private OkHttpCallBack getAppListCallback() {
        return new OkHttpCallBack<DataInfoResponse<List<AppListBean>>>() {
            @Override
            public void failure(int errorCode, Exception exception) {
                DeviceUtils.logRdError(TAG, "get trust list failed!");
            }

            @Override
            public void success(final DataInfoResponse<List<AppListBean>> dataInfo) {
                if (dataInfo != null && dataInfo.getData() != null && dataInfo.getData().getResult() != null) {
                    setAppList(dataInfo.getData().getResult());
                } else {
                    DeviceUtils.logRdError(TAG, "get trust info is null!");
                }
            }
        };
    }

    /**
     * 请求黑白名单数据
     *
     * @param roomId 投屏码
     */
    public void getBlockAppList(final String roomId) {
        // The lists change only when the callback reports success, so queries made before then use
        // the previous lists.
        HttpParams params = new HttpParams();
        params.add(QUERY_PARAM_ROOM_ID, roomId);
        params.add(QUERY_PARAM_EQUIPMENT, DeviceUtils.deviceType);
        String appListUrl = ApiService.getInstance().getBlockListUrl();
        OkHttpHelper.getInstance().doPost(TAG, appListUrl, params, getAppListCallback());
    }

    /**
     * 查询top app 等级
     *
     * @param appName top app name
     * @return top app level
     */
    public int queryTopAppLevel(String appName) {
        // app level 1, it's on white list
        if (TextUtils.isEmpty(appName) || mWhiteList.contains(appName)) {
            return 1;
        }

        // app level 4, it's on black list
        if (mSensitiveList.contains(appName)) {
            return 4;
        }

        // app level is calculated by request sensitiveassess data, level 1 2 5
        return getSensitiveassessAppLevel(appName);
    }

    private OkHttpCallBack getSensitiveassessCallBack() {
        return new OkHttpCallBack<DataInfoResponse<AppSensitiveassessBean>>() {
            @Override
            public void failure(int errorCode, Exception exception) {
                DeviceUtils.logRdError(TAG, "get sensitiveassess list failed!");
            }

            @Override
            public void success(final DataInfoResponse<AppSensitiveassessBean> dataInfo) {
                if (dataInfo != null && dataInfo.getData() != null && dataInfo.getData().getResult() != null) {
                    // A success without data resets the bean to null, which drops every unlisted
                    // app back to level 1; a failure keeps the previous bean.
                    mAppSensitiveassessBean = dataInfo.getData().getResult();
                } else {
                    DeviceUtils.logRdError(TAG, "get app sensitiveassess info is null!");
                    mAppSensitiveassessBean = null;
                }
            }
        };
    }

    /**
     * 请求get敏感app相关评估数据。
     * @param roomId 投屏码
     */
    public void getSensitiveassess(final String roomId) {
        // Sends the same room id and device type parameters as getBlockAppList, but to the
        // assessment URL.
        HttpParams params = new HttpParams();
        params.add(QUERY_PARAM_ROOM_ID, roomId);
        params.add(QUERY_PARAM_EQUIPMENT, DeviceUtils.deviceType);
        String sensitiveassessUrl = ApiService.getInstance().getSensitiveassessUrl();
        OkHttpHelper.getInstance().doPost(TAG, sensitiveassessUrl, params, getSensitiveassessCallBack());
    }
}
