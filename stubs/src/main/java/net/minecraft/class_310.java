package net.minecraft;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;

import stubhost.Server;

/**
 * Stand-in for Minecraft's client: one client thread, the current screen, and the player and the
 * connection to the stand-in server while joined.
 */
public class class_310 {
    private static final class_310 INSTANCE = new class_310();

    private final ExecutorService thread = Executors.newSingleThreadExecutor(r -> new Thread(r, "Render thread"));
    private volatile Handler handler;
    public volatile Player field_1724;
    public volatile class_437 field_1755;

    public static class_310 method_1551() { return INSTANCE; }

    /** Runs a task on the client thread. */
    public void execute(Runnable task) { thread.execute(task); }

    public void method_63588(Runnable task) { execute(task); }

    public Handler method_1562() { return handler; }

    /** Shows a screen (null shows none) and initialises it at 854x480. */
    public void method_1507(class_437 screen) {
        field_1755 = screen;
        System.out.println("screen: " + (screen == null ? "none" : screen.getClass().getSimpleName()));
        if (screen != null) screen.init(this, 854, 480);
    }

    /** Joins the stand-in server as a new player. */
    public void join() {
        handler = new Handler();
        field_1724 = new Player(UUID.randomUUID());
    }

    /** The player in the world. */
    public record Player(UUID method_5667) {}

    /** The play network handler, which is also its connection. */
    public final class Handler {
        public void method_52787(class_7472 packet) { Server.command(packet.command()); }

        public Handler method_48296() { return this; }

        /** Ends the play session: drops handler and player and fires the disconnect event. */
        public void method_10747(class_2561 reason) {
            if (handler != this) return;
            System.out.println("disconnected: " + reason.text());
            handler = null;
            field_1724 = null;
            ClientPlayConnectionEvents.DISCONNECT.listeners().forEach(l -> l.onPlayDisconnect(this, class_310.this));
        }
    }
}
