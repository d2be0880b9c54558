// Stand-in of Paper/Bukkit for the console server: the entity kinds that can be spawned (TNT explodes, the rest just exist).
package standin.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.AnimalTamer;
import org.bukkit.entity.Animals;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.EnderDragon;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.Item;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.Sittable;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.entity.Tameable;
import org.bukkit.entity.Vehicle;
import org.bukkit.entity.Wither;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.ExplosionPrimeEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Transformation;

public final class StandEntities {
    private record Kind(EntityType type, Class<? extends StandEntity> impl, Supplier<StandEntity> make) {}
    private static final List<Kind> KINDS = List.of(
            new Kind(EntityType.PIG, Pig.class, Pig::new), new Kind(EntityType.COW, Cow.class, Cow::new),
            new Kind(EntityType.WOLF, Wolf.class, Wolf::new), new Kind(EntityType.ZOMBIE, Zombie.class, Zombie::new),
            new Kind(EntityType.ITEM, Dropped.class, Dropped::new), new Kind(EntityType.MINECART, Minecart.class, Minecart::new),
            new Kind(EntityType.TNT, Tnt.class, Tnt::new), new Kind(EntityType.EXPERIENCE_ORB, Orb.class, Orb::new),
            new Kind(EntityType.BLOCK_DISPLAY, Display.class, Display::new),
            new Kind(EntityType.ARROW, Arrow.class, Arrow::new), new Kind(EntityType.FALLING_BLOCK, Falling.class, Falling::new),
            new Kind(EntityType.WITHER, WitherBoss.class, WitherBoss::new), new Kind(EntityType.ENDER_DRAGON, Dragon.class, Dragon::new));

    private StandEntities() {}
    public static StandEntity create(Class<?> type) {
        for (Kind k : KINDS) if (type.isAssignableFrom(k.impl)) return k.make.get();
        throw new IllegalArgumentException("Cannot spawn an entity for " + type.getName());
    }
    public static StandEntity create(String name) {
        for (Kind k : KINDS) if (k.type.name().equalsIgnoreCase(name)) return k.make.get();
        throw new IllegalArgumentException("Unknown entity type " + name.toLowerCase(Locale.ROOT));
    }

    public static class Pig extends StandMob implements Animals {
        Pig() { super(EntityType.PIG, 0.9, 0.9); }
        /**
         * Only carrots count here; real pigs also breed with potatoes and beetroots.
         */
        @Override public boolean isBreedItem(ItemStack s) { return s != null && s.getType() == Material.CARROT; }
    }
    public static class Cow extends StandMob implements Animals {
        Cow() { super(EntityType.COW, 0.9, 1.4); }
        @Override public boolean isBreedItem(ItemStack s) { return s != null && s.getType() == Material.WHEAT; }
    }
    public static class Wolf extends StandMob implements Tameable, Sittable {
        private UUID owner;
        private boolean tamed, sitting;

        Wolf() { super(EntityType.WOLF, 0.6, 0.85); }
        /**
         * Only beef counts here; real wolves breed with any meat.
         */
        @Override public boolean isBreedItem(ItemStack s) { return s != null && s.getType() == Material.BEEF; }
        @Override public boolean isTamed() { return tamed; }
        @Override public AnimalTamer getOwner() {
            if (owner == null) return null;
            UUID id = owner;
            org.bukkit.OfflinePlayer p = StandServer.get().getOfflinePlayer(id);
            // A bare tamer holding just the id and name is returned, where Bukkit hands back the
            // owning player object.
            return new AnimalTamer() {
                @Override public UUID getUniqueId() { return id; }
                @Override public String getName() { return p.getName(); }
            };
        }
        @Override public boolean isSitting() { return sitting; }
    }
    public static class Zombie extends StandMob { Zombie() { super(EntityType.ZOMBIE, 0.6, 1.95); } }
    public static class WitherBoss extends StandMob implements Wither { WitherBoss() { super(EntityType.WITHER, 0.9, 3.5); } }
    public static class Dragon extends StandMob implements EnderDragon { Dragon() { super(EntityType.ENDER_DRAGON, 16, 8); } }
    public static class Dropped extends StandEntity implements Item { Dropped() { super(EntityType.ITEM, 0.25, 0.25); } }
    public static class Minecart extends StandEntity implements Vehicle { Minecart() { super(EntityType.MINECART, 0.98, 0.7); } }
    public static class Orb extends StandEntity implements ExperienceOrb { Orb() { super(EntityType.EXPERIENCE_ORB, 0.5, 0.5); } }
    public static class Arrow extends StandEntity implements Projectile { Arrow() { super(EntityType.ARROW, 0.5, 0.5); } }
    public static class Falling extends StandEntity implements FallingBlock { Falling() { super(EntityType.FALLING_BLOCK, 0.98, 0.98); } }
    public static class Display extends StandEntity implements BlockDisplay {
        private BlockData block = Material.AIR.createBlockData();
        private Brightness brightness;
        private Transformation transformation;

        Display() { super(EntityType.BLOCK_DISPLAY, 0, 0); }
        @Override public void setBlock(BlockData block) { this.block = block.clone(); }
        @Override public void setBrightness(Brightness b) { brightness = b; }
        @Override public void setTransformation(Transformation t) { transformation = t; }
    }
    /** Primed TNT: after its fuse, ExplosionPrimeEvent, then EntityExplodeEvent with the blocks in reach, which are removed. */
    public static class Tnt extends StandEntity implements TNTPrimed {
        private static final Set<Material> BLASTPROOF = Set.of(Material.OBSIDIAN, Material.CRYING_OBSIDIAN, Material.BEDROCK, Material.RESPAWN_ANCHOR,
                Material.END_PORTAL, Material.END_GATEWAY, Material.BARRIER, Material.WATER, Material.LAVA, Material.VOID_AIR);
        private int fuse = 80;

        Tnt() { super(EntityType.TNT, 0.98, 0.98); }
        @Override void tick() {
            if (--fuse > 0) return;
            StandServer server = StandServer.get();
            ExplosionPrimeEvent prime = new ExplosionPrimeEvent(this, 4);
            server.getPluginManager().callEvent(prime);
            Location at = getLocation();
            remove();
            if (prime.isCancelled()) return;
            float r = prime.getRadius();
            List<Block> blocks = new ArrayList<>();
            int ir = (int) Math.ceil(r);
            // Every block in a sphere of the prime radius is taken unless it is air or listed,
            // with no blast resistance or rays as in the game; removed blocks drop nothing and no
            // entity is hurt.
            for (int x = -ir; x <= ir; x++) for (int y = -ir; y <= ir; y++) for (int z = -ir; z <= ir; z++) {
                if (x * x + y * y + z * z > r * r) continue;
                Block b = at.getWorld().getBlockAt(at.getBlockX() + x, at.getBlockY() + y, at.getBlockZ() + z);
                if (!b.getType().isAir() && !BLASTPROOF.contains(b.getType())) blocks.add(b);
            }
            EntityExplodeEvent event = new EntityExplodeEvent(this, at, blocks);
            server.getPluginManager().callEvent(event);
            if (!event.isCancelled()) for (Block b : event.blockList()) b.setType(Material.AIR);
        }
    }
}
