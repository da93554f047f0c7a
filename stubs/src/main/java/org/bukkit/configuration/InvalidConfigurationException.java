/*
 * Stand-in for Bukkit's InvalidConfigurationException: text that is not a valid YAML configuration.
 */
package org.bukkit.configuration;

public class InvalidConfigurationException extends Exception {
    public InvalidConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
