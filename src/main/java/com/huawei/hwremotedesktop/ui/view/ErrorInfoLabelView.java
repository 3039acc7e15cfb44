/*
 * A label for error messages that can also show a set-network area below the text. setErrorInfo
 * writes the message and shows the network area only for SET_NETWORK, hiding it for the other two
 * types. It then records the type so getErrorType can report which kind is showing. The
 * constructor inflates the layout into this view and starts with SET_NETWORK.
 */
package com.huawei.hwremotedesktop.ui.view;

import a.b.a.z;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.huawei.hwremotedesktop.R;

/**
 * 展示错误信息的容器
 */
public class ErrorInfoLabelView extends RelativeLayout {

    /**
     * 错误展示的分类，目前包括：再次连接、设置网络、展示文字
     */
    public enum ErrorType {
        SET_NETWORK,
        CONNECT_AGAIN,
        SHOW_TEXT
    }

    public TextView tipsText;

    public LinearLayout setNetworkLayout;

    public ErrorType errorType;

    public ErrorInfoLabelView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        // Passing this view as the root attaches the inflated layout directly, so the findViewById
        // calls below find its children.
        LayoutInflater.from(context).inflate(R.layout.network_error, this);
        tipsText = findViewById(R.id.network_tv_tips);
        setNetworkLayout = findViewById(R.id.set_network_layout);
        errorType = ErrorType.SET_NETWORK;
    }

    /**
     * 设置错误信息
     *
     * @param errorInfo 错误信息文本
     * @param errorType 错误展示类型
     */
    public void setErrorInfo(String errorInfo, ErrorType errorType) {
        tipsText.setText(errorInfo);
        if (errorType == ErrorType.SET_NETWORK) {
            setNetworkLayout.setVisibility(View.VISIBLE);
        } else if (errorType == ErrorType.CONNECT_AGAIN || errorType == ErrorType.SHOW_TEXT) {
            setNetworkLayout.setVisibility(View.GONE);
        } else {
            // Reached only for a type outside the three constants, such as null. The visibility is
            // left unchanged, but the type is still stored below.
            z.i("ErrorInfoLabelView", "out of ErrorType enum");
        }
        this.errorType = errorType;
    }

    public ErrorType getErrorType() {
        return errorType;
    }
}
