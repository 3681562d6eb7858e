// Stand-in for the game's server (the game is the host and is not rebuilt here); nothing of it is
// called.
package net.minecraft.server;

public class MinecraftServer {
}
