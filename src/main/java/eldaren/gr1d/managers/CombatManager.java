/*
 * Holds public combat limits: maximum turns and maximum player hit points.
 */
package eldaren.gr1d.managers;

public class CombatManager {
    public int MAXTURNS = 10;
    public int MAXPLAYERHP = 150;


}
