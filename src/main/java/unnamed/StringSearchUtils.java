package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

public abstract class StringSearchUtils {

    /**
     * Case-sensitive checks go straight to String.startsWith; a null text throws before any
     * comparison.
     */
    public static boolean regionStartsWith(String text,
                                           String other, int startIndex, boolean ignoreCase) {
        text.getClass();
        if (!ignoreCase) {
            return text.startsWith(other, startIndex);
        }
        int length = other.length();
        if (!ignoreCase) {
            return text.regionMatches(startIndex, other, 0, length);
        }
        return text.regionMatches(ignoreCase, startIndex, other, 0, length);
    }

    public static boolean startsWithIgnoreCase(String string, String prefix, boolean ignoreCase) {
        string.getClass();
        if (!ignoreCase) {
            return string.startsWith(prefix);
        }
        int length = prefix.length();
        if (!ignoreCase) {
            return string.regionMatches(0, prefix, 0, length);
        }
        return string.regionMatches(ignoreCase, 0, prefix, 0, length);
    }

    /**
     * Parses a base-10 int and returns null for empty input, a lone sign, any non-digit or
     * overflow; "-2147483648" parses, "2147483648" does not.
     */
    public static Integer parseIntOrNull(String text) {
        boolean negative;
        int index;
        kotlin.text.CharsKt.checkRadix(10);
        int length = text.length();
        if (length == 0) {
            return null;
        }
        int result = 0;
        char first = text.charAt(0);
        // accumulated negatively so that Integer.MIN_VALUE fits
        int limit = -Integer.MAX_VALUE;
        // A first char below '0' can only be a sign; anything else in that position is rejected.
        if (AppHelper.compareInts(first, '0') < 0) {
            index = 1;
            if (length == 1) {
                return null;
            }
            if (first == '+') {
                negative = false;
            } else if (first == '-') {
                limit = Integer.MIN_VALUE;
                negative = true;
            } else {
                return null;
            }
        } else {
            index = 0;
            negative = false;
        }
        // Coarse bound MIN_VALUE / 36; the exact limit / 10 is computed only once the result
        // passes it.
        int limitForMaxRadix = -59652323;
        int limitBeforeMul = limitForMaxRadix;
        while (index < length) {
            int digit = Character.digit((int) text.charAt(index), 10);
            if (digit < 0) {
                return null;
            }
            if (result < limitBeforeMul) {
                if (limitBeforeMul != limitForMaxRadix) {
                    return null;
                }
                limitBeforeMul = limit / 10;
                if (result < limitBeforeMul) {
                    return null;
                }
            }
            int shifted = result * 10;
            // Overflow check: for "2147483648" the last step gives -2147483640 < -2147483647 + 8,
            // so null.
            if (shifted < limit + digit) {
                return null;
            }
            result = shifted - digit;
            index++;
        }
        if (negative) {
            return Integer.valueOf(result);
        }
        // Negated only at the end; for a positive value the result is never below -MAX_VALUE.
        return Integer.valueOf(-result);
    }

    /**
     * Strips chars that are whitespace or space chars from both ends; all-blank input gives an
     * empty sequence.
     */
    public static CharSequence trimToRange(String text) {
        text.getClass();
        int length = text.length() - 1;
        boolean startFound = false;
        int index = 0;
        while (true) {
            if (!(index <= length)) {
                break;
            }
            // Reads from the front until the first kept char, then from the back.
            char c = text.charAt(!startFound ? index : length);
            boolean match = Character.isWhitespace(c) || Character.isSpaceChar(c);
            if (!startFound) {
                if (!match) {
                    startFound = true;
                } else {
                    index++;
                }
            } else {
                if (!match) {
                    break;
                }
                length--;
            }
        }
        return text.subSequence(index, length + 1);
    }

    public static boolean containsChar(CharSequence text, char ch) {
        text.getClass();
        // Flag bit 2 makes indexOfChar search from index 0.
        return indexOfChar(text, ch, 0, 2) >= 0;
    }

    public static boolean containsText(CharSequence text, String other) {
        text.getClass();
        return indexOfText(0, text, other, false) >= 0;
    }

    public static boolean endsWithText(String text, String suffix) {
        text.getClass();
        return text.endsWith(suffix);
    }

    public static boolean equalsIgnoreCaseNullable(String text, String other) {
        if (text == null) {
            return other == null;
        }
        return text.equalsIgnoreCase(other);
    }

