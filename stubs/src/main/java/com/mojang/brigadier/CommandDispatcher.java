package com.mojang.brigadier;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for Brigadier's dispatcher: a literal, then an optional greedy string argument. */
public final class CommandDispatcher {
    private final Map<String, Builder> roots = new ConcurrentHashMap<>();

    public Builder register(Builder literal) {
        roots.put(literal.name, literal);
        return literal;
    }

    /** Runs a command line without its slash; false when no registered command matches it. */
    public boolean execute(String line) {
        String[] words = line.split(" ", 2);
        Builder node = roots.get(words[0]);
        if (node != null && words.length > 1) node = node.argument;
        if (node == null || node.command == null) return false;
        node.command.run(new Context(words.length > 1 ? Map.of(node.name, words[1]) : Map.of()));
        return true;
    }

    /** A literal or argument node. */
    public static final class Builder {
        final String name;
        Builder argument;
        Command command;

        public Builder(String name) { this.name = name; }

        public Builder executes(Command command) {
            this.command = command;
            return this;
        }

        public Builder then(Builder argument) {
            this.argument = argument;
            return this;
        }
    }

    public interface Command { int run(Context context); }

    /** The arguments of the command being run. */
    public record Context(Map<String, String> arguments) {}
}
