package de.ralbezo.tools.updater;

/**
 * Diese Klasse stellt die Versionsnummer des laufenden Firmware-Updater bereit.
 * 
 */
public interface Version
{
    /**
     * A constant expression, so classes reading it need rebuilding after changes.
     */
    public static final String VERSION = "3.36 - 32";
}