    /**
     * Returns the first match at or after startIndex, or -1; a negative start counts as 0.
     */
    public static final int indexOfText(int startIndex, CharSequence text, String other, boolean ignoreCase) {
        text.getClass();
        other.getClass();
        if (!ignoreCase && text instanceof String) {
            return ((String) text).indexOf(other, startIndex);
        }
        int length = text.length();
        startIndex = startIndex < 0 ? 0 : startIndex;
        int textLength = text.length();
        kotlin.ranges.IntRange range = new kotlin.ranges.IntRange(startIndex, length > textLength ? textLength : length);
        boolean isString = text instanceof String;
        int last = range.getLast();
        if (isString && other != null) {
            if (startIndex <= last) {
                int index = startIndex;
                while (true) {
                    boolean regionMatches;
                    if (!ignoreCase) {
                        regionMatches = other.regionMatches(0, (String) text, index, other.length());
                    } else {
                        regionMatches = other.regionMatches(ignoreCase, 0, (String) text, index, other.length());
                    }
                    if (regionMatches) {
                        return index;
                    }
                    if (index == last) {
                        break;
                    }
                    index++;
                }
            }
        } else {
            if (startIndex <= last) {
                int index = startIndex;
                while (true) {
                    int otherLength = other.length();
                    boolean matches = false;
                    // A match must fit wholly inside text, so positions too near the end never
                    // match.
                    if (index >= 0 && other.length() - otherLength >= 0 && index <= text.length() - otherLength) {
                        matches = true;
                        for (int offset = 0; offset < otherLength; offset++) {
                            if (!kotlin.text.CharsKt.equals(other.charAt(offset), text.charAt(index + offset), ignoreCase)) {
                                matches = false;
                                break;
                            }
                        }
                    }
                    if (matches) {
                        return index;
                    }
                    if (index == last) {
                        break;
                    }
                    index++;
                }
            }
        }
        return -1;
    }

    public static int indexOfChar(CharSequence text, char ch, int startIndex, int flags) {
        // Bit 2 of the flags overrides startIndex with 0.
        if ((flags & 2) != 0) {
            startIndex = 0;
        }
        text.getClass();
        return !(text instanceof String) ? indexOfAnyChar(text, new char[]{ch}, startIndex, false) : ((String) text).indexOf(ch, startIndex);
    }

    public static final int indexOfAnyChar(CharSequence text, char[] chars, int startIndex, boolean ignoreCase) {
        text.getClass();
        if (!ignoreCase && chars.length == 1 && text instanceof String) {
            char single = '\0';
            if (chars.length == 0) {
                throw new NoSuchElementException("Array is empty.");
            }
            if (chars.length > 1) {
                Preconditions.throwIllegalArgumentMessage("Array has more than one element.");
            } else {
                single = chars[0];
            }
            return ((String) text).indexOf(single, startIndex);
        }
        // Generic scan over any CharSequence; with no chars given it returns -1.
        int index = startIndex < 0 ? 0 : startIndex;
        int last = text.length() - 1;
        if (index <= last) {
            while (true) {
                char charAtIndex = text.charAt(index);
                for (char candidate : chars) {
                    if (kotlin.text.CharsKt.equals(candidate, charAtIndex, ignoreCase)) {
                        return index;
                    }
                }
                if (index == last) {
                    break;
                }
                index++;
            }
        }
        return -1;
    }

    public static int lastIndexOfChar(String text, char ch, int startIndex, int flags) {
        int index;
        // Bit 2 searches backward from the last char instead of from startIndex.
        if ((flags & 2) != 0) {
            index = text.length() - 1;
        } else {
            index = startIndex;
        }
        return text.lastIndexOf(ch, index);
    }

    /**
     * Replaces every non-overlapping occurrence left to right: "a.b.c" with "." to "-" gives
     * "a-b-c", and an empty oldValue turns "ab" into "-a-b-".
     */
    public static String replaceText(String text, String oldValue, String newValue) {
        text.getClass();
        int index = indexOfText(0, text, oldValue, false);
        if (index < 0) {
            return text;
        }
        int oldLength = oldValue.length();
        // Steps at least one char so an empty oldValue cannot match the same index forever.
        int searchStep = oldLength >= 1 ? oldLength : 1;
        int newLength = (text.length() - oldLength) + newValue.length();
        // A negative size means the int sum overflowed.
        if (newLength < 0) {
            throw new OutOfMemoryError();
        }
        StringBuilder buf = new StringBuilder(newLength);
        int start = 0;
        do {
            buf.append(text, start, index).append(newValue);
            start = index + oldLength;
            // Past the end there is nothing left to search, which stops the empty-pattern case.
            if (index < text.length()) {
                index = indexOfText(index + searchStep, text, oldValue, false);
            } else {
                index = -1;
            }
        } while (index > 0);
        buf.append(text, start, text.length());
        return buf.toString();
    }

    /**
     * Splits at each delimiter char and keeps empty pieces: "a,,b" on ',' gives [a, , b]; with no
     * delimiter the whole text is the only element.
     */
    public static List splitByChars(String text, char[] chars) {
        if (chars.length == 1) {
            char delim = chars[0];
            String delimiterString = String.valueOf(delim);
            String string = text.toString();
            int indexOfFirst = indexOfText(0, string, delimiterString, false);
            if (indexOfFirst == -1) {
                return kotlin.collections.CollectionsKt.listOf(text.toString());
            }
            ArrayList destination = new ArrayList(10);
            int startIndex = 0;
            int index = indexOfFirst;
            do {
                destination.add(string.subSequence(startIndex, index).toString());
                startIndex = index + delimiterString.length();
                index = indexOfText(startIndex, string, delimiterString, false);
            } while (index != -1);
            destination.add(string.subSequence(startIndex, string.length()).toString());
            return destination;
        }
        // Several delimiters: Kotlin's own split, whose delimiter search is private to it.
        return kotlin.text.StringsKt.split(text, chars, false, 0);
    }
}
