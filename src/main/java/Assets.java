/**
 * Hands out SoundPlayer objects for the game's MIDI resources under /res. The theme player is
 * built once in the static initializer and shared by every caller of getThemeMusic. Each effect
 * getter builds a fresh player on every call and passes 0 as the second argument, where the theme
 * passes 1.
 */
public final class Assets {

    private static final SoundPlayer themeMusic;

    public static final SoundPlayer getThemeMusic() {
        return themeMusic;
    }

    public static final SoundPlayer getBonusMusic() {
        return new SoundPlayer("/res/bonus.mid", 0);
    }

    public static final SoundPlayer getBlowSound() {
        return new SoundPlayer("/res/blow.mid", 0);
    }

    public static final SoundPlayer getGoodSound() {
        return new SoundPlayer("/res/good.mid", 0);
    }

    public static final SoundPlayer getBadSound() {
        return new SoundPlayer("/res/bad.mid", 0);
    }

    public static final SoundPlayer getBoomSound() {
        return new SoundPlayer("/res/boom.mid", 0);
    }

    public static final SoundPlayer getDeadSound() {
        return new SoundPlayer("/res/dead.mid", 0);
    }

    public static final SoundPlayer getGunSound() {
        return new SoundPlayer("/res/gun.mid", 0);
    }

    static {
        // Runs when the class is first used, so getThemeMusic never returns null.
        themeMusic = new SoundPlayer("/res/theme.mid", 1);
    }
}
