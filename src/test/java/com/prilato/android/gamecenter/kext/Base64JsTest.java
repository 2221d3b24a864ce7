/*
 * Builds a long JSON text and checks that ObjectsKtKt.toBase64 encodes it with no line break and
 * that decoding gives back the same text.
 */
package com.prilato.android.gamecenter.kext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

/** A long JSON text encodes to one line, so it can sit in a single-quoted JavaScript string. */
@RunWith(RobolectricTestRunner.class)
public class Base64JsTest {

    @Test
    public void longTextEncodesToOneLineThatDecodesBack() {
        StringBuilder json = new StringBuilder("{\"items\":[");
        // Forty entries, each with an apostrophe, make the text far longer than 76 characters, the
        // line length at which Base64.DEFAULT would wrap.
        for (int i = 0; i < 40; i++) json.append("{\"id\":").append(i).append(",\"title\":\"It's a game\"},");
        json.append("{}]}");

        String encoded = ObjectsKtKt.toBase64(json.toString());

        assertFalse(encoded.contains("\n"));
        // Decoding with DEFAULT also accepts the unwrapped form.
        assertEquals(json.toString(), new String(Base64.decode(encoded, Base64.DEFAULT), StandardCharsets.UTF_8));
    }
}
