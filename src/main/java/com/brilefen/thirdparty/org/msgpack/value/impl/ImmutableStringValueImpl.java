/*
 * Wraps bytes or a Java string as an immutable MessagePack string value. It is serialised as a raw
 * string header carrying the byte length, followed by the stored bytes. Equality and hashing use
 * only those bytes, so two values match when their bytes match, with no comparison of decoded
 * text.
 */
package com.brilefen.thirdparty.org.msgpack.value.impl;

import com.brilefen.thirdparty.org.msgpack.core.MessagePacker;
import com.brilefen.thirdparty.org.msgpack.value.ImmutableStringValue;
import com.brilefen.thirdparty.org.msgpack.value.Value;
import com.brilefen.thirdparty.org.msgpack.value.ValueType;

import java.io.IOException;
import java.util.Arrays;

/**
 * string 值的实现类。
 *
 */
public class ImmutableStringValueImpl
        extends AbstractImmutableRawValue
        implements ImmutableStringValue {
    public ImmutableStringValueImpl(byte[] array) {
        super(array);
    }

    public ImmutableStringValueImpl(String s) {
        super(s);
    }

    @Override
    public ValueType getValueType() {
        return ValueType.STRING;
    }

    @Override
    public void writeTo(MessagePacker pk) throws IOException {
        // The length counts bytes of the stored array, not characters, so multi-byte text gives a
        // larger header length than its character count.
        pk.packRawStringHeader(data.length);
        pk.writePayload(data);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Value)) {
            return false;
        }
        Value v = (Value) o;
        // A binary value holding the same bytes is never equal to this string value, since this
        // type check rejects it before any bytes are compared.
        if (!v.isStringValue()) {
            return false;
        }
        if (v instanceof ImmutableStringValueImpl) {
            ImmutableStringValueImpl bv = (ImmutableStringValueImpl) v;
            return Arrays.equals(data, bv.data);
        } else {
            // Other string implementations are compared through the bytes of their string view, so
            // equality holds across classes.
            return Arrays.equals(data, v.asStringValue().asByteArray());
        }
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(data);
    }

    @Override
    public ImmutableStringValue asStringValue() {
        return this;
    }

    @Override
    public ImmutableStringValue immutableValue() {
        return this;
    }
}
