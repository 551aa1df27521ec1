// Stand-in for DataFixerUpper (not served here): only the members this mod calls.
package com.mojang.serialization;

import java.util.List;
import java.util.Map;

/** A data format (JSON here) seen through a few create/read operations; map keys are strings. */
public interface DynamicOps<T> {
    T empty();

    T createNumeric(Number value);

    default T createInt(int value) {
        return createNumeric(value);
    }

    default T createFloat(float value) {
        return createNumeric(value);
    }

    default T createDouble(double value) {
        return createNumeric(value);
    }

    T createBoolean(boolean value);

    T createString(String value);

    T createList(List<T> values);

    /** Entries keep their order. */
    T createMap(Map<String, T> entries);

    DataResult<Number> getNumberValue(T input);

    DataResult<Boolean> getBooleanValue(T input);

    DataResult<String> getStringValue(T input);

    DataResult<List<T>> getList(T input);

    /** Entries in order; absent (empty) values are left out. */
    DataResult<Map<String, T>> getMap(T input);
}
