package com.priterex.android.essentialkit.utilities;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class StringUtil {

    /**
     * A Charset rather than a name, so that encoding and decoding throw no checked exception.
     */
    public static final Charset CHAR_SET = StandardCharsets.UTF_8;

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
