package eldaren.gr1d;

import android.support.v4.content.ContextCompat;
import java.util.ArrayList;
import eldaren.gr1d.managers.Grid;
import eldaren.gr1d.managers.Hax;
import eldaren.gr1d.managers.HaxsManager;
import eldaren.gr1d.util.Vector2d;
import org.andengine.entity.Entity;
import org.andengine.entity.primitive.Rectangle;
import org.andengine.entity.scene.Scene;
import org.andengine.entity.scene.background.Background;
import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.entity.sprite.Sprite;
import org.andengine.entity.text.Text;
import org.andengine.entity.text.TextOptions;
import org.andengine.opengl.font.Font;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.andengine.ui.IGameInterface;
import org.andengine.ui.activity.AndBaseGameActivity;
import org.andengine.util.adt.align.HorizontalAlign;

/**
 * Screen that lays out both players' 3x3 hax grids, their HP bars and their names for a combat.
 */
public class CombatVisualizationActivity extends AndBaseGameActivity {

    public Scene mScene;

    private int mAttackerHP, mDefenderHP;
    private String ATTACKERNAME, DEFENDERNAME;
    private AttackActivity.BattleType mBattleType;
    private Text mTextHPAttacker, mTextHPDefender;

    /**
     * Vertical HP bar: a back rectangle holding a front rectangle whose height follows currentHP.
     */
    private class HPBar
    {
        public Rectangle backbar;
        public Rectangle frontbar;
        public int TotalHP, currentHP;

        public HPBar(int totalhp, int currenthp, Rectangle backbar, Rectangle frontbar)
        {
            TotalHP=totalhp;
            currentHP=currenthp;
            this.backbar=backbar;
            this.frontbar=frontbar;
            // The front bar is a child of the back bar, so its position is measured in the back
            // bar's local space.
            backbar.attachChild(frontbar);
        }

        public void RefreshHPBar(int currenthp)
        {
            currentHP=currenthp;
            // Height scales linearly with the remaining share. For example, 150 of 300 HP on a 300
            // px back bar gives 150 px. The division is done in float, so a TotalHP of 0 yields an
            // infinite or NaN height instead of throwing.
            frontbar.setHeight((currenthp*backbar.getHeight())/TotalHP);
            // AndEngine places entities by their centre, relative to the parent's bottom-left
            // corner. Re-centring at half width and half height after every resize keeps the bar's
            // bottom edge on the back bar's bottom, so the bar shrinks downwards.
            frontbar.setPosition(frontbar.getWidth()/2.f, frontbar.getHeight()/2.f);
        }
    }

    private HPBar mHPBarAttacker, mHPBarDefender;

    /**
     * All entities drawn for one grid cell, with the hax they show and the card's centre in scene
     * pixels.
     */
    private class GridSprites
    {
        public Hax hax;
        public AnimatedSprite stunned;
        public Sprite bitmap;
        public Sprite level;
        public Sprite card;
        public Text ATKdesc, HPdesc, HPnum, ATKnum, Specialdesc, SpecialNum, ResaltaSpecialdesc;
        public Rectangle greyoutcard;

        public float absoluteposX, absoluteposY; //position in pixels

        public GridSprites() {}
    }

    ArrayList<GridSprites> mAttackersprites;
    ArrayList<GridSprites> mDefendersprites;

    private Grid mAttackerGrid, mDefenderGrid;
    private TextureRegion card_texture, card5_texture;
    private TextureRegion level1_texture, level2_texture, level3_texture, level4_texture, level5_texture, level6_texture;
    private Font mFontCardNums, mFontCardDescs;

    ArrayList<TextureRegion> textureRegionsHaxsAttack;
    ArrayList<TextureRegion> textureRegionsHaxsDefend;

