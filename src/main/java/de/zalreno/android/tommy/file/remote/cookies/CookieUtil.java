package de.zalreno.android.tommy.file.remote.cookies;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CookieUtil {

    // Regex definition for finding the identifier.
    private static String REGEX_BASE_URL = "((https)|(http))://((\\w*)|\\.)+/";
    private static String REGEX_URL_WITH_PATH = "((https)|(http))://((\\w*)|\\.)+/\\d{8}/";
    private static String REGEX_URL_WITH_FULL_PATH = "((https)|(http))://((\\w*)|\\.)+/\\d{8}/.+";

    /**
     * url must not be null; matches() on null throws.
     */
    public static String getCookieIdentifier(String url) {
        // url has to be an absolute url.
        if (url.matches(REGEX_BASE_URL)) {
            // Result is the base url including its trailing slash.
            return url;
        }
        else if (url.matches(REGEX_URL_WITH_PATH)) {
            return url;
        }
        else if (url.matches(REGEX_URL_WITH_FULL_PATH)) {
            return substringTextWithPattern(url, REGEX_URL_WITH_PATH);
        }
        else {
            return substringTextWithPattern(url, REGEX_BASE_URL);
        }
    }

    private static String substringTextWithPattern(String text, String pattern) {
        // Matches the url without query and relative elements.
        Matcher matcher = Pattern.compile(pattern).matcher(text);
        // lookingAt anchors only at the start, so trailing path and query are dropped; without a
        // prefix match the input is returned as is.
        if (matcher.lookingAt()) {
            text = matcher.group();
        }
        return text;
    }
}
