package obvetra.application.evvolin;

import android.text.TextUtils;

/**
 * Korean particles depend on whether the last syllable of a word ends in a final consonant
 * (jongsung).
 */
public class KoreanUtil {
    private static final char HANGUL_FIRST = 0xAC00;
    private static final char HANGUL_LAST = 0xD7A3;

    /**
     * Appends withJongsung when the last character is a Hangul syllable with a final consonant,
     * and withoutJongsung otherwise (also for non-Hangul endings).
     */
    public static String getComleteWordByJongsung(String word, String withJongsung, String withoutJongsung) {
        if (TextUtils.isEmpty(word)) {
            return word;
        }
        char last = word.charAt(word.length() - 1);
        boolean hasJongsung = last >= HANGUL_FIRST && last <= HANGUL_LAST
                && (last - HANGUL_FIRST) % 28 != 0;
        return word + (hasJongsung ? withJongsung : withoutJongsung);
    }
}
