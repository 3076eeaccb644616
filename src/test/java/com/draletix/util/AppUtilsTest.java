package com.draletix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.util.Base64;

import com.draletix.android.Application;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The encodings under every toy message (xor + Base64) and under login.json (AES with a MAC),
 * with the keys of the native library, which Application.initialize loads as for the phone.
 */
@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {

    @Before
    public void startApplication() {
        // the host's part (MainActivity's on the phone): its context; nothing else is asked here
        if (Application.getInstance().getSmartToyApplicationDelegate() == null) {
            Application.getInstance().initialize((Application.SmartToyDelegate) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[] {Application.SmartToyDelegate.class}, (proxy, method, args) ->
                            method.getName().equals("getApplicationContext") ? RuntimeEnvironment.getApplication() : null),
                    Application.SMART_TOY_PARENT);
        }
    }

    @Test
    public void toyMessageRoundTripsXorEncodedWhateverItsCharacters() {
        // longer than the key, with accents, CJK and a character outside the BMP (a surrogate pair)
        String message = "{\"OP\":27,\"DT\":\"{\\\"NM\\\":\\\"Zoë Ångström 東京 🕷\\\",\\\"PWD\\\":\\\"pässwörd\\\"}\"}";
        String encoded = AppUtils.xorEncodeBase64(message);
        assertNotEquals(Base64.encodeToString(message.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP), encoded);
        assertEquals(message, AppUtils.xorDecodeBase64(encoded));
    }

    @Test
    public void aesTextIsReadBackAndATamperedOneIsRefused() {
        String text = "{\"user\":\"zoë@example.org\",\"password\":\"s3cret\"}";
        String sealed = AppUtils.encryptAes(text);
        assertEquals(text, AppUtils.decryptAes(sealed));

        // one bit of the cipher text's first block flipped: CBC would still decrypt it
        String[] parts = sealed.split(":");
        byte[] cipherText = Base64.decode(parts[2], Base64.NO_WRAP);
        cipherText[0] ^= 1;
        String tampered = parts[0] + ":" + parts[1] + ":" + Base64.encodeToString(cipherText, Base64.NO_WRAP);
        assertEquals("", AppUtils.decryptAes(tampered));
    }
}
