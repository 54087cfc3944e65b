/*
 * Plays the game MIDlet in the emulator by pressing keys and by reading and setting its fields
 * through Emu's reflection, checking menus, the tutorial, level play, level ends and purchases.
 * Game states are waited on by number, and the helpers hold the menu paths: startTutorial for a
 * locked game, playFirstLevel after unlock sets the flag, and startedLevel skips the level intro
 * by ageing its clock. Charges go through the real charge screen, paid with Emu.pay or closed with
 * its back command. Tests that read saved data use file record stores cleared first; the others
 * use memory.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The game's jobs, played through the keys of the running MIDlet. */
public class GameTest {
    /**
     * The running game; the After hook stops it only while it is still the current MIDlet, since
     * the menu test ends it itself.
     */
    private Emu e;

    @After
    public void stop() {
        if (e != null && MIDletBridge.getCurrentMIDlet() == e.midlet) {
            e.stop();
        }
    }

    private int sun() {
        // Sun is entry 2 of playerStats; entry 1 is experience, as the kill and experience checks
        // read it.
        return ((int[]) e.canvas("playerStats"))[2];
    }

    /** Main menu → start → easy: the tutorial level of a locked game. */
    private void startTutorial() {
        // From the main menu, state 30, FIRE opens the mode choice, 31; FIRE again takes easy,
        // which in a locked game leads to the tutorial, 166.
        e.press(Emu.FIRE);
        e.waitState(31);
        e.press(Emu.FIRE);
        e.waitState(166);
    }

    /** Main menu → start → easy → first level of an unlocked game, past its intro. */
    private void playFirstLevel() {
        // With the game unlocked, easy leads to the level choice, 32, instead of the tutorial, and
        // FIRE there starts the first level.
        e.press(Emu.FIRE);
        e.waitState(31);
        e.press(Emu.FIRE);
        e.waitState(32);
        e.press(Emu.FIRE);
        startedLevel();
    }

    private void startedLevel() {
        e.waitState(5);
        // Moving introStartTime 4 s back makes the intro's time look spent, so it ends without the
        // test waiting it out.
        e.age("introStartTime", 4000);
        Emu.waitFor("the end of the intro", () -> e.game("introShowing").equals(false));
        Emu.waitFor("the cannon raised", () -> e.game("cannonRaised").equals(true));
    }

    private void unlock() {
        // Setting the flag directly stands in for a paid unlock, so level tests skip the tutorial
        // and its charge.
        e.set("unnamed.ZombieCanvas", "gameUnlocked", true);
    }

    private void timeUp() {
        // Setting tickCounter to timeLimit times 30 is the point at which these tests see the
        // level's time run out.
        e.set("unnamed.ZombieCanvas", "tickCounter", (Integer) e.game("timeLimit") * 30);
    }

    private int target() {
        // levelData holds three ints a level and the second is the score target, so level 1's
        // target is levels[4].
        int[] levels = (int[]) e.canvas("levelData");
        return levels[(Integer) e.canvas("levelIndex") * 3 + 1];
    }

    @Test
    public void gameStartsOnMainMenuAndReadsItsSavedRecord() throws Exception {
        Emu.clearFileStores();
        e = Emu.game("--rms", "file");
        assertTrue(e.current() == e.engine());
        ((int[]) e.canvas("playerStats"))[2] = 777;
        Emu.set(e.engine(), "laserCount", 7);
        ((int[][]) e.game("levelOpened"))[0][15] = 0;
        e.engine().getClass().getMethod("saveGame").invoke(e.engine());
        e.stop();

        e = Emu.game("--rms", "file");
        assertEquals(777, sun());
        assertEquals(7, e.game("laserCount"));
        assertEquals("the last level's open flag", 0, ((int[][]) e.game("levelOpened"))[0][15]);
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
        // The menu music player is waited for rather than asserted, since it may appear only after
        // the key; with sound off it is expected to be released to null.
        Emu.waitFor("the menu music player", () -> Emu.get(e.canvas("soundPlayer"), "midiPlayer") != null);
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
        // The last main menu entry exits, so the test waits for the MIDlet to end instead of for a
        // state.
        Emu.waitFor("the game to end", () -> MIDletBridge.getCurrentMIDlet() != e.midlet);
    }

