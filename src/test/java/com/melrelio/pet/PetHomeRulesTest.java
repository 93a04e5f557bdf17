/*
 * Tests PetHomeRules and PetHome without starting the plug-in: which limit a box fails first, and
 * how a box built from two corner locations is rounded, sized and tested.
 */
package com.melrelio.pet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.junit.jupiter.api.Test;

class PetHomeRulesTest {

    private final PetHomeRules rules = new PetHomeRules(32, 32, 16, 4, 256);

    @Test
    void checksSizeThenAreaThenChunksWithBothCornersCounted() {
        assertEquals(PetHomeRules.Result.TOO_SMALL, rules.check(null));
        assertEquals(PetHomeRules.Result.OK, rules.check(new PetHome("world", 0, 64, 0, 2, 65, 2)));
        assertEquals(PetHomeRules.Result.TOO_SMALL, rules.check(new PetHome("world", 0, 64, 0, 1, 65, 2)));
        assertEquals(PetHomeRules.Result.TOO_LARGE, rules.check(new PetHome("world", 0, 64, 0, 32, 65, 2)));
        // 17 by 17 is 289 blocks, over 256, though no side reaches the failing 33.
        assertEquals(PetHomeRules.Result.AREA_TOO_LARGE, rules.check(new PetHome("world", 0, 64, 0, 16, 65, 16)));
        // Chunks are block >> 4: x 10 to 33 spans chunks 0 to 2 and z 15 to 17 spans 0 to 1, six
        // in all; the last box, -2 to 1 on both axes, spans 2 by 2, four, and passes.
        assertEquals(PetHomeRules.Result.TOO_MANY_CHUNKS, rules.check(new PetHome("world", 10, 64, 15, 33, 65, 17)));
        assertEquals(PetHomeRules.Result.OK, rules.check(new PetHome("world", -2, 64, -2, 1, 65, 1)));
    }

    @Test
    void homeBetweenCornersTakesEitherOrderAndHoldsItsEdges() {
        World world = new Server(line -> { }).createWorld("world");
        // Corners floor to blocks (1, -2) and (5, 3), giving 5 by 6 = 30; the centre is x (1 + 6)
        // / 2 = 3.5, z (-2 + 4) / 2 = 1, at the lower Y.
        PetHome home = PetHome.between(new Location(world, 5.7, 66, -1.2), new Location(world, 1.1, 65, 3.9));
        assertEquals(new PetHome("world", 1, 65, -2, 5, 66, 3), home);
        assertEquals(30, home.area());
        assertTrue(home.contains(new Location(world, 5.99, 66.5, -2)));
        assertFalse(home.contains(new Location(world, 6, 65, 0)));
        assertEquals(new Location(world, 3.5, 65, 1).toString(), home.center(world).toString());
        assertEquals(null, PetHome.between(new Location(world, 0, 65, 0), null));
    }
}
