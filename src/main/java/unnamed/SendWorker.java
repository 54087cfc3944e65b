/*
 * Background thread, started by its constructor, that checks a request flag every 150 ms and
 * performs one send per request for a ChargeScreen. If a free message is set up and not yet sent,
 * it goes first. After that, each request sends one pay message until paidTotal reaches the
 * screen's total. After each successful send the updated ChargeInfo is saved through ChargeStore
 * and the screen's buttons and status are updated. A failed send shows a retry message. The outer
 * loop never exits.
 */
package unnamed;

/** 供 ChargeScreen 使用的监听并发送信息工作者线程 */
public final class SendWorker extends Thread {
    private ChargeScreen screen;
    /**
     * Set by other code to ask for one send. run clears it before sending.
     */
    public boolean requested;

    /**
     * The thread starts inside the constructor, so run can see requested as soon as the object
     * exists.
     */
    public SendWorker(ChargeScreen screen) {
        this.screen = screen;
        this.requested = false;
        start();
    }

    /** 轮询发送请求，先发送免费短信，再逐条发送收费短信 */
    public final void run() {
        while (true) {
            try {
                while (true) {
                    if (requested) {
                        // 先清除请求，发送期间再按键的请求留到下一轮
                        this.requested = false;
                        // The free message needs a non-empty number and content and lastSentTime
                        // 0. Once it succeeds, lastSentTime is set and this branch is skipped from
                        // then on.
                        if ( (ChargeScreen.infoOf(this.screen).freeNumber != null) && (ChargeScreen.infoOf(this.screen).freeNumber.length() != 0) && (ChargeScreen.infoOf(this.screen).freeContent != null) && (ChargeScreen.infoOf(this.screen).freeContent.length() != 0) && (ChargeScreen.infoOf(this.screen).lastSentTime == 0)) {
                            if (SmsSender.send(ChargeScreen.infoOf(this.screen).freeNumber, ChargeScreen.infoOf(this.screen).freeContent)) {
                                ChargeScreen.infoOf(this.screen).lastSentTime = System.currentTimeMillis();
                                ChargeScreen.infoOf(this.screen).sendCount++;
                                ChargeStore.saveInfo(ChargeScreen.infoOf(this.screen), ChargeScreen.storeKey(this.screen), ChargeScreen.totalOf(this.screen));
                                ChargeScreen.setBusy(this.screen, true);
                                ChargeScreen.setButtons(this.screen, "下一步", "返回");
                            }
                            else {
                                // A failed free message ends the charge on the screen and offers a
                                // retry.
                                ChargeScreen.finishCharge(this.screen);
                                ChargeScreen.setButtons(this.screen, "确定", "返回");
                                // The text counts sendCount + 1, the number of the message that
                                // failed. After one sent message it reports the 2nd as failed.
                                ChargeScreen.showStatus(this.screen, "发送状态", new StringBuffer("发送第").append(ChargeScreen.infoOf(this.screen).sendCount + 1).append("条短信失败，点击“确定”重新再试，点击“返回”，回到游戏。").toString(), true);
                            }
                        }
                        else if (ChargeScreen.infoOf(this.screen).paidTotal < ChargeScreen.totalOf(this.screen)) {
                            if (SmsSender.send(ChargeScreen.infoOf(this.screen).payNumber, ChargeScreen.infoOf(this.screen).payContent)) {
                                // Each success adds unitPrice. With a total of 8 and a unitPrice
                                // of 8, one pay message completes the purchase.
                                ChargeScreen.infoOf(this.screen).paidTotal += ChargeScreen.infoOf(this.screen).unitPrice;
                                ChargeScreen.infoOf(this.screen).sendCount++;
                                ChargeStore.saveInfo(ChargeScreen.infoOf(this.screen), ChargeScreen.storeKey(this.screen), ChargeScreen.totalOf(this.screen));
                                ChargeScreen.setButtons(this.screen, "文字不变", "返回");
                                // Reaching the total shows the success text and finishes the
                                // charge. Otherwise the screen is made ready for the next request.
                                if (ChargeScreen.infoOf(this.screen).paidTotal == ChargeScreen.totalOf(this.screen)) {
                                    ChargeScreen.setButtons(this.screen, "", "返回游戏");
                                    ChargeScreen.showStatus(this.screen, "发送状态", new StringBuffer("恭喜您获得").append(ChargeScreen.itemName(this.screen)).append("，成功购买，费用为").append(ChargeScreen.totalOf(this.screen)).append("元，客服电话:4001234567").toString(), false);
                                    ChargeScreen.finishCharge(this.screen);
                                }
                                else {
                                    ChargeScreen.setButtons(this.screen, "下一步", "文字不变");
                                    ChargeScreen.setBusy(this.screen, false);
                                }
                            }
                            else {
                                ChargeScreen.setButtons(this.screen, "确定", "返回");
                                ChargeScreen.showStatus(this.screen, "发送状态", new StringBuffer("发送第").append(ChargeScreen.infoOf(this.screen).sendCount + 1).append("条短信失败，点击“确定”重新再试，点击“返回”，回到游戏。").toString(), true);
                            }
                        }
                    }
                    // The pause between checks of the flag.
                    sleep(150);
                }
            }
            catch (InterruptedException u) {
                u.printStackTrace();
            }
        }
    }

}
