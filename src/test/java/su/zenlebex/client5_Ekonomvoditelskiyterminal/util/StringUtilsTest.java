/*
 * Checks that StringUtils.readAsset returns the asset text for an existing language suffix and
 * null when no asset exists for the path.
 */
package su.zenlebex.client5_Ekonomvoditelskiyterminal.util;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StringUtilsTest {

    @Test
    public void readsPrivacyPolicyAssetAndMissingLanguageGivesNull() {
        String text = StringUtils.readAsset("assets/templates/documents/privacy-policy.en", new HashMap<String, String>());
        assertTrue(text.startsWith("<h3>Privacy policy</h3>"));
        // The suffix xx has no matching asset, so the result is null.
        assertNull(StringUtils.readAsset("assets/templates/documents/privacy-policy.xx", new HashMap<String, String>()));
    }
}
