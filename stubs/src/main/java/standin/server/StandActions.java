// Stand-in of Paper/Bukkit for the console server: what a player's client does (walk, look, right-click, place, break), with the game's events.
package standin.server;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Tag;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.Bisected;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.Door;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public final class StandActions {
    private StandActions() {}

    private static void call(Event e) { StandServer.get().getPluginManager().callEvent(e); }

    /** One client movement: PlayerMoveEvent; false when the player did not end up there (cancelled, redirected, teleported). */
    public static boolean move(StandPlayer p, Location to) {
        Location from = p.getLocation();
        PlayerMoveEvent event = new PlayerMoveEvent(p, from.clone(), to.clone());
        call(event);
        if (!p.getLocation().equals(from) || event.isCancelled()) return false;
        if (!to.equals(event.getTo())) { p.teleport(event.getTo(), PlayerTeleportEvent.TeleportCause.PLUGIN); return false; }
        p.walkTo(to);
        return true;
    }
    /** Walks in steps of at most 0.3 blocks, one move event and one tick per step; stops when a step does not land. */
    public static void walk(StandPlayer p, double x, double y, double z) {
        Location start = p.getLocation();
        double dx = x - start.getX(), dy = y - start.getY(), dz = z - start.getZ();
        int steps = Math.max(1, (int) Math.ceil(Math.sqrt(dx * dx + dy * dy + dz * dz) / 0.3));
        for (int i = 1; i <= steps; i++) {
            Location to = start.clone().add(dx * i / steps, dy * i / steps, dz * i / steps);
            to.setYaw(p.getLocation().getYaw());
            to.setPitch(p.getLocation().getPitch());
            boolean landed = move(p, to);
            StandServer.get().tick();
            if (!landed || !p.getLocation().equals(to)) return;
        }
    }
    public static void look(StandPlayer p, float yaw, float pitch) {
        Location to = p.getLocation();
        to.setYaw(yaw);
        to.setPitch(pitch);
        move(p, to);
    }

    /** Right-click on a block face with the held item: PlayerInteractEvent, then doors open, flint and steel lights, blocks and buckets place. */
    public static void use(StandPlayer p, Block clicked, BlockFace face) {
        ItemStack hand = p.getInventory().getItemInMainHand();
        ItemStack item = hand.getType().isAir() ? null : hand;
        PlayerInteractEvent event = new PlayerInteractEvent(p, Action.RIGHT_CLICK_BLOCK, item, clicked, face, EquipmentSlot.HAND);
        call(event);
        // Any sneaking player is kept from opening the door here, while the game still lets a
        // sneaking player with empty hands open it.
        if (event.useInteractedBlock() != Event.Result.DENY && clicked.getBlockData() instanceof Door door
                && clicked.getType() != Material.IRON_DOOR && !p.isSneaking()) {
            door.setOpen(!door.isOpen());
            clicked.setBlockData(door, false);
            Block other = clicked.getRelative(door.getHalf() == Bisected.Half.BOTTOM ? BlockFace.UP : BlockFace.DOWN);
            if (other.getBlockData() instanceof Door half) { half.setOpen(door.isOpen()); other.setBlockData(half, false); }
            return;
        }
        if (item == null || event.useItemInHand() == Event.Result.DENY) return;
        Material m = item.getType();
        Block target = clicked.getType().isReplaceableKind() ? clicked : clicked.getRelative(face);
        if (m == Material.FLINT_AND_STEEL) {
            StandPortals.light(p, clicked, face);
            p.damageItemStack(EquipmentSlot.HAND, 1);
        } else if (m == Material.WATER_BUCKET || m == Material.LAVA_BUCKET) {
            if (place(p, target, (m == Material.WATER_BUCKET ? Material.WATER : Material.LAVA).createBlockData()))
                p.getInventory().setItemInMainHand(new ItemStack(Material.BUCKET));
        } else if (m.isBlock()) place(p, target, m);
    }

    /** Places a block as a player does (doors get both halves, facing away from the player); BlockPlaceEvent may undo it. */
    public static boolean place(StandPlayer p, Block block, Material m) {
        BlockData data = m.createBlockData();
        if (data instanceof Door door) door.setFacing(facing(p.getLocation().getYaw()));
        return place(p, block, data);
    }
    private static boolean place(StandPlayer p, Block block, BlockData data) {
        BlockState replaced = block.getState();
        Block upper = block.getRelative(BlockFace.UP);
        BlockState upperBefore = upper.getState();
        block.setBlockData(data, true);
        if (data instanceof Door door) {
            Door top = (Door) door.clone();
            top.setHalf(Bisected.Half.TOP);
            upper.setBlockData(top, true);
        }
        BlockPlaceEvent event = new BlockPlaceEvent(block, p);
        call(event);
        if (event.isCancelled()) {
            replaced.update(true, false);
            if (data instanceof Door) upperBefore.update(true, false);
            return false;
        }
        // A successful place never takes the item out of the hand, while in the game a survival
        // player uses one up.
        return true;
    }
    /** Breaks a block as a player does: BlockBreakEvent, then air (both halves of a door). */
    public static boolean breakBlock(StandPlayer p, Block block) {
        if (block.getType().isAir()) return false;
        BlockBreakEvent event = new BlockBreakEvent(block, p);
        call(event);
        if (event.isCancelled()) return false;
        BlockData data = block.getBlockData();
        // Sets air without dropping any items, whatever the game mode, unlike the game, where a
        // survival break drops the block's items.
        block.setType(Material.AIR, true);
        if (data instanceof Door door && Tag.DOORS.isTagged(data.getMaterial())) {
            Block other = block.getRelative(door.getHalf() == Bisected.Half.BOTTOM ? BlockFace.UP : BlockFace.DOWN);
            if (other.getType() == data.getMaterial()) other.setType(Material.AIR, true);
        }
        return true;
    }
    static BlockFace facing(float yaw) {
        int i = Math.floorMod(Math.round(yaw / 90f), 4);
        return new BlockFace[]{BlockFace.SOUTH, BlockFace.WEST, BlockFace.NORTH, BlockFace.EAST}[i];
    }
}
