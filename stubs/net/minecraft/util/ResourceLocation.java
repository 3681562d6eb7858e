// Stand-in for the game's ResourceLocation (the game is the host and is not rebuilt here): a
// namespaced id.
package net.minecraft.util;

public class ResourceLocation {
    private final String namespace;
    private final String path;
    
    /**
     * Any strings are accepted here, unlike the game, which throws on invalid characters.
     */
    public ResourceLocation(String namespace, String path) {
        this.namespace = namespace;
        this.path = path;
    }
    
    public String getNamespace() {
        return namespace;
    }
    
    public String getPath() {
        return path;
    }
    
    @Override
    public String toString() {
        return namespace + ":" + path;
    }
    
    @Override
    public boolean equals(Object other) {
        return other instanceof ResourceLocation && namespace.equals(((ResourceLocation) other).namespace) && path.equals(((ResourceLocation) other).path);
    }
    
    @Override
    public int hashCode() {
        return 31 * namespace.hashCode() + path.hashCode();
    }
}
