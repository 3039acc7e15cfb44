package com.huawei.hwremotedesktop.net;

/**
 * Response envelope base: the code of the reply (the HTTP status for a reply that is not 200).
 */
public class BaseResponse {
    private int code;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public boolean canEqual(final Object other) {
        return other instanceof BaseResponse;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof BaseResponse)) {
            return false;
        }
        final BaseResponse other = (BaseResponse) o;
        return other.canEqual(this) && getCode() == other.getCode();
    }

    @Override
    public int hashCode() {
        return 59 + getCode();
    }
}
