// Calls each public method of the library on values made here, and prints what comes back.
// Run with: mvn -B -q compile && java -cp target/classes example/Example.java

import me.shedaniel.architectury.hooks.DyeColorHooks;
import me.shedaniel.architectury.hooks.EntityHooks;
import me.shedaniel.architectury.hooks.ExplosionHooks;
import me.shedaniel.architectury.registry.CreativeTabs;
import me.shedaniel.architectury.registry.CriteriaTriggersRegistry;
import me.shedaniel.architectury.registry.GameRuleFactory;

import net.minecraft.advancements.ICriterionTrigger;
import net.minecraft.entity.Entity;
import net.minecraft.item.DyeColor;
import net.minecraft.item.ItemGroup;
import net.minecraft.item.ItemStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.Explosion;
import net.minecraft.world.GameRules;

public class Example {
    public static void main(String[] args) {
        // %06X pads to six hex digits, so RED, 0xB02E26, prints #B02E26, and a value such as
        // 0x00FF00 would keep its leading zeros.
        System.out.printf("red dye: #%06X%n", DyeColorHooks.getColorValue(DyeColor.RED));
        System.out.printf("lime dye: #%06X%n", DyeColorHooks.getColorValue(DyeColor.LIME));
        
        // An entity here is known only by its type id, which getEncodeId gives back unchanged.
        Entity creeper = new Entity("minecraft:creeper");
        System.out.println("entity encode id: " + EntityHooks.getEncodeId(creeper));
        
        // Arguments are the exploder, then x, y, z, then the size, so the radius starts at 3.
        Explosion blast = new Explosion(creeper, 10.5, 64, -3.5, 3);
        Vector3d position = ExplosionHooks.getPosition(blast);
        System.out.println("explosion at " + position.x + ", " + position.y + ", " + position.z);
        System.out.println("explosion source: " + EntityHooks.getEncodeId(ExplosionHooks.getSource(blast)));
        // A blast with no exploder has no source, so this prints null.
        System.out.println("source of a blast with no exploder: " + ExplosionHooks.getSource(new Explosion(null, 0, 0, 0, 4)));
        System.out.println("radius: " + ExplosionHooks.getRadius(blast));
        // The radius is a float, so the lines print 3.0 and then 6.0.
        ExplosionHooks.setRadius(blast, 6);
        System.out.println("radius after setRadius(6): " + ExplosionHooks.getRadius(blast));
        
        ItemStack icon = new ItemStack();
        // The label is the namespace and path joined by a dot, examplemod.gadgets.
        ItemGroup tab = CreativeTabs.create(new ResourceLocation("examplemod", "gadgets"), () -> icon);
        System.out.println("tab label: " + tab.getPath() + ", icon is the supplied stack: " + (tab.createIcon() == icon));
        
        ResourceLocation triggerId = new ResourceLocation("examplemod", "used_gadget");
        ICriterionTrigger<Object> trigger = () -> triggerId;
        // register hands back the same trigger, so this prints its id as examplemod:used_gadget.
        System.out.println("trigger registered: " + CriteriaTriggersRegistry.register(trigger).getId());
        // The registry keeps one trigger per id, so a second trigger with the same id is refused
        // with IllegalArgumentException even though it is a different object.
        try {
            ICriterionTrigger<Object> again = () -> triggerId;
            CriteriaTriggersRegistry.register(again);
        } catch (IllegalArgumentException refused) {
            System.out.println("second trigger refused: " + refused.getMessage());
        }
        
        GameRules.BooleanValue rule = GameRuleFactory.createBooleanRule(true, (server, value) -> System.out.println("boolean rule changed to " + value.get())).createValue();
        System.out.println("boolean rule starts at " + rule.get());
        // set stores false before running the callback, so the callback prints false.
        rule.set(false, new MinecraftServer());
        // This rule has no callback, and its new value starts at the default, so it prints 3.
        System.out.println("int rule default: " + GameRuleFactory.createIntRule(3).createValue().get());
    }
}
