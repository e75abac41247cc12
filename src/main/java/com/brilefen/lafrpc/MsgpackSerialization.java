/*
 * Converts values to and from msgpack bytes for the RPC layer. pack first passes the value through
 * the inherited saveState and then writes it recursively with packVariant. unpack reads with
 * unpackVariant and then passes the result to the inherited restoreState. Only null, Integer,
 * Long, Float, Double, String, byte[], Boolean, Date, Map and List can be written. The round trip
 * keeps values but not exact types: Integer comes back as Long, Float as Double, any Map as a
 * key-sorted TreeMap and any List as an ArrayList. Every failure reaches the caller as
 * RpcSerializationException.
 */
package com.brilefen.lafrpc;

import com.brilefen.thirdparty.org.msgpack.core.MessageBufferPacker;
import com.brilefen.thirdparty.org.msgpack.core.MessagePack;
import com.brilefen.thirdparty.org.msgpack.core.MessagePacker;
import com.brilefen.thirdparty.org.msgpack.core.MessageUnpacker;
import com.brilefen.thirdparty.org.msgpack.value.ValueType;
import com.brilefen.utils.IoUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class MsgpackSerialization extends Serialization {
    @Override
    public Object unpack(byte[] binaryState) throws RpcSerializationException {
        MessageUnpacker unpacker = MessagePack.newDefaultUnpacker(binaryState);
        try {
            // restoreState runs only after the whole tree is decoded, so it always receives plain
            // maps, lists and values.
            return restoreState(unpackVariant(unpacker));
        } catch (IOException e) {
            e.printStackTrace();
            throw new RpcSerializationException();
        } catch (ClassCastException e) {
            e.printStackTrace();
            throw new RpcSerializationException();
        } catch (StackOverflowError e) {
            throw new RpcSerializationException("msgpack data is nested too deeply.");
        }

    }

    @Override
    public byte[] pack(Object state) throws RpcSerializationException {
        // packVariant sees only the value that the inherited saveState returns, not the caller's
        // object.
        state = saveState(state);
        MessageBufferPacker packer = MessagePack.newDefaultBufferPacker();
        try {
            packVariant(packer, state);
        } catch (IOException e) {
            e.printStackTrace();
            throw new RpcSerializationException();
        }
        // The buffer holds the complete encoding only after packVariant has returned.
        return packer.toByteArray();
    }

    @SuppressWarnings("unchecked")
    private void packVariant(MessagePacker packer, Object obj) throws IOException, RpcSerializationException {
        if (obj == null) {
            packer.packNil();
        } else if (obj instanceof Integer) {
            // Integers are written through packLong, so a reader cannot tell Integer from Long,
            // and unpackVariant returns both as Long.
            packer.packLong((int) obj);
        } else if (obj instanceof Long) {
            packer.packLong((long) obj);
        } else if (obj instanceof String) {
            packer.packString((String) obj);
        } else if (obj instanceof byte[]) {
            byte[] raw = (byte[]) obj;
            packer.packBinaryHeader(raw.length);
            packer.writePayload(raw);
        } else if (obj instanceof Float) {
            // Float is widened and written as a double, so it decodes as a Double.
            packer.packDouble((float) obj);
        } else if (obj instanceof Double) {
            packer.packDouble((double) obj);
        } else if (obj instanceof Boolean) {
            packer.packBoolean((boolean) obj);
        } else if (obj instanceof Date) {
            // Date encoding is delegated to IoUtils. On the read side, every extension value is
            // handed to IoUtils.unpackDate.
            IoUtils.packDate(packer, (Date) obj);
        } else if (obj instanceof Map) {
            try {
                Map<String, Object> map = (Map<String, Object>) obj;
                // The header carries the entry count, then keys and values alternate in the map's
                // iteration order. A reader expects exactly size pairs.
                packer.packMapHeader(map.size());
                for (Map.Entry<String, Object> item : map.entrySet()) {
                    packVariant(packer, item.getKey());
                    packVariant(packer, item.getValue());
                }
            } catch (ClassCastException e) {
                throw new RpcSerializationException("map<string, object> required.");
            }
        } else if (obj instanceof List) {
            try {
                List<Object> items = (List<Object>) obj;
                // The header carries the element count, then each element is written recursively,
                // so nested lists and maps nest in the output.
                packer.packArrayHeader(items.size());
                for (Object item : items) {
                    packVariant(packer, item);
                }
            } catch (ClassCastException e) {
                throw new RpcSerializationException("list<object> required.");
            }
        } else {
            // obj is non-null here, because null was handled first, so getClass is always
            // available for the message.
            throw new RpcSerializationException(obj.getClass().getName() + "is not supported.");
        }
    }

    private Object unpackVariant(MessageUnpacker unpacker) throws IOException, RpcSerializationException {
        // The format is peeked without being consumed, so the matching unpack call below can still
        // read the whole value.
        ValueType vt = unpacker.getNextFormat().getValueType();
        if (vt == ValueType.NIL) {
            unpacker.unpackNil();
            return null;
        }
        if (vt == ValueType.BINARY) {
            int size = unpacker.unpackBinaryHeader();
            return unpacker.readPayload(size);
        }
        if (vt == ValueType.BOOLEAN) {
            return unpacker.unpackBoolean();
        }
        if (vt == ValueType.STRING) {
            return unpacker.unpackString();
        }
        if (vt == ValueType.FLOAT) {
            // Both 32-bit and 64-bit msgpack floats are read as double and boxed as Double.
            return unpacker.unpackDouble();
        }
        if (vt == ValueType.INTEGER) {
            // Every integer width is read as long, so a field packed from an Integer arrives as a
            // Long.
            return unpacker.unpackLong();
        }
        if (vt == ValueType.ARRAY) {
            int size = unpacker.unpackArrayHeader();
            // The list is filled in wire order, one recursive read per element, using the count
            // from the header.
            ArrayList<Object> ret = new ArrayList<>();
            for (int i = 0; i < size; i ++) {
                ret.add(unpackVariant(unpacker));
            }
            return ret;
        }
        if (vt == ValueType.MAP) {
            int size = unpacker.unpackMapHeader();
            // Keys are read with unpackString, so only string keys are expected. The TreeMap sorts
            // keys, so {"b":1,"a":2} iterates as a then b. A repeated key keeps its last value
            // because put overwrites.
            Map<String, Object> ret = new TreeMap<>();
            for (int i = 0; i < size; i ++) {
                String key = unpacker.unpackString();
                Object value = unpackVariant(unpacker);
                ret.put(key, value);
            }
            return ret;
        }
        // extension values carry dates
        if (vt == ValueType.EXTENSION) {
            return IoUtils.unpackDate(unpacker);
        }
        throw new RpcSerializationException();
    }

}
