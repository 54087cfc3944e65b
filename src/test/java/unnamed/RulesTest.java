/*
 * Calls the game's own classes through reflection, loaded by the running MIDlet's class loader, to
 * check the charge catalog and store, the purchase manager's grants, bullet hits, zombie death and
 * experience carry-over. Before each test the game is taken to the tutorial's first prompt, so
 * nothing moves the objects a test builds, and After stops it each time. Bullets and zombies are
 * built directly and put into the game's arrays so freed slots can be checked.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The rules the jobs rest on, called on the classes the running game loaded. The game waits at
 * the tutorial's first prompt, where nothing moves or spawns.
 */
public class RulesTest {
    private Emu e;

    @Before
    public void startTutorial() {
        e = Emu.game();
        e.press(Emu.FIRE);
        e.waitState(31);
        e.press(Emu.FIRE);
        e.waitState(166);
    }

    @After
    public void stop() {
        e.stop();
    }

    /**
     * Matches only name and argument count, so the first declared method with that count is used;
     * the target is null, so only static methods work, and unwrapping InvocationTargetException
     * lets callers catch the original exception.
     */
    private Object call(String className, String method, Object... args) throws Throwable {
        for (Method m : e.type(className).getDeclaredMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                try {
                    return m.invoke(null, args);
                } catch (InvocationTargetException x) {
                    throw x.getCause();
                }
            }
        }
        throw new AssertionError("no method " + method);
    }

    private Object charge(String itemId, int price) throws Throwable {
        return call("unnamed.ChargeCatalog", "createCharge", itemId, price);
    }

    @Test
    public void chargeCatalogPicksTheCodeForThePriceAndRefusesBadRequests() throws Throwable {
        // The two expected contents differ only where the item id and price differ.
        Object four = charge("001", 4);
        Object eight = charge("002", 8);
        assertEquals("8004001_J2ME_C001", Emu.get(four, "payContent"));
        assertEquals("8008002_J2ME_C001", Emu.get(eight, "payContent"));
        assertEquals("10669999", Emu.get(four, "payNumber"));
        assertEquals(4, Emu.get(four, "unitPrice"));
        assertEquals(1, Emu.get(four, "count"));
        String tip = (String) Emu.get(four, "payTip");
        assertTrue(tip, tip.contains("4元") && !tip.contains("{T}"));
        assertEquals("a '#' in the tip adds the free message", true, Emu.get(four, "hasFreeText"));
        assertEquals("10660000", Emu.get(four, "freeNumber"));
        assertEquals(Emu.get(four, "payContent"), Emu.get(four, "freeContent"));

        // Ids of two characters or of letters fail the id check, amounts 0 and 31 fall outside the
        // accepted range, and price 3 has no code configured.
        String[][] refused = {{"01", "4", "无效道具ID！"}, {"abc", "4", "无效道具ID！"}, {"001", "0", "无效计费金额！"},
                {"001", "31", "无效计费金额！"}, {"001", "3", "必须提供至少一个收费代码！"}};
        for (String[] r : refused) {
            try {
                charge(r[0], Integer.parseInt(r[1]));
                fail("charged " + r[0] + " at " + r[1]);
            } catch (IllegalArgumentException x) {
                assertEquals(r[2], x.getMessage());
            }
        }
    }

    @Test
    public void aRefusedChargeShowsItsReasonAndReportsUnpaid() throws Throwable {
        Object pay = e.game("purchaseManager");
        // Price 3 has no code, so the screen shows the refusal under the item name with only its
        // close key.
        pay.getClass().getMethod("startPay", String.class, int.class, String.class, String.class, int.class)
                .invoke(pay, "001", 3, "关卡激活", "no code for 3", 1);
        Emu.waitFor("the charge screen", () -> Emu.hasCommand(e.current(), "返回"));
        assertEquals("关卡激活\n必须提供至少一个收费代码！", Emu.text(e.current()));
        assertEquals("only the close key", 1, Emu.commands(e.current()).size());
        e.command("返回");
        Emu.waitFor("the game", () -> e.current() == e.engine());
        // Closing the refused screen reports unpaid, so paying is cleared and item 1 gets no flag.
        assertEquals(false, Emu.get(pay, "paying"));
        assertFalse(((boolean[]) Emu.get(pay, "unlocked"))[1]);
    }

    @Test
    public void chargeStoreKeepsUnpaidChargesWholeAndPaidOnesAsTheirTotal() throws Throwable {
        Object info = charge("003", 2);
        // An unpaid charge comes back field by field, sendCount and lastSentTime included.
        Emu.set(info, "sendCount", 1);
        Emu.set(info, "lastSentTime", 1234L);
        call("unnamed.ChargeStore", "saveInfo", info, "003", 2);
        Object loaded = call("unnamed.ChargeStore", "loadInfo", "003", 2);
        for (String field : new String[] {"paidTotal", "unitPrice", "payNumber", "payContent", "payTip", "count",
                "freeNumber", "freeContent", "hasFreeText", "sendCount", "lastSentTime"}) {
            assertEquals(field, Emu.get(info, field), Emu.get(loaded, field));
        }

        // Once paidTotal reaches the price only the total is kept, so payNumber comes back empty;
        // the lookup also takes the price, so price 4 finds nothing.
        Emu.set(info, "paidTotal", 2);
        call("unnamed.ChargeStore", "saveInfo", info, "003", 2);
        loaded = call("unnamed.ChargeStore", "loadInfo", "003", 2);
        assertEquals(2, Emu.get(loaded, "paidTotal"));
        assertEquals("a paid charge keeps only its total", "", Emu.get(loaded, "payNumber"));
        assertNull("nothing stored for another price", call("unnamed.ChargeStore", "loadInfo", "003", 4));
    }

    @Test
    public void payManagerGrantsAndRevokesPerItemAndKeepsItsFlags() throws Throwable {
        Object pay = e.game("purchaseManager");
        Method result = pay.getClass().getMethod("onPayResult", boolean.class);
        int lasers = (Integer) e.game("laserCount");
        // onPayResult reads itemId from the manager: a success for item 7 grants ten lasers, and
        // any result clears paying.
        Emu.set(pay, "itemId", 7);
        result.invoke(pay, true);
        assertEquals("item 7 gives ten lasers", lasers + 10, e.game("laserCount"));
        Emu.set(pay, "itemId", 1);
        result.invoke(pay, true);
        assertEquals(false, Emu.get(pay, "paying"));

        // Failures revoke: item 9, the extra time, sends the game to state 13, and item 0 leaves
        // the game locked.
        Emu.set(pay, "itemId", 9);
        result.invoke(pay, false);
        assertEquals("revoking the extra time fails the level", 13, e.state());
        Emu.set(pay, "itemId", 0);
        result.invoke(pay, false);
        assertEquals(false, e.canvas("gameUnlocked"));

        // A new manager built on the same engine reads the saved flags: items 1 and 7 are kept, 9
        // and 0 are not.
        Object reloaded = pay.getClass().getConstructors()[0].newInstance(e.engine());
        boolean[] flags = (boolean[]) Emu.get(reloaded, "unlocked");
        assertTrue(flags[1] && flags[7]);
        assertFalse("a revoked item keeps no flag", flags[9] || flags[0]);
    }

    /** A type 0 zombie with 100 hit points whose upper half covers x 100-139, y 100-129. */
    private Object zombie(int slot) throws ReflectiveOperationException {
        Object image = ((Object[]) e.game("zombieImages"))[0];
        Object z = e.type("unnamed.Zombie").getConstructors()[0].newInstance(0, 0, image, image, slot);
        Emu.set(z, "posX", 100);
        Emu.set(z, "posY", 100);
        Emu.set(z, "hp", 100);
        return z;
    }

    private Object bullet(int level, int slot) throws ReflectiveOperationException {
        Object images = ((Object[]) e.game("bulletImages"))[level];
        // The bullet starts at 115,110, inside every test zombie's upper half at 100,100, and is
        // put in projectiles so the test can see when it frees its slot.
        Object b = e.type("unnamed.Bullet").getConstructors()[0].newInstance(115, 110, level, 9, images, slot, 1, 0);
        ((Object[]) e.canvas("projectiles"))[slot] = b;
        return b;
    }

    private Object field(Object... zombies) {
        Object array = Array.newInstance(e.type("unnamed.Zombie"), zombies.length);
        for (int i = 0; i < zombies.length; i++) {
            Array.set(array, i, zombies[i]);
        }
        return array;
    }

    private void checkHits(Object bullet, Object field) throws ReflectiveOperationException {
        bullet.getClass().getMethod("checkHits", field.getClass()).invoke(bullet, field);
    }

    private int damage(Object zombie) {
        return 100 - (Integer) Emu.get(zombie, "hp");
    }

    @Test
    public void bulletsDamageEachZombieOnceWithinTheirHitsAndTheLastLevelSplashes() throws Throwable {
        Object[] projectiles = (Object[]) e.canvas("projectiles");
        Object a = zombie(1), b = zombie(2), c = zombie(3), d = zombie(4);
        Object pierce = bullet(2, 19);
        // Checking the same zombie twice damages it once, and the level 2 bullet stays in its
        // slot.
        checkHits(pierce, field(a));
        checkHits(pierce, field(a));
        assertEquals("damaged once", Emu.get(pierce, "damage"), damage(a));
        assertNotNull("two hits left", projectiles[19]);
        // Level 2 has three hits: a skips as already hit, b and c spend the last two, d gets
        // nothing and slot 19 is freed.
        checkHits(pierce, field(a, b, c, d));
        assertEquals(Emu.get(pierce, "damage"), damage(b));
        assertEquals(Emu.get(pierce, "damage"), damage(c));
        assertEquals("its three hits are spent", 0, damage(d));
        assertNull(projectiles[19]);

        Object single = bullet(0, 18);
        Object e1 = zombie(5);
        checkHits(single, field(e1));
        assertEquals(Emu.get(single, "damage"), damage(e1));
        assertNull("level 0 has one hit", projectiles[18]);

        // The level 4 shot hits the zombie over its start point and splashes every zombie near it:
        // first and near sit 25 right and 90 above the shot, inside 36 by 95, while far is 85 to
        // the right.
        Object blast = bullet(4, 17);
        Object first = zombie(6), hit = zombie(7), near = zombie(8), far = zombie(9);
        for (Object z : new Object[] {first, near}) {
            Emu.set(z, "posX", 140);
            Emu.set(z, "posY", 20);
        }
        Emu.set(far, "posX", 200);
        checkHits(blast, field(first, hit, near, far));
        assertEquals("the splash takes the hit zombie", Emu.get(blast, "damage"), damage(hit));
        assertEquals("and those within 36 by 95 of the shot", Emu.get(blast, "damage"), damage(near));
        assertEquals("from the first slot on", Emu.get(blast, "damage"), damage(first));
        assertEquals(0, damage(far));
    }

    @Test
    public void aKilledZombieDropsItsRewardAndFreesItsSlot() throws Throwable {
        Object[] zombies = (Object[]) e.canvas("zombies");
        Object z = zombie(29);
        zombies[29] = z;
        int[] stats = (int[]) e.canvas("playerStats");
        int sun = stats[2], experience = stats[1], score = (Integer) e.canvas("score");
        // kill starts the zombie's death; render is called up to 20 frames until the zombie clears
        // its slot.
        z.getClass().getMethod("kill").invoke(z);
        Graphics g = Image.createImage(240, 320).getGraphics();
        Method render = z.getClass().getMethod("render", Graphics.class);
        for (int frame = 0; frame < 20 && zombies[29] != null; frame++) {
            render.invoke(z, g);
        }
        assertNull(zombies[29]);
        assertEquals("reward of type 0", score + 5, e.canvas("score"));
        assertEquals(sun + 5, stats[2]);
        assertEquals(experience + 5, stats[1]);
        assertNotNull("a sun pickup", ((Object[]) e.canvas("pickups"))[0]);
    }

    @Test
    public void experienceCarriesOverAcrossLevels() throws Throwable {
        int[] stats = (int[]) e.canvas("playerStats");
        stats[0] = 1;
        stats[1] = 0;
        // From level 1 with 0 experience, adding 650 leaves level 3 with 50, so the two level-ups
        // cost 600 together.
        call("unnamed.ZombieCanvas", "addExperience", 650);
        assertEquals(3, stats[0]);
        assertEquals(50, stats[1]);
    }
}
