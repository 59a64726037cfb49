/*
 * Turns text into a Spannable in which every digit 0 to 9 is drawn by StackedTextSpan as a
 * smaller, lowered glyph.
 */
package com.selmeria.peiqiyi.model;

import android.text.Spannable;
import android.text.SpannableString;

public class StackedTextBuilder {
    public static Spannable buildSpannable(String text) {
        final StringBuffer ab = new StringBuffer();
        for(int i = 0; i < text.length(); i++) {
            // A comma is inserted before each digit, so "CO2" becomes "CO,2".
            if(isDigit(text.charAt(i))) {
                // 标记叠起来的文本区域
                ab.append(",");
            }
            ab.append(text.substring(i, i+1));
        }

        final Spannable spannable = new SpannableString(ab.toString());
        for(int start = 0; start < ab.length(); start++) {
            if(ab.substring(start, start + 1).equals(",")) {
                // Each span covers a comma and the character after it, the pair that
                // StackedTextSpan splits on. A comma already present in the input also gets a span
                // over itself and its next character.
                spannable.setSpan(new StackedTextSpan(), start, start + 2,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                );
            }
        }

        return spannable;
    }

    // 判断某个字符是否属于0~9
    private static boolean isDigit(char c) {
        return '0' <= c && c < '9' + 1;
    }
}
