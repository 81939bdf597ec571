package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/** Stand-in for Fabric API's payload registry: the codec of each payload id, one registry a direction. */
public final class PayloadTypeRegistry {
    private static final PayloadTypeRegistry S2C = new PayloadTypeRegistry();
    private static final PayloadTypeRegistry C2S = new PayloadTypeRegistry();

    private final Map<class_2960, class_9139<? super class_9129, ?>> codecs = new ConcurrentHashMap<>();

    public static PayloadTypeRegistry playS2C() { return S2C; }

    public static PayloadTypeRegistry playC2S() { return C2S; }

    /**
     * Unlike Fabric API, a second codec for an id replaces the first instead of throwing, and
     * nothing is returned.
     */
    public <T extends class_8710> void register(class_8710.class_9154<T> id, class_9139<? super class_9129, T> codec) {
        codecs.put(id.id(), codec);
    }

    public boolean has(class_2960 id) { return codecs.containsKey(id); }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public byte[] encode(class_8710 payload) {
        class_9129 buf = new class_9129();
        ((class_9139) codecs.get(payload.method_56479().id())).encode().accept(buf, payload);
        return buf.bytes();
    }

    public Object decode(class_2960 id, byte[] bytes) { return codecs.get(id).decode().apply(new class_9129(bytes)); }
}
