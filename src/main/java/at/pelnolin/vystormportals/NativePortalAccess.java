/*
 * Uses reflection on the server's internal world objects to predict and produce the far side of a
 * Nether portal. plan() reads Paper's portal search and create radii for the target level, scales
 * the entrance position into target coordinates, clamps it to the world border and keeps the
 * portal forcer; all of this is stored in a Plan. resolve() later uses that Plan to look for an
 * existing portal and, if none exists and creation is allowed, builds one either at the entrance's
 * size through MatchedNetherPortal or through the forcer's own createPortal. A missing internal
 * member surfaces as a ReflectiveOperationException.
 */
package at.pelnolin.vystormportals;

import Vystorm.vystorm_core.compat.WorldCompatInterface;
import Vystorm.vystorm_core.visual.BlockPosition;

import java.lang.reflect.Method;
import java.util.Optional;
import java.util.logging.Logger;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;

final class NativePortalAccess {

	private final WorldCompatInterface worlds;

	NativePortalAccess(WorldCompatInterface worlds) {
		this.worlds = worlds;
	}

	record Plan(World world, Object level, Object position, Object border, Object forcer, int x, int z,
	            int searchRadius, int createRadius) {
	}

	/**
	 * When entering the Nether with vanilla dimension scaling enabled in the source config, the
	 * search radius is divided by the target's coordinate scale. For example, 128 with a scale of
	 * 8 gives 16.
	 */
	Plan plan(World source, World target, Location entrance) throws ReflectiveOperationException {
		Object level = target.getClass().getMethod("getHandle").invoke(target);
		Object sourceLevel = source.getClass().getMethod("getHandle").invoke(source);
		Object environment = environment(level);
		Object sourceEnvironment = environment(sourceLevel);
		int search = environment.getClass().getField("portalSearchRadius").getInt(environment);
		if (target.getEnvironment() == World.Environment.NETHER
		    && sourceEnvironment.getClass().getField("portalSearchVanillaDimensionScaling")
			    .getBoolean(sourceEnvironment))
			search = (int) (search / worlds.coordinateScale(target));
		int create = environment.getClass().getField("portalCreateRadius").getInt(environment);
		// Out-of-range radii throw an IllegalStateException, a RuntimeException. The caller logs
		// it but, unlike a reflective failure, it does not switch the feature off.
		if (search < 0 || search > 128 || create < 0 || create > 32)
			throw new IllegalStateException("Portal search/create radius exceeds preview preparation limit (128/32)");
		// Source scale over target scale. For example, 1 / 8 maps entrance x = 800 to 100 before
		// clamping to the border.
		double scale = worlds.coordinateScale(source) / worlds.coordinateScale(target);
		Object border = level.getClass().getMethod("getWorldBorder").invoke(level);
		Object position = border.getClass()
			.getMethod("clampToBounds", double.class, double.class, double.class)
			.invoke(border, entrance.getX() * scale, entrance.getY(), entrance.getZ() * scale);
		Object forcer = level.getClass().getMethod("getPortalForcer").invoke(level);
		return new Plan(
			target, level, position, border, forcer,
			coordinate(position, "getX"), coordinate(position, "getZ"),
			search, create
		);
	}

	/**
	 * Reads the `environment` section of the level's paperConfig(), which holds the portal radius
	 * fields.
	 */
	private static Object environment(Object level) throws ReflectiveOperationException {
		Object config = level.getClass().getMethod("paperConfig").invoke(level);
		return config.getClass().getField("environment").get(config);
	}

	BlockPosition resolve(Plan plan, NetherSurface entrance, Player actor, boolean create, boolean matchSize, Logger logger)
		throws ReflectiveOperationException {
		Method search = searchMethod(plan.forcer.getClass());
		Optional<?> found = (Optional<?>) search.invoke(plan.forcer, plan.position, plan.border, plan.searchRadius);
		Object position = found.orElse(null);
		// findPortalAround yields a wrapper rather than a position, so its minCorner field is
		// taken as the portal's position.
		if (position != null && search.getName().equals("findPortalAround"))
			position = position.getClass().getField("minCorner").get(position);
		if (position == null && create) {
			// Size matching is used only for entrances larger than 2x3. Without room at that size
			// it tries 2x3 at the same site, and a failed placement returns null.
			if (matchSize && (entrance.width() > 2 || entrance.height() > 3)) {
				int y = coordinate(plan.position, "getY");
				MatchedNetherPortal frame =
					new MatchedNetherPortal(entrance.axis(), entrance.width(), entrance.height());
				MatchedNetherPortal.Site site =
					frame.find(plan.world, plan.x, y, plan.z, plan.createRadius);
				if (site == null) {
					logger.fine("No room for a " + entrance.width() + "x" + entrance.height()
					           + " Nether portal near " + plan.x + ", " + plan.z
					           + " in " + plan.world.getName() + ". Trying vanilla size.");
					frame = new MatchedNetherPortal(entrance.axis(), 2, 3);
					site = frame.find(plan.world, plan.x, y, plan.z, plan.createRadius);
				}
				return site != null && frame.place(plan.world, site, actor)
					? site.origin() : null;
			}
			Object entity = actor.getClass().getMethod("getHandle").invoke(actor);
			Method creator = null;
			for (Method method : plan.forcer.getClass().getMethods())
				if (method.getName().equals("createPortal") && method.getParameterCount() == 4) {
					creator = method;
					break;
				}
			if (creator == null) throw new NoSuchMethodException("Paper PortalForcer.createPortal");
			Object axis = null;
			// The forcer's axis parameter is an enum; the constant whose name equals the
			// entrance's Bukkit axis name is picked.
			for (Object constant : creator.getParameterTypes()[1].getEnumConstants())
				if (((Enum<?>) constant).name().equals(entrance.axis().name())) axis = constant;
			Optional<?> rectangle = (Optional<?>) creator.invoke(
				plan.forcer, plan.position, axis, entity, plan.createRadius
			);
			if (rectangle.isPresent())
				position = rectangle.get().getClass().getField("minCorner").get(rectangle.get());
		}
		return position == null ? null : new BlockPosition(
			coordinate(position, "getX"), coordinate(position, "getY"), coordinate(position, "getZ")
		);
	}

	/**
	 * findClosestPortalPosition is preferred over findPortalAround. Only a public three-argument
	 * method whose last parameter is an int radius is accepted.
	 */
	static Method searchMethod(Class<?> forcer) throws NoSuchMethodException {
		for (String name : new String[]{"findClosestPortalPosition", "findPortalAround"})
			for (Method method : forcer.getMethods())
				if (method.getName().equals(name) && method.getParameterCount() == 3
				    && method.getParameterTypes()[2] == int.class) return method;
		throw new NoSuchMethodException("Paper PortalForcer portal search");
	}

	private static int coordinate(Object position, String getter) throws ReflectiveOperationException {
		return (Integer) position.getClass().getMethod(getter).invoke(position);
	}
}
