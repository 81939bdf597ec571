package net.minecraft;

/** Stand-in for Minecraft's chat-command packet: a command line without its slash. */
public record class_7472(String command) {}
