package net.fabricmc.fabric.api.client.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_8710;

import stubhost.Server;

/** Stand-in for Fabric API's client play networking: payloads cross as bytes, coded as registered. */
public final class ClientPlayNetworking {
    private static final Map<class_2960, PlayPayloadHandler<?>> HANDLERS = new ConcurrentHashMap<>();

    private ClientPlayNetworking() {}

    public static <T extends class_8710> boolean registerGlobalReceiver(class_8710.class_9154<T> id, PlayPayloadHandler<T> handler) {
        return HANDLERS.putIfAbsent(id.id(), handler) == null;
    }

    /**
     * Unlike Fabric API, ignores which channels the server declared; a connection and a local
     * codec suffice.
     */
    public static boolean canSend(class_8710.class_9154<?> id) {
        return class_310.method_1551().method_1562() != null && PayloadTypeRegistry.playC2S().has(id.id());
    }

    /**
     * Unlike Fabric API, sends without checking for a connection.
     */
    public static void send(class_8710 payload) {
        Server.receive(payload.method_56479().id(), PayloadTypeRegistry.playC2S().encode(payload));
    }

    /** Host side: a payload from the server, decoded and handed to its receiver on the client thread. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void receive(class_2960 id, byte[] bytes) {
        class_310 client = class_310.method_1551();
        client.execute(() -> {
            PlayPayloadHandler handler = HANDLERS.get(id);
            if (handler != null) handler.receive(PayloadTypeRegistry.playS2C().decode(id, bytes), () -> client);
        });
    }

    public interface PlayPayloadHandler<T> { void receive(T payload, Context context); }

    public interface Context { class_310 client(); }
}
