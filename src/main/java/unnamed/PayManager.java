/*
 * Tracks ten purchasable items as a boolean array kept in the record store "pay_js", loading it
 * when constructed. startPay records the item id, raises paying and opens a ChargeScreen that
 * reports back through onPayResult, with this object as its listener. On success the item is
 * marked owned, its effect is applied to the game and the array is saved. On failure items 0 and 9
 * are rolled back. Either way the canvas is shown again and paying is cleared.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

public final class PayManager
implements ChargeListener {

    public ZombieCanvas game;
    /**
     * Indexed by item id, so ids run 0 to 9; stored as record 1, one boolean per entry in order.
     */
    public boolean[] unlocked = new boolean[10];
    /**
     * Volatile so writes are visible to any thread that reads it.
     */
    public volatile boolean paying;
    /**
     * Id of the pending purchase, set by startPay and read by grantItem and revokeItem, so only
     * one purchase is tracked at a time.
     */
    public int itemId;
    public ChargeScreen dialog;

    public PayManager(ZombieCanvas game) {
        this.game = game;
        loadUnlocks();
    }

    public final void onPayResult(boolean success) {
        if (success) {
            System.out.println("计费成功");
            grantItem();
        } else {
            revokeItem();
            System.out.println("计费失败");
        }
        game.showCanvas();
        paying = false;
    }

    private void grantItem() {
        // Marked owned for every id, including ids that have no case below.
        unlocked[itemId] = true;
        switch (itemId) {
            case 0:
                ZombieCanvas.gameUnlocked = true;
                // Locks every level (1 marks a level as locked), then opens the first level of rows
                // 0 and 1, so play starts again from level 1 of each difficulty.
                for (int i = 0; i < game.levelOpened.length; ++i) {
                    for (int j = 0; j < game.levelOpened[i].length; ++j) {
                        game.levelOpened[i][j] = 1;
                    }
                }
                game.levelOpened[0][0] = 0;
                game.levelOpened[1][0] = 0;
                for (int i = 0; i < game.starRecords.length; ++i) {
                    game.starRecords[i] = 0;
                }
                // Refills playerStats[2] to 1000 only when item 6 is not owned.
                if (!unlocked[6]) {
                    ZombieCanvas.playerStats[2] = 1000;
                }
                game.nextLevel();
                break;
            case 7:
            case 8:
            case 9: {
                System.out.println("id = " + itemId);
                game.applyShopItem(itemId);
                break;
            }
            case 2:
            case 3:
            case 4:
            case 5:
            case 6: {
                System.out.println("id = " + itemId);
                game.applyShopItem(itemId);
            }
        }
        // Saved after each grant; revokeItem doesn't write, so the stored array changes only here.
        saveUnlocks();
    }

    private void revokeItem() {
        switch (itemId) {
            case 0:
                ZombieCanvas.gameUnlocked = false;
                game.nextLevel();
                break;
            case 9:
                game.setState(13);
        }
        paying = false;
    }

    /**
     * Only builds the dialog and stores this as its listener; paying stays true until onPayResult
     * runs.
     */
    public final void startPay(String fee, int amount, String key, String notify, int type) {
        itemId = type;
        System.out.println("type= " + itemId);
        paying  = true;
        dialog = new ChargeScreen(cMIDlet.instance,
                Display.getDisplay(cMIDlet.instance),
                fee, amount, key, notify);
        dialog.listener = this;
    }

    private boolean loadUnlocks() {
        try {
            RecordStore store;
            // The store is created when missing; an empty store returns false and leaves every
            // item locked.
            if ((store = RecordStore.openRecordStore("pay_js", true)).getNumRecords() > 0) {
                byte[] buf = store.getRecord(1);
                ByteArrayInputStream bais = new ByteArrayInputStream(buf);
                DataInputStream dis = new DataInputStream(bais);
                // A read failure, such as a record shorter than ten bytes, jumps to the catch with
                // the entries read so far kept.
                for (int i = 0; i < unlocked.length; ++i) {
                    unlocked[i] = dis.readBoolean();
                }
                dis.close();
                store.closeRecordStore();
                return true;
            }
            store.closeRecordStore();
        }
        catch (Exception e) {
            return false;
        }
        return false;
    }

    private void saveUnlocks() {
        byte[] buf = null;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            for (int i = 0; i < unlocked.length; ++i) {
                dos.writeBoolean(unlocked[i]);
            }
            buf = baos.toByteArray();
            baos.close();
            dos.close();
        }
        catch (Exception e) {
        }
        try {
            RecordStore store;
            // The first addRecord in a new store gets record id 1, which is why reads and later
            // writes use record 1.
            if ((store = RecordStore.openRecordStore("pay_js", true)).getNumRecords() > 0) {
                store.setRecord(1, buf, 0, buf.length);
            } else {
                store.addRecord(buf, 0, buf.length);
            }
            store.closeRecordStore();
        }
        catch (Exception e) {
        }
    }
}
