package net.dorvidor.music;

import java.text.Normalizer;

public class UnicodeString {

    /**
     * Removes accents, so "Nhạc thư giãn" gives "Nhac thu gian".
     */
    public String ConvertString(String str) {
        String s = Normalizer.normalize(str, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
        return s.replace('đ', 'd').replace('Đ', 'D');
    }

    /**
     * Trims the ends and folds each run of spaces into one.
     */
    public String trim(String str) {
        return str.trim().replaceAll("\\s+", " ");
    }

    /**
     * Drops characters that may not stand in a file name and folds ".." to ".", so the result
     * cannot name another folder.
     */
    public String trimC(String str) {
        String s = str.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "");
        while (s.contains("..")) {
            s = s.replace("..", ".");
        }
        return s.trim();
    }
}
