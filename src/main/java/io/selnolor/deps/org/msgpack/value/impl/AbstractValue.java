/*
 * Base for concrete msgpack values; isRef always answers false here.
 */
package io.selnolor.deps.org.msgpack.value.impl;

import io.selnolor.deps.org.msgpack.value.Value;

public abstract class AbstractValue extends AbstractValueRef implements Value {
    @Override
    public boolean isRef() {
        return false;
    }
}
