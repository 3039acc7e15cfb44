/*
 * Stores each string it receives in the static ConnectModelImpl.lastRoomId, so the latest value
 * overwrites any earlier one.
 */
package app.listener;

import app.connect.callback.ConnectModelImpl;

import java.util.function.Consumer;

/**
 * 设置数据。
 */
public final class ValueSetter implements Consumer<String> {
    public static final ValueSetter INSTANCE = new ValueSetter();

    private ValueSetter() {
    }

    @Override
    public void accept(String value) {
        ConnectModelImpl.lastRoomId = value;
    }
}
