/*
 * Checks that the Glide singleton built for the test application decodes with PREFER_ARGB_8888,
 * read from its private decodeFormat field by reflection.
 */
package com.taltenix.songs.ikhits;

import static org.junit.Assert.assertEquals;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {

    @Test
    public void glideAppliesTheManifestModule() throws Exception {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // Glide keeps its decode format to itself; Glide 3's default would be PREFER_RGB_565.
        Field decodeFormat = Glide.class.getDeclaredField("decodeFormat");
        // Needed to read a private field.
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.get(glide));
    }
}
