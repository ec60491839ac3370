/*
 * Static helpers that build strings, write warnings to the log, inflate views and do small
 * arithmetic, so callers can do each in one call. Methods that take a StringBuilder append to the
 * caller's builder and leave it changed. The `toString` variants return everything in the builder,
 * including anything it held before. The `newBuilder` variants return a fresh builder for further
 * appending. The capacity arguments only size the initial buffer, and the builder grows past it
 * when needed. A null String argument is appended as the text "null".
 */
package app.text;

import android.content.Context;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.util.Collections;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;

public class TextHelpers {
    public static void appendLong(StringBuilder sb, String prefix, long value, String suffix) {
        sb.append(prefix).append(value).append(suffix);
    }

    /**
     * The `msg` argument is used as the log tag, and the whole builder content becomes the logged
     * message, including anything appended before this call.
     */
    public static void appendAndLogWarn(StringBuilder sb, String a, String b,String msg) {
        sb.append(a).append(b); Log.w(msg, sb.toString());
    }

    public static void appendFour(StringBuilder sb, String a, String b, String c, String d) {
        sb.append(a).append(b).append(c).append(d);
    }

    public static void appendThreeAndLogWarn(StringBuilder sb, String a, String b, String c, String msg) {
        sb.append(a).append(b).append(c); Log.w(msg, sb.toString());
    }

    /**
     * Only the parent's context is used, to get the inflater. The view is inflated against `root`,
     * and `attach` decides whether it is added to that root.
     */
    public static View inflateView(ViewGroup parent, int layoutRes, ViewGroup root, boolean attach) {
        Context context = parent.getContext();
        return LayoutInflater.from(context).inflate(layoutRes, root, attach);
    }

    public static String buildStringIntInt(int capacity, String prefix, int value) {
        StringBuilder sb = new StringBuilder(capacity);
        return sb.append(prefix).append(value).toString();
    }

    public static String buildStringFive(int capacity, String prefix, int value, String middle, int value2) {
        StringBuilder sb = new StringBuilder(capacity);
        return sb.append(prefix).append(value).append(middle).append(value2).toString();
    }

    /**
     * Example: value 10, subtract 2, scale 0.5, offset 1 gives (10 - 2) * 0.5 + 1 = 5.
     */
    public static float scaleAndOffset(float value, float subtract, float scale, float offset) {
        return (value - subtract) * scale + offset;
    }

    /**
     * Overflow wraps around silently under Java int arithmetic.
     */
    public static int sumInts(int a, int b, int c, int d) {
        return a + b + c + d;
    }

    public static String buildStringLong(int capacity, String prefix, long value) {
        StringBuilder sb = new StringBuilder(capacity);
        return sb.append(prefix).append(value).toString();
    }

    public static String buildStringLongString(int capacity, String prefix, long value, String suffix) {
        StringBuilder sb = new StringBuilder(capacity);
        return sb.append(prefix).append(value).append(suffix).toString();
    }

    public static String concatStringInt(String prefix, int value) {
        return prefix + value;
    }

    public static String concatStringFragmentString(String prefix, Fragment fragment, String suffix) {
        return prefix + fragment + suffix;
    }

    public static String concatTwo(String a, String b) {
        return a + b;
    }

    public static String concatThree(String a, String b, String c) {
        return a + b + c;
    }

    public static String appendTwoToBuilder(StringBuilder sb, String a, String b) {
        return sb.append(a).append(b).toString();
    }

    public static String appendThreeToBuilder(StringBuilder sb, String a, String b, String c) {
        return sb.append(a).append(b).append(c).toString();
    }

    public static String appendFourToBuilder(StringBuilder sb, String a, String b, String c, String d) {
        return sb.append(a).append(b).append(c).append(d).toString();
    }

    /**
     * Division is integer division and truncates toward zero: value 7, scale 3, divisor 2, addend
     * 1 gives 21 / 2 = 10, plus 1 = 11. A divisor of 0 throws ArithmeticException, and `value *
     * scale` can overflow before the division.
     */
    public static int scaleAndAdd(int value, int scale, int divisor, int addend) {
        return (value * scale) / divisor + addend;
    }

    /**
     * The locale controls locale-sensitive output such as decimal separators, so the same args can
     * format differently on different devices unless a fixed locale is passed.
     */
    public static String formatToBuilder(Locale locale, String format, Object[] args, StringBuilder builder) {
        return builder.append(String.format(locale, format, args)).toString();
    }

    /**
     * The parser's position description comes first and the message follows it, with no separator
     * added.
     */
    public static String appendParserPosition(XmlPullParser parser, StringBuilder sb, String message) {
        sb.append(parser.getPositionDescription()); sb.append(message);
        return sb.toString();
    }

    public static StringBuilder newBuilderWithString(int capacity, String prefix) {
        StringBuilder sb = new StringBuilder(capacity);
        sb.append(prefix);
        return sb;
    }

    public static StringBuilder newBuilderFive(int capacity, String prefix, int value, String middle, int value2) {
        StringBuilder sb = new StringBuilder(capacity);
        sb.append(prefix).append(value).append(middle).append(value2);
        return sb;
    }

    public static StringBuilder newBuilderLongString(int capacity, String prefix, long value, String suffix) {
        StringBuilder sb = new StringBuilder(capacity);
        sb.append(prefix).append(value).append(suffix);
        return sb;
    }

    public static StringBuilder newBuilderFromString(String text) {
        StringBuilder sb = new StringBuilder();
        sb.append(text);
        return sb;
    }

    public static StringBuilder newBuilderIntString(String prefix, int value, String suffix) {
        StringBuilder sb = new StringBuilder();
        sb.append(prefix).append(value).append(suffix);
        return sb;
    }

    public static StringBuilder newBuilderTwo(String a, String b) {
        StringBuilder sb = new StringBuilder();
        sb.append(a).append(b);
        return sb;
    }

    public static StringBuilder newBuilderThree(String a, String b, String c) {
        StringBuilder sb = new StringBuilder();
        sb.append(a).append(b).append(c);
        return sb;
    }

    public static void logWarnWithBuilder(int capacity, String prefix, int value, String tag) {
        StringBuilder sb = new StringBuilder(capacity);
        sb.append(prefix).append(value);
        Log.w(tag, sb.toString());
    }

    /**
     * A null string throws NullPointerException, and the sum and product wrap on overflow.
     */
    public static int hashCodeScale(String s, int base, int multiplier) {
        return (s.hashCode() + base) * multiplier;
    }

    /**
     * Each key gets its own immutable one-element list. If keys repeat, the later put replaces the
     * earlier one, so d wins over c, b and a.
     */
    public static void putSingletonLists(String a, SparseArray map, int key1, String b, int key2, String c, int key3, String d, int key4) {
        map.put(key1, Collections.singletonList(a));
        map.put(key2, Collections.singletonList(b));
        map.put(key3, Collections.singletonList(c));
        map.put(key4, Collections.singletonList(d));
    }

    /**
     * The char is appended as a character, not as its numeric code.
     */
    public static void appendChar(StringBuilder sb, String prefix, char value, String suffix) {
        sb.append(prefix).append(value).append(suffix);
    }
}
