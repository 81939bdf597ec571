package net.minecraft;

import java.util.function.BiConsumer;
import java.util.function.Function;

/** Stand-in for Minecraft's stream codec: writes a value to a buffer and reads it back. */
public record class_9139<B, V>(BiConsumer<B, V> encode, Function<B, V> decode) {

    /** A codec from an encoder that takes the value first, and a decoder. */
    public static <B, V> class_9139<B, V> method_56438(BiConsumer<V, B> encoder, Function<B, V> decoder) {
        return new class_9139<>((buf, value) -> encoder.accept(value, buf), decoder);
    }

    /** A codec for a value of five fields, each with its codec and getter, built by a constructor. */
    public static <B, C, T1, T2, T3, T4, T5> class_9139<B, C> method_56906(
            class_9139<? super B, T1> c1, Function<C, T1> g1, class_9139<? super B, T2> c2, Function<C, T2> g2,
            class_9139<? super B, T3> c3, Function<C, T3> g3, class_9139<? super B, T4> c4, Function<C, T4> g4,
            class_9139<? super B, T5> c5, Function<C, T5> g5, Function5<T1, T2, T3, T4, T5, C> constructor) {
        return new class_9139<>((buf, v) -> {
            c1.encode.accept(buf, g1.apply(v));
            c2.encode.accept(buf, g2.apply(v));
            c3.encode.accept(buf, g3.apply(v));
            c4.encode.accept(buf, g4.apply(v));
            c5.encode.accept(buf, g5.apply(v));
        }, buf -> constructor.apply(c1.decode.apply(buf), c2.decode.apply(buf), c3.decode.apply(buf),
                c4.decode.apply(buf), c5.decode.apply(buf)));
    }

    /** A function of five arguments. */
    public interface Function5<T1, T2, T3, T4, T5, R> { R apply(T1 a, T2 b, T3 c, T4 d, T5 e); }
}
