/*
 * Builds a ChargeInfo for an item id and price from the text resource /ddp, which holds lines of
 * the form key:value. createCharge checks its input and calls buildOrder. buildOrder reads the
 * resource, keeps the DDSMSCODE heads whose price matches, picks one at random and joins it with
 * the other keys into a five-string array, which createCharge copies into fields. Several values
 * pass through shiftChars before use. Every member is static, and the shared Random is the only
 * state.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

/** 读取配置文件 */
public final class ChargeCatalog {
    private final static Random random;

    public ChargeCatalog() {
    }

    static {
        random = new Random();
    }

    /**
     * Returns {payNumber, payContent, priceString, payTip, orderNumber}. DDSMSCODE holds
     * "head|price" entries separated by ";". The whole value is shifted before it is split, so a
     * stored price "1" becomes "8" and matches price 8.
     */
    private static String[] buildOrder(String itemId, int price) {
        boolean found = false;
        String text = null;
        String fullPayCode = null;
        String headNumber = null;
        Vector numberList = null;
        try {
            text = readConfig();
            fullPayCode = findConfigValue(text, "DDSMSCODE");
            if ( (fullPayCode != null) && (fullPayCode.length() != 0)) {
                numberList = new Vector();
                fullPayCode = shiftChars(fullPayCode);
                String[] codeList = splitText(fullPayCode, ";");
                for (int i = 0; i < codeList.length; i++) {
                    int pos = codeList[i].indexOf("|");
                    // pos > 0 skips entries with no "|" and entries with an empty head. A price
                    // part that is not numeric makes parseInt throw NumberFormatException, which
                    // this catch does not handle.
                    if (pos > 0) {
                        headNumber = codeList[i].substring(0, pos);
                        int num = Integer.parseInt(codeList[i].substring(pos + 1));
                        if (price == num) {
                            found = true;
                            numberList.addElement(headNumber);
                        }
                    }
                }
            }
        }
        catch (IOException e) {
            e.printStackTrace();
            // Read errors reach the caller as IllegalArgumentException.
            throw new IllegalArgumentException("未找到收费代码！");
        }
        // This also covers a missing or empty DDSMSCODE, because found stays false in that case.
        if (!found) {
            throw new IllegalArgumentException("必须提供至少一个收费代码！");
        }

        // 随机选出一个收费代码
        if (found) {
            int size = numberList.size();
            int idx = random.nextInt();
            if (idx < 0) {
                idx = -idx;
            }
            // Picks one of the matching heads. With 3 matches and idx 10, choice is 10 % 3 = 1,
            // the second head.
            int choice = idx % size;
            headNumber = (String) numberList.elementAt(choice);
        }
        else {
            return null;
        }

        String priceString = String.valueOf(price);
        String orderNumber, payNumber, payTip;
        // DDSMSORDER, DDSMSCONFIRM and DDSMSCHANNEL are shifted, while DDSMSDESC and DDSMSSRC are
        // used as read. Each of these keys must be present, because shiftChars and replace
        // dereference the value.
        orderNumber = shiftChars(findConfigValue(text, "DDSMSORDER"));
        payNumber = shiftChars(findConfigValue(text, "DDSMSCONFIRM"));
        payTip = findConfigValue(text, "DDSMSDESC");
        // Each "{T}" in the description becomes the price, so "cost {T}" with price 8 gives "cost
        // 8".
        payTip = TextUtil.replace(payTip, "{T}", priceString);
        String platform = findConfigValue(text, "DDSMSSRC");
        String distribute = findConfigValue(text, "DDSMSCHANNEL");
        distribute = shiftChars(distribute);
        StringBuffer buff = new StringBuffer();
        // The content is head + item id + "_" + source + "_" + channel. For example, head "XY", id
        // "001", source "s" and channel "c" give "XY001_s_c". A null item id is appended as
        // "null".
        buff.append(headNumber).append(itemId).append("_").append(platform).append("_").append(distribute);
        return new String[] {
            payNumber, buff.toString(), priceString, payTip, orderNumber
        };
    }

