/** Static settings of this build. */
public class Config {
    /** Bit value 2: the main menu offers the full-version entry. */
    public static int flags = 2;
    /** Bit value 8: every SMS offer is treated as bought before. */
    public static int featureFlags = 0;
    /**
     * A plain text constant: public and not final, but nothing shown here changes it.
     */
    public static String credits = "Credits";
    /** The SMS number and message text of the offers. */
    public static String titleText = "1234";
    /**
     * The second half of the pair that the comment on titleText describes: the message text, with
     * titleText as the number.
     */
    public static String hintText = "GAME";
    /** Sends needed: full version, all skill slots, item refill. */
    public static String[] levelValues = {"1", "1", "1"};
}
