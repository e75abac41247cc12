/*
 * Wraps a byte array as an immutable MessagePack binary value. The inherited data array is written
 * as a binary header carrying its length, followed by the raw bytes. Equality and hashing both
 * depend only on those bytes.
 */
package com.brilefen.thirdparty.org.msgpack.value.impl;

import com.brilefen.thirdparty.org.msgpack.core.MessagePacker;
import com.brilefen.thirdparty.org.msgpack.value.ImmutableBinaryValue;
import com.brilefen.thirdparty.org.msgpack.value.Value;
import com.brilefen.thirdparty.org.msgpack.value.ValueType;

import java.io.IOException;
import java.util.Arrays;

/**
 * binary 值的实现类。
 */
public class ImmutableBinaryValueImpl
        extends AbstractImmutableRawValue
        implements ImmutableBinaryValue {
    public ImmutableBinaryValueImpl(byte[] array) {
        super(array);
    }

    @Override
    public ValueType getValueType() {
        return ValueType.BINARY;
    }

    @Override
    public void writeTo(MessagePacker pk) throws IOException {
        // The header must carry the exact payload length so a reader knows how many following
        // bytes belong to this value; a 3-byte array announces 3, then those 3 bytes follow.
        pk.packBinaryHeader(data.length);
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
        // A string value holding the same bytes is never equal, because this type check rejects it
        // first.
        if (!v.isBinaryValue()) {
            return false;
        }
        if (v instanceof ImmutableBinaryValueImpl) {
            ImmutableBinaryValueImpl bv = (ImmutableBinaryValueImpl) v;
            return Arrays.equals(data, bv.data);
        } else {
            // Other binary implementations expose their bytes through the binary view, so equality
            // holds across classes.
            return Arrays.equals(data, v.asBinaryValue().asByteArray());
        }
    }

    @Override
    public int hashCode() {
        // Hashing the same bytes that equals compares gives equal values equal hashes.
        return Arrays.hashCode(data);
    }

    @Override
    public ImmutableBinaryValue asBinaryValue() {
        return this;
    }

    @Override
    public ImmutableBinaryValue immutableValue() {
        return this;
    }
}
