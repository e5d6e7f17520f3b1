/*
 * Small static helpers for reversing, char comparison and builder creation.
 */
package app.text;

/**
 * 字符串和builder工具类
 */
public class StringUtils {

    public static String reverse(String s) {
        return new StringBuilder(s).reverse().toString();
    }

    public static boolean isCharEqual(String s, int i, Object value) {
        // The character is compared as a one-character String, so only a String value can match:
        // isCharEqual("ab", 1, "b") is true, but passing 'b' is false.
        return String.valueOf(s.charAt(i)).equals(value);
    }


    /**
     * 构建器
     */
    public static StringBuilder newBuilder(String s) {
        return new StringBuilder().append(s);
    }

}
