package uk.co.oblero.onelan.playercommons.common;

/**
 * Common log categories. Specify a category when logging; entries read back from the
 * player log can then be filtered by that same category.
 * */
public class LogCategories
{
    public enum LogCategory
    {
        CHANNEL,
        REPORT,
        PLAYER,
        LAYOUT_MANAGER,
        LICENSING,
        /**
         * Written into log lines exactly as spelled, lower case included; filterLine compares
         * case-insensitively, so "CHROMIUM" also matches.
         */
        chromium,
        UI,
        UPDATE,
        JSAPI
    }
}
