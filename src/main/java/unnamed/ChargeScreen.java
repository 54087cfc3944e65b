/*
 * Shows one item's charge as a form: the constructor resumes an unfinished stored charge or builds
 * a new one, shows the description with the pay tip, and gives sending to a SendWorker. Key
 * presses only raise the worker's requested flag or report the result to listener. The worker
 * reads the screen through the static accessors and drives it through setBusy, setButtons,
 * showStatus and finishCharge. When the catalog refuses the request, the screen shows the refusal
 * text and offers only the close key, which reports unpaid.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

/**
 * 计费界面：显示道具名称、说明和计费提示语。左软键请求 SendWorker 发送短信，右软键关闭界面，
 * 并把已付金额是否达到价格告诉 listener。
 */
public final class ChargeScreen extends Form implements CommandListener {
    /**
     * Passing this as a label to setButtons leaves that key as it is instead of replacing it.
     */
    private final static String KEEP_TEXT = "文字不变";

    /**
     * The constructor leaves this unset and commandAction calls it on the close key, so the caller
     * assigns it after construction; a close key pressed while it is null would throw.
     */
    public ChargeListener listener;
    private ChargeInfo info;
    private String itemId;
    private int price;
    private String itemName;
    private SendWorker worker;
    private StringItem textItem = new StringItem(null, "");
    private Gauge busyGauge = new Gauge(null, false, Gauge.INDEFINITE, Gauge.CONTINUOUS_IDLE);
    private Command leftCommand;
    private Command rightCommand;

    public ChargeScreen(MIDlet midlet, Display display, String itemId, int price, String itemName, String description) {
        super(itemName);
        this.itemId = itemId;
        this.price = price;
        this.itemName = itemName;
        append(textItem);
        setCommandListener(this);
        try {
            // 未付完的计费从记录中继续，没有记录或已付完时按配置新建
            info = ChargeStore.loadInfo(itemId, price);
            // A stored charge already paid up to the price, for example 8 of 8, is replaced by a
            // new one, so buying a paid item charges it again.
            if (info == null || info.paidTotal >= price) {
                info = ChargeCatalog.createCharge(itemId, price);
            }
            textItem.setText(new StringBuffer(description).append("\n").append(info.payTip).toString());
            append(busyGauge);
            setButtons(this, "确定", "返回");
            worker = new SendWorker(this);
        }
        catch (IllegalArgumentException e) {
            info = null;
            textItem.setText(e.getMessage());
            // The empty left label adds no OK key, since leftCommand starts null, so commandAction
            // gets no OK press here while worker is null.
            setButtons(this, "", "返回");
        }
        display.setCurrent(this);
    }

    public void commandAction(Command command, Displayable displayable) {
        // 按类型区分两个键：SendWorker 换键时，刚被换下的同类键仍然有效
        if (command.getCommandType() == Command.OK) {
            worker.requested = true;
        }
        else if (command.getCommandType() == Command.BACK) {
            // Paid means paidTotal has reached price; a refused charge with null info reports
            // false.
            listener.onPayResult(info != null && info.paidTotal >= price);
        }
    }

    static ChargeInfo infoOf(ChargeScreen screen) {
        return screen.info;
    }

    static String storeKey(ChargeScreen screen) {
        return screen.itemId;
    }

    static int totalOf(ChargeScreen screen) {
        return screen.price;
    }

    static String itemName(ChargeScreen screen) {
        return screen.itemName;
    }

    /** 计费进行中时等待条转动 */
    static void setBusy(ChargeScreen screen, boolean busy) {
        screen.busyGauge.setValue(busy ? Gauge.CONTINUOUS_RUNNING : Gauge.CONTINUOUS_IDLE);
    }

    /** 空标签隐藏该键，“文字不变”保留该键当前的文字 */
    static void setButtons(ChargeScreen screen, String left, String right) {
        if (!KEEP_TEXT.equals(left)) {
            screen.leftCommand = replaceCommand(screen, screen.leftCommand, left, Command.OK);
        }
        if (!KEEP_TEXT.equals(right)) {
            screen.rightCommand = replaceCommand(screen, screen.rightCommand, right, Command.BACK);
        }
    }

    /** 先加新键再删旧键，换键过程中总有一个同类键可按 */
    private static Command replaceCommand(ChargeScreen screen, Command old, String label, int type) {
        Command command = null;
        // An empty label adds nothing, so the returned field becomes null and that key disappears
        // once the old one is removed.
        if (label.length() != 0) {
            command = new Command(label, type, 1);
            screen.addCommand(command);
        }
        if (old != null) {
            screen.removeCommand(old);
        }
        return command;
    }

    /** 显示发送状态；failed 为 true 表示这一条短信发送失败 */
    static void showStatus(ChargeScreen screen, String title, String text, boolean failed) {
        screen.setTitle(title);
        screen.textItem.setText(text);
    }

    /** 一轮发送结束，等待条停下 */
    static void finishCharge(ChargeScreen screen) {
        setBusy(screen, false);
    }
}
