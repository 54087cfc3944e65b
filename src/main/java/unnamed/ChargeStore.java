/*
 * Saves one ChargeInfo per item id and price in its own record store, always as record 1. saveInfo
 * writes paidTotal and, while that is below price, every other field. loadInfo reads the fields
 * back in the same order, so the two methods must change together. Each call opens and closes the
 * store. Failures are printed and become a null result or a skipped save.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/** 存储计费状态 */
public final class ChargeStore {

    /**
     * The store name is "dcn" + id + price, so id "001" with price 8 gives "dcn0018". The store is
     * created if absent and left writable by other suites. Returns null if opening fails.
     */
    private static RecordStore openStore(String itemId, int price) {
        RecordStore rs = null;
        try {
            StringBuffer buff = new StringBuffer();
            buff.append("dcn").append(itemId).append(price);
            rs = RecordStore.openRecordStore(buff.toString(), true, RecordStore.AUTHMODE_ANY, true);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return rs;
    }

    //读取计费状态
    public static ChargeInfo loadInfo(String itemId, int price) {
        // Returns null when the store cannot be opened or has no record.
        RecordStore rs = openStore(itemId, price);
        if (rs == null) {
            return null;
        }

        try {
            if (rs.getNumRecords() == 0) {
                return null;
            }

            // In a new store the first record added gets id 1, which is the id saveInfo writes.
            byte[] buff = new byte[rs.getRecordSize(1)];
            int len = rs.getRecord(1, buff, 0);
            ByteArrayInputStream bis = new ByteArrayInputStream(buff, 0, len);
            DataInputStream dis = new DataInputStream(bis);
            ChargeInfo info = new ChargeInfo();

            info.paidTotal = dis.readInt();

            // 只要当前还未收费成功，就把信息取出
            if ( (info.paidTotal < price) && (buff.length > 4) ) {
                info.unitPrice = dis.readInt();
                info.payNumber = dis.readUTF();
                info.payContent = dis.readUTF();
                info.payTip = dis.readUTF();
                info.count = dis.readInt();
                info.freeNumber = dis.readUTF();
                info.freeContent = dis.readUTF();
                info.hasFreeText = dis.readBoolean();
                info.sendCount = dis.readInt();
                info.lastSentTime = dis.readLong();
            }

            bis.close();
            dis.close();
            return info;
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        finally {
            // Also runs on the empty-store return inside the try, so the store is closed on every
            // path after it is opened.
            try {
                rs.closeRecordStore();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    //保存计费状态
    public static void saveInfo(ChargeInfo info, String itemId, int price) {
        RecordStore rs = openStore(itemId, price);
        if (rs == null) {
            return;
        }
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);

            dos.writeInt(info.paidTotal);
            // Once paidTotal reaches price, only the 4-byte total is kept and the message details
            // are dropped.
            if (info.paidTotal < price) {
                dos.writeInt(info.unitPrice);
                dos.writeUTF(info.payNumber);
                dos.writeUTF(info.payContent);
                dos.writeUTF(info.payTip);
                dos.writeInt(info.count);
                dos.writeUTF(info.freeNumber);
                dos.writeUTF(info.freeContent);
                dos.writeBoolean(info.hasFreeText);
                dos.writeInt(info.sendCount);
                dos.writeLong(info.lastSentTime);
            }

            byte[] buff = bos.toByteArray();
            // The first save adds record 1, and later saves overwrite it.
            if (rs.getNumRecords() == 0) {
                rs.addRecord(buff, 0, buff.length);
            }
            else {
                rs.setRecord(1, buff, 0, buff.length);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            try {
                rs.closeRecordStore();
            }
            catch (RecordStoreNotOpenException ex) {
                ex.printStackTrace();
            }
            catch (RecordStoreException ex) {
                ex.printStackTrace();
            }
        }
    }

}
