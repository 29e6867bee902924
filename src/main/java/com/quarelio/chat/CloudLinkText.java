package com.quarelio.chat;

import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Finds the sharing link in pasted text. */
final class CloudLinkText {
    /**
     * A link runs to whitespace or an angle bracket; trailing punctuation such as a period stays
     * in the match.
     */
    private static final Pattern LINK = Pattern.compile("https://[^\\s<>]+");

    private CloudLinkText() {}

    /** The one https link the predicate accepts; "" when there is none, or more than one. */
    static String single(CharSequence text, Predicate<String> accepted) {
        if (text == null) return "";
        String found = "";
        Matcher match = LINK.matcher(text);
        while (match.find()) {
            // Links the predicate refuses do not count toward "more than one".
            if (!accepted.test(match.group())) continue;
            // A second accepted link makes the answer ambiguous, so "".
            if (!found.isEmpty()) return "";
            found = match.group();
        }
        return found;
    }
}
