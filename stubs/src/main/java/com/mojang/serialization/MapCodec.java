// Stand-in for DataFixerUpper's MapCodec: a codec for the fields of a map; here only the field-less unit form.
package com.mojang.serialization;

import java.util.Map;
import java.util.function.Supplier;

public abstract class MapCodec<A> {

    public abstract Codec<A> codec();

    public static <A> MapCodec<A> unit(A value) {
        return unit(() -> value);
    }

    public static <A> MapCodec<A> unit(Supplier<A> value) {
        return new MapCodec<>() {
            @Override
            public Codec<A> codec() {
                return new Codec<>() {
                    public <T> DataResult<T> encodeStart(DynamicOps<T> ops, A a) {
                        return DataResult.success(ops.createMap(Map.of()));
                    }

                    public <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
                        return DataResult.success(value.get());
                    }
                };
            }
        };
    }
}
