// Stand-in of Paper/Bukkit for the console server: an online player (messages print, sounds and particles are recorded for `fx`).
package standin.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import net.kyori.adventure.text.Component;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerItemDamageEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;

public class StandPlayer extends StandLiving implements Player {
    private final String name;
    private final boolean playedBefore;
    private final Map<String, Boolean> perms = new LinkedHashMap<>();
    private final StandInventory.Players inventory = new StandInventory.Players();
    private final List<String> fx = new ArrayList<>();
    private boolean op, online = true, sneaking;
    private GameMode mode = GameMode.SURVIVAL;
    private int level;
    private Location respawn;
    private InventoryView view;
    int portalTicks, portalCooldown;

    StandPlayer(String name, UUID id, boolean playedBefore, Location at) {
        super(id, EntityType.PLAYER, 0.6, 1.8);
        this.name = name; this.playedBefore = playedBefore;
        place(at);
    }
    void offline() { online = false; }
    /** Server-internal handle (reflection targets take the player itself). */
    public StandPlayer getHandle() { return this; }

    // ---- output
    @Override public void sendMessage(String message) { for (String l : message.split("\n", -1)) StandServer.print("[" + name + "] " + l); }
    /**
     * Messages go to the console with the player's name as a prefix, one console line per newline,
     * whereas Paper sends them to the player's client.
     */
    @Override public void sendMessage(Component message) { sendMessage(StandServer.plain(message)); }
    @Override public void sendActionBar(Component message) { StandServer.print("[" + name + " bar] " + StandServer.plain(message)); }
    public void fx(String line) { synchronized (fx) { fx.add(line); } }
    public List<String> takeFx() { synchronized (fx) { List<String> out = List.copyOf(fx); fx.clear(); return out; } }
    private static String at(Location l) { return StandServer.num(l.getX()) + " " + StandServer.num(l.getY()) + " " + StandServer.num(l.getZ()); }
    /**
     * The sound is only recorded as a text line for takeFx, so no client hears it, unlike Paper.
     */
    @Override public void playSound(Location l, String sound, float volume, float pitch) {
        fx("sound " + sound + " at " + at(l) + " volume " + StandServer.num(volume) + " pitch " + StandServer.num(pitch));
    }
    @Override public void spawnParticle(Particle p, Location l, int count, double ox, double oy, double oz, double extra) {
        spawnParticle(p, l, count, ox, oy, oz, extra, null);
    }
    @Override public <T> void spawnParticle(Particle p, Location l, int count, double ox, double oy, double oz, double extra, T data) {
        if (p.getDataType() != Void.class && !p.getDataType().isInstance(data)) throw new IllegalArgumentException("data should be " + p.getDataType() + " got " + (data == null ? "null" : data.getClass()));
        // Only the type, position and count are recorded. The offsets and extra are dropped and
        // data is only type-checked, whereas Paper sends all of them to the client.
        fx("particle " + p.name().toLowerCase(Locale.ROOT) + " at " + at(l) + " x" + count);
    }

    // ---- identity, permissions
    @Override public String getName() { return name; }
    @Override public Player getPlayer() { return online ? this : null; }
    @Override public boolean isOnline() { return online; }
    @Override public boolean hasPlayedBefore() { return playedBefore; }
    @Override public boolean isOp() { return op; }
    @Override public void setOp(boolean op) { this.op = op; }
    public void setPermission(String node, Boolean value) { if (value == null) perms.remove(node.toLowerCase(Locale.ROOT)); else perms.put(node.toLowerCase(Locale.ROOT), value); }
    @Override public boolean hasPermission(String node) {
        String n = node.toLowerCase(Locale.ROOT);
        StandPlugins plugins = StandServer.get().plugins();
        Boolean v = plugins.permissions(perms, op).get(n);
        return v != null ? v : !plugins.declared(n) && op;
    }
    @Override public boolean performCommand(String command) { return StandServer.get().dispatch(this, command); }
    @Override public boolean equals(Object o) { return o instanceof StandPlayer p && p.getUniqueId().equals(getUniqueId()); }
    @Override public int hashCode() { return getUniqueId().hashCode(); }
    @Override public String toString() { return "StandPlayer{name=" + name + "}"; }

