package net.fabricmc.api;

/** Stand-in for Fabric Loader's environment type. */
public enum EnvType { CLIENT, SERVER }
