package com.mojang.brigadier.arguments;

import com.mojang.brigadier.CommandDispatcher;

/** Stand-in for Brigadier's string argument: the rest of the command line. */
public final class StringArgumentType {
    private StringArgumentType() {}

    public static StringArgumentType greedyString() { return new StringArgumentType(); }

    public static String getString(CommandDispatcher.Context context, String name) { return context.arguments().get(name); }
}
