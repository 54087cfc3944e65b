package unnamed;

/** 计费结果回调 */
public interface ChargeListener {

    /** 计费界面关闭时调用，success 表示已付金额是否达到价格 */
    public void onPayResult(boolean success);
}
