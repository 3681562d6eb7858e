// Stand-in for the game's ItemStack (the game is the host and is not rebuilt here); nothing of it
// is called.
package net.minecraft.item;

public class ItemStack {
}
