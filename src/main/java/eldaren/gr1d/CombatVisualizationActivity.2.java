package eldaren.gr1d;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;

import eldaren.gr1d.managers.CombatManager;
import eldaren.gr1d.managers.Grid;
import eldaren.gr1d.managers.HaxsManager;
import eldaren.gr1d.util.BitmapTextureAtlasSource;

import org.andengine.audio.music.Music;
import org.andengine.audio.music.MusicFactory;
import org.andengine.audio.sound.Sound;
import org.andengine.audio.sound.SoundFactory;
import org.andengine.entity.sprite.Sprite;
import org.andengine.opengl.font.Font;
import org.andengine.opengl.font.FontFactory;
import org.andengine.opengl.texture.TextureOptions;
import org.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlas;
import org.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlasTextureRegionFactory;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.opengl.texture.region.TextureRegionFactory;
import org.andengine.opengl.texture.region.TiledTextureRegion;
import org.andengine.ui.IGameInterface;
import org.andengine.ui.activity.AndBaseGameActivity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that loads the sounds, fonts, sprite sheets and hax portraits for a combat between an
 * attacker grid and a defender grid. The battle type and the battle JSON come in through the
 * intent extras.
 */
public class CombatVisualizationActivity extends AndBaseGameActivity {

    /**
     * Static, so the mute choice is shared by every instance of this activity in the process.
     */
    private static boolean sound_on = true;

    /**
     * Stages of combat playback; the playback starts in LEVELMOD.
     */
    public enum CombatState {
        LEVELMOD, DISABLEMOD, DOPERSMOD, DUELING, ENDING, SHOWINITIALDIALOG, SHOWDISABLERSDIALOG, SHOWDOPERSDIALOG,
        SHOWDUELINGDIALOG, OPENNEWACTIVITY, SHOWRESETSDIALOG, RESETS, DONE;
    }

    // ===============SOUNDS=============
    private Sound mSoundStun;
    private Sound mSoundStunned;
    private Sound mSoundStunremoved;
    private Sound mSoundPlayerhit;
    private Sound mSoundHaxDead;
    /**
     * Five attack sounds, held in load order: atk1 at index 0 through atk5 at index 4.
     */
    private ArrayList<Sound> mSoundsAtk;
    private Sound mSoundDisable;
    private Sound mSoundDisabled;
    private Sound mSoundHeal;
    private Sound mSoundHealed;
    private Sound mSoundReset;
    private Sound mSoundDope;
    private Sound mSoundDirectDamage;
    private Sound mSoundSection;
    private Sound mSoundSection2;
    private Sound mSoundSection3;
    private Sound mSoundDefeat;
    private Sound mSoundVictory;
    private Music mSoundtrack;



    /**
     * Chooses between duel music (DUEL and REPLAYDUEL) and battle music (every other value, or
     * none).
     */
    private AttackActivity.BattleType mBattleType;
    /**
     * The battle JSON exactly as received in the intent.
     */
    private String mBattleData;

    //====resources===================
    ArrayList<TextureRegion> textureRegionsHaxsAttack;
    ArrayList<TextureRegion> textureRegionsHaxsDefend;
    private TextureRegion mCurrentPositionTexture;
    private TiledTextureRegion disableTextureRegion;
    private TiledTextureRegion attack1TextureRegion;
    private TiledTextureRegion doperTextureRegion;
    private TiledTextureRegion dopedTextureRegion;
    private TiledTextureRegion flashTextureRegion;
    private TiledTextureRegion healTextureRegion;
    private TiledTextureRegion healedTextureRegion;
    private TiledTextureRegion resetTextureRegion;
    private TiledTextureRegion inverseTextureRegion;
    private TiledTextureRegion stunThrowTextureRegion;
    private TiledTextureRegion directdamageTextureRegion;
    private TiledTextureRegion normalAttackTextureRegion;
    private TiledTextureRegion normalAttackHitTextureRegion;
    private TiledTextureRegion explodeTextureRegion;
    private TiledTextureRegion disabledTextureRegion;
    private TiledTextureRegion stunnedTextureRegion;
    private TiledTextureRegion playerattackTextureRegion;
    private TextureRegion card_texture;
    private TextureRegion card5_texture;

