package com.mivetro.utilities;

/**
 * Escapes text to stand inside a JSON string value: quote and backslash get a backslash, the
 * usual control characters their short form, and other control characters a six-character unicode
 * escape. Null gives null.
 */
public class JsonEscape {
    /**
     * Returns a new string; characters that need no escape are copied unchanged, including every
     * character from 0x20 up.
     */
    public static String escape(String str) {
        if (str == null) {
            return null;
        }

        StringBuilder sb = new StringBuilder(str.length());
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\b': sb.append("\\b"); break;
                case '\f': sb.append("\\f"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    // The remaining control characters below 0x20 get a backslash, u and four
                    // lowercase hex digits; character 0x1f ends in 001f.
                    if (c < 0x20) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.toString();
    }
}
