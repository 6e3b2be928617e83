/*
 * An immutable pair of a log level and its message; both are set once in the constructor and only
 * read afterwards.
 */
package uk.co.oblero.onelan.player.UserInterface.logging;

public class LogEntry
{
    private final LogLevel level;
    private final String message;

    public LogEntry(LogLevel level, String message)
    {
        this.level = level;
        this.message = message;
    }

    public LogLevel getLevel()
    {
        return level;
    }

    public String getMessage()
    {
        return message;
    }

    public static enum LogLevel
    {
        DEBUG, ERROR, INFO
    }
}
