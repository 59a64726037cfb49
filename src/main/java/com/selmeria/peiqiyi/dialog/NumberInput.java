package com.selmeria.peiqiyi.dialog;

/** The dialogs' number fields share one rule: text that is not a number counts as empty. */
class NumberInput {

    /**
     * Text that Float.parseFloat accepts is returned as typed, not reformatted.
     */
    static String numberOrEmpty(String text) {
        try {
            Float.parseFloat(text);
            return text;
        } catch (NumberFormatException e) {
            return "";
        }
    }
}
