/*
 * Exercises single-player slot picking and CombatVisualizationActivity under Robolectric. battle
 * and nine build battle JSON, and combat and start launch the screen with it. Whole fights run by
 * idling the main looper, while single combat steps are invoked privately through run with the
 * grid index set first. The hax values of each side are then read back through get and hax. The
 * reflection helpers look members up by declared name on the runtime class, so renaming a private
 * field or method in the activity breaks these tests only when they run.
 */
package eldaren.gr1d;

import static eldaren.gr1d.AttackActivity.BattleType.AI;
import static eldaren.gr1d.AttackActivity.BattleType.DUEL;
import static eldaren.gr1d.AttackActivity.BattleType.PVP;
import static eldaren.gr1d.AttackActivity.BattleType.REPLAY;
import static eldaren.gr1d.AttackActivity.BattleType.REPLAYDUEL;
import static eldaren.gr1d.CombatVisualizationActivity.SubState.ATTACKERTURN;
import static eldaren.gr1d.CombatVisualizationActivity.SubState.DEFENDERTURN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import eldaren.gr1d.managers.Hax;

import org.andengine.entity.Entity;
import org.andengine.entity.text.Text;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;

/** Single-player picks, combat playback and the combat rules, on the screens as the app starts them. */
public class CombatTest extends GameTestBase {

    /** Battle data in the shape the server and AttackActivity build: ids, names, nine cells a side. */
    static String battle(int[] a, int lvla, int[] d, int lvld) throws Exception {
        // Every cell on one side gets the same level, and cells use the keys a1..a9 and d1..d9
        // with one-based numbering.
        JSONObject bd = new JSONObject().put("attackerid", "p1").put("attackername", "ATT")
                .put("defenderid", "p2").put("defendername", "DEF");
        for (int i = 0; i < 9; i++) {
            bd.put("a" + (i + 1), a[i]).put("lvla" + (i + 1), lvla).put("d" + (i + 1), d[i]).put("lvld" + (i + 1), lvld);
        }
        return bd.toString();
    }

    static int[] nine(int haxid) {
        return new int[] {haxid, haxid, haxid, haxid, haxid, haxid, haxid, haxid, haxid};
    }

