package com.mivetro.utilities;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class JsonEscapeTest {

    @Test
    public void escapesQuotesBackslashesAndControlCharacters() {
        assertEquals("say \\\"hi\\\" to C:\\\\dir", JsonEscape.escape("say \"hi\" to C:\\dir"));
        assertEquals("a\\nb\\tc\\rd\\u0001e", JsonEscape.escape("a\nb\tc\rd\u0001e"));
        assertEquals("plain / text é", JsonEscape.escape("plain / text é"));
        assertNull(JsonEscape.escape(null));
    }
}
