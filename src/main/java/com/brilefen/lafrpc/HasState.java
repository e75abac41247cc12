/*
 * Contract for objects whose state is captured as a map of plain values and later rebuilt from
 * such a map, plus default helpers that read typed fields back out of that map. Each helper comes
 * in a pair: the (state, fieldName) form rejects an absent key, then delegates to the single-value
 * form, which rejects null and wrong types. Every failure throws RpcSerializationException; none
 * returns a default value. The numeric helpers accept any Number because MsgpackSerialization
 * unpacks every integer as Long and every float as Double, so an int that was saved as Integer
 * still reads back.
 */
package com.brilefen.lafrpc;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * handler需要能够保存返回自身的状态原始类型的快照。handler可以调用HasState提供的方法来协助保存和还原，例如toInt, toLong等。
 */
public interface HasState {

    /**
     * 保存自身对象的状态。返回一个Map。value必须是Map，List，包装类，字符串，日期，字节数组，以及null。
     */
	Map<String, Object> saveState();

	/**
	 * 用saveState得到的快照状态来还原该对象。对象的状态来自于saveState方法。
	 */
	boolean setState(Map<String, Object> state);

	String getLafrpcKey();

	/**
	 * Narrowing uses Number.intValue. A Long of 3000000000 becomes -1294967296, and a Double of
	 * 2.9 becomes 2, without any error.
	 */
	default int toInt(Object o) throws RpcSerializationException {
		if (o == null) {
			throw new RpcSerializationException("null object can not convert to int.");
		}
		if (!(o instanceof Number)) {
			throw new RpcSerializationException(o.toString() + " is not number, can not convert to int.");
		}
		return ((Number) o).intValue();
	}

	/**
	 * containsKey separates a missing field from a field mapped to null. A missing field gets the
	 * "not a valid field" message, and a null value gets the single-value "null object" message. A
	 * null state map fails with NullPointerException.
	 */
	default int toInt(Map<String, Object> state, String fieldName) throws RpcSerializationException {
		if (!state.containsKey(fieldName)) {
			throw new RpcSerializationException(fieldName + " is not a valid field in state.");
		}
		return toInt(state.get(fieldName));
	}

	/**
	 * Accepts any Number. A Double is truncated toward zero, so 2.9 becomes 2 and -2.9 becomes -2.
	 */
	default long toLong(Object o) throws RpcSerializationException {
		if (o == null) {
			throw new RpcSerializationException("null object can not convert to long.");
		}
		if (!(o instanceof Number)) {
			throw new RpcSerializationException(o.toString() + " is not number, can not convert to long.");
		}
		return ((Number) o).longValue();
	}

	default long toLong(Map<String, Object> state, String fieldName) throws RpcSerializationException {
		if (!state.containsKey(fieldName)) {
			throw new RpcSerializationException(fieldName + " is not a valid field in state.");
		}
		return toLong(state.get(fieldName));
	}

	/**
	 * Floats written as Float come back from msgpack as Double, and Integer or Long values widen
	 * here as well.
	 */
	default double toDouble(Object o) throws RpcSerializationException {
		if (o == null) {
			throw new RpcSerializationException("null object can not convert to double.");
		}
		if (!(o instanceof Number)) {
			throw new RpcSerializationException(o.toString() + " is not number, can not convert to double.");
		}
		return ((Number) o).doubleValue();
	}

	default double toDouble(Map<String, Object> state, String fieldName) throws RpcSerializationException {
		if (!state.containsKey(fieldName)) {
			throw new RpcSerializationException(fieldName + " is not a valid field in state.");
		}
		return toDouble(state.get(fieldName));
	}

	/**
	 * Narrowing from a Double can lose precision. For example, 0.1 as a double becomes the nearest
	 * float, which is not exactly 0.1.
	 */
	default float toFloat(Object o) throws RpcSerializationException {
		if (o == null) {
			throw new RpcSerializationException("null object can not convert to float.");
		}
		if (!(o instanceof Number)) {
			throw new RpcSerializationException(o.toString() + " is not a number. can not convert to float.");
		}
		return ((Number) o).floatValue();
	}

	default float toFloat(Map<String, Object> state, String fieldName) throws RpcSerializationException {
		if (!state.containsKey(fieldName)) {
			throw new RpcSerializationException(fieldName + " is not a valid field in state.");
		}
		return toFloat(state.get(fieldName));
	}

