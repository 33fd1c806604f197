/*
 * Declares an empty manager class with no fields or methods.
 */
package yahtzee.reznic.net.managers;

public class AIManager {
}
