package stubhost;

import com.mojang.brigadier.CommandDispatcher;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_7472;

/**
 * Stand-in for the game launcher: {@code <game folder> [website port]}. Starts the website, loads the
 * mods, joins the stand-in server and reads one host event a line from standard input.
 */
public final class Launcher {
    private static final CommandDispatcher COMMANDS = new CommandDispatcher();

    private Launcher() {}

    public static void main(String[] args) throws Exception {
        Path jar = Path.of(Launcher.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        System.out.println("website: " + Server.website(args.length > 1 ? Integer.parseInt(args[1]) : 0,
                jar.getParent().resolveSibling("site").toAbsolutePath()));
        class_310 client = class_310.method_1551();
        CompletableFuture.runAsync(() -> {
            FabricLoader.getInstance().load(Path.of(args.length > 0 ? args[0] : "run"));
            client.join();
            // Listeners get null for the registry access here, while Fabric hands them a real
            // registry access built from the joined world's registries and feature flags, so a mod
            // that reads that argument breaks only in this launcher.
            ClientCommandRegistrationCallback.EVENT.listeners().forEach(l -> l.register(COMMANDS, null));
        }, client::execute).join();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.equals("quit"); ) {
            String event = line;
            client.execute(() -> handle(client, event));
        }
        CompletableFuture.runAsync(() -> ClientLifecycleEvents.CLIENT_STOPPING.listeners()
                .forEach(l -> l.onClientStopping(client)), client::execute).join();
        System.out.println("stopped");
        System.exit(0);
    }

    /** One host event, on the client thread. */
    private static void handle(class_310 client, String line) {
        String[] words = line.split(" ", 2);
        class_437 screen = client.field_1755;
        if (line.startsWith("/")) {
            if (!COMMANDS.execute(line.substring(1)) && client.method_1562() != null) {
                client.method_1562().method_52787(new class_7472(line.substring(1)));
            }
        } else if (words[0].equals("challenge")) {
            Server.challenge(words[1].split(" "));
        } else if (screen == null) {
            System.out.println("no screen");
        } else if (words[0].equals("render")) {
            screen.method_25394(new class_332(), 0, 0, 0);
            System.out.println("end of screen");
        } else if (words[0].equals("click")) {
            screen.click(words[1]);
        } else if (words[0].equals("esc")) {
            if (screen.method_25422()) screen.method_25419();
            else System.out.println("escape refused");
        } else {
            System.out.println("unknown event: " + line);
        }
    }
}