    //level icon resources
    private TextureRegion level1_texture;
    private TextureRegion level2_texture;
    private TextureRegion level3_texture;
    private TextureRegion level4_texture;
    private TextureRegion level5_texture;
    private TextureRegion level6_texture;

    //=========================================


    private Grid mAttackerGrid;
    private Grid mDefenderGrid;
    /**
     * Both start at CombatManager's MAXPLAYERHP.
     */
    private int mAttackerHP, mDefenderHP;
    private Font mFontCardNums, mFontCardDescs, mFontBig;

    private CombatState state;
    private boolean mIsAnimating, mWaiting;
    private int index, turn;
    private String ATTACKERNAME, DEFENDERNAME;

    Sprite currentAttackerVisualization;
    Sprite currentDefenderVisualization;

    ArrayList<GridSprites> mAttackersprites;
    ArrayList<GridSprites> mDefendersprites;

    @Override
    public void onCreateResources(IGameInterface.OnCreateResourcesCallback onCreateResourcesCallback) throws IOException {

        // Sounds are still created when muted; only the master volumes drop to zero.
        if (!sound_on) {
            this.getEngine().getSoundManager().setMasterVolume(0);
            this.getEngine().getMusicManager().setMasterVolume(0);
        }

        try {
            mSoundStun = SoundFactory.createSoundFromAsset(this.getEngine().getSoundManager(), this, "sounds/stun.ogg");
            mSoundStunned = SoundFactory.createSoundFromAsset(this.getEngine().getSoundManager(), this, "sounds/stunned.ogg");
            mSoundStunremoved = SoundFactory.createSoundFromAsset(this.getEngine().getSoundManager(), this, "sounds/stunremoved.ogg");
            mSoundPlayerhit = SoundFactory.createSoundFromAsset(this.getEngine().getSoundManager(), this, "sounds/playerhit.ogg");
            mSoundHaxDead = SoundFactory.createSoundFromAsset(this.getEngine().getSoundManager(), this, "sounds/haxdead.ogg");
            mSoundsAtk = new ArrayList<Sound>();
            mSoundsAtk.add(SoundFactory.createSoundFromAsset(this.getEngine().getSoundManager(), this, "sounds/atk1.ogg"));
            mSoundsAtk.add(SoundFactory.createSoundFromAsset(this.getEngine().getSoundManager(), this, "sounds/atk2.ogg"));
            mSoundsAtk.add(SoundFactory.createSoundFromAsset(this.getEngine().getSoundManager(), this, "sounds/atk3.ogg"));
            mSoundsAtk.add(SoundFactory.createSoundFromAsset(this.getEngine().getSoundManager(), this, "sounds/atk4.ogg"));
            mSoundsAtk.add(SoundFactory.createSoundFromAsset(this.getEngine().getSoundManager(), this, "sounds/atk5.ogg"));
            mSoundDisable = SoundFactory.createSoundFromAsset(this.getEngine().getSoundManager(), this, "sounds/disable.ogg");
            mSoundDisabled = SoundFactory.createSoundFromAsset(this.getEngine().getSoundManager(), this, "sounds/disabled.ogg");
            mSoundHeal = SoundFactory.createSoundFromAsset(this.getEngine().getSoundManager(), this, "sounds/heal.ogg");
            mSoundHealed = SoundFactory.createSoundFromAsset(this.getEngine().getSoundManager(), this, "sounds/healed.ogg");
            mSoundReset = SoundFactory.createSoundFromAsset(this.getEngine().getSoundManager(), this, "sounds/reset.ogg");
            mSoundDope = SoundFactory.createSoundFromAsset(this.getEngine().getSoundManager(), this, "sounds/dope.ogg");
            mSoundDirectDamage = SoundFactory.createSoundFromAsset(this.getEngine().getSoundManager(), this, "sounds/directdamage.ogg");
            mSoundSection = SoundFactory.createSoundFromAsset(this.getEngine().getSoundManager(), this, "sounds/section.ogg");
            mSoundSection2 = SoundFactory.createSoundFromAsset(this.getEngine().getSoundManager(), this, "sounds/section2.ogg");
            mSoundSection3 = SoundFactory.createSoundFromAsset(this.getEngine().getSoundManager(), this, "sounds/section3.ogg");
            mSoundDefeat = SoundFactory.createSoundFromAsset(this.getEngine().getSoundManager(), this, "sounds/defeat.ogg");
            mSoundVictory = SoundFactory.createSoundFromAsset(this.getEngine().getSoundManager(), this, "sounds/victory.ogg");
            // The battle type is read here first because the soundtrack choice depends on it. With
            // no extras it stays unset and the battle music is used.
            Intent intent = getIntent();
            Bundle b = intent.getExtras();
            if (b != null) {
                mBattleType = (AttackActivity.BattleType) b.getSerializable("battletype");
            }

            if (mBattleType == AttackActivity.BattleType.DUEL || mBattleType == AttackActivity.BattleType.REPLAYDUEL) {
                mSoundtrack = MusicFactory.createMusicFromAsset(this.getEngine().getMusicManager(), this, "sounds/duel_music.ogg");
            } else {
                mSoundtrack = MusicFactory.createMusicFromAsset(this.getEngine().getMusicManager(), this, "sounds/battle_music.ogg");
            }
            // If any asset in this block throws, the loads after it are skipped, and those fields
            // keep whatever they held before.
            mSoundtrack.setLooping(true);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Every field is reset to its starting value before loading, so nothing from an earlier
        // call of this method is kept.
        mFontCardNums = null;
        mFontCardDescs = null;
        mFontBig = null;
        textureRegionsHaxsAttack = new ArrayList<TextureRegion>();
        textureRegionsHaxsDefend = new ArrayList<TextureRegion>();
        mAttackersprites = new ArrayList<GridSprites>();
        mDefendersprites = new ArrayList<GridSprites>();
        level1_texture = null;
        level2_texture = null;
        level3_texture = null;
        level4_texture = null;
        level5_texture = null;
        level6_texture = null;
        card_texture = null;
        card5_texture = null;
        mCurrentPositionTexture = null;
        disableTextureRegion = null;
        attack1TextureRegion = null;
        doperTextureRegion = null;
        dopedTextureRegion = null;
        flashTextureRegion = null;
        healTextureRegion = null;
        healedTextureRegion = null;
        resetTextureRegion = null;
        inverseTextureRegion = null;
        stunThrowTextureRegion = null;
        directdamageTextureRegion = null;
        normalAttackTextureRegion = null;
        normalAttackHitTextureRegion = null;
        explodeTextureRegion = null;
        disabledTextureRegion = null;
        stunnedTextureRegion = null;
        playerattackTextureRegion = null;
        mAttackerGrid = null;
        mDefenderGrid = null;
        // Both sides start at the same full HP, read through a fresh CombatManager.
        mAttackerHP = new CombatManager().MAXPLAYERHP;
        mDefenderHP = new CombatManager().MAXPLAYERHP;
        // Combat always starts in LEVELMOD, with the animation and wait flags off and index and
        // turn at zero.
        state = CombatState.LEVELMOD;
        mIsAnimating = false;
        mWaiting = false;
        index = 0;
        turn = 0;
        currentAttackerVisualization = null;
        currentDefenderVisualization = null;

        // A 256x256 glyph atlas at size 42. load() must run before any text is drawn with this
        // font.
        mFontBig = FontFactory.createFromAsset(this.getFontManager(), this.getTextureManager(),
                256, 256,
                TextureOptions.BILINEAR,
                this.getAssets(), "fonts/BebasNeueRegular.otf",
                42,
                true,
                ContextCompat.getColor(this, R.color.light_grey));
        mFontBig.load();

        // Same atlas size as the big font, but size 32 with the bold face, for the numbers on
        // cards.
        mFontCardNums = FontFactory.createFromAsset(this.getFontManager(), this.getTextureManager(),
                256, 256,
                TextureOptions.BILINEAR,
                this.getAssets(), "fonts/BebasNeueBold.otf",
                32,
                true,
                ContextCompat.getColor(this, R.color.light_grey));
        mFontCardNums.load();

        // Size 20 in medium grey, for card descriptions.
        mFontCardDescs = FontFactory.createFromAsset(this.getFontManager(), this.getTextureManager(),
                256, 256,
                TextureOptions.BILINEAR,
                this.getAssets(), "fonts/BebasNeueBold.otf",
                20,
                true,
                ContextCompat.getColor(this, R.color.medium_grey));
        mFontCardDescs.load();

        // An atlas must be at least as large as the image placed at 0,0 in it, here 164x164.
        BitmapTextureAtlas bta = new BitmapTextureAtlas(this.getTextureManager(), 164, 164, TextureOptions.BILINEAR);
        mCurrentPositionTexture = BitmapTextureAtlasTextureRegionFactory.createFromAsset(bta, this, "gfx/currents.png", 0, 0);
        getTextureManager().loadTexture(bta);

        // 5 columns by 4 rows gives 20 frames. The counts must match the sheet's layout, or frames
        // are cut at the wrong places.
        BitmapTextureAtlas bta1 = new BitmapTextureAtlas(this.getTextureManager(), 512, 512, TextureOptions.NEAREST);
        disableTextureRegion =
                BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(bta1, this, "gfx/disable.png", 0, 0, 5, 4);
        getTextureManager().loadTexture(bta1);

        BitmapTextureAtlas bta2 = new BitmapTextureAtlas(this.getTextureManager(), 512, 512, TextureOptions.NEAREST);
        attack1TextureRegion =
                BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(bta2, this, "gfx/attack1.png", 0, 0, 6, 2);
        getTextureManager().loadTexture(bta2);

        // Premultiplied-alpha bilinear filtering here, unlike the NEAREST sheets. Frame layout is
        // 6 columns by 2 rows, 12 frames.
        BitmapTextureAtlas bta3 = new BitmapTextureAtlas(this.getTextureManager(), 512, 512, TextureOptions.BILINEAR_PREMULTIPLYALPHA);
        stunThrowTextureRegion =
                BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(bta3, this, "gfx/stun_throw.png", 0, 0, 6, 2);
        getTextureManager().loadTexture(bta3);

        // The atlas is 510x409 rather than a power of two. The dope sheet must fit within it as
        // 5x4 frames.
        BitmapTextureAtlas bta4 = new BitmapTextureAtlas(this.getTextureManager(), 510, 409, TextureOptions.BILINEAR_PREMULTIPLYALPHA);
        doperTextureRegion =
                BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(bta4, this, "gfx/dope.png", 0, 0, 5, 4);
        getTextureManager().loadTexture(bta4);

        // 5 columns by 3 rows gives 15 frames, on a 510x307 atlas.
        BitmapTextureAtlas bta5 = new BitmapTextureAtlas(this.getTextureManager(), 510, 307, TextureOptions.BILINEAR_PREMULTIPLYALPHA);
        dopedTextureRegion =
                BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(bta5, this, "gfx/doped.png", 0, 0, 5, 3);
        getTextureManager().loadTexture(bta5);

        // Two frames in one row on a 16x16 atlas, so each frame is at most 8 pixels wide.
        BitmapTextureAtlas bta6 = new BitmapTextureAtlas(this.getTextureManager(), 16, 16, TextureOptions.NEAREST);
        flashTextureRegion =
                BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(bta6, this, "gfx/flash.png", 0, 0, 2, 1);
        getTextureManager().loadTexture(bta6);

        // The heal and healed sheets share a 512x308 atlas size and a 5x3 layout, but differ in
        // filtering.
        BitmapTextureAtlas bta7 = new BitmapTextureAtlas(this.getTextureManager(), 512, 308, TextureOptions.NEAREST);
        healTextureRegion =
                BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(bta7, this, "gfx/heal.png", 0, 0, 5, 3);
        getTextureManager().loadTexture(bta7);

        BitmapTextureAtlas bta8 = new BitmapTextureAtlas(this.getTextureManager(), 512, 308, TextureOptions.BILINEAR_PREMULTIPLYALPHA);
        healedTextureRegion =
                BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(bta8, this, "gfx/healed.png", 0, 0, 5, 3);
        getTextureManager().loadTexture(bta8);

        BitmapTextureAtlas bta9 = new BitmapTextureAtlas(this.getTextureManager(), 512, 512, TextureOptions.NEAREST);
        resetTextureRegion =
                BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(bta9, this, "gfx/reset.png", 0, 0, 5, 4);
        getTextureManager().loadTexture(bta9);

        BitmapTextureAtlas bta10 = new BitmapTextureAtlas(this.getTextureManager(), 512, 512, TextureOptions.NEAREST);
        inverseTextureRegion =
                BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(bta10, this, "gfx/inverse.png", 0, 0, 5, 4);
        getTextureManager().loadTexture(bta10);

        BitmapTextureAtlas bta11 = new BitmapTextureAtlas(this.getTextureManager(), 512, 512, TextureOptions.BILINEAR_PREMULTIPLYALPHA);
        directdamageTextureRegion =
                BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(bta11, this, "gfx/directdamage.png", 0, 0, 5, 4);
        getTextureManager().loadTexture(bta11);

        BitmapTextureAtlas bta12 = new BitmapTextureAtlas(this.getTextureManager(), 512, 512, TextureOptions.BILINEAR_PREMULTIPLYALPHA);
        normalAttackTextureRegion =
                BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(bta12, this, "gfx/normalattack.png", 0, 0, 6, 2);
        getTextureManager().loadTexture(bta12);

        BitmapTextureAtlas bta13 = new BitmapTextureAtlas(this.getTextureManager(), 512, 512, TextureOptions.NEAREST);
        normalAttackHitTextureRegion =
                BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(bta13, this, "gfx/normalattackhit.png", 0, 0, 5, 4);
        getTextureManager().loadTexture(bta13);

        BitmapTextureAtlas bta14 = new BitmapTextureAtlas(this.getTextureManager(), 512, 512, TextureOptions.NEAREST);
        explodeTextureRegion =
                BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(bta14, this, "gfx/explode.png", 0, 0, 5, 4);
        getTextureManager().loadTexture(bta14);

        BitmapTextureAtlas bta15 = new BitmapTextureAtlas(this.getTextureManager(), 512, 512, TextureOptions.NEAREST);
        disabledTextureRegion =
                BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(bta15, this, "gfx/disabled.png", 0, 0, 5, 4);
        getTextureManager().loadTexture(bta15);

        // A 130x65 atlas fits a strip of two frames side by side, for example two 65x65 frames.
        BitmapTextureAtlas bta16 = new BitmapTextureAtlas(this.getTextureManager(), 130, 65, TextureOptions.NEAREST_PREMULTIPLYALPHA);
        stunnedTextureRegion =
                BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(bta16, this, "gfx/stunnedpersistent.png", 0, 0, 2, 1);
        getTextureManager().loadTexture(bta16);

        BitmapTextureAtlas bta17 = new BitmapTextureAtlas(this.getTextureManager(), 512, 512, TextureOptions.NEAREST);
        playerattackTextureRegion =
                BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(bta17, this, "gfx/hitplayer.png", 0, 0, 5, 4);
        getTextureManager().loadTexture(bta17);

        //------------------------------------------- INITIALIZE ATTACKER AND DEFENDER GRIDS -----------------------------------------------------//
        Intent intent = getIntent();
        Bundle b = intent.getExtras();
        JSONObject battledata = null;
        if (b != null) {
            // Read again alongside the battle data; this is the value the rest of the activity
            // sees.
            mBattleType = (AttackActivity.BattleType) b.getSerializable("battletype");
            String sbattledata = b.getString("Battledata");
            // The raw JSON text is kept as well as the parsed object.
            mBattleData = sbattledata;
            try {
                battledata = new JSONObject(sbattledata);
                // On a JSONException the names stay unset and battledata stays null.
                ATTACKERNAME = battledata.getString("attackername");
                DEFENDERNAME = battledata.getString("defendername");
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e("JSONerror", "Error retrieving battledata from intent string to json.");
            }
        } else {
            Log.e("Error", "Error retrieving battledata from intent! :/");
        }

        // Both grids must be set by this call, because the loop below dereferences them directly.
        // A failed JSON parse passes null here.
        InitializeAttackerAndDefenderGrids(battledata, this);

        //----------------------------------------------------------------------------------------------------//

        //now we create the textureregionhax for each one of the haxs involved in a battle
        for (int i = 0; i < mAttackerGrid.content.size(); ++i) {
            // The portrait is looked up by HaxID. Attacker and defender portraits are loaded in
            // the same pass.
            Bitmap bitmap = HaxsManager.getInstance().getHaxBitmap(mAttackerGrid.content.get(i).HaxID, this);
            BitmapTextureAtlasSource bmpts = new BitmapTextureAtlasSource(bitmap);
            // Each hax gets its own atlas sized exactly to its bitmap, so portraits of any size
            // fit without packing.
            BitmapTextureAtlas texture = new BitmapTextureAtlas(this.getTextureManager(), bitmap.getWidth(), bitmap.getHeight());
            texture.addTextureAtlasSource(bmpts, 0, 0);
            texture.load();

            // The region covers the whole atlas, since the source sits at 0,0 and fills it.
            TextureRegion txr = TextureRegionFactory.createFromSource(texture, bmpts, 0, 0);
            textureRegionsHaxsAttack.add(txr);

            bitmap = HaxsManager.getInstance().getHaxBitmap(mDefenderGrid.content.get(i).HaxID, this);
            bmpts = new BitmapTextureAtlasSource(bitmap);
            texture = new BitmapTextureAtlas(this.getTextureManager(), bitmap.getWidth(), bitmap.getHeight());
            texture.addTextureAtlasSource(bmpts, 0, 0);
            texture.load();
            txr = TextureRegionFactory.createFromSource(texture, bmpts, 0, 0);
            textureRegionsHaxsDefend.add(txr);
        }

        //one texture per level representation icon
        BitmapTextureAtlas levels = new BitmapTextureAtlas(this.getTextureManager(), 16, 16, TextureOptions.BILINEAR);
        level1_texture = BitmapTextureAtlasTextureRegionFactory.createFromAsset(levels, this, "gfx/level1_icon.png", 0, 0);
        levels.load();

        levels = new BitmapTextureAtlas(this.getTextureManager(), 16, 16, TextureOptions.BILINEAR);
        level2_texture = BitmapTextureAtlasTextureRegionFactory.createFromAsset(levels, this, "gfx/level2_icon.png", 0, 0);
        levels.load();

        levels = new BitmapTextureAtlas(this.getTextureManager(), 16, 16, TextureOptions.BILINEAR);
        level3_texture = BitmapTextureAtlasTextureRegionFactory.createFromAsset(levels, this, "gfx/level3_icon.png", 0, 0);
        levels.load();

        levels = new BitmapTextureAtlas(this.getTextureManager(), 16, 16, TextureOptions.BILINEAR);
        level4_texture = BitmapTextureAtlasTextureRegionFactory.createFromAsset(levels, this, "gfx/level4_icon.png", 0, 0);
        levels.load();

        levels = new BitmapTextureAtlas(this.getTextureManager(), 16, 16, TextureOptions.BILINEAR);
        level5_texture = BitmapTextureAtlasTextureRegionFactory.createFromAsset(levels, this, "gfx/level5_icon.png", 0, 0);
        levels.load();

        levels = new BitmapTextureAtlas(this.getTextureManager(), 16, 16, TextureOptions.BILINEAR);
        level6_texture = BitmapTextureAtlasTextureRegionFactory.createFromAsset(levels, this, "gfx/level6_icon.png", 0, 0);
        levels.load();

        //card backgrounds
        BitmapTextureAtlas cardbgtexatlas = new BitmapTextureAtlas(this.getTextureManager(), 130, 130, TextureOptions.BILINEAR);
        // The cost0 background, with cost5 loaded separately below.
        card_texture = BitmapTextureAtlasTextureRegionFactory.createFromAsset(cardbgtexatlas, this, "gfx/cost0.png", 0, 0);
        cardbgtexatlas.load();

        BitmapTextureAtlas cardbg5texatlas = new BitmapTextureAtlas(this.getTextureManager(), 130, 130, TextureOptions.BILINEAR);
        card5_texture = BitmapTextureAtlasTextureRegionFactory.createFromAsset(cardbg5texatlas, this, "gfx/cost5.png", 0, 0);
        cardbg5texatlas.load();

        // Must come last: the engine only moves on to building the scene once this callback fires.
        onCreateResourcesCallback.onCreateResourcesFinished();
    }
}