    /**
     * A null item id skips the id check. Otherwise the id must be three characters that parse as
     * an int, and the price must be from 1 to 30.
     */
    public static ChargeInfo createCharge(final String itemId, final int price) {
        if (itemId != null) {
            if (itemId.length() != 3 || !isNumeric(itemId)) {
                throw new IllegalArgumentException("无效道具ID！");
            }
        }
        if (price <= 0 || price > 30) {
            throw new IllegalArgumentException("无效计费金额！");
        }
        ChargeInfo info = new ChargeInfo();
        String[] infoList = buildOrder(itemId, price);
        System.out.println(infoList);
        info.payNumber = infoList[0];
        info.payContent = infoList[1];
        // unitPrice is parsed back from the price's own string, so count = price / unitPrice is 1.
        info.unitPrice = Integer.parseInt(infoList[2]);
        info.payTip = infoList[3];
        info.count = price / info.unitPrice;
        // A "#" in the tip turns on the free message. Its number is the order number, and its
        // content is the same as the pay content.
        if (info.payTip.indexOf("#") != -1) {
            info.freeNumber = infoList[4];
            info.freeContent = info.payContent;
            info.hasFreeText = true;
        }
        else {
            info.hasFreeText = false;
        }
        return info;
    }

    /**
     * Accepts whatever Integer.parseInt accepts, so a three-character id such as "-01" passes.
     */
    private static boolean isNumeric(String text) {
        boolean result = true;
        try {
            Integer.parseInt(text);
        }
        catch (Exception e) {
            result = false;
        }
        return result;
    }

    /**
     * Reads the whole resource as UTF-8 text. Carriage returns become spaces, so CRLF lines end in
     * a space that trim removes in findConfigValue.
     */
    private static String readConfig() throws IOException {
        StringBuffer buff = new StringBuffer();
        InputStream in = null;
        try {
            in = new Object().getClass().getResourceAsStream("/ddp");
            byte[] buffer = new byte[512];
            int count = 0;
            String slice = null;
            while ( (count = in.read(buffer)) > 0) {
                slice = new String(buffer, 0, count, "UTF-8");
                buff.append(slice);
            }
        }
        finally {
            if (in != null) {
                in.close();
            }
        }
        return buff.toString().replace('\r', ' ');
    }

    /**
     * Walks the text line by line and returns what follows the first ':' of the first trimmed line
     * that starts with key, or null if no line matches. The match is by prefix, so a key also
     * matches longer keys that begin with it. A matching line with no ':' returns the whole line.
     * Only lines followed by "\n" are examined, and text that begins with "\n" is not scanned at
     * all.
     */
    private static String findConfigValue(String text, String key) {
        String value = null;
        String parts[] = null;
        String item = null;
        int idx = text.indexOf("\n");
        int seg = 0;
        while (idx > 0) {
            item = text.substring(seg, idx).trim();
            if (item.startsWith(key)) {
                idx = item.indexOf(':');
                value = item.substring(idx + 1);
                break;
            }
            else {
                seg = idx + 1;
                idx = text.indexOf("\n", seg);
            }
        }
        return value;
    }

    /**
     * Keeps empty fields and adds a trailing "" after a final separator. For example, "a;;b;"
     * gives {"a","","b",""}.
     */
    private static String[] splitText(String text, String split) {
        Vector list = new Vector();
        int start = 0;
        int end = 0;
        int splitLen = split.length();

        while (text.indexOf(split, start) >= start) {
            end = text.indexOf(split, start);
            if (end == start) {
                list.addElement("");
            }
            else {
                list.addElement(text.substring(start, end));
            }
            start = end + splitLen;
        }

        if (start < text.length()) {
            list.addElement(text.substring(start));
        }
        else {
            list.addElement("");
        }

        String[] result = new String[list.size()];
        list.copyInto(result);
        return result;
    }

    /**
     * Changes bytes in place: digits 0 to 2 add 7, digits 3 to 9 subtract 3, letters A to C add 23
     * and letters D to Z subtract 3. For example, "1D" becomes "8A". All other bytes stay as they
     * are, and the platform default encoding is used both ways.
     */
    private static String shiftChars(String text){
        int change=0;
        byte[] s1=text.getBytes();
        byte[] s2=new byte[s1.length];
        for (int i=0;i<s1.length;i++) {
            byte c=s1[i];
            if ( (c >= '0') && (c<='9') ) {
                change=c<='2'?7:-3;
                c+=change;
            }
            else if ( (c >= 'A') && (c <= 'Z') ) {
                change=c<='C'?23:-3;
                c+=change;
            }
            s2[i]=c;
        }
        return new String(s2);
    }

}
