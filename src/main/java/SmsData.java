/** Intro texts of the SMS screens: full version, skill pack, item refill. */
public class SmsData {
    /**
     * Index order matches Config.levelValues: 0 full version, 1 skills, 2 items.
     */
    public static String[] texts = {"Full version", "Skill pack", "Item refill"};
}
