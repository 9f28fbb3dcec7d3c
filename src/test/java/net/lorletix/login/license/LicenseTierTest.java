/*
 * Checks that LicenseService.decide puts every key that does not verify on the free tier with no
 * license, along with a state giving the reason, and that Limits caps accounts only on the free
 * tier.
 */
package net.lorletix.login.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.util.Base64;
import java.util.List;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;

class LicenseTierTest {

    /** Server addresses are only asked for once a key has verified, which none here does. */
    private static final Supplier<List<String>> NOT_ASKED = () -> fail("addresses asked for an unverified key");

    @Test
    void keysThatDoNotVerifyGiveTheFreeTier() {
        // Keys are three dot-separated parts in URL-safe Base64 without padding.
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        // Well-formed, but the signature is 64 zero bytes: no trusted key signed it.
        String forged = "SLG1." + b64.encodeToString(new byte[] {1, 0, 2, 'i', 'd'}) + "." + b64.encodeToString(new byte[64]);
        // Blank or null gives NO_KEY, a wrong shape or non-Base64 text gives MALFORMED, and an
        // unknown prefix gives UNSUPPORTED.
        Object[][] cases = {
                {null, LicenseService.State.NO_KEY},
                {"   ", LicenseService.State.NO_KEY},
                {"ABC", LicenseService.State.MALFORMED},
                {"SLG1.!!.??", LicenseService.State.MALFORMED},
                {"SLG2.abc.def", LicenseService.State.UNSUPPORTED},
                {forged, LicenseService.State.FORGED}};
        for (Object[] c : cases) {
            // NOT_ASKED fails the test if decide asks for server addresses.
            LicenseService.Decision decision = LicenseService.decide((String) c[0], NOT_ASKED);
            assertEquals(LicenseService.Tier.FREE, decision.tier(), String.valueOf(c[0]));
            assertEquals(c[1], decision.state(), String.valueOf(c[0]));
            assertNull(decision.license());
        }
    }

    @Test
    void freeAccountCap() {
        int cap = Limits.FREE.maxAccounts();
        assertTrue(cap > 0);
        // One below the cap still allows another account; at the cap it does not.
        assertTrue(Limits.FREE.allowsAnotherAccount(cap - 1));
        assertFalse(Limits.FREE.allowsAnotherAccount(cap));
        // PAID allows another account even at Integer.MAX_VALUE.
        assertTrue(Limits.PAID.allowsAnotherAccount(Integer.MAX_VALUE));
        assertEquals(String.valueOf(cap), Limits.describe(cap));
    }
}