    // ---- state
    @Override public double getEyeHeight() { return sneaking ? 1.27 : 1.62; }
    @Override public boolean isSneaking() { return sneaking; }
    @Override public void setSneaking(boolean sneaking) { this.sneaking = sneaking; }
    @Override public GameMode getGameMode() { return mode; }
    @Override public void setGameMode(GameMode mode) { this.mode = mode; }
    @Override public int getLevel() { return level; }
    @Override public void setLevel(int level) { this.level = Math.max(0, level); }
    @Override public void giveExpLevels(int levels) { setLevel(level + levels); }
    @Override public Location getRespawnLocation() { return respawn == null ? null : respawn.clone(); }
    /**
     * The flag is ignored and the stored location comes back unchecked, whereas Paper with true
     * loads it and gives null when the bed or anchor there is gone.
     */
    @Override public Location getRespawnLocation(boolean loadLocationAndValidate) { return getRespawnLocation(); }
    @Override public void setRespawnLocation(Location l) { respawn = l == null ? null : l.clone(); }

    // ---- inventories
    @Override public PlayerInventory getInventory() { return inventory; }
    @Override public InventoryView openInventory(Inventory inv) {
        closeInventory();
        view = new StandInventory.View(this, inv);
        return view;
    }
    @Override public InventoryView getOpenInventory() { return view != null ? view : new StandInventory.View(this, inventory); }
    @Override public void closeInventory() { view = null; }
    public Inventory getOpenChest() { return view == null ? null : view.getTopInventory(); }
    /**
     * The amount reaches the event as given, with no roll for Unbreaking as Paper's vanilla damage
     * logic would make.
     */
    @Override public void damageItemStack(EquipmentSlot slot, int amount) {
        ItemStack item = slot == EquipmentSlot.OFF_HAND ? inventory.getItemInOffHand() : inventory.getItemInMainHand();
        if (item.getType().isAir() || item.getType().getMaxDurability() <= 0 || mode == GameMode.CREATIVE) return;
        ItemMeta meta = item.getItemMeta();
        if (meta.isUnbreakable()) return;
        PlayerItemDamageEvent event = new PlayerItemDamageEvent(this, item, amount);
        StandServer.get().getPluginManager().callEvent(event);
        if (event.isCancelled() || event.getDamage() <= 0) return;
        Damageable d = (Damageable) meta;
        d.setDamage(d.getDamage() + event.getDamage());
        if (d.getDamage() >= item.getType().getMaxDurability()) {
            if (slot == EquipmentSlot.OFF_HAND) inventory.setItemInOffHand(null); else inventory.setItemInMainHand(null);
            playSound(getLocation(), "minecraft:entity.item.break", 0.8f, 1f);
        } else item.setItemMeta(d);
    }

    // ---- movement
    @Override public boolean teleport(Location to, PlayerTeleportEvent.TeleportCause cause) {
        if (isDead() || !online || !getPassengers().isEmpty() || to.getWorld() == null) return false;
        PlayerTeleportEvent event = new PlayerTeleportEvent(this, getLocation(), to.clone(), cause);
        StandServer.get().getPluginManager().callEvent(event);
        if (event.isCancelled() || event.getTo() == null) return false;
        arrive(event.getTo());
        return true;
    }
    /** Moves the player there (no teleport event): closes an open chest and fires PlayerChangedWorldEvent across worlds. */
    void arrive(Location to) {
        leaveVehicle();
        World from = getWorld();
        closeInventory();
        move(to);
        if (from != to.getWorld()) StandServer.get().getPluginManager().callEvent(new PlayerChangedWorldEvent(this));
    }
    public void walkTo(Location to) { move(to); }
}
