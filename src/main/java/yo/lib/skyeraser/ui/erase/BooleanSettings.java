package yo.lib.skyeraser.ui.erase;

/**
 * Boolean settings
 *
 */
public interface BooleanSettings {
    /**
     * Gets boolean setting by @name or returns @defaultValue if it's not found
     *
     * @param name setting name
     * @param defaultValue default value
     * @return setting value
     */
    boolean getFlag(String name, boolean defaultValue);

    /**
     * Sets boolean setting via @name to @value
     *
     * @param name setting name
     * @param value setting value
     */
    void setFlag(String name, boolean value);
}
