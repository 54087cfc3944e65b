/*
 * Stores the latest number and content in a lazily created singleton and reports success. isReady
 * always returns true, so send never reports a failure, and no message leaves the device in this
 * class.
 */
package unnamed;

public final class SmsSender {

    private String content,number;
    private static SmsSender instance=null;

    private SmsSender(){
        this.content="";
        this.number="";
    }

    /** 记录短信号码和内容并返回结果，当前总是返回TRUE */
    public static boolean send(String number,String content){
        if (instance==null) {
            instance=new SmsSender();
        }

        instance.content=content;
        instance.number=number;
        boolean result=instance.isReady();
        return result;
    }

    private boolean isReady(){
        return true;
    }
}
