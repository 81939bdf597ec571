package net.fabricmc.fabric.api.client.command.v2;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;

/** Stand-in for Fabric API's client command builders. */
public final class ClientCommandManager {
    private ClientCommandManager() {}

    public static CommandDispatcher.Builder literal(String name) { return new CommandDispatcher.Builder(name); }

    /**
     * Ignores type, unlike Fabric API, which parses with it.
     */
    public static CommandDispatcher.Builder argument(String name, StringArgumentType type) { return new CommandDispatcher.Builder(name); }
}
