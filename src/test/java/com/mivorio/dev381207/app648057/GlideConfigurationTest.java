/*
 * Checks that the Glide instance built for the Robolectric application ends up with a decode
 * format of PREFER_ARGB_8888, reading that value through reflection because it has no public
 * getter.
 */
package com.mivorio.dev381207.app648057;

import static org.junit.Assert.assertEquals;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {

    @Test
    public void glideStartedInTheAppPrefersArgb8888() throws Exception {
        // Glide finds GlideConfiguration through the manifest's meta-data when it starts.
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // Glide keeps the decode format behind a package-private getter.
        Method getDecodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        // Without this, invoking the package-private getter from this package throws
        // IllegalAccessException.
        getDecodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, getDecodeFormat.invoke(glide));
    }
}
