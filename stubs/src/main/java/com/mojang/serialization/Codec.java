// Stand-in for DataFixerUpper's Codec: encodes a value into any DynamicOps format and decodes it back.
package com.mojang.serialization;

import java.util.function.Function;

public interface Codec<A> {
    Codec<Boolean> BOOL = primitive(DynamicOps::createBoolean, DynamicOps::getBooleanValue);
    Codec<String> STRING = primitive(DynamicOps::createString, DynamicOps::getStringValue);

    <T> DataResult<T> encodeStart(DynamicOps<T> ops, A value);

    <T> DataResult<A> parse(DynamicOps<T> ops, T input);

    default <B> Codec<B> xmap(Function<? super A, ? extends B> to, Function<? super B, ? extends A> from) {
        Codec<A> self = this;
        return new Codec<>() {
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, B value) {
                return self.encodeStart(ops, from.apply(value));
            }

            public <T> DataResult<B> parse(DynamicOps<T> ops, T input) {
                return self.parse(ops, input).map(to);
            }
        };
    }

    interface Encode<A> {
        <T> T apply(DynamicOps<T> ops, A value);
    }

    interface Decode<A> {
        <T> DataResult<A> apply(DynamicOps<T> ops, T input);
    }

    private static <A> Codec<A> primitive(Encode<A> encode, Decode<A> decode) {
        return new Codec<>() {
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, A value) {
                return DataResult.success(encode.apply(ops, value));
            }

            public <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
                return decode.apply(ops, input);
            }
        };
    }
}