    @Test
    public void easyBeforeUnlockLoadsTablesAndStartsTutorial() {
        e = Emu.game();
        startTutorial();
        assertArrayEquals(new int[] {1, 2, 3, 4, 5, 6}, (int[]) e.game("bulletCosts"));
        // Sixteen levels of three ints each.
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
        // Returns the first match in slot order, or null while no zombie of that type has spawned.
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
        // gameplayActive turns false while a tutorial prompt waits for its key.
        Emu.waitFor("the fire prompt", () -> e.canvas("gameplayActive").equals(false));
        e.press(Emu.FIRE);
        assertEquals(1, e.canvas("tutorialPhase"));
        // The tutorial starts with 1000 sun, so one shot at cannon level 0, costing 1, leaves 999.
        assertEquals("one shot at cannon level 0 costs 1", 999, sun());

        // Each age call moves phaseStartTime back so the next timed tutorial phase comes due at
        // once.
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
        // Moving the motorcycle zombie to x 120 brings on the skill prompt, phase 3.
        Emu.set(zombie(6), "posX", 120);
        Emu.waitFor("the skill prompt", () -> e.canvas("tutorialPhase").equals(3));
        // Key '9' is the super laser; using it at the prompt moves the tutorial to phase 4.
        e.press('9');
        assertEquals(4, e.canvas("tutorialPhase"));
        assertEquals(1, e.game("superLaserCount"));

        e.age("phaseStartTime", 7000);
        Emu.waitFor("the store prompt", () -> e.canvas("gameplayActive").equals(false));
        // From the store prompt the right soft key opens the store, state 15, where the left soft
        // key takes the gift of two of each skill and play resumes.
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

    @Test
    public void levelPlayAimsFiresHitsAndUsesSkills() {
        e = Emu.game();
        unlock();
        playFirstLevel();
        e.press(Emu.RIGHT);
        int angle = (Integer) e.game("cannonAngle");
        assertTrue("aimed right: " + angle, angle > 9);
        e.press(Emu.LEFT);
        assertTrue("aimed back left", (Integer) e.game("cannonAngle") < angle);
        e.press(Emu.UP);
        assertEquals(1, e.game("cannonLevel"));
        // 9 is the starting angle, as the RIGHT check shows; restoring it points the shot along
        // the column the test zombie walks across.
        Emu.set(e.engine(), "cannonAngle", 9);

        for (String count : new String[] {"sleepCount", "freezeCount", "laserCount", "superLaserCount"}) {
            Emu.set(e.engine(), count, 1);
        }
        // Each skill count is set to 1 first so each key press spends the last one and the count
        // drops to 0.
        e.press('1');
        assertEquals("sleep holds the zombies for 3 s", 0, e.game("sleepCount"));
        Object[] zombies = (Object[]) e.canvas("zombies");
        // The zombie is built before the array is emptied and then put alone in slot 29, so it is
        // the only target.
        Object target = newZombie(29);
        java.util.Arrays.fill(zombies, null);
        zombies[29] = target;
        int sun = sun();
        e.press(Emu.FIRE);
        Emu.waitFor("the hit", () -> (Integer) Emu.get(target, "hp") < 1000);
        int hp = (Integer) Emu.get(target, "hp");
        // From 1000 hp, level 1 damage of 15 to 22 leaves 978 to 985.
        assertTrue("level 1 damage is 15 to 22, hp " + hp, hp >= 978 && hp <= 985);
        assertEquals("a level 1 shot costs 2", sun - 2, sun());

        // At 1 hp the next shot kills; the type 0 reward of 5 goes to score, sun and experience,
        // so sun ends at sun minus two shots of 2 plus 5.
        Emu.set(target, "hp", 1);
        int experience = ((int[]) e.canvas("playerStats"))[1];
        e.press(Emu.FIRE);
        Emu.waitFor("the zombie's slot to be freed", () -> zombies[29] == null);
        assertEquals("reward of type 0", 5, e.canvas("score"));
        assertEquals(sun - 4 + 5, sun());
        assertEquals(experience + 5, ((int[]) e.canvas("playerStats"))[1]);

        e.press('3');
        assertEquals(0, e.game("freezeCount"));
        assertEquals(true, e.game("timeFrozen"));
        int frames = (Integer) e.game("refreshTicks"), ticks = (Integer) e.game("freezeTicks");
        Emu.sleep(300);
        int framesSeen = (Integer) e.game("refreshTicks") - frames;
        // refreshTicks counts frames; over 300 ms freezeTicks must grow by the same amount within
        // 2, one tick a frame.
        assertEquals("one freeze tick a frame", framesSeen, (Integer) e.game("freezeTicks") - ticks, 2);
        e.press('7');
        assertEquals(0, e.game("laserCount"));
        Emu.waitFor("the laser to end", () -> e.canvas("skillActive").equals(false));
        e.press('9');
        assertEquals(0, e.game("superLaserCount"));
        Emu.waitFor("the super laser to end", () -> e.canvas("skillActive").equals(false));
        // With sleepCount at 0, '1' opens the purchase offer, state 11, for shop item 2 instead of
        // casting.
        e.press('1');
        e.waitState(11);
        assertEquals("the sleep purchase", 2, e.game("shopItemIndex"));
    }

    /** A type 0 zombie in the given slot, walking slowly right across the cannon's column. */
    private Object newZombie(int slot) {
        Object image = ((Object[]) e.game("zombieImages"))[0];
        try {
            Object z = e.type("unnamed.Zombie").getConstructors()[0].newInstance(0, 0, image, image, slot);
            Emu.set(z, "posX", 100);
            Emu.set(z, "posY", 120);
            Emu.set(z, "targetX", 400);
            Emu.set(z, "targetY", 120);
            Emu.set(z, "hp", 1000);
            return z;
        } catch (ReflectiveOperationException x) {
            throw new AssertionError(x);
        }
    }

    @Test
    public void levelEndWinsWithTargetAndOffersTimeOtherwise() throws Exception {
        e = Emu.game();
        unlock();
        playFirstLevel();
        // The star rating follows score against target: the bare target gives 1, five thirds of it
        // 2, and over twice it 3; exactly twice matches no branch, so the rating stays 3.
        e.set("unnamed.ZombieCanvas", "score", target());
        timeUp();
        e.waitState(12);
        Emu.waitFor("one star for the bare target", () -> e.game("starCount").equals(1));
        e.set("unnamed.ZombieCanvas", "score", target() * 5 / 3);
        Emu.waitFor("two stars", () -> e.game("starCount").equals(2));
        e.set("unnamed.ZombieCanvas", "score", target() * 2 + 1);
        Emu.waitFor("three stars", () -> e.game("starCount").equals(3));
        e.set("unnamed.ZombieCanvas", "score", target() * 2);
        Emu.sleep(200);
        assertEquals("no branch keeps the last rating", 3, e.game("starCount"));

        e.press(Emu.DOWN);
        e.press(Emu.FIRE);
        // DOWN then FIRE on the result screen goes to the next level, opening it, where 0 means
        // open, and records 3 stars for level 0.
        Emu.waitFor("the next level", () -> e.canvas("levelIndex").equals(1));
        assertEquals(0, ((int[][]) e.game("levelOpened"))[0][1]);
        assertEquals(3, ((int[]) e.game("starRecords"))[0]);
        // The save is record 1 of store Fish0, and the int right after its first 40 bytes is the
        // saved level, 1.
        javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore("Fish0", false);
        java.io.DataInputStream saved = new java.io.DataInputStream(new java.io.ByteArrayInputStream(store.getRecord(1)));
        saved.skipBytes(40);
        assertEquals("the saved level", 1, saved.readInt());

        startedLevel();
        // A zero score at time up offers extra time, shop item 4, in state 11; declining it with
        // the right soft key gives the failed screen, 13, whose FIRE replays level 1.
        e.set("unnamed.ZombieCanvas", "score", 0);
        timeUp();
        e.waitState(11);
        assertEquals("the extra-time offer", 4, e.game("shopItemIndex"));
        e.press(Emu.SOFT_RIGHT);
        e.waitState(13);
        e.press(Emu.FIRE);
        e.waitState(5);
        assertEquals("the retry replays the level", 1, e.canvas("levelIndex"));
    }

    @Test
    public void winningTheTutorialSellsTheUnlock() {
        e = Emu.game();
        startTutorial();
        e.set("unnamed.ZombieCanvas", "score", target());
        timeUp();
        // Winning the tutorial opens the unlock charge at price 4; closing it unpaid returns to
        // the main menu with the unlock flags still off.
        Emu.waitFor("the unlock charge", () -> e.current().getClass().getName().equals("unnamed.ChargeScreen"));
        assertTrue(Emu.text(e.current()).contains("4元"));
        e.command("返回");
        e.waitState(30);
        assertEquals(false, e.canvas("gameUnlocked"));
        assertFalse(((boolean[]) Emu.get(e.game("purchaseManager"), "unlocked"))[0]);

        startTutorial();
        e.set("unnamed.ZombieCanvas", "score", target());
        timeUp();
        e.pay();
        e.waitState(30);
        assertEquals(true, e.canvas("gameUnlocked"));
        assertTrue(((boolean[]) Emu.get(e.game("purchaseManager"), "unlocked"))[0]);
        // In levelOpened 0 is open and 1 locked, so after the unlock the first level of both modes
        // is open and the second locked.
        int[][] opened = (int[][]) e.game("levelOpened");
        assertEquals("easy level 1 open", 0, opened[0][0]);
        assertEquals("hard level 1 open", 0, opened[1][0]);
        assertEquals("easy level 2 locked", 1, opened[0][1]);
        assertEquals("hard level 2 locked", 1, opened[1][1]);

        e.press(Emu.FIRE);
        e.waitState(31);
        e.press(Emu.FIRE);
        e.waitState(32);
        // On the level choice RIGHT moves four levels and DOWN one, so level 0 goes to 4, back to
        // 0, then to 1.
        e.press(Emu.RIGHT);
        assertEquals(4, e.canvas("levelIndex"));
        e.press(Emu.LEFT);
        assertEquals(0, e.canvas("levelIndex"));
        e.press(Emu.DOWN);
        assertEquals(1, e.canvas("levelIndex"));
        e.press(Emu.FIRE);
        // FIRE on a locked level leaves the game on the level choice, state 32.
        assertEquals("level 2 is locked", 32, e.state());
        e.press(Emu.UP);
        e.press(Emu.FIRE);
        e.waitState(5);
        assertEquals(0, e.canvas("levelIndex"));
    }

    @Test
    public void hardModeIsBoughtOnceAndKeptAcrossRestarts() {
        Emu.clearFileStores();
        e = Emu.game("--rms", "file");
        e.press(Emu.FIRE);
        e.waitState(31);
        e.press(Emu.DOWN);
        e.press(Emu.FIRE);
        // DOWN then FIRE on the mode choice asks for hard mode, which a fresh game charges at
        // price 2.
        Emu.waitFor("the hard-mode charge", () -> e.current().getClass().getName().equals("unnamed.ChargeScreen"));
        assertTrue(Emu.text(e.current()).contains("2元"));
        e.pay();
        assertTrue(((boolean[]) Emu.get(e.game("purchaseManager"), "unlocked"))[1]);
        e.press('0');
        e.press(Emu.FIRE);
        e.waitState(166);
        assertEquals(true, e.game("doubleBought"));
        e.stop();

        // The same file store is read on restart, so the hard-mode flag must have been saved with
        // the purchase.
        e = Emu.game("--rms", "file");
        assertTrue(((boolean[]) Emu.get(e.game("purchaseManager"), "unlocked"))[1]);
    }

    @Test
    public void storeSellsItemsAndSystemMenuNavigates() {
        e = Emu.game();
        unlock();
        Emu.set(e.engine(), "shopExpanded", true);
        playFirstLevel();
        int lasers = (Integer) e.game("laserCount");
        e.press(Emu.SOFT_RIGHT);
        e.waitState(15);
        e.press(Emu.DOWN);
        e.press(Emu.DOWN);
        e.press(Emu.SOFT_LEFT);
        e.pay();
        // Each laser purchase adds ten, and buying again charges again, so two purchases add
        // twenty.
        assertEquals(lasers + 10, e.game("laserCount"));
        e.waitState(15);
        // buying them again charges again
        e.press(Emu.UP);
        e.press(Emu.DOWN);
        e.press(Emu.SOFT_LEFT);
        e.pay();
        assertEquals(lasers + 20, e.game("laserCount"));
        e.waitState(15);
        e.press(Emu.SOFT_RIGHT);
        e.waitState(5);

        // From play the left soft key opens the system menu, 14; its entries return to play, open
        // states 42 and 40, each closed back to 14 with the right soft key, and finally leave for
        // the main menu, 30.
        e.press(Emu.SOFT_LEFT);
        e.waitState(14);
        e.press(Emu.FIRE);
        e.waitState(5);
        e.press(Emu.SOFT_LEFT);
        e.waitState(14);
        e.press(Emu.DOWN);
        e.press(Emu.DOWN);
        e.press(Emu.FIRE);
        e.waitState(42);
        e.press(Emu.SOFT_RIGHT);
        e.waitState(14);
        e.press(Emu.DOWN);
        e.press(Emu.FIRE);
        e.waitState(40);
        e.press(Emu.SOFT_RIGHT);
        e.waitState(14);
        e.press(Emu.DOWN);
        e.press(Emu.FIRE);
        e.waitState(30);
    }
}
