/*
 * Drives the demo MIDlet through its buy command and the charge screen: backing out reports
 * failure and paying reports success, in two rounds on the memory record store. The second test
 * uses file record stores, closes the screen after the free message, restarts the MIDlet, and
 * checks that the resumed charge goes straight to the paid message. The After hook stops the
 * MIDlet only while it is still the emulator's current one.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Displayable;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The charge kit's demo MIDlet, used through its form and the charge screen's commands. */
public class DemoTest {
    private Emu e;

    @After
    public void stop() {
        // A test may already have stopped its MIDlet, and stopping it again would wait for an exit
        // command that is no longer there.
        if (e != null && MIDletBridge.getCurrentMIDlet() == e.midlet) {
            e.stop();
        }
    }

    private String status() {
        return Emu.text(e.current());
    }

    @Test
    public void buyingEndsInSuccessAndBackingOutInFailure() {
        e = Emu.start("com.jalsafen.xDemoMidlet");
        // the second round buys an item already paid for: it is charged again
        for (int round = 0; round < 2; round++) {
            e.command("购买道具");
            Emu.waitFor("the charge screen", () -> Emu.hasCommand(e.current(), "确定"));
            assertTrue(status(), status().startsWith("棒棒糖\n吃一颗满血复活"));
            assertTrue("the tip with the price", status().contains("8元"));
            e.command("返回");
            // Closing the charge screen unpaid comes back to the demo as this title and text.
            assertEquals("购买道具\n计费失败，请退出", status());

            e.command("购买道具");
            e.pay();
            assertEquals("购买道具\n计费成功，进入游戏", status());
        }
    }

    @Test
    public void aChargeStoppedHalfWayResumesAfterARestart() {
        // Clearing the file stores first means the only stored charge the restart can find is the
        // one this run leaves half done.
        Emu.clearFileStores();
        e = Emu.start("com.jalsafen.xDemoMidlet", "--rms", "file");
        e.command("购买道具");
        Emu.waitFor("the charge screen", () -> Emu.hasCommand(e.current(), "确定"));
        e.command("确定");
        Emu.waitFor("the free message", () -> Emu.hasCommand(e.current(), "下一步"));
        e.command("返回");
        assertEquals("购买道具\n计费失败，请退出", status());
        e.stop();

        e = Emu.start("com.jalsafen.xDemoMidlet", "--rms", "file");
        e.command("购买道具");
        Emu.waitFor("the charge screen", () -> Emu.hasCommand(e.current(), "确定"));
        // The screen is kept so its text can still be read after the paid message, whatever the
        // display shows by then.
        Displayable screen = e.current();
        e.command("确定");
        Emu.waitFor("the paid message, with no second free one", () -> Emu.hasCommand(screen, "返回游戏"));
        assertTrue(Emu.text(screen), Emu.text(screen).startsWith("发送状态\n恭喜您获得棒棒糖，成功购买，费用为8元"));
        e.command("返回游戏");
        assertEquals("购买道具\n计费成功，进入游戏", status());
    }
}
