// Stand-in for the game's Entity (the game is the host and is not rebuilt here): only the id of
// its entity type, as saved.
package net.minecraft.entity;

public class Entity {
    private final String typeId;
    
    public Entity(String typeId) {
        this.typeId = typeId;
    }
    
    public String getEntityString() {
        return typeId;
    }
}
