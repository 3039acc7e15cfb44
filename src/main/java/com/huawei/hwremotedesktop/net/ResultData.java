/*
 * Holds a result payload and a message, with field-wise equality, hashing and a text form.
 */
package com.huawei.hwremotedesktop.net;

import app.text.util.StringHelper;

public class ResultData<T> {

    private T result;

    private String message;

    public T getResult() {
        return result;
    }

    public void setResult(T result) {
        this.result = result;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Subclasses can override this to refuse equality with plain instances, which keeps equals
     * symmetric.
     */
    public boolean canEqual(final Object other) {
        return other instanceof ResultData;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof ResultData)) {
            return false;
        }
        final ResultData<?> other = (ResultData<?>) o;
        if (!other.canEqual(this)) {
            return false;
        }
        final Object thisResult = getResult();
        final Object otherResult = other.getResult();
        // Null-safe comparison: two null results count as equal, and null against non-null counts
        // as different.
        if (thisResult == null ? otherResult != null : !thisResult.equals(otherResult)) {
            return false;
        }
        final Object thisMessage = getMessage();
        final Object otherMessage = other.getMessage();
        if (thisMessage == null ? otherMessage != null : !thisMessage.equals(otherMessage)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 59;
        int result = 1;
        final Object result1 = getResult();
        // With both fields null, the hash is (1 * 59 + 43) * 59 + 43 = 6061. Non-null fields use
        // their own hashCode in the same slots.
        result = result * prime + ((result1 == null) ? 43 : result1.hashCode());
        final Object message = getMessage();
        result = result * prime + ((message == null) ? 43 : message.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // Both fields are appended through their own toString, and a null field appears as "null".
        return StringHelper.newBuilderWith("ResultData(result=").append(getResult())
            .append(", message=").append(getMessage()).append(")").toString();
    }
}
