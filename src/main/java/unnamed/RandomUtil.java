/*
 * Static random helpers: randomInt gives 0..n-1 and throws on n of 0, and tickAndCheck is true on
 * every max-th call across all callers sharing counter.
 */
package unnamed;

import java.util.Random;

public final class RandomUtil {

    public static Random random;
    public static int counter;

    public static int randomInt(int n) {
        return Math.abs(random.nextInt() % n);
    }

    public static boolean tickAndCheck(int max) {
        counter++;
        if (counter >= max) {
            counter = 0;
            return true;
        }
        return false;
    }

    static {
        random = new Random();
        counter = 0;
    }
}
