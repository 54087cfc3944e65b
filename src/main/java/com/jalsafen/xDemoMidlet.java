/*
 * Shows one form with a buy command and an exit command. Buy creates a ChargeScreen for a fixed
 * item and registers this MIDlet as its listener. The screen reports back through onPayResult,
 * which writes the outcome into the status item and makes the form current again. The constructor
 * builds the form and shows it before startApp runs, and it sets the static instance first so that
 * commandAction can reach display and form through it.
 */
package com.jalsafen;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.ChargeListener;
import unnamed.ChargeScreen;

public class xDemoMidlet extends MIDlet  implements ChargeListener, CommandListener {
    private Display display;
    private Form form;
    private StringItem statusItem=new StringItem(null,"");
    private Command buyCommand = new Command("购买道具", Command.OK, 1);
    private Command exitCommand = new Command("退出程序", Command.EXIT, 2);
    private ChargeScreen screen;
    /**
     * Set in the constructor. commandAction and onPayResult reach display and form through this
     * field.
     */
    private static xDemoMidlet instance=null;

    //开始计费
    public void commandAction(Command command, Displayable curScreen) {
        if (command == buyCommand) {
            // The item id "001" and the price 8 must pass the checks in
            // ChargeCatalog.createCharge: an id of three digits and a price from 1 to 30.
            this.screen = new ChargeScreen(instance,instance.display, "001", 8, "棒棒糖", "吃一颗满血复活，人品爆发,能够打死小怪兽");
            this.screen.listener=this;
        }else if(command==exitCommand) {
            try {
                // destroyApp has an empty body here, so the catch does not run and notifyDestroyed
                // ends the MIDlet.
                destroyApp(true);
            }
            catch (MIDletStateChangeException e) {
                e.printStackTrace();
            }
            notifyDestroyed();
        }
    }

    //显示计费结果信息
    public final void onPayResult(boolean flag){
        if (flag) {
            this.statusItem.setText("计费成功，进入游戏");
        }
        else {
            this.statusItem.setText("计费失败，请退出");
        }
        // Runs on both branches, so the status text is always shown on the form.
        display.setCurrent(instance.form);
    }

    public void destroyApp(boolean param) throws MIDletStateChangeException {
    }
    public void pauseApp() {
    }
    public void startApp() {
    }

    public xDemoMidlet() {
        instance=this;
        this.display = Display.getDisplay(this);
        if (this.form == null) {
            this.form = new Form("购买道具");
        }
        this.form.append(this.statusItem);
        this.form.addCommand(this.buyCommand);
        this.form.addCommand(this.exitCommand);
        this.form.setCommandListener(this);
        this.display.setCurrent(this.form);
    }
}
