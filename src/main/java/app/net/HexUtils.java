package app.net;

import java.util.Random;

public class HexUtils {

    // 用于补齐到指定长度（通常2位）
    public static String padLeft(String s, int length) {
        // Longer input comes back unchanged; "a" padded to 2 gives "0a".
        return s.length() < length ? padLeft("0" + s, length) : s;
    }

    // 生成随机16进制ID
    public static String randomHexId() {
        // The result is always four hex characters, so 10 and 255 give "0aff".
        Random random = new Random();
        String v1 = Integer.toHexString(random.nextInt(256));
        String v2 = Integer.toHexString(random.nextInt(256));

        String a = padLeft(v1, 2);
        String b = padLeft(v2, 2);
        return a + b;
    }
}
