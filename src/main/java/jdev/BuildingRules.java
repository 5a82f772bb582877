package jdev;

/**
 * Static holder for a debug switch, which starts off.
 */
final class BuildingRules {
	/** debug switch: lets key 0 act while its action is locked */
	static boolean cheatEnabled = false;
}