    /**
     * Builds the whole static layout. Hax ATK and POW are raised by the level bonus here, before
     * anything is drawn.
     */
    @Override
    public void onCreateScene(IGameInterface.OnCreateSceneCallback pOnCreateSceneCallback) {
        mScene = new Scene();
        mScene.setBackground(new Background(0.06f, 0.06f, 0.06f));

        //Create pattern of card positions in screen
        ArrayList<Vector2d> positions = new ArrayList<Vector2d>();
        for (int i=0; i<3; i++) {
            for (int j=0; j<3; j++)
            {
                // Cell index is i*3+j, with the top row first. The y axis points up, so y drops as
                // i grows. For example, cell 0 is at (67, 328) and cell 8 at (327, 68). The 130 px
                // pitch leaves a 5 px gap between 125 px cards.
                positions.add(new Vector2d(j*130+67, 395-(i*130+67)));
            }
        }

        // The attacker grid fills the lower 400 px and the defender grid is shifted 400 px up.
        // Both are shifted 30 px right to leave room for the rotated names.
        Entity gridattacker = new Entity(30.f, 0.f);
        Entity griddefender = new Entity(30.f, 400.f);

        String enemystring=getString(R.string.combat_enemystring);
        String youstring=getString(R.string.combat_youstring);
        int asdnum=35;
        int asdnum2=45;

        // Each label keeps its own x offset when swapped, so a string is placed the same way
        // whichever side it labels.
        if (mBattleType == AttackActivity.BattleType.REPLAY || mBattleType == AttackActivity.BattleType.REPLAYDUEL) { //Swap labels and offsets for replays
            enemystring=getString(R.string.combat_youstring);
            youstring=getString(R.string.combat_enemystring);
            asdnum=45;
            asdnum2=35;
        }

        Text enemytext = new Text(395+asdnum, 775, mFontCardNums, enemystring, getVertexBufferObjectManager());
        // Text is positioned by its centre. Shifting by half the width turns the given x into the
        // label's left edge.
        enemytext.setPosition(enemytext.getX()+ enemytext.getWidth()/2.f, enemytext.getY());
        Text youtext = new Text(395+asdnum2, 375, mFontCardNums, youstring, getVertexBufferObjectManager());
        youtext.setPosition(youtext.getX()+ youtext.getWidth()/2.f, youtext.getY());

        mScene.attachChild(enemytext);
        mScene.attachChild(youtext);

        // Each back bar is 300 px tall, centred at y 200 or 600, so it spans the height of its own
        // grid.
        Rectangle bgrectatt = new Rectangle(462.f, 200.f, 26.f, 300.f, getVertexBufferObjectManager());
        bgrectatt.setColor(ContextCompat.getColor(this, R.color.darkest_grey));
        Rectangle frontrectatt = new Rectangle(0.f, 0.f, 26.f, 300.f, getVertexBufferObjectManager());
        frontrectatt.setColor(ContextCompat.getColor(this, R.color.medium_grey));
        Rectangle bgrectdef = new Rectangle(462.f, 600.f, 26.f, 300.f, getVertexBufferObjectManager());
        bgrectdef.setColor(ContextCompat.getColor(this, R.color.darkest_grey));
        Rectangle frontrectdef = new Rectangle(0.f, 0.f, 26.f, 300.f, getVertexBufferObjectManager());
        frontrectdef.setColor(ContextCompat.getColor(this, R.color.medium_grey));
        mHPBarAttacker = new HPBar(mAttackerHP, mAttackerHP, bgrectatt, frontrectatt);
        mHPBarDefender = new HPBar(mDefenderHP, mDefenderHP, bgrectdef, frontrectdef);
        // Refreshing right away sizes and positions the front bar. Without it, the bar's centre
        // would sit on the back bar's bottom-left corner, where it was constructed.
        mHPBarAttacker.RefreshHPBar(mAttackerHP);
        mHPBarDefender.RefreshHPBar(mDefenderHP);

        mScene.attachChild(mHPBarAttacker.backbar);
        mScene.attachChild(mHPBarDefender.backbar);

        mTextHPAttacker = new Text(463.f, 10.f+12.f, mFontCardNums, Integer.toString(mAttackerHP), new TextOptions(HorizontalAlign.CENTER), getVertexBufferObjectManager());
        mTextHPDefender = new Text(463.f, 810.f-388.f, mFontCardNums, Integer.toString(mDefenderHP), new TextOptions(HorizontalAlign.CENTER), getVertexBufferObjectManager());

        mScene.attachChild(mTextHPAttacker);
        mScene.attachChild(mTextHPDefender);

        // Drawn at y 406, between the attacker grid and the defender grid.
        Text separator = new Text(250.f, 406.f, mFontCardNums, "_ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _", getVertexBufferObjectManager());
        separator.setColor(ContextCompat.getColor(this, R.color.dark_grey_old));

        mScene.attachChild(separator);

        ContextCompat.getColor(this, R.color.card_grey);

        //Cards and assigning Haxs

        for (int i = 0; i < positions.size(); i++) {
            // Elements are appended and then read back with get(i). The lists must be empty on
            // entry, or the indices no longer match the grid cells.
            mAttackersprites.add(new GridSprites());
            mDefendersprites.add(new GridSprites());

            // Grid content and both texture lists need at least nine entries, one per cell, in the
            // same cell order.
            mAttackersprites.get(i).hax = new Hax(mAttackerGrid.content.get(i));
            mDefendersprites.get(i).hax = new Hax(mDefenderGrid.content.get(i));

            // The cost-5 card face is used only for real haxes. An empty cell keeps the plain face
            // whatever its Cost.
            if (mAttackersprites.get(i).hax.Cost== 5 && mAttackersprites.get(i).hax.HaxID!=HaxsManager.getInstance().ID_HAX_NONE)
                mAttackersprites.get(i).card = new Sprite(positions.get(i).x, positions.get(i).y, 125, 125, card5_texture, getVertexBufferObjectManager());
            else mAttackersprites.get(i).card = new Sprite(positions.get(i).x, positions.get(i).y, 125, 125, card_texture, getVertexBufferObjectManager());
            if (mDefendersprites.get(i).hax.Cost== 5 && mDefendersprites.get(i).hax.HaxID!=HaxsManager.getInstance().ID_HAX_NONE)
                mDefendersprites.get(i).card = new Sprite(positions.get(i).x, positions.get(i).y, 125, 125, card5_texture, getVertexBufferObjectManager());
            else mDefendersprites.get(i).card = new Sprite(positions.get(i).x, positions.get(i).y, 125, 125, card_texture, getVertexBufferObjectManager());

            mAttackersprites.get(i).bitmap = new Sprite(62, 60, 105, 105, textureRegionsHaxsAttack.get(i), getVertexBufferObjectManager());
            mAttackersprites.get(i).card.attachChild(mAttackersprites.get(i).bitmap);

            mDefendersprites.get(i).bitmap = new Sprite(62, 60, 105, 105, textureRegionsHaxsDefend.get(i), getVertexBufferObjectManager());
            mDefendersprites.get(i).card.attachChild(mDefendersprites.get(i).bitmap);

            //Level bonus on ATK and, where present, POW
            mAttackersprites.get(i).hax.ATK += mAttackersprites.get(i).hax.Level - 1;
            // The bonus is applied to the hax's own fields before the number texts are built, so
            // the card shows the adjusted value. For example, ATK 3 at Level 4 shows 6. A POW of 0
            // or less is left as it is.
            if (mAttackersprites.get(i).hax.POW>0) mAttackersprites.get(i).hax.POW += mAttackersprites.get(i).hax.Level - 1;
            // Measuring "88" gives a fixed two-digit slot, so labels line up on every card
            // whatever the actual numbers are.
            Text defaultsizer=new Text(0.f,0.f, mFontCardNums, "88", getVertexBufferObjectManager());
            float defwidth=defaultsizer.getWidth();
            float defheight=defaultsizer.getHeight();

            // A capacity of "999".length() = 3 characters is reserved. AndEngine Text rejects
            // later text longer than its capacity. The slot is centred 2 px in from the card's
            // top-left corner, because y grows upwards and 125 is the top.
            mAttackersprites.get(i).ATKnum = new Text(2 + 0.5f * defwidth, 125 - 0.5f * defheight - 2, mFontCardNums, Integer.toString(mAttackersprites.get(i).hax.ATK), "999".length(), new TextOptions(HorizontalAlign.LEFT), getVertexBufferObjectManager());
            mAttackersprites.get(i).ATKdesc = new Text(0.f, 0.f, mFontCardDescs, getString(R.string.combat_atktext), new TextOptions(HorizontalAlign.LEFT), getVertexBufferObjectManager());
            // Moving by half its own width puts the label's left edge at 2+defwidth, just right of
            // the ATK number slot.
            mAttackersprites.get(i).ATKdesc.setPosition(2+defwidth+mAttackersprites.get(i).ATKdesc.getWidth()*0.5f, 125-mAttackersprites.get(i).ATKdesc.getHeight()*0.5f-2);
            mAttackersprites.get(i).HPnum = new Text(125 - 0.5f * defwidth - 2, 125 - 0.5f * defheight - 2, mFontCardNums, Integer.toString(mAttackersprites.get(i).hax.POW), "999".length(), new TextOptions(HorizontalAlign.RIGHT), getVertexBufferObjectManager());
            mAttackersprites.get(i).HPdesc = new Text(0.f, 0.f, mFontCardDescs, getString(R.string.combat_hptext), new TextOptions(HorizontalAlign.RIGHT), getVertexBufferObjectManager());
            // Mirror of the ATK side: the label's right edge sits just left of the HP number slot
            // at the top-right corner.
            mAttackersprites.get(i).HPdesc.setPosition(125-2-defwidth-mAttackersprites.get(i).HPdesc.getWidth()*0.5f, 125-mAttackersprites.get(i).HPdesc.getHeight()*0.5f-2);

            String parametroescrito="";
            String tipoescrito="";

            // Only the first positive effect, in this order, is written on the card. If none is
            // positive, both strings stay empty.
            if (mAttackersprites.get(i).hax.DIRECTDMG>0) {
                parametroescrito=Integer.toString(mAttackersprites.get(i).hax.DIRECTDMG);
                tipoescrito=getString(R.string.combat_directdamagetext);
            }
            else if (mAttackersprites.get(i).hax.DOPEATK>0) {
                parametroescrito="+"+Integer.toString(mAttackersprites.get(i).hax.DOPEATK);
                tipoescrito=getString(R.string.combat_atktext);
            }
            else if (mAttackersprites.get(i).hax.DOPEDMG>0)
            {
                parametroescrito="+"+Integer.toString(mAttackersprites.get(i).hax.DOPEDMG);
                tipoescrito=getString(R.string.combat_hptext);
            }
            else if (mAttackersprites.get(i).hax.HEAL>0)
            {
                parametroescrito="+"+Integer.toString(mAttackersprites.get(i).hax.HEAL);
                tipoescrito=getString(R.string.combat_healtext);
            }
            else if (mAttackersprites.get(i).hax.INHIBIT>0)
            {
                parametroescrito="";
                tipoescrito=getString(R.string.combat_disabletext);
            }
            else if (mAttackersprites.get(i).hax.INVERSOR>0)
            {
                parametroescrito=Integer.toString(mAttackersprites.get(i).hax.INVERSOR);
                tipoescrito=getString(R.string.combat_pcstuntext);
            }
            else if (mAttackersprites.get(i).hax.RESET>0) {
                parametroescrito="";
                tipoescrito=getString(R.string.combat_resettext);
            }

            mAttackersprites.get(i).SpecialNum = new Text(12, 10, mFontCardNums, parametroescrito, "+99".length(), new TextOptions(HorizontalAlign.LEFT), getVertexBufferObjectManager());
            // The label starts 1 px past SpecialNum's right edge and is then shifted by half its
            // own width so that x becomes its left edge. With an empty number it starts at x 13.
            // The capacity is "DISABLEINV".length() = 10 characters.
            mAttackersprites.get(i).Specialdesc = new Text(mAttackersprites.get(i).SpecialNum.getX()+mAttackersprites.get(i).SpecialNum.getWidth()/2.f+1, 10, mFontCardDescs, tipoescrito, "DISABLEINV".length(), new TextOptions(HorizontalAlign.LEFT), getVertexBufferObjectManager());
            mAttackersprites.get(i).Specialdesc.setPosition(mAttackersprites.get(i).Specialdesc.getX()+mAttackersprites.get(i).Specialdesc.getWidth()/2.f, mAttackersprites.get(i).Specialdesc.getY());

            // This is a copy of Specialdesc at the same spot. It starts hidden and is attached
            // after Specialdesc, so when shown it is drawn over it.
            mAttackersprites.get(i).ResaltaSpecialdesc = new Text(mAttackersprites.get(i).SpecialNum.getX()+mAttackersprites.get(i).SpecialNum.getWidth()/2.f+1, 10, mFontCardDescs, tipoescrito, "DISABLEINV".length(), new TextOptions(HorizontalAlign.LEFT), getVertexBufferObjectManager());
            mAttackersprites.get(i).ResaltaSpecialdesc.setPosition(mAttackersprites.get(i).ResaltaSpecialdesc.getX()+mAttackersprites.get(i).ResaltaSpecialdesc.getWidth()/2.f, mAttackersprites.get(i).ResaltaSpecialdesc.getY());
            mAttackersprites.get(i).ResaltaSpecialdesc.setVisible(false);

            mAttackersprites.get(i).card.attachChild(mAttackersprites.get(i).ATKnum);
            mAttackersprites.get(i).card.attachChild(mAttackersprites.get(i).ATKdesc);
            mAttackersprites.get(i).card.attachChild(mAttackersprites.get(i).HPdesc);
            mAttackersprites.get(i).card.attachChild(mAttackersprites.get(i).HPnum);
            mAttackersprites.get(i).card.attachChild(mAttackersprites.get(i).SpecialNum);
            mAttackersprites.get(i).card.attachChild(mAttackersprites.get(i).Specialdesc);
            mAttackersprites.get(i).card.attachChild(mAttackersprites.get(i).ResaltaSpecialdesc);
            // Levels 1 to 5 have their own badge. Any other value, including 0 or a negative
            // number, falls back to level6_texture.
            switch (mAttackersprites.get(i).hax.Level)
            {
            case 1: mAttackersprites.get(i).level=new Sprite(125-10, 10, level1_texture, getVertexBufferObjectManager()); break;
            case 2: mAttackersprites.get(i).level=new Sprite(125-10, 10, level2_texture, getVertexBufferObjectManager()); break;
            case 3: mAttackersprites.get(i).level=new Sprite(125-10, 10, level3_texture, getVertexBufferObjectManager()); break;
            case 4: mAttackersprites.get(i).level=new Sprite(125-10, 10, level4_texture, getVertexBufferObjectManager()); break;
            case 5: mAttackersprites.get(i).level=new Sprite(125-10, 10, level5_texture, getVertexBufferObjectManager()); break;
            default: mAttackersprites.get(i).level=new Sprite(125-10, 10, level6_texture, getVertexBufferObjectManager()); break;
            }
            mAttackersprites.get(i).card.attachChild(mAttackersprites.get(i).level);

            mDefendersprites.get(i).hax.ATK += mDefendersprites.get(i).hax.Level - 1;
            if (mDefendersprites.get(i).hax.POW>0) mDefendersprites.get(i).hax.POW += mDefendersprites.get(i).hax.Level - 1;

            mDefendersprites.get(i).ATKnum = new Text(2 + 0.5f * defwidth, 125 - 0.5f * defheight - 2, mFontCardNums, Integer.toString(mDefendersprites.get(i).hax.ATK), "999".length(), new TextOptions(HorizontalAlign.LEFT), getVertexBufferObjectManager());
            mDefendersprites.get(i).ATKdesc = new Text(0.f, 0.f, mFontCardDescs, getString(R.string.combat_atktext), new TextOptions(HorizontalAlign.LEFT), getVertexBufferObjectManager());
            mDefendersprites.get(i).ATKdesc.setPosition(2+defwidth+mDefendersprites.get(i).ATKdesc.getWidth()*0.5f, 125-mDefendersprites.get(i).ATKdesc.getHeight()*0.5f-2);
            mDefendersprites.get(i).HPnum = new Text(125 - 0.5f * defwidth - 2, 125 - 0.5f * defheight - 2, mFontCardNums, Integer.toString(mDefendersprites.get(i).hax.POW), "999".length(), new TextOptions(HorizontalAlign.RIGHT), getVertexBufferObjectManager());
            mDefendersprites.get(i).HPdesc = new Text(0.f, 0.f, mFontCardDescs, getString(R.string.combat_hptext), new TextOptions(HorizontalAlign.RIGHT), getVertexBufferObjectManager());
            mDefendersprites.get(i).HPdesc.setPosition(125-2-defwidth-mDefendersprites.get(i).HPdesc.getWidth()*0.5f, 125-mDefendersprites.get(i).HPdesc.getHeight()*0.5f-2);

            parametroescrito="";
            tipoescrito="";

            if (mDefendersprites.get(i).hax.DIRECTDMG>0) {
                parametroescrito=Integer.toString(mDefendersprites.get(i).hax.DIRECTDMG);
                tipoescrito=getString(R.string.combat_directdamagetext);
            }
            else if (mDefendersprites.get(i).hax.DOPEATK>0) {
                parametroescrito="+"+Integer.toString(mDefendersprites.get(i).hax.DOPEATK);
                tipoescrito=getString(R.string.combat_atktext);
            }
            else if (mDefendersprites.get(i).hax.DOPEDMG>0)
            {
                parametroescrito="+"+Integer.toString(mDefendersprites.get(i).hax.DOPEDMG);
                tipoescrito=getString(R.string.combat_hptext);
            }
            else if (mDefendersprites.get(i).hax.HEAL>0)
            {
                parametroescrito="+"+Integer.toString(mDefendersprites.get(i).hax.HEAL);
                tipoescrito=getString(R.string.combat_healtext);
            }
            else if (mDefendersprites.get(i).hax.INHIBIT>0)
            {
                parametroescrito="";
                tipoescrito=getString(R.string.combat_disabletext);
            }
            else if (mDefendersprites.get(i).hax.INVERSOR>0)
            {
                parametroescrito=Integer.toString(mDefendersprites.get(i).hax.INVERSOR);
                tipoescrito=getString(R.string.combat_pcstuntext);
            }
            else if (mDefendersprites.get(i).hax.RESET>0) {
                parametroescrito="";
                tipoescrito=getString(R.string.combat_resettext);
            }

            mDefendersprites.get(i).SpecialNum = new Text(12, 10, mFontCardNums, parametroescrito, "+99".length(), new TextOptions(HorizontalAlign.LEFT), getVertexBufferObjectManager());
            mDefendersprites.get(i).Specialdesc = new Text(mDefendersprites.get(i).SpecialNum.getX()+mDefendersprites.get(i).SpecialNum.getWidth()/2.f+1, 10, mFontCardDescs, tipoescrito, "DISABLEINV".length(), new TextOptions(HorizontalAlign.LEFT), getVertexBufferObjectManager());
            mDefendersprites.get(i).Specialdesc.setPosition(mDefendersprites.get(i).Specialdesc.getX()+mDefendersprites.get(i).Specialdesc.getWidth()/2.f, mDefendersprites.get(i).Specialdesc.getY());

            mDefendersprites.get(i).ResaltaSpecialdesc = new Text(mDefendersprites.get(i).SpecialNum.getX()+mDefendersprites.get(i).SpecialNum.getWidth()/2.f+1, 10, mFontCardDescs, tipoescrito, "DISABLEINV".length(), new TextOptions(HorizontalAlign.LEFT), getVertexBufferObjectManager());
            mDefendersprites.get(i).ResaltaSpecialdesc.setPosition(mDefendersprites.get(i).ResaltaSpecialdesc.getX()+mDefendersprites.get(i).ResaltaSpecialdesc.getWidth()/2.f, mDefendersprites.get(i).ResaltaSpecialdesc.getY());
            mDefendersprites.get(i).ResaltaSpecialdesc.setVisible(false);

            mDefendersprites.get(i).card.attachChild(mDefendersprites.get(i).ATKnum);
            mDefendersprites.get(i).card.attachChild(mDefendersprites.get(i).ATKdesc);
            mDefendersprites.get(i).card.attachChild(mDefendersprites.get(i).HPdesc);
            mDefendersprites.get(i).card.attachChild(mDefendersprites.get(i).HPnum);
            mDefendersprites.get(i).card.attachChild(mDefendersprites.get(i).SpecialNum);
            mDefendersprites.get(i).card.attachChild(mDefendersprites.get(i).Specialdesc);
            mDefendersprites.get(i).card.attachChild(mDefendersprites.get(i).ResaltaSpecialdesc);
            switch (mDefendersprites.get(i).hax.Level)
            {
                case 1: mDefendersprites.get(i).level=new Sprite(125-10, 10, level1_texture, getVertexBufferObjectManager()); break;
                case 2: mDefendersprites.get(i).level=new Sprite(125-10, 10, level2_texture, getVertexBufferObjectManager()); break;
                case 3: mDefendersprites.get(i).level=new Sprite(125-10, 10, level3_texture, getVertexBufferObjectManager()); break;
                case 4: mDefendersprites.get(i).level=new Sprite(125-10, 10, level4_texture, getVertexBufferObjectManager()); break;
                case 5: mDefendersprites.get(i).level=new Sprite(125-10, 10, level5_texture, getVertexBufferObjectManager()); break;
                default: mDefendersprites.get(i).level=new Sprite(125-10, 10, level6_texture, getVertexBufferObjectManager()); break;
            }
            mDefendersprites.get(i).card.attachChild(mDefendersprites.get(i).level);

            // These are the card centres in scene coordinates: the grid entity offset plus the
            // local cell position. They must stay in step with the offsets given to gridattacker
            // and griddefender.
            mAttackersprites.get(i).absoluteposX=positions.get(i).x+30; mAttackersprites.get(i).absoluteposY=positions.get(i).y;
            mDefendersprites.get(i).absoluteposX=positions.get(i).x+30; mDefendersprites.get(i).absoluteposY=positions.get(i).y+400;

            // This 70% black cover matches the card size and is attached last, so when made
            // visible it dims everything already on the card.
            mAttackersprites.get(i).greyoutcard = new Rectangle(62,62,125,125,getVertexBufferObjectManager());
            mAttackersprites.get(i).greyoutcard.setColor(0.f,0.f,0.f);
            mAttackersprites.get(i).greyoutcard.setAlpha(0.7f);
            mAttackersprites.get(i).greyoutcard.setVisible(false);

            mDefendersprites.get(i).greyoutcard = new Rectangle(62,62,125,125,getVertexBufferObjectManager());
            mDefendersprites.get(i).greyoutcard.setColor(0.f,0.f,0.f);
            mDefendersprites.get(i).greyoutcard.setAlpha(0.7f);
            mDefendersprites.get(i).greyoutcard.setVisible(false);

            mAttackersprites.get(i).card.attachChild(mAttackersprites.get(i).greyoutcard);
            mDefendersprites.get(i).card.attachChild(mDefendersprites.get(i).greyoutcard);
            gridattacker.attachChild(mAttackersprites.get(i).card);
            griddefender.attachChild(mDefendersprites.get(i).card);
        }

        mScene.attachChild(gridattacker); mScene.attachChild(griddefender);

        // Names are rotated to run upwards along the left margin, each centred on its grid's
        // vertical middle.
        Text attackertext = new Text(18, 200, mFontCardNums, ATTACKERNAME, new TextOptions(HorizontalAlign.CENTER), getVertexBufferObjectManager());
        attackertext.setColor(ContextCompat.getColor(this, R.color.medium_grey));
        attackertext.setRotation(-90);
        Text defendertext = new Text(18, 600, mFontCardNums, DEFENDERNAME, new TextOptions(HorizontalAlign.CENTER), getVertexBufferObjectManager());
        defendertext.setColor(ContextCompat.getColor(this, R.color.medium_grey));
        defendertext.setRotation(-90);

        mScene.attachChild(attackertext);
        mScene.attachChild(defendertext);

        // The scene is handed over only after every card and label is attached.
        pOnCreateSceneCallback.onCreateSceneFinished(this.mScene);
    }
}
