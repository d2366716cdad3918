package de.ralbezo.tools.updater;

/**
 * Firmware language chosen in SelectLanguageDialog; Cancelled when the user cancelled.
 */
public enum Language {
	Deutsch,
	Nederlands,
	English,
	Czech,
	Cancelled
}
