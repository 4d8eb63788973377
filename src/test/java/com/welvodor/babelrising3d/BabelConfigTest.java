package com.welvodor.babelrising3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.garsazo.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BabelConfigTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void readsTheGameConfiguration() {
        BabelConfig.onInit(context, R.raw.babel_config_properties);
        assertTrue(BabelConfig.getBool("bEnablePapaya"));
        assertEquals(1, BabelConfig.getInteger("iPapayaBillingChannels"));
    }

    @Test
    public void missingAndMalformedValuesFallBack() {
        // billinghub's entries are "productId/EUR/USD/GBP": neither a number nor a boolean
        BabelConfig.onInit(context, R.raw.billinghub_config_properties);
        // Key "1" exists, so these two lines test the unparsable-value fallback; "absent" below
        // tests the missing key.
        assertEquals(0, BabelConfig.getInteger("1"));
        assertFalse(BabelConfig.getBool("1"));
        assertNull(BabelConfig.getString("absent"));
        assertFalse(BabelConfig.getBool("absent"));
        assertEquals(0, BabelConfig.getInteger("absent"));
    }

    @Test
    public void aMissingFileLeavesAnEmptyConfiguration() {
        BabelConfig.onInit(context, R.raw.babel_config_properties);
        // Id 0 names no resource; this onInit must drop what the previous one loaded, not keep it.
        BabelConfig.onInit(context, 0);
        assertNull(BabelConfig.getString("bEnablePapaya"));
        assertFalse(BabelConfig.getBool("bEnablePapaya"));
    }
}
