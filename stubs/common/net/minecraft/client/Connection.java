package net.minecraft.client;

// Stand-in for the client's connection to a server: there is one while the client is in a world.
public final class Connection {
}