    static ActivityController<CombatVisualizationActivity> combat(String battledata, AttackActivity.BattleType type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CombatVisualizationActivity.class)
                .putExtra("Battledata", battledata).putExtra("battletype", type);
        // setup takes the activity through to resumed, so its engine and scene exist before a test
        // touches them.
        return Robolectric.buildActivity(CombatVisualizationActivity.class, intent).setup();
    }

    static CombatVisualizationActivity start(String battledata, AttackActivity.BattleType type) {
        return combat(battledata, type).get();
    }

    /** A tap at camera point x, y (500x800, y up) on the engine's view. */
    static void tap(Activity activity, float x, float y) {
        View view = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // Camera coordinates are scaled to view pixels and y is flipped, because the camera's y
        // grows upward while the view's grows downward. On a 1000x1600 view, camera point (250,
        // 200) maps to (500, 1200).
        float vx = x * view.getWidth() / 500, vy = (800 - y) * view.getHeight() / 800;
        // A down followed by an up at the same point makes one tap.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, vx, vy, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, vx, vy, 0));
    }

    static Object get(Object o, String name) throws Exception {
        // getDeclaredField sees only fields declared on the object's own class, not inherited
        // ones.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static void set(Object o, String name, Object value) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }

    /** Calls the activity's own private method at the grid position index. */
    static void run(Object o, int index, String method, Object... args) throws Exception {
        set(o, "index", index);
        // The first declared method with this name is used, so overloads are not told apart, and
        // the arguments must fit its parameter types after unboxing.
        for (Method m : o.getClass().getDeclaredMethods()) {
            if (m.getName().equals(method)) {
                m.setAccessible(true);
                m.invoke(o, args);
                return;
            }
        }
        throw new NoSuchMethodException(method);
    }

    static Hax hax(Object activity, String side, int i) throws Exception {
        // Each element of the side's sprite list holds its card in a field named hax.
        return (Hax) get(((List<?>) get(activity, side)).get(i), "hax");
    }

    @Test
    public void singlePlayerPicksNineSlotsAndHandsOnToCombat() throws Exception {
        JSONObject me = newPlayer("ME1");
        AttackActivity attack = Robolectric.buildActivity(AttackActivity.class).create().get();
        attack.onAIBattleCreated(me, 1);
        Intent intent = shadowOf(attack).getNextStartedActivity();
        JSONObject ai = new JSONObject(intent.getStringExtra("Battledata"));
        SinglePlayerActivity screen = Robolectric.buildActivity(SinglePlayerActivity.class, intent).setup().get();

        // Slot i of the player's grid (lower half) gets the hax shown in cell 8 - i of the selection.
        for (int i = 0; i < 9; i++) {
            // This taps slot i of the player's lower grid at (97 + 130 * column, 328 - 130 * row).
            // The next line taps selection cell 8 - i, offset by (22, 202). For i = 0, the slot is
            // at (97, 328) and selection cell 8 is at (379, 270).
            tap(screen, 30 + 67 + 130 * (i % 3), 328 - 130 * (i / 3));
            tap(screen, 52 + 67 + 130 * ((8 - i) % 3), 202 + 328 - 130 * ((8 - i) / 3));
        }
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(CombatVisualizationActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(AI, next.getSerializableExtra("battletype"));
        JSONObject bd = new JSONObject(next.getStringExtra("Battledata"));
        assertEquals(me.getString("UserID"), bd.getString("attackerid"));
        assertEquals("ai", bd.getString("defenderid"));
        List<Integer> dealt = new ArrayList<>(), placed = new ArrayList<>();
        for (int i = 1; i <= 9; i++) {
            // The reversed tapping puts the dealt a(10 - i) into slot i, so slot 1 holds the ninth
            // dealt card.
            assertEquals(ai.getInt("a" + (10 - i)), bd.getInt("a" + i));
            assertEquals(ai.getInt("lvla" + (10 - i)), bd.getInt("lvla" + i));
            dealt.add(ai.getInt("d" + i));
            placed.add(bd.getInt("d" + i));
        }
        // The computer's cards land on shuffled slots.
        Collections.sort(dealt);
        Collections.sort(placed);
        assertEquals(dealt, placed);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void combatPlaysEachBattleTypeToTheEndAndHandsOnTheWinner() throws Exception {
        newPlayer("ME2");
        prefs().edit()
                .putBoolean("turbomode", true).commit();
        // Kernel Panic at level 5 against Bit Crawlers; Spike Shells' direct damage against
        // Firewalls, who outlive them but leave the defender fewer HP at the turn limit; equal grids draw.
        Object[][] cases = {
                {PVP, battle(nine(19), 5, nine(2), 1), 1},
                {AI, battle(nine(2), 1, nine(19), 5), 2},
                {DUEL, battle(nine(11), 1, nine(8), 1), 1},
                {REPLAY, battle(nine(7), 2, nine(7), 2), 3},
                {REPLAYDUEL, battle(nine(2), 1, nine(19), 5), 2},
        };
        for (Object[] c : cases) {
            ActivityController<CombatVisualizationActivity> controller = combat((String) c[1], (AttackActivity.BattleType) c[0]);
            CombatVisualizationActivity screen = controller.get();
            // Each pass advances the main looper by one second of simulated time, for up to 300
            // seconds, and stops as soon as the screen finishes.
            for (int s = 0; s < 300 && !screen.isFinishing(); s++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            }
            // Leaving the finished screen stops its engine, as Android would.
            controller.pause().stop().destroy();
            Intent next = shadowOf(screen).getNextStartedActivity();
            assertEquals(EndOfCombatActivity.class.getName(), next.getComponent().getClassName());
            assertEquals(c[0], next.getSerializableExtra("battletype"));
            assertEquals(c[1], next.getStringExtra("battledata"));
            // The battle type serves as the failure message. The cases expect 1 for an attacker
            // win, 2 for a defender win and 3 for a draw.
            assertEquals(c[0].toString(), c[2], next.getIntExtra("winner", 0));
        }
    }

    /** Attacker: Jammer, Overclock, empty, Flip Bot, Medic Proc, Spike Shell, Rollback, Shield Daemon, Bit Crawler. */
    static final int[] MIXED = {13, 9, 1, 14, 15, 11, 16, 10, 2};

    @Test
    public void normalAttacksHitTheCardOppositeOrThePlayerAndKillsAreChecked() throws Exception {
        newPlayer("ME3");
        // Script Kiddies at level 3 (ATK 4+2, POW 6+2); cell 5 is empty.
        CombatVisualizationActivity a = start(battle(MIXED, 1, new int[] {7, 7, 7, 7, 7, 1, 7, 7, 7}, 3), PVP);
        // Script Kiddie ATK at level 3 is 4 + 2 = 6.
        assertEquals(6, hax(a, "mDefendersprites", 8).ATK);
        // The second argument picks the striking side: 1 makes the attacker's cell hit the
        // defender's card opposite, and 2 does the reverse. Bit Crawler's hit of 3 takes the
        // defender from 8 to 5 and is recorded in damaged.
        run(a, 8, "CombatNormalAttack", 1);
        assertEquals(8 - 3, hax(a, "mDefendersprites", 8).POW);
        assertEquals(3, hax(a, "mDefendersprites", 8).damaged);
        run(a, 8, "CombatNormalAttack", 2);
        // The defender's 6 takes the Bit Crawler's 5 to -1. The card is marked dead only by
        // CombatCheckKills.
        assertEquals(5 - 6, hax(a, "mAttackersprites", 8).POW);
        assertFalse(hax(a, "mAttackersprites", 8).isDead);
        run(a, 8, "CombatCheckKills");
        assertTrue(hax(a, "mAttackersprites", 8).isDead);
        assertFalse(hax(a, "mDefendersprites", 8).isDead);
        // A dead or empty card opposite lets the hit through to the player.
        run(a, 8, "CombatNormalAttack", 2);
        // Both players start at 150 HP. The dead attacker card lets the defender's 6 through to
        // the attacker.
        assertEquals(150 - 6, get(a, "mAttackerHP"));
        // Defender cell 5 is empty, so the attacker's Spike Shell hits the defender for 3. Its
        // direct damage then adds 5 more.
        run(a, 5, "CombatNormalAttack", 1);
        assertEquals(150 - 3, get(a, "mDefenderHP"));
        // Direct damage always hits the player.
        run(a, 5, "CombatDirectDamage", 1);
        assertEquals(150 - 3 - 5, get(a, "mDefenderHP"));
    }

    @Test
    public void healRestoresNeighboursUpToTheirDamageButNotTheDead() throws Exception {
        newPlayer("ME4");
        CombatVisualizationActivity a = start(battle(MIXED, 1, nine(7), 3), PVP);
        for (int i : new int[] {3, 4, 7}) {
            // The defender's 6 ATK lowers attacker cells 3, 4 and 7. Flip Bot drops from 7 to 1,
            // Medic Proc from 8 to 2 and Shield Daemon to 0, so only cell 7 dies.
            run(a, i, "CombatNormalAttack", 2);
        }
        run(a, 7, "CombatCheckKills");
        // Medic Proc (HEAL 4) in the centre heals cells 1, 3, 4, 5 and 7.
        run(a, 4, "CombatHeal", 1);
        // The heal raises Flip Bot from 1 to 5 and lowers damaged from 6 to 2. The undamaged
        // Overclock in cell 1 stays at 5, and the dead cell 7 stays at 0.
        assertEquals(7 - 6 + 4, hax(a, "mAttackersprites", 3).POW);
        assertEquals(2, hax(a, "mAttackersprites", 3).damaged);
        assertEquals(8 - 6 + 4, hax(a, "mAttackersprites", 4).POW);
        assertEquals(5, hax(a, "mAttackersprites", 1).POW);
        assertEquals(0, hax(a, "mAttackersprites", 7).POW);
        run(a, 4, "CombatHeal", 1);
        // The second heal adds only the 2 still recorded as damaged, restoring 7 and clearing
        // damaged, so healing never goes past the damage taken.
        assertEquals(7, hax(a, "mAttackersprites", 3).POW);
        assertEquals(0, hax(a, "mAttackersprites", 3).damaged);
    }

    @Test
    public void disableDopeAndResetChangeTheGridsBeforeTheDuel() throws Exception {
        newPlayer("ME5");
        // The defender's Overclock in cell 0 faces the Jammer.
        CombatVisualizationActivity a = start(battle(MIXED, 1, new int[] {9, 7, 7, 7, 7, 7, 7, 7, 7}, 3), PVP);
        // The Jammer in cell 0 disables the card opposite it and passes the turn to the defender.
        run(a, 0, "CombatDisableModifiers", ATTACKERTURN);
        assertTrue(hax(a, "mDefendersprites", 0).active_effects.contains(Hax.effects.INHIBITED));
        assertEquals(DEFENDERTURN, get(a, "substate"));
        run(a, 8, "CombatDisableModifiers", DEFENDERTURN);
        // Running the defender's turn at the last cell, 8, moves the combat on to the dopers
        // dialog.
        assertEquals(CombatVisualizationActivity.CombatState.SHOWDOPERSDIALOG, get(a, "state"));

        // Overclock (DOPEATK 2) in cell 1 dopes 0, 2 and 4, but not the empty cell 2.
        run(a, 1, "CombatDopesModifiers", ATTACKERTURN);
        // The Jammer's ATK goes from 3 to 5 and Medic Proc's from 2 to 4, while the empty cell 2
        // stays at 0.
        assertEquals(3 + 2, hax(a, "mAttackersprites", 0).ATK);
        assertEquals(0, hax(a, "mAttackersprites", 2).ATK);
        assertEquals(2 + 2, hax(a, "mAttackersprites", 4).ATK);
        assertTrue(hax(a, "mAttackersprites", 4).active_effects.contains(Hax.effects.DOPED_ATK));
        // Shield Daemon (DOPEDMG 2) in cell 7 dopes 4, 6 and 8.
        run(a, 7, "CombatDopesModifiers", ATTACKERTURN);
        // Medic Proc's HP goes from 8 to 10 and the Bit Crawler's from 5 to 7.
        assertEquals(8 + 2, hax(a, "mAttackersprites", 4).POW);
        assertEquals(5 + 2, hax(a, "mAttackersprites", 8).POW);
        // The disabled defender doper does nothing.
        run(a, 0, "CombatDopesModifiers", DEFENDERTURN);
        // The defender's cell 1 keeps ATK 6 because the inhibited Overclock in cell 0 adds
        // nothing.
        assertEquals(6, hax(a, "mDefendersprites", 1).ATK);

        // Rollback in cell 6 takes the card opposite back to its catalogue stats.
        run(a, 6, "CombatReset", 1);
        // The level-3 bonuses are removed, taking the card from 6 ATK and 8 HP back to 4 and 6.
        assertEquals(4, hax(a, "mDefendersprites", 6).ATK);
        assertEquals(6, hax(a, "mDefendersprites", 6).POW);
        assertTrue(hax(a, "mDefendersprites", 6).active_effects.contains(Hax.effects.RESETTED));
    }

    /** The texts on the scene now, as "x,y text". */
    static List<String> sceneTexts(CombatVisualizationActivity a) throws Exception {
        // mChildren is AndEngine's private child list on Entity, so only the scene's direct
        // children are searched.
        Field children = Entity.class.getDeclaredField("mChildren");
        children.setAccessible(true);
        List<String> texts = new ArrayList<>();
        for (Object e : (List<?>) children.get(a.mScene)) {
            if (e instanceof Text) {
                Text t = (Text) e;
                // Positions are cut to int so they compare with the sprites' absolute positions
                // formatted the same way.
                texts.add((int) t.getX() + "," + (int) t.getY() + " " + t.getText());
            }
        }
        return texts;
    }

    /** The dope phase hands fxDope one boost at a time; the effect itself takes both, or none. */
    @Test
    public void aDopeShowsEachBoostOnEveryDopedCell() throws Exception {
        newPlayer("ME7");
        CombatVisualizationActivity a = start(battle(nine(7), 1, nine(7), 1), PVP);
        List<?> sprites = (List<?>) get(a, "mAttackersprites");
        List<Integer> cells = Arrays.asList(1, 3, 5, 7);
        for (int c : cells) {
            hax(a, "mAttackersprites", c).ATK += 2;
            hax(a, "mAttackersprites", c).POW += 3;
        }
        // A dope of both ATK and HP from the centre, then one of neither.
        run(a, 4, "fxDope", sprites.get(4), 1, cells, 2, 3);
        // A dope of zero and zero must show no label, because the expected set below holds only
        // the +2 and +3 labels.
        run(a, 4, "fxDope", sprites.get(4), 1, cells, 0, 0);
        Set<String> shown = new TreeSet<>();
        // About a second is played in 16 ms frames, and any text with a "+" seen in any frame is
        // collected once.
        for (int s = 0; s < 60; s++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            for (String t : sceneTexts(a)) if (t.contains("+")) shown.add(t);
        }
        Set<String> expected = new TreeSet<>();
        for (int c : cells) {
            String at = ((Float) get(sprites.get(c), "absoluteposX")).intValue() + ","
                    + ((Float) get(sprites.get(c), "absoluteposY")).intValue() + " ";
            expected.add(at + "+2ATK");
            expected.add(at + "+3HP");
        }
        // Equality requires both labels at every doped cell's position and no other "+" text from
        // either call.
        assertEquals(expected, shown);
    }

    @Test
    public void stunRollsFromTheSeedAndAStunnedCardLosesItsTurn() throws Exception {
        newPlayer("ME6");
        CombatVisualizationActivity a = start(battle(MIXED, 1, nine(7), 3), PVP);
        int resist = 0, land = 0;
        while (new Random(resist).nextInt(100) <= 30) resist++;
        while (new Random(land).nextInt(100) > 30) land++;
        // Flip Bot (INVERSOR 30) in cell 3.
        set(a, "mSeed", resist);
        run(a, 3, "CombatInverseStun", 1);
        assertFalse(hax(a, "mDefendersprites", 3).active_effects.contains(Hax.effects.INVERSED));
        // One stun roll uses one seed value, so the seed advances by exactly one.
        assertEquals(resist + 1, get(a, "mSeed"));
        set(a, "mSeed", land);
        run(a, 3, "CombatInverseStun", 1);
        assertTrue(hax(a, "mDefendersprites", 3).active_effects.contains(Hax.effects.INVERSED));
        run(a, 3, "CombatInverseStun", 1);
        assertEquals("no roll on a stunned card", land + 1, get(a, "mSeed"));

        // In the duel the stunned defender skips its attack, and the stun wears off.
        set(a, "state", CombatVisualizationActivity.CombatState.DUELING);
        set(a, "substate", DEFENDERTURN);
        ((List<?>) get(a, "mAnimationsInProcess")).clear();
        // With the animation list empty, a single engine update of one millisecond runs one duel
        // step for the defender.
        a.getEngine().onUpdate(0.001f);
        assertFalse(hax(a, "mDefendersprites", 3).active_effects.contains(Hax.effects.INVERSED));
        assertEquals(CombatVisualizationActivity.SubState.CHECKKILLS, get(a, "substate"));
        // The attacker's Flip Bot keeps its 7 HP because the stunned defender never struck.
        assertEquals(7, hax(a, "mAttackersprites", 3).POW);
    }
}
