package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The game's jobs, played through the keys of the running MIDlet. */
public class GameTest {
    private Emu e;

    @After
    public void stop() {
        if (e != null && MIDletBridge.getCurrentMIDlet() == e.midlet) {
            e.stop();
        }
    }

    private int sun() {
        return ((int[]) e.canvas("playerStats"))[2];
    }

    /** Main menu → start → easy: the tutorial level of a locked game. */
    private void startTutorial() {
        e.press(Emu.FIRE);
        e.waitState(31);
        e.press(Emu.FIRE);
        e.waitState(166);
    }

    @Test
    public void mainMenuOpensHelpAboutSettingsAndExits() {
        e = Emu.game();
        assertTrue(e.current() == e.engine());
        e.press(Emu.DOWN);
        e.press(Emu.FIRE);
        e.waitState(40);
        e.press(Emu.SOFT_RIGHT);
        e.waitState(30);
        e.press(Emu.DOWN);
        e.press(Emu.FIRE);
        e.waitState(42);
        e.press(Emu.SOFT_LEFT);
        assertEquals(true, e.canvas("soundOn"));
        assertNotNull("the menu music player", Emu.get(e.canvas("soundPlayer"), "midiPlayer"));
        e.press(Emu.SOFT_LEFT);
        assertEquals(false, e.canvas("soundOn"));
        assertNull(Emu.get(e.canvas("soundPlayer"), "midiPlayer"));
        e.press(Emu.SOFT_RIGHT);
        e.waitState(30);
        e.press(Emu.DOWN);
        e.press(Emu.FIRE);
        e.waitState(41);
        e.press(Emu.SOFT_RIGHT);
        e.waitState(30);
        e.press(Emu.DOWN);
        e.press(Emu.FIRE);
        Emu.waitFor("the game to end", () -> MIDletBridge.getCurrentMIDlet() != e.midlet);
    }

    @Test
    public void easyBeforeUnlockLoadsTablesAndStartsTutorial() {
        e = Emu.game();
        startTutorial();
        assertArrayEquals(new int[] {1, 2, 3, 4, 5, 6}, (int[]) e.game("bulletCosts"));
        assertEquals(16 * 3, ((int[]) e.canvas("levelData")).length);
        int[] hp = (int[]) e.canvas("zombieHp");
        int[] rewards = (int[]) e.canvas("zombieRewards");
        for (int type = 0; type < 8; type++) {
            assertTrue("hit points of type " + type, hp[type] > 0);
            assertTrue("reward of type " + type, rewards[type] > 0);
        }
        assertEquals(0, e.canvas("tutorialPhase"));
        assertEquals(false, e.canvas("gameUnlocked"));
    }

    /** The first zombie of the given type on the field. */
    private Object zombie(int type) {
        for (Object z : (Object[]) e.canvas("zombies")) {
            if (z != null && (Integer) Emu.get(z, "type") == type) {
                return z;
            }
        }
        return null;
    }

    @Test
    public void tutorialWalksThroughItsPrompts() {
        e = Emu.game();
        startTutorial();
        Emu.waitFor("the fire prompt", () -> e.canvas("gameplayActive").equals(false));
        e.press(Emu.FIRE);
        assertEquals(1, e.canvas("tutorialPhase"));
        assertEquals("one shot at cannon level 0 costs 1", 999, sun());

        e.age("phaseStartTime", 3000);
        Emu.waitFor("the cannon prompt", () -> e.canvas("gameplayActive").equals(false));
        e.press(Emu.DOWN);
        assertEquals(10, e.canvas("tutorialPhase"));
        e.age("phaseStartTime", 4000);
        Emu.waitFor("the goal preview", () -> e.canvas("gameplayActive").equals(false));
        e.age("phaseStartTime", 3000);
        Emu.waitFor("the countdown", () -> e.canvas("tutorialPhase").equals(2));
        Emu.waitFor("the end of the countdown", () -> e.canvas("gameplayActive").equals(true));

        e.age("phaseStartTime", 21000);
        Emu.waitFor("the motorcycle zombie", () -> zombie(6) != null);
        Emu.set(zombie(6), "posX", 120);
        Emu.waitFor("the skill prompt", () -> e.canvas("tutorialPhase").equals(3));
        e.press('9');
        assertEquals(4, e.canvas("tutorialPhase"));
        assertEquals(1, e.game("superLaserCount"));

        e.age("phaseStartTime", 7000);
        Emu.waitFor("the store prompt", () -> e.canvas("gameplayActive").equals(false));
        e.press(Emu.SOFT_RIGHT);
        e.waitState(15);
        e.press(Emu.SOFT_LEFT);
        for (String count : new String[] {"laserCount", "superLaserCount", "freezeCount", "sleepCount"}) {
            assertEquals("gift of " + count, 2, e.game(count));
        }
        e.waitState(166);
        assertEquals(5, e.canvas("tutorialPhase"));

        e.age("phaseStartTime", 21000);
        Emu.waitFor("the dragon", () -> zombie(7) != null);
        Emu.set(zombie(7), "posX", 170);
        Emu.waitFor("the system menu prompt", () -> e.canvas("gameplayActive").equals(false));
        e.press(Emu.SOFT_LEFT);
        e.waitState(14);
        e.press(Emu.SOFT_RIGHT);
        e.waitState(166);
        assertEquals(6, e.canvas("tutorialPhase"));
    }
}
