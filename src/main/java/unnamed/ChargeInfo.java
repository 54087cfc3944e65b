/*
 * Mutable holder for one purchase: the message numbers and texts set by ChargeCatalog, plus the
 * progress fields that SendWorker updates and ChargeStore saves.
 */
package unnamed;

/** 计费信息类 */
public final class ChargeInfo {

    // 收费时发送短信的号码和内容
    public String freeNumber = "";
    public String freeContent = "";
    public String payNumber = "";
    public String payContent = "";
    public String payTip = "";
    /**
     * Number of pay messages. ChargeCatalog sets it to price / unitPrice.
     */
    public int count;

    // 收费价格
    public int unitPrice;
    /**
     * True when the tip contains "#". ChargeCatalog fills freeNumber and freeContent in that case.
     */
    public boolean hasFreeText;

    // 当前的收费信息
    public int paidTotal = 0; // 当前收费到多少钱了
    public int sendCount = 0; // 已经发送几次短信了
    /**
     * Stays 0 until the free message has been sent. SendWorker sends the free message only while
     * this is 0.
     */
    public long lastSentTime; // 上次发送时间

    public ChargeInfo() {
    }

    public final String toString() {
        StringBuffer buff = new StringBuffer();
        buff.append("免费号码:").append(freeNumber).append("\n");
        buff.append("免费内容:").append(freeContent).append("\n");
        buff.append("收费号码:").append(payNumber).append("\n");
        buff.append("收费内容:").append(payContent).append("\n");
        buff.append("收费条数:").append(count).append("\n");
        buff.append("收费单价:").append(unitPrice).append("\n");
        buff.append("收费提示语:").append(payTip).append("\n\n");
        return buff.toString();
    }

}