	/**
	 * Performs no conversion: a Number or Boolean is rejected even though it has a string form.
	 */
	default String toString(Object o) throws RpcSerializationException {
		if (o == null) {
			throw new RpcSerializationException("null object can not convert to string.");
		}
		if (!(o instanceof String)) {
			throw new RpcSerializationException(o.toString() + " is not a string.");
		}
		return (String) o;
	}

	default String toString(Map<String, Object> state, String fieldName) throws RpcSerializationException {
		if (!state.containsKey(fieldName)) {
			throw new RpcSerializationException(fieldName + " is not a valid field in state.");
		}
		return toString(state.get(fieldName));
	}

	/**
	 * Only an existing Date instance passes. A Long timestamp, for example, is rejected rather
	 * than converted.
	 */
	default Date toDate(Object o) throws RpcSerializationException {
		if (o == null) {
			throw new RpcSerializationException("null object can not convert to date.");
		}
		if (!(o instanceof Date)) {
			throw new RpcSerializationException(o.toString() + " is not a date.");
		}
		return (Date) o;
	}

	default Date toDate(Map<String, Object> state, String fieldName) throws RpcSerializationException {
		if (!state.containsKey(fieldName)) {
			throw new RpcSerializationException(fieldName + " is not a valid field in state.");
		}
		return toDate(state.get(fieldName));
	}

	/**
	 * The cast returns the same array object held in the map, so writing to it also changes the
	 * stored state.
	 */
	default byte[] toBytes(Object o) throws RpcSerializationException {
		if (o == null) {
			throw new RpcSerializationException("null object can not convert to byte array.");
		}
		if (!(o instanceof byte[])) {
			throw new RpcSerializationException(o.toString() + " is not a byte array.");
		}
		return (byte[]) o;
	}

	default byte[] toBytes(Map<String, Object> state, String fieldName) throws RpcSerializationException {
		if (!state.containsKey(fieldName)) {
			throw new RpcSerializationException(fieldName + " is not a valid field in state.");
		}
		return toBytes(state.get(fieldName));
	}

	/**
	 * The cast unboxes the Boolean. Numbers such as 0 or 1 are rejected rather than read as false
	 * or true.
	 */
	default boolean toBoolean(Object o) throws RpcSerializationException {
		if (o == null) {
			throw new RpcSerializationException("null object can not convert to boolean.");
		}
		if (!(o instanceof Boolean)) {
			throw new RpcSerializationException(o.toString() + " is not boolean.");
		}
		return (boolean) o;
	}

	default boolean toBoolean(Map<String, Object> state, String fieldName) throws RpcSerializationException {
		if (!state.containsKey(fieldName)) {
			throw new RpcSerializationException(fieldName + " is not a valid field in state.");
		}
		return toBoolean(state.get(fieldName));
	}

	/**
	 * Only the outer type is checked. Elements are not inspected, so a wrong element type shows up
	 * later as a ClassCastException where it is used.
	 */
	@SuppressWarnings("unchecked")
	default List<Object> toList(Object o) throws RpcSerializationException {
		if (o == null) {
			throw new RpcSerializationException("null object can not convert to list.");
		}
		if (!(o instanceof List)) {
			throw new RpcSerializationException(o.toString() + " is not a list.");
		}
		return (List<Object>) o;
	}

	default List<Object> toList(Map<String, Object> state, String fieldName) throws RpcSerializationException {
		if (!state.containsKey(fieldName)) {
			throw new RpcSerializationException(fieldName + " is not a valid field in state.");
		}
		return toList(state.get(fieldName));
	}

	/**
	 * Only the outer type is checked. Keys are not verified to be Strings, and values are not
	 * inspected.
	 */
	@SuppressWarnings("unchecked")
	default Map<String, Object> toMap(Object o) throws RpcSerializationException {
		if (o == null) {
			throw new RpcSerializationException("null object can not convert to map.");
		}
		if (!(o instanceof Map)) {
			throw new RpcSerializationException(o.toString() + " is not a map.");
		}
		return (Map<String, Object>) o;
	}

	default Map<String, Object> toMap(Map<String, Object> state, String fieldName) throws RpcSerializationException {
		if (!state.containsKey(fieldName)) {
			throw new RpcSerializationException(fieldName + " is not a valid field in state.");
		}
		return toMap(state.get(fieldName));
	}


}
