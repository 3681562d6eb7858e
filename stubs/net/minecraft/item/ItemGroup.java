// Stand-in for the game's ItemGroup, a creative tab (the game is the host and is not rebuilt
// here): its label and the icon that a subclass makes.
package net.minecraft.item;

public abstract class ItemGroup {
    private final String label;
    
    public ItemGroup(String label) {
        this.label = label;
    }
    
    public String getPath() {
        return label;
    }
    
    public abstract ItemStack createIcon();
}
