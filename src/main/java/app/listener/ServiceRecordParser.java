/*
 * Parses a string as JSON into a ServiceRecordBean and returns the Optional that
 * CommonUtils.parseJsonAs produces. It keeps no state, so one INSTANCE is shared.
 */
package app.listener;

import com.huawei.hwremotedesktop.bean.ServiceRecordBean;

import app.device.CommonUtils;

import java.util.Optional;
import java.util.function.Function;

/**
 * 将字符串解析为ServiceRecordBean。
 */
public final class ServiceRecordParser implements Function<String, Optional<ServiceRecordBean>> {
    public static final ServiceRecordParser INSTANCE = new ServiceRecordParser();

    private ServiceRecordParser() {
    }

    @Override
    public Optional<ServiceRecordBean> apply(String s) {
        return CommonUtils.parseJsonAs(s, ServiceRecordBean.class);
    }
}
