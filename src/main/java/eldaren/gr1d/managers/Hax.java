/*
 * Plain data holder for one hax, combining catalog stats, level and amount with battle state in
 * isDead, damaged and active_effects. It has an empty constructor, a field-by-field copy
 * constructor and a full-argument constructor.
 */
package eldaren.gr1d.managers;

import java.util.ArrayList;

public class Hax {

    /**
     * Tags kept in active_effects; GridManager adds the two doping tags.
     */
    public enum effects { DOPED_ATK, DOPED_DMG, INHIBITED, INVERSED, RESETTED }

    public int HaxID;
    public String Name;
    public String ImageURL;
    public int ATK;
    /**
     * HaxsManager.getHax fills POW from the catalog's "DMG" field.
     */
    public int POW;
    public int DOPEATK;
    public int DOPEDMG;
    public int DIRECTDMG;
    public int HEAL;
    public int INHIBIT;
    public int INVERSOR;
    public int RESET;
    public int Cost;
    public int Patch;
    public int Exp;
    public int Level;
    public int Amount;

    public boolean isDead = false;
    public int damaged = 0;
    /**
     * Each new Hax starts with its own empty list unless a constructor replaces it.
     */
    public ArrayList<effects> active_effects = new ArrayList<>();


    public Hax()
    {
    }

    public Hax(Hax hax)
    {
        this.HaxID = hax.HaxID;
        this.Name = hax.Name;
        this.ImageURL = hax.ImageURL;
        this.ATK = hax.ATK;
        this.POW = hax.POW;
        this.DOPEATK = hax.DOPEATK;
        this.DOPEDMG = hax.DOPEDMG;
        this.DIRECTDMG = hax.DIRECTDMG;
        this.HEAL = hax.HEAL;
        this.INHIBIT = hax.INHIBIT;
        this.INVERSOR = hax.INVERSOR;
        this.RESET = hax.RESET;
        this.Cost = hax.Cost;
        this.Patch = hax.Patch;
        this.Exp = hax.Exp;
        this.Level = hax.Level;
        this.Amount = hax.Amount;

        this.damaged = hax.damaged;
        // The effects list is shared, not copied: adding an effect to the copy also adds it to the
        // original.
        this.active_effects = hax.active_effects;
        this.isDead = hax.isDead;
    }

    public Hax(int haxid, String name, String imageURL, int atk, int pow, int dopeatk, int dopedmg, int directdmg, int heal, int inhibit, int inversor, int reset, int cost, int patch, int exp, int level, int amount, ArrayList<effects> active_effects)
    {
        this.HaxID = haxid;
        this.Name = name;
        this.ImageURL = imageURL;
        this.ATK = atk;
        this.POW = pow;
        this.DOPEATK = dopeatk;
        this.DOPEDMG = dopedmg;
        this.DIRECTDMG = directdmg;
        this.HEAL = heal;
        this.INHIBIT = inhibit;
        this.INVERSOR = inversor;
        this.RESET = reset;
        this.Cost = cost;
        this.Patch = patch;
        this.Exp = exp;
        this.Level = level;
        this.Amount = amount;
        // The given list is stored as is, so passing null leaves active_effects null.
        this.active_effects = active_effects;

        // Battle state always starts alive and undamaged here.
        this.isDead = false;
        this.damaged = 0;
    }
}
