package net.lorletix.login.license;

/**
 * The ceilings of an edition. Services ask these before offering a gated part.
 *
 * @param maxAccounts      most accounts that may exist, negative for unlimited
 * @param mysql            whether storage may use MySQL/MariaDB
 * @param premiumAutoLogin whether official accounts are recognised and logged in without a password
 * @param twoFactor        whether two-factor codes are offered
 * @param trustedDevices   whether devices can be remembered
 * @param loginHistory     whether the login history is kept in storage
 * @param adaptiveAntiBot  whether the anti-bot may turn strict mode on by itself
 */
public record Limits(int maxAccounts, boolean mysql, boolean premiumAutoLogin, boolean twoFactor,
                     boolean trustedDevices, boolean loginHistory, boolean adaptiveAntiBot) {

    /** Account cap of the free edition. */
    public static final int FREE_MAX_ACCOUNTS = 100;

    /**
     * The free edition: what the code itself names as paid (the account cap and official-account
     * recognition in the start-up banner, MySQL in the storage) is held back, the rest is allowed.
     */
    public static final Limits FREE = new Limits(FREE_MAX_ACCOUNTS, false, false, true, true, true, true);

    /** A paid edition: no ceiling. */
    public static final Limits PAID = new Limits(-1, true, true, true, true, true, true);

    /** Whether one more account may be added when {@code existing} already exist. */
    public boolean allowsAnotherAccount(int existing) {
        return maxAccounts < 0 || existing < maxAccounts;
    }

    /** The account ceiling as shown by {@code /shadowlogin license}. */
    public static String describe(int maxAccounts) {
        return maxAccounts < 0 ? "illimitati" : String.valueOf(maxAccounts);
    }
}
