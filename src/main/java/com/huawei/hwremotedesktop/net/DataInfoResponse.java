/*
 * Adds a ResultData payload to the BaseResponse fields, with equality and hashing that combine the
 * parent's result with the data's.
 */
package com.huawei.hwremotedesktop.net;

import app.text.util.StringHelper;

public class DataInfoResponse<T> extends BaseResponse {

    private ResultData<T> data;

    public ResultData<T> getData() {
        return data;
    }

    public void setData(ResultData<T> data) {
        this.data = data;
    }

    @Override
    public boolean canEqual(final Object other) {
        // Subclasses can override this to refuse equality with plain instances, which keeps equals
        // symmetric across the hierarchy.
        return other instanceof DataInfoResponse;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof DataInfoResponse)) {
            return false;
        }
        final DataInfoResponse<?> other = (DataInfoResponse<?>) o;
        // Asks the other object's canEqual, so a subclass that narrows canEqual is never equal to
        // this type in either direction.
        if (!other.canEqual(this)) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }
        final Object thisData = getData();
        final Object otherData = other.getData();
        if (thisData == null ? otherData != null : !thisData.equals(otherData)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 59;
        int result = super.hashCode();
        final Object data = getData();
        // For example, a parent hash h with null data gives h * 59 + 43.
        result = result * prime + ((data == null) ? 43 : data.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return StringHelper.newBuilderWith("DataInfoResponse(data=")
            .append(getData()).append(")").toString();
    }
}
