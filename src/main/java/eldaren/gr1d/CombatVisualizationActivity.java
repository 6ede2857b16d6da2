/*
 * Plays back a combat between two nine-card grids described by a JSON string in the launching
 * intent, draws it with AndEngine, and then hands the result to EndOfCombatActivity.
 * onCreateResources loads sounds, fonts, effect sprite sheets and one texture per card picture.
 * onCreateScene lays out both 3x3 grids, the player HP bars and the labels, and onPopulateScene
 * starts GameLogic. GameLogic registers a per-frame handler that walks a state machine through
 * intro, disable, dope and reset phases, then repeated duels position by position, and finally
 * picks a winner. Every effect helper and inner handler adds an entry to mAnimationsInProcess when
 * it starts and removes one when it ends, and the state machine advances only on frames where that
 * list is empty and no between-turn pause is running.
 */
package eldaren.gr1d;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import eldaren.gr1d.managers.CombatManager;
import eldaren.gr1d.managers.Grid;
import eldaren.gr1d.managers.Hax;
import eldaren.gr1d.managers.HaxsManager;
import eldaren.gr1d.util.BitmapTextureAtlasSource;
import eldaren.gr1d.util.Vector2d;

import org.andengine.audio.music.Music;
import org.andengine.audio.sound.Sound;
import org.andengine.engine.camera.Camera;
import org.andengine.engine.handler.timer.TimerHandler;
import org.andengine.engine.options.EngineOptions;
import org.andengine.engine.options.ScreenOrientation;
import org.andengine.engine.options.resolutionpolicy.RatioResolutionPolicy;
import org.andengine.entity.primitive.Rectangle;
import org.andengine.entity.scene.Scene;
import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.entity.sprite.Sprite;
import org.andengine.entity.text.Text;
import org.andengine.opengl.font.Font;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.opengl.texture.region.TiledTextureRegion;
import org.andengine.ui.activity.AndBaseGameActivity;
import org.andengine.audio.music.MusicFactory;
import org.andengine.audio.sound.SoundFactory;
import org.andengine.opengl.font.FontFactory;
import org.andengine.opengl.texture.TextureOptions;
import org.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlas;
import org.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlasTextureRegionFactory;
import org.andengine.opengl.texture.region.TextureRegionFactory;
import org.andengine.ui.IGameInterface;
import org.andengine.entity.Entity;
import org.andengine.entity.scene.background.Background;
import org.andengine.entity.text.TextOptions;
import org.andengine.util.adt.align.HorizontalAlign;
import org.andengine.engine.handler.IUpdateHandler;
import org.andengine.engine.handler.timer.ITimerCallback;
import org.json.JSONException;
import org.json.JSONObject;

public class CombatVisualizationActivity extends AndBaseGameActivity {
	
	/**
	 * Pairs a player's HP total with a back rectangle and a front rectangle attached to it. The
	 * front bar's height is scaled to currentHP out of TotalHP, so the visible fraction of the
	 * back bar shows the remaining HP.
	 */
	private class HPBar {
		public int TotalHP;
		public int currentHP;
		public Rectangle backbar;
		public Rectangle frontbar;
		
		/**
		 * Attaching frontbar as a child of backbar makes the front bar's position local to the
		 * back bar, which is what the centring arithmetic in RefreshHPBar relies on.
		 */
		public HPBar( int totalhp, int currenthp, Rectangle backbar, Rectangle frontbar ) {
			TotalHP = totalhp;
			currentHP = currenthp;
			this.backbar = backbar;
			this.frontbar = frontbar;
			this.backbar.attachChild( this.frontbar );
		}
		
		public void RefreshHPBar( int currenthp ) {
			currentHP = currenthp;
			// Float arithmetic, since getHeight returns a float. With TotalHP 20, currenthp 10 and
			// a back bar 300 high, the front bar becomes 150 high. TotalHP must be nonzero.
			frontbar.setHeight( (currenthp*backbar.getHeight())/TotalHP );
			// Entity positions are centres, so placing the bar at half its own width and height
			// puts its corner on the back bar's local origin, and the bar shrinks toward that
			// edge. With width 26 and height 150 the centre is (13, 75).
			frontbar.setPosition( frontbar.getWidth()/2, frontbar.getHeight()/2 );
		}
	}
	
	/**
	 * Top-level combat phases. GameLogic's switch visits them in the order LEVELMOD,
	 * SHOWINITIALDIALOG, SHOWDISABLERSDIALOG, DISABLEMOD, SHOWDOPERSDIALOG, DOPERSMOD,
	 * SHOWRESETSDIALOG, RESETS, SHOWDUELINGDIALOG, DUELING, ENDING, OPENNEWACTIVITY, which differs
	 * from the declaration order. DONE has no case in that switch.
	 */
	public enum CombatState {
		LEVELMOD,
		DISABLEMOD,
		DOPERSMOD,
		DUELING,
		ENDING,
		/* show dialogs */
		SHOWINITIALDIALOG,
		SHOWDISABLERSDIALOG,
		SHOWDOPERSDIALOG,
		SHOWDUELINGDIALOG,
		OPENNEWACTIVITY,
		SHOWRESETSDIALOG,
		RESETS,
		DONE
	};
	
	/**
	 * Step within one grid position. The attacker's card acts first, then the defender's.
	 * CHECKKILLS follows only in the duel, and NEXTPOSITION tells the update handler to move index
	 * on.
	 */
	public enum SubState {
		ATTACKERTURN,
		DEFENDERTURN,
		NEXTPOSITION,
		CHECKKILLS
	};
	
	/**
	 * Step within one dueling card's turn. CHECKSPECIALNORMAL chooses SPECIAL or NORMALATTACK, and
	 * SPECIAL always hands on to NORMALATTACK, so a card with a special casts it and then attacks.
	 */
	public enum SubSubState {
		SPECIAL,
		NORMALATTACK,
		CHECKSPECIALNORMAL
	};
	
	/**
	 * Everything drawn for one grid cell, together with the Hax whose numbers the combat changes.
	 * fxExplosionDie sets the sprite and text fields to null when the card dies, so code reading a
	 * dead card's texts gets null.
	 */
	private class GridSprites {
		public Sprite card;
		public Sprite bitmap;
		public Sprite level;
		public Text HPnum;
		public Text HPdesc;
		public Text ATKnum;
		public Text ATKdesc;
		public Text SpecialNum;
		public Text ResaltaSpecialdesc;
		public Text Specialdesc;
		/**
		 * Looping stun sprite. It is set by fxInverse when a stun lands and removed by
		 * fxIsInversed or fxExplosionDie.
		 */
		public AnimatedSprite stunned;
		/**
		 * Translucent black cover. During the disable, dope and reset phases it is shown over the
		 * cards that take no part.
		 */
		public Rectangle greyoutcard;
		/**
		 * Scene coordinates of the card centre. Effects are attached to the scene rather than to
		 * the card, so they are placed with these.
		 */
		public float absoluteposX;
		public float absoluteposY;
		/**
		 * Live combat values for this cell. The combat methods build a new Hax from it, change
		 * that, and store it back here.
		 */
		public Hax hax;
		
		public GridSprites() {}
	}
	/**
	 * Raw battle JSON from the intent, passed on unchanged to EndOfCombatActivity.
	 */
	private String mBattleData;
	/**
	 * Sum of every HaxID on both grids, set in GameLogic, so the same pair of grids gives the same
	 * random draws. CombatInverseStun adds one after each draw.
	 */
	private int mSeed;
	/**
	 * Request for a short pause once the current effects finish. onUpdate turns it into mWaiting.
	 */
	private boolean mWait;
	
	private AttackActivity.BattleType mBattleType;
	
	public Scene mScene;
	
	/**
	 * Used only as a counter. Each running effect adds one entry and removes one when done, and
	 * onUpdate treats a non-empty list as "animating".
	 */
	ArrayList<Boolean> mAnimationsInProcess = new ArrayList<Boolean>();
	
	/**
	 * Camera size in scene units. The whole layout in onCreateScene is written against 500 by 800.
	 */
	final int mCameraWidth = 500;
	final int mCameraHeight = 800;
	
	private static boolean sound_on = true;
	
	// GRID CONSTANTS
	final int mCardSize = 125;
	/**
	 * Card picture size. Inside the 125-unit card it leaves 10 units spare.
	 */
	final int mBitmapSize = 105;
	final int mPaddingSize = 5;
	/**
	 * Used to flip grid rows. Row i sits at y = GRIDSIZE-(i*130+67), so row 0 is at 328 and row 2
	 * at 68.
	 */
	final int GRIDSIZE = 395;
	final float mFontSizeNums = 32.0f;
	final float mFontSizeDescs = 20.0f;
	
	final int PADDINGNUMS = 12;
	/**
	 * Horizontal offset of both grid entities. It is added again to absoluteposX so that effects
	 * placed in scene coordinates line up with the cards.
	 */
	final int PADDINGGRIDSX = 30;

	/**
	 * Milliseconds per frame passed to AnimatedSprite.animate, so a larger value is slower. Turbo
	 * mode lowers it to 20.
	 */
	int ANIMATIONSPEED = 32;
	
	/**
	 * Seconds after which onUpdate stops waiting for running effects and clears
	 * mAnimationsInProcess, so an entry that is never removed cannot stall the combat for good.
	 */
	final float WAITINGTIME = 4.0f;
	
	/**
	 * Seconds between 0.1 alpha steps in the vanishing text handlers.
	 */
	float PERIODVANISH = 0.04f;
	/**
	 * Seconds between one-unit steps of IncrementalText.
	 */
	float PERIODINCREMENTAL = 0.02f;
	/**
	 * Period of mWaitingHandler, which sets the length of the pause between turns.
	 */
	final float TIMEFORTURN = 0.1f;
	/**
	 * Seconds a phase or result notice stays on screen.
	 */
	float PERIODNOTICES = 1.5f;
	
	private Font mFontBig;
	
	private TextureRegion card_texture;
	private TextureRegion mCurrentPositionTexture;
	/**
	 * One card-picture region per grid cell, in the same order as the grid content. onCreateScene
	 * reads it by cell index.
	 */
	ArrayList<TextureRegion> textureRegionsHaxsAttack = new ArrayList<TextureRegion>();
	ArrayList<TextureRegion> textureRegionsHaxsDefend = new ArrayList<TextureRegion>();
	
	private Font mFontCardNums;
	private Font mFontCardDescs;
	/**
	 * Index 0..8 in row-major grid order, shared with positions in onCreateScene. The hax inside
	 * each entry is the card state that the combat reads and writes.
	 */
	ArrayList<GridSprites> mAttackersprites = new ArrayList<GridSprites>();
	ArrayList<GridSprites> mDefendersprites = new ArrayList<GridSprites>();
	private Grid mAttackerGrid = null;
	private Grid mDefenderGrid = null;
	
	/**
	 * Both players start at CombatManager's MAXPLAYERHP. onCreateScene gives these values to the
	 * HP bars as their totals.
	 */
	private int mAttackerHP = new CombatManager().MAXPLAYERHP;
	private int mDefenderHP = new CombatManager().MAXPLAYERHP;
	private HPBar mHPBarAttacker = null;
	private HPBar mHPBarDefender = null;
	private Text mTextHPAttacker;
	private Text mTextHPDefender;
	
	/* ANIMATIONS SPRITES */
	private TiledTextureRegion flashTextureRegion;
	private TiledTextureRegion stunnedTextureRegion;
	private TiledTextureRegion healedTextureRegion;
	private TiledTextureRegion dopedTextureRegion;
	private TiledTextureRegion disableTextureRegion;
	private TiledTextureRegion disabledTextureRegion;
	private TiledTextureRegion explodeTextureRegion;
	private TiledTextureRegion healTextureRegion;
	private TiledTextureRegion directdamageTextureRegion;
	private TiledTextureRegion inverseTextureRegion;
	private TiledTextureRegion normalAttackTextureRegion;
	private TiledTextureRegion normalAttackHitTextureRegion;
	private TiledTextureRegion stunThrowTextureRegion;
	private TiledTextureRegion doperTextureRegion;
	private TiledTextureRegion playerattackTextureRegion;
	private TiledTextureRegion resetTextureRegion;
	private TiledTextureRegion attack1TextureRegion;
	
	private TextureRegion level1_texture;
	private TextureRegion level2_texture;
	private TextureRegion level3_texture;
	private TextureRegion level4_texture;
	private TextureRegion level5_texture;
	private TextureRegion level6_texture;
	private TextureRegion card5_texture;
	
	/**
	 * Two markers that show the acting card at full alpha and its opponent faintly during the
	 * disable, dope and dueling steps.
	 */
	Sprite currentAttackerVisualization;
	Sprite currentDefenderVisualization;

	/**
	 * Current phase. It changes only inside the idle branch of the GameLogic update handler or in
	 * the modifier methods called from there.
	 */
	private CombatState state = CombatState.LEVELMOD;
	private SubState substate = SubState.ATTACKERTURN;
	private SubSubState subsubstate = SubSubState.SPECIAL;
	/**
	 * Set from mAnimationsInProcess being non-empty at the top of each update. The force-clear
	 * after WAITINGTIME also resets it.
	 */
	private boolean mIsAnimating = false;
	/**
	 * Seconds the current run of effects has lasted, compared with WAITINGTIME. It is set back to
	 * 0 whenever the handler is idle.
	 */
	private float mSecondsWaiting = 0.0f;
	/**
	 * True while the between-turn pause runs. The mWaitingHandler callback clears it.
	 */
	private boolean mWaiting = false;
	/**
	 * Grid position 0..8 being resolved in the current phase.
	 */
	private int index = 0;
	/**
	 * Number of completed passes over the nine positions, compared with MAXTURNS. It also counts
	 * the passes of the disable, dope and reset phases.
	 */
	private int turn = 0;
	/**
	 * Player names from the battle JSON. They keep the placeholder text if parsing fails.
	 */
	private String ATTACKERNAME = "NULL";
	private String DEFENDERNAME = "NULL";
	private TimerHandler mWaitingHandler;
	
	private Music mSoundtrack = null;
	private ArrayList<Sound> mSoundsAtk = new ArrayList<Sound>();
	private Sound mSoundVictory;
	private Sound mSoundDefeat;
	private Sound mSoundDirectDamage;
	private Sound mSoundStun;
	private Sound mSoundStunned;
	private Sound mSoundStunremoved;
	private Sound mSoundHeal;
	private Sound mSoundHealed;
	private Sound mSoundDope;
	private Sound mSoundDisable;
	private Sound mSoundReset;
	private Sound mSoundDisabled;
	private Sound mSoundHaxDead;
	private Sound mSoundPlayerhit;
	private Sound mSoundSection;
	private Sound mSoundSection2;
	private Sound mSoundSection3;

	/**
	 * Result code set in ENDING and passed to the next activity: 1 means the attacker won, 2 the
	 * defender won, and 3 a draw.
	 */
	private int winner;
	
	@Override
	public EngineOptions onCreateEngineOptions() {
		// The camera matches the fixed 500 by 800 layout, and RatioResolutionPolicy keeps that
		// aspect ratio on any screen.
		final Camera mCamera = new Camera(0, 0, mCameraWidth, mCameraHeight);
		final EngineOptions engineOptions = new EngineOptions(false, ScreenOrientation.PORTRAIT_FIXED, new RatioResolutionPolicy(mCameraWidth, mCameraHeight), mCamera);
		
		// Both preferences are read here, before onCreateResources, which uses sound_on to mute
		// the engine. The values from turbo mode must be set before any effect starts.
		final SharedPreferences sp = getSharedPreferences("sharedprefs",Context.MODE_PRIVATE);
		sound_on = sp.getBoolean("musicon", true);
		boolean turbomode = sp.getBoolean("turbomode", false);
		
		// turbo mode speeds up the combat animations
		if( turbomode ) {
			// Shorter frame and step times for turbo mode. PERIODNOTICES is set to the value it
			// already holds.
			ANIMATIONSPEED = 20;
			PERIODINCREMENTAL = 0.01f;
			PERIODVANISH = 0.02f;
			PERIODNOTICES = 1.5f;
		}
		
		// Both flags are required for the SoundFactory and MusicFactory calls in onCreateResources
		// to succeed.
		engineOptions.getAudioOptions().setNeedsSound(true);
		engineOptions.getAudioOptions().setNeedsMusic(true);
		
		return engineOptions;
	}
	
	@Override
	protected void onPause() {
	    super.onPause();
	    // Skips the soundtrack when it was never created, has been released in openNewActivityFun,
	    // or is not playing.
	    if (this.mSoundtrack !=null && !this.mSoundtrack.isReleased() && this.mSoundtrack.isPlaying()) {
	        this.mSoundtrack.pause();
	    }
	}

	@Override
	protected void onResume() {
	    super.onResume();
	    // Resumes the soundtrack only while sound is enabled in preferences.
	    if (this.mSoundtrack !=null && sound_on) {
	        this.mSoundtrack.play();
	    }
	}

    @Override
    public void onCreateResources(IGameInterface.OnCreateResourcesCallback onCreateResourcesCallback) throws IOException {

        // Muting through the master volumes lets every sound still load and play without sound
        // checks anywhere else in the activity.
        if (!sound_on) {
            this.getEngine().getSoundManager().setMasterVolume(0);
            this.getEngine().getMusicManager().setMasterVolume(0);
        }

        // A failed load is only printed. Sounds and the soundtrack after the failing file stay
        // null, and onPopulateScene checks the soundtrack for null.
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
            // The battle type is read here only to choose the soundtrack. It is read again below
            // together with the battle data.
            Intent intent = getIntent();
            Bundle b = intent.getExtras();
            if (b != null) {
                mBattleType = (AttackActivity.BattleType) b.getSerializable("battletype");
            }

            // Duels and duel replays use the duel track. Every other battle type uses the battle
            // track, and either one loops.
            if (mBattleType == AttackActivity.BattleType.DUEL || mBattleType == AttackActivity.BattleType.REPLAYDUEL) {
                mSoundtrack = MusicFactory.createMusicFromAsset(this.getEngine().getMusicManager(), this, "sounds/duel_music.ogg");
            } else {
                mSoundtrack = MusicFactory.createMusicFromAsset(this.getEngine().getMusicManager(), this, "sounds/battle_music.ogg");
            }
            mSoundtrack.setLooping(true);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Resets every resource and combat field to its starting value before loading, so this
        // instance begins combat from the same state every time it creates resources.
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
        mAttackerHP = new CombatManager().MAXPLAYERHP;
        mDefenderHP = new CombatManager().MAXPLAYERHP;
        state = CombatState.LEVELMOD;
        mIsAnimating = false;
        mWaiting = false;
        index = 0;
        turn = 0;
        currentAttackerVisualization = null;
        currentDefenderVisualization = null;

        // Three fonts: a large one for phase notices, one for card numbers and one for card
        // labels. Each is loaded before any Text uses it.
        mFontBig = FontFactory.createFromAsset(this.getFontManager(), this.getTextureManager(),
                256, 256,
                TextureOptions.BILINEAR,
                this.getAssets(), "fonts/BebasNeueRegular.otf",
                42,
                true,
                ContextCompat.getColor(this, R.color.light_grey));
        mFontBig.load();

        mFontCardNums = FontFactory.createFromAsset(this.getFontManager(), this.getTextureManager(),
                256, 256,
                TextureOptions.BILINEAR,
                this.getAssets(), "fonts/BebasNeueBold.otf",
                mFontSizeNums,
                true,
                ContextCompat.getColor(this, R.color.light_grey));
        mFontCardNums.load();

        mFontCardDescs = FontFactory.createFromAsset(this.getFontManager(), this.getTextureManager(),
                256, 256,
                TextureOptions.BILINEAR,
                this.getAssets(), "fonts/BebasNeueBold.otf",
                mFontSizeDescs,
                true,
                ContextCompat.getColor(this, R.color.medium_grey));
        mFontCardDescs.load();

        // Each sheet gets its own atlas sized to the image. createTiledFromAsset splits the image
        // into columns by rows, so 5 by 4 gives twenty frames, which the frame thresholds in the
        // effect listeners count against.
        BitmapTextureAtlas bta = new BitmapTextureAtlas(this.getTextureManager(), 164, 164, TextureOptions.BILINEAR);
        mCurrentPositionTexture = BitmapTextureAtlasTextureRegionFactory.createFromAsset(bta, this, "gfx/currents.png", 0, 0);
        getTextureManager().loadTexture(bta);

        BitmapTextureAtlas bta1 = new BitmapTextureAtlas(this.getTextureManager(), 512, 512, TextureOptions.NEAREST);
        disableTextureRegion =
                BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(bta1, this, "gfx/disable.png", 0, 0, 5, 4);
        getTextureManager().loadTexture(bta1);

        BitmapTextureAtlas bta2 = new BitmapTextureAtlas(this.getTextureManager(), 512, 512, TextureOptions.NEAREST);
        attack1TextureRegion =
                BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(bta2, this, "gfx/attack1.png", 0, 0, 6, 2);
        getTextureManager().loadTexture(bta2);

        BitmapTextureAtlas bta3 = new BitmapTextureAtlas(this.getTextureManager(), 512, 512, TextureOptions.BILINEAR_PREMULTIPLYALPHA);
        stunThrowTextureRegion =
                BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(bta3, this, "gfx/stun_throw.png", 0, 0, 6, 2);
        getTextureManager().loadTexture(bta3);

        BitmapTextureAtlas bta4 = new BitmapTextureAtlas(this.getTextureManager(), 510, 409, TextureOptions.BILINEAR_PREMULTIPLYALPHA);
        doperTextureRegion =
                BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(bta4, this, "gfx/dope.png", 0, 0, 5, 4);
        getTextureManager().loadTexture(bta4);

        BitmapTextureAtlas bta5 = new BitmapTextureAtlas(this.getTextureManager(), 510, 307, TextureOptions.BILINEAR_PREMULTIPLYALPHA);
        dopedTextureRegion =
                BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(bta5, this, "gfx/doped.png", 0, 0, 5, 3);
        getTextureManager().loadTexture(bta5);

        // Two-frame sheet stretched over the whole screen for the optional flash in
        // fxGenericThrowThenExplode.
        BitmapTextureAtlas bta6 = new BitmapTextureAtlas(this.getTextureManager(), 16, 16, TextureOptions.NEAREST);
        flashTextureRegion =
                BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(bta6, this, "gfx/flash.png", 0, 0, 2, 1);
        getTextureManager().loadTexture(bta6);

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

        // Two-frame sheet that fxInverse loops on a stunned card until the stun is removed.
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
        // Extras hold the battle type and the battle JSON string. A JSON error is logged and setup
        // continues with whatever was parsed before it.
        Bundle b = intent.getExtras();
        JSONObject battledata = null;
        if (b != null) {
            mBattleType = (AttackActivity.BattleType) b.getSerializable("battletype");
            String sbattledata = b.getString("Battledata");
            mBattleData = sbattledata;
            try {
                battledata = new JSONObject(sbattledata);
                ATTACKERNAME = battledata.getString("attackername");
                DEFENDERNAME = battledata.getString("defendername");
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e("JSONerror", "Error retrieving battledata from intent string to json.");
            }
        } else {
            Log.e("Error", "Error retrieving battledata from intent! :/");
        }

        // Builds mAttackerGrid and mDefenderGrid, which the texture loop below and onCreateScene
        // read.
        InitializeAttackerAndDefenderGrids(battledata, this);

        //----------------------------------------------------------------------------------------------------//

        //now we create the textureregionhax for each one of the haxs involved in a battle
        for (int i = 0; i < mAttackerGrid.content.size(); ++i) {
            // Turns each card's bitmap into its own atlas and region. The attacker and defender
            // regions are added in the same pass, so both lists stay aligned by cell. The defender
            // grid must hold at least as many entries as the attacker grid.
            Bitmap bitmap = HaxsManager.getInstance().getHaxBitmap(mAttackerGrid.content.get(i).HaxID, this);
            BitmapTextureAtlasSource bmpts = new BitmapTextureAtlasSource(bitmap);
            BitmapTextureAtlas texture = new BitmapTextureAtlas(this.getTextureManager(), bitmap.getWidth(), bitmap.getHeight());
            texture.addTextureAtlasSource(bmpts, 0, 0);
            texture.load();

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
        // Each level icon gets its own 16 by 16 atlas. onCreateScene uses levels 1 to 5 for their
        // own icons and level6 for any other value.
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
        // Plain card background. cost5 is used for cost-5 cards that are not the empty card.
        card_texture = BitmapTextureAtlasTextureRegionFactory.createFromAsset(cardbgtexatlas, this, "gfx/cost0.png", 0, 0);
        cardbgtexatlas.load();

        BitmapTextureAtlas cardbg5texatlas = new BitmapTextureAtlas(this.getTextureManager(), 130, 130, TextureOptions.BILINEAR);
        card5_texture = BitmapTextureAtlasTextureRegionFactory.createFromAsset(cardbg5texatlas, this, "gfx/cost5.png", 0, 0);
        cardbg5texatlas.load();

        // Signals the engine that resources are ready, after which it calls onCreateScene, so
        // every load has to happen before this line.
        onCreateResourcesCallback.onCreateResourcesFinished();
    }

    @Override
    public void onCreateScene(IGameInterface.OnCreateSceneCallback pOnCreateSceneCallback) {
        // Near-black background, with each channel at 0.06.
        mScene = new Scene();
        mScene.setBackground(new Background(0.06f, 0.06f, 0.06f));

        //Create pattern of card positions in screen
        ArrayList<Vector2d> positions = new ArrayList<Vector2d>();
        // Nine card centres in row-major order, 130 apart, so the 125-unit cards leave 5-unit
        // gaps. i=0, j=0 gives (67, 328) and i=2, j=2 gives (327, 68).
        for (int i=0; i<3; i++) {
            for (int j=0; j<3; j++)
            {
                positions.add(new Vector2d(j*130+67, GRIDSIZE-(i*130+67)));
            }
        }

        // Attacker grid at y 0 and defender grid at y 400. Cards are placed in these entities'
        // local coordinates, which is why absoluteposY adds 400 for the defender.
        Entity gridattacker = new Entity(PADDINGGRIDSX, 0.f);
        Entity griddefender = new Entity(PADDINGGRIDSX, 400.f);

        String enemystring=getString(R.string.combat_enemystring);
        String youstring=getString(R.string.combat_youstring);
        int enemytextoffset=35;
        int youtextoffset=45;

        // In replays the two labels and their offsets change places, matching the replay handling
        // of sounds and result texts in ENDING.
        if (mBattleType == AttackActivity.BattleType.REPLAY || mBattleType == AttackActivity.BattleType.REPLAYDUEL) { //Swap labels and offsets for replays
            enemystring=getString(R.string.combat_youstring);
            youstring=getString(R.string.combat_enemystring);
            enemytextoffset=45;
            youtextoffset=35;
        }

        Text enemytext = new Text(395+enemytextoffset, 775, mFontCardNums, enemystring, getVertexBufferObjectManager());
        // Text positions are centres, so adding half the width puts the label's left edge at 395
        // plus the offset.
        enemytext.setPosition(enemytext.getX()+ enemytext.getWidth()/2.f, enemytext.getY());
        Text youtext = new Text(395+youtextoffset, 375, mFontCardNums, youstring, getVertexBufferObjectManager());
        youtext.setPosition(youtext.getX()+ youtext.getWidth()/2.f, youtext.getY());

        mScene.attachChild(enemytext);
        mScene.attachChild(youtext);

        // Back bars are 26 by 300, centred at x 462: at y 200 for the attacker and y 600 for the
        // defender. The front bars start the same size and RefreshHPBar sizes them.
        Rectangle bgrectatt = new Rectangle(462.f, 200.f, 26.f, 300.f, getVertexBufferObjectManager());
        bgrectatt.setColor(ContextCompat.getColor(this, R.color.darkest_grey));
        Rectangle frontrectatt = new Rectangle(0.f, 0.f, 26.f, 300.f, getVertexBufferObjectManager());
        frontrectatt.setColor(ContextCompat.getColor(this, R.color.medium_grey));
        Rectangle bgrectdef = new Rectangle(462.f, 600.f, 26.f, 300.f, getVertexBufferObjectManager());
        bgrectdef.setColor(ContextCompat.getColor(this, R.color.darkest_grey));
        Rectangle frontrectdef = new Rectangle(0.f, 0.f, 26.f, 300.f, getVertexBufferObjectManager());
        frontrectdef.setColor(ContextCompat.getColor(this, R.color.medium_grey));
        // Total and current both start at the starting HP, so each bar opens full.
        mHPBarAttacker = new HPBar(mAttackerHP, mAttackerHP, bgrectatt, frontrectatt);
        mHPBarDefender = new HPBar(mDefenderHP, mDefenderHP, bgrectdef, frontrectdef);
        mHPBarAttacker.RefreshHPBar(mAttackerHP);
        mHPBarDefender.RefreshHPBar(mDefenderHP);

        mScene.attachChild(mHPBarAttacker.backbar);
        mScene.attachChild(mHPBarDefender.backbar);

        mTextHPAttacker = new Text(463.f, 10.f+12.f, mFontCardNums, Integer.toString(mAttackerHP), new TextOptions(HorizontalAlign.CENTER), getVertexBufferObjectManager());
        mTextHPDefender = new Text(463.f, 810.f-388.f, mFontCardNums, Integer.toString(mDefenderHP), new TextOptions(HorizontalAlign.CENTER), getVertexBufferObjectManager());

        mScene.attachChild(mTextHPAttacker);
        mScene.attachChild(mTextHPDefender);

        Text separator = new Text(250.f, 406.f, mFontCardNums, "_ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _", getVertexBufferObjectManager());
        separator.setColor(ContextCompat.getColor(this, R.color.dark_grey_old));

        mScene.attachChild(separator);

        ContextCompat.getColor(this, R.color.card_grey);

        //Cards and assigning Haxs

        for (int i = 0; i < positions.size(); i++) {
            // Builds each cell for both players in the same pass, so mAttackersprites,
            // mDefendersprites and positions share indexes.
            mAttackersprites.add(new GridSprites());
            mDefendersprites.add(new GridSprites());

            // Each cell gets its own Hax built from the grid entry. The level bonus below and all
            // later combat changes are applied to it.
            mAttackersprites.get(i).hax = new Hax(mAttackerGrid.content.get(i));
            mDefendersprites.get(i).hax = new Hax(mDefenderGrid.content.get(i));

            // Cost-5 cards get the cost5 background unless they are the empty card.
            if (mAttackersprites.get(i).hax.Cost== 5 && mAttackersprites.get(i).hax.HaxID!=HaxsManager.getInstance().ID_HAX_NONE)
                mAttackersprites.get(i).card = new Sprite(positions.get(i).x, positions.get(i).y, mCardSize, mCardSize, card5_texture, getVertexBufferObjectManager());
            else mAttackersprites.get(i).card = new Sprite(positions.get(i).x, positions.get(i).y, mCardSize, mCardSize, card_texture, getVertexBufferObjectManager());
            if (mDefendersprites.get(i).hax.Cost== 5 && mDefendersprites.get(i).hax.HaxID!=HaxsManager.getInstance().ID_HAX_NONE)
                mDefendersprites.get(i).card = new Sprite(positions.get(i).x, positions.get(i).y, mCardSize, mCardSize, card5_texture, getVertexBufferObjectManager());
            else mDefendersprites.get(i).card = new Sprite(positions.get(i).x, positions.get(i).y, mCardSize, mCardSize, card_texture, getVertexBufferObjectManager());

            // The picture is centred in the 125-unit card.
            mAttackersprites.get(i).bitmap = new Sprite(62, 60, mBitmapSize, mBitmapSize, textureRegionsHaxsAttack.get(i), getVertexBufferObjectManager());
            mAttackersprites.get(i).card.attachChild(mAttackersprites.get(i).bitmap);

            mDefendersprites.get(i).bitmap = new Sprite(62, 60, mBitmapSize, mBitmapSize, textureRegionsHaxsDefend.get(i), getVertexBufferObjectManager());
            mDefendersprites.get(i).card.attachChild(mDefendersprites.get(i).bitmap);

            //Level bonus on ATK and, where present, POW
            mAttackersprites.get(i).hax.ATK += mAttackersprites.get(i).hax.Level - 1;
            // POW is raised only when it is positive, so an empty card with 0 POW keeps it. A
            // level 3 card with ATK 4 and POW 5 shows 6 and 7.
            if (mAttackersprites.get(i).hax.POW>0) mAttackersprites.get(i).hax.POW += mAttackersprites.get(i).hax.Level - 1;
            // A two-digit sample gives the width and height that the number slots are laid out
            // around. It is never attached to the scene.
            Text defaultsizer=new Text(0.f,0.f, mFontCardNums, "88", getVertexBufferObjectManager());
            float defwidth=defaultsizer.getWidth();
            float defheight=defaultsizer.getHeight();

            // ATK number and label go on the left and the HP number and label are mirrored on the
            // right, both 2 units in from the card's y=125 edge. Each number text reserves three
            // characters for later setText calls from the counters.
            mAttackersprites.get(i).ATKnum = new Text(2 + 0.5f * defwidth, 125 - 0.5f * defheight - 2, mFontCardNums, Integer.toString(mAttackersprites.get(i).hax.ATK), "999".length(), new TextOptions(HorizontalAlign.LEFT), getVertexBufferObjectManager());
            mAttackersprites.get(i).ATKdesc = new Text(0.f, 0.f, mFontCardDescs, getString(R.string.combat_atktext), new TextOptions(HorizontalAlign.LEFT), getVertexBufferObjectManager());
            mAttackersprites.get(i).ATKdesc.setPosition(2+defwidth+mAttackersprites.get(i).ATKdesc.getWidth()*0.5f, 125-mAttackersprites.get(i).ATKdesc.getHeight()*0.5f-2);
            mAttackersprites.get(i).HPnum = new Text(125 - 0.5f * defwidth - 2, 125 - 0.5f * defheight - 2, mFontCardNums, Integer.toString(mAttackersprites.get(i).hax.POW), "999".length(), new TextOptions(HorizontalAlign.RIGHT), getVertexBufferObjectManager());
            mAttackersprites.get(i).HPdesc = new Text(0.f, 0.f, mFontCardDescs, getString(R.string.combat_hptext), new TextOptions(HorizontalAlign.RIGHT), getVertexBufferObjectManager());
            mAttackersprites.get(i).HPdesc.setPosition(125-2-defwidth-mAttackersprites.get(i).HPdesc.getWidth()*0.5f, 125-mAttackersprites.get(i).HPdesc.getHeight()*0.5f-2);

            // Only the first positive special in the order DIRECTDMG, DOPEATK, DOPEDMG, HEAL,
            // INHIBIT, INVERSOR, RESET is written on the card. A card with none gets empty texts.
            String parametroescrito="";
            String tipoescrito="";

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

            // Special value near (12, 10), reserving three characters such as "+99".
            mAttackersprites.get(i).SpecialNum = new Text(12, 10, mFontCardNums, parametroescrito, "+99".length(), new TextOptions(HorizontalAlign.LEFT), getVertexBufferObjectManager());
            // The label's left edge is placed 1 unit past the number's right edge. It is created
            // centred on that point and then moved right by half its own width.
            mAttackersprites.get(i).Specialdesc = new Text(mAttackersprites.get(i).SpecialNum.getX()+mAttackersprites.get(i).SpecialNum.getWidth()/2.f+1, 10, mFontCardDescs, tipoescrito, "DISABLEINV".length(), new TextOptions(HorizontalAlign.LEFT), getVertexBufferObjectManager());
            mAttackersprites.get(i).Specialdesc.setPosition(mAttackersprites.get(i).Specialdesc.getX()+mAttackersprites.get(i).Specialdesc.getWidth()/2.f, mAttackersprites.get(i).Specialdesc.getY());

            // Hidden duplicate of the label. VanishingResaltaText recolours, shows and fades it to
            // flag the card when its special is used.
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
            // Levels 1 to 5 pick their own icon, placed 10 units in from one corner. Any other
            // value uses the level6 icon.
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

            // The same level bonus and card layout as above, built for the defender's cell.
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

            // Scene coordinates: the grid offset of 30 in x, plus 400 in y for the defender. Cell
            // 0 is (97, 328) for the attacker and (97, 728) for the defender.
            mAttackersprites.get(i).absoluteposX=positions.get(i).x+PADDINGGRIDSX; mAttackersprites.get(i).absoluteposY=positions.get(i).y;
            mDefendersprites.get(i).absoluteposX=positions.get(i).x+PADDINGGRIDSX; mDefendersprites.get(i).absoluteposY=positions.get(i).y+400;

            // Cover rectangle centred on the card, black at 70% opacity, hidden until a phase
            // greys the card out.
            mAttackersprites.get(i).greyoutcard = new Rectangle(62,62,mCardSize,mCardSize,getVertexBufferObjectManager());
            mAttackersprites.get(i).greyoutcard.setColor(0.f,0.f,0.f);
            mAttackersprites.get(i).greyoutcard.setAlpha(0.7f);
            mAttackersprites.get(i).greyoutcard.setVisible(false);

            mDefendersprites.get(i).greyoutcard = new Rectangle(62,62,mCardSize,mCardSize,getVertexBufferObjectManager());
            mDefendersprites.get(i).greyoutcard.setColor(0.f,0.f,0.f);
            mDefendersprites.get(i).greyoutcard.setAlpha(0.7f);
            mDefendersprites.get(i).greyoutcard.setVisible(false);

            // Attached after the card's other children, so it is drawn over them.
            mAttackersprites.get(i).card.attachChild(mAttackersprites.get(i).greyoutcard);
            mDefendersprites.get(i).card.attachChild(mDefendersprites.get(i).greyoutcard);
            gridattacker.attachChild(mAttackersprites.get(i).card);
            griddefender.attachChild(mDefendersprites.get(i).card);
        }

        mScene.attachChild(gridattacker); mScene.attachChild(griddefender);

        // Player names are rotated to run beside each grid along the left margin.
        Text attackertext = new Text(18, 200, mFontCardNums, ATTACKERNAME, new TextOptions(HorizontalAlign.CENTER), getVertexBufferObjectManager());
        attackertext.setColor(ContextCompat.getColor(this, R.color.medium_grey));
        attackertext.setRotation(-90);
        Text defendertext = new Text(18, 600, mFontCardNums, DEFENDERNAME, new TextOptions(HorizontalAlign.CENTER), getVertexBufferObjectManager());
        defendertext.setColor(ContextCompat.getColor(this, R.color.medium_grey));
        defendertext.setRotation(-90);

        mScene.attachChild(attackertext);
        mScene.attachChild(defendertext);

        pOnCreateSceneCallback.onCreateSceneFinished(this.mScene);
    }
    

    @Override
    public void onPopulateScene(Scene pScene,
            IGameInterface.OnPopulateSceneCallback pOnPopulateSceneCallback) {
        		// The music starts here, once the scene exists and resumes are handled by
        		// onResume.
        		if (mSoundtrack != null && sound_on) {
        			mSoundtrack.play();
        		}
        		// Starts the combat loop before telling the engine that population is finished.
        		GameLogic();
                pOnPopulateSceneCallback.onPopulateSceneFinished();
    }
    
   
    /// Game Logic
    
public void GameLogic(){
        
    	///----------------seed----------------------
    	mSeed = 0;
    	// Seeds the random draws from every HaxID on both grids. CombatInverseStun and the
    	// attack-sound choice in fxGenericThrowThenExplode read it.
    	for(int i=0;i<mAttackersprites.size();i++)
    	{
    		mSeed = mSeed + mAttackersprites.get(i).hax.HaxID;
    		mSeed = mSeed + mDefendersprites.get(i).hax.HaxID;
    	}
    		
    	//reset variables
    	mAnimationsInProcess = new ArrayList();
    	// Puts the state machine at its first phase and each sub-step at its first value, and
    	// zeroes the position, pass and waiting counters.
    	state = CombatState.LEVELMOD;
    	substate = SubState.ATTACKERTURN;
    	subsubstate = SubSubState.CHECKSPECIALNORMAL;
    	mWait=false;
    	index = 0;
    	turn = 0;
    	mIsAnimating = false;
    	mSecondsWaiting = 0 ;
    	//showcurrentpositionvariables
    	currentAttackerVisualization = new Sprite(0, 0, mCurrentPositionTexture, getVertexBufferObjectManager());
    	currentAttackerVisualization.setAlpha(0.0f);
    	currentDefenderVisualization = new Sprite(0, 0, mCurrentPositionTexture, getVertexBufferObjectManager());
    	currentDefenderVisualization.setAlpha(0.0f);
    	
    	mScene.attachChild(currentAttackerVisualization);
    	mScene.attachChild(currentDefenderVisualization);    	
    	
		mWaiting=false;
    	// Repeating timer whose callback ends the between-turn pause. onUpdate calls reset() when
    	// a pause begins, so the pause lasts about TIMEFORTURN.
    	mWaitingHandler = new TimerHandler(TIMEFORTURN, true, 
	        new ITimerCallback() {
	                    public void onTimePassed(final TimerHandler pTimerHandler)
	                    {
	                            mWaiting = false;
	                    }
	            });
    	getEngine().registerUpdateHandler(mWaitingHandler);
    	
    	 
        // Main combat loop, run on every engine update until OPENNEWACTIVITY unregisters it.
        getEngine().registerUpdateHandler(new IUpdateHandler() {
        	
        	
			// If the engine resets this handler, the scene is disposed and its handlers are
			// cleared.
			public void reset() {
				mScene.dispose();
				mScene.clearUpdateHandlers();
			}
			
			public void onUpdate(float pSecondsElapsed){
				
				// Recomputed from the counter list on every frame.
				mIsAnimating = mAnimationsInProcess.size()>0;			
				
				
	    		//after each combat (before waiting), wait a bit, to allow fx to finish
        		if(mWait && !mIsAnimating)
				{
					// Once every effect has ended, turns the pending pause request into the pause
					// itself and restarts the timer, so the pause runs a full TIMEFORTURN.
					mWaiting = true; 
					mWait = false;
					mWaitingHandler.reset();
				}
				
				//when animating, check a minimum and maximum waiting time for the fx so they dont overlap/dont get stuck
				if(mIsAnimating)
				{
					// Time counts only while effects run. After WAITINGTIME seconds the counter
					// list is replaced, so leftover entries cannot hold the state machine any
					// longer.
					mSecondsWaiting+=pSecondsElapsed;
					if(mSecondsWaiting>WAITINGTIME)
					{
						mIsAnimating = false; 
						mAnimationsInProcess.clear();
						mAnimationsInProcess = new ArrayList();
						mWaiting = false;
						mSecondsWaiting = 0f;
					}
				}			
				
				//after animating, reset to 0
				if(mIsAnimating == false && (mWaiting == false))
				{
					// Idle frame: no effect is running and no pause is active.
					mSecondsWaiting = 0f;
				// Steps run only while a grid position is still being resolved.
				if(!substate.equals(SubState.NEXTPOSITION))
				{
				
					switch(state)
						{
						// LEVELMOD does no work and moves straight to the first notice.
						case LEVELMOD: 
							//LevelMod
							state = CombatState.SHOWINITIALDIALOG;
							break;
						// Each SHOW state plays its sound where it has one, starts a notice and
						// moves on. The notice's counter entry holds the next state back until the
						// notice is removed after PERIODNOTICES.
						case SHOWINITIALDIALOG: 
							mSoundSection.play();
							mScene.registerUpdateHandler(new VanishingStateNoticeHandler(ATTACKERNAME+"\n vs \n"+DEFENDERNAME));
							state = CombatState.SHOWDISABLERSDIALOG;
							break;
						case SHOWDISABLERSDIALOG: 
							mScene.registerUpdateHandler(new VanishingStateNoticeHandler(getString(R.string.combat_1disables)));
							state = CombatState.DISABLEMOD;
							break;
						// CombatDisableModifiers runs one SubState step per idle pass and itself
						// switches state after position 8.
						case DISABLEMOD: 
		                    CombatDisableModifiers(substate);               
		
		                    break;
		                case SHOWDOPERSDIALOG: 
			    			mSoundSection3.play();

		    				mScene.registerUpdateHandler(new VanishingStateNoticeHandler(getString(R.string.combat_2dopers)));
		    				state = CombatState.DOPERSMOD;
							break;

						// CombatDopesModifiers works the same way and moves to the resets notice
						// after position 8.
						case DOPERSMOD: 
		                    CombatDopesModifiers(substate);
		                    break;
		                case SHOWRESETSDIALOG: 
				            mSoundSection2.play();
				
				
		    				mScene.registerUpdateHandler(new VanishingStateNoticeHandler(getString(R.string.combat_3resets)));
		    				state = CombatState.RESETS;
							break;

						// CombatResetsModifiers works the same way and moves to the duel notice
						// after position 8.
						case RESETS: 
		                    CombatResetsModifiers(substate);
		                    break;
						case SHOWDUELINGDIALOG: 
			    			mSoundSection3.play();

		    				mScene.registerUpdateHandler(new VanishingStateNoticeHandler(getString(R.string.combat_4combat)));
		    				state = CombatState.DUELING;
							break;
						case DUELING: 
		                    // Moves the markers to the current position on every idle pass of the
		                    // duel.
		                    fxCurrentpositionvisualization(index);
			                switch(substate)
			                {
			                case ATTACKERTURN: //0
			                {
			                	// Copy used only for the checks below. The combat methods read the
			                	// grid entry again themselves.
			                	Hax tmpatt = new Hax(mAttackersprites.get(index).hax);
			              	
			                	// A dead or empty attacker card skips straight to the defender's
			                	// turn, with a pause request.
			                	if(!tmpatt.isDead && tmpatt.HaxID != HaxsManager.getInstance().ID_HAX_NONE) //if dont cast, this should work when actually using the grid
			                	{
			                        // This if governs the whole switch below. An INVERSED card
			                        // instead loses this turn in the else branch, and the effect
			                        // is cleared.
			                        if(!tmpatt.active_effects.contains(Hax.effects.INVERSED))//if inverted, skip this turn and clear the effect
				                
			                    	switch(subsubstate)
				                 	{
				                 	case CHECKSPECIALNORMAL:
				                  		{
					                 		// Without INHIBITED, a card with DIRECTDMG, HEAL,
					                 		// INVERSOR or RESET goes to SPECIAL first. RESET only
					                 		// selects the branch, because SPECIAL casts nothing
					                 		// for it.
					                 		if(!tmpatt.active_effects.contains(Hax.effects.INHIBITED)) //if not inhibited, use special if possible else normal
					                 		{
					                 			if(tmpatt.DIRECTDMG>0||tmpatt.HEAL>0||tmpatt.INVERSOR>0||tmpatt.RESET>0) subsubstate = SubSubState.SPECIAL;
					                 			else subsubstate = SubSubState.NORMALATTACK;
					                 		}
					                 		else
					                 		{
			    			                	// An inhibited card shows the disabled effect and
			    			                	// falls back to a normal attack.
			    			                	fxIsDisabled(mAttackersprites.get(index));  
					                 			subsubstate = SubSubState.NORMALATTACK; //if inhibited, default to normal attac
					                 		}
				                  		}
				                 		break;
				                 	// A card with several specials casts each of them, in this
				                 	// order, on the same pass. The normal attack waits for a later
				                 	// idle pass, so the special effects finish first.
				                 	case SPECIAL:
			                 		{
				           				//cast spell
	    								if(mAttackersprites.get(index).hax.HEAL>0) CombatHeal(1);
	    								if(mAttackersprites.get(index).hax.DIRECTDMG>0) CombatDirectDamage(1);
	    								if(mAttackersprites.get(index).hax.INVERSOR>0) CombatInverseStun(1);        					
	    								
	                    				subsubstate = SubSubState.NORMALATTACK;
				                	 }
			                		 break;
				                 	// CombatNormalAttack(1) hits the defender's card, or the
				                 	// defender player when that card is dead. The attacker's turn
				                 	// then ends with a pause request.
				                 	case NORMALATTACK:
				                 	{
	    				                 //normal attack
	    				                CombatNormalAttack(1);
	    				                
	    				                substate = SubState.DEFENDERTURN;
	    				                subsubstate = SubSubState.CHECKSPECIALNORMAL;
				                		mWait = true;
				                	}
				                	 break;
				                 	}
			                        else
			                        {
			                        	// Losing the turn removes the stun sprite, and the copy
			                        	// without INVERSED is stored back into the grid.
			                        	fxIsInversed(mAttackersprites.get(index));
			                        	tmpatt.active_effects.remove(Hax.effects.INVERSED);
			                        	mAttackersprites.get(index).hax = tmpatt;
			                        	substate = SubState.DEFENDERTURN;
			                        	subsubstate = SubSubState.CHECKSPECIALNORMAL;
			                        	mWait = true;
			                        }
			                	}
			                	else //if is dead... this just should happen bc we arent doing anything to himn
			                	{
		           			         subsubstate = SubSubState.CHECKSPECIALNORMAL;
		           			         substate = SubState.DEFENDERTURN;
				                	 mWait = true;
			                	}
			        	
			                	
			                }
			                	break;
			                // Mirrors the attacker's turn with the defender acting. It ends at
			                // CHECKKILLS without a pause request of its own.
			                case DEFENDERTURN: //1
			                {
			                	Hax tmpdef = new Hax(mDefendersprites.get(index).hax);
			                	
			                	if(!tmpdef.isDead && tmpdef.HaxID != HaxsManager.getInstance().ID_HAX_NONE) //if dont cast, this should work when actually using the grid
			                	{
			                        if(!tmpdef.active_effects.contains(Hax.effects.INVERSED))//if inverted, skip this turn and clear the effect
				             
			                    	switch(subsubstate)
				                 	{
				                 	case CHECKSPECIALNORMAL:
				                  		{
					                 		if(!tmpdef.active_effects.contains(Hax.effects.INHIBITED)) //if not inhibited, use special if possible
					                 		{
					                 			if(tmpdef.DIRECTDMG>0||tmpdef.HEAL>0||tmpdef.INVERSOR>0||tmpdef.RESET>0) 
					                 			{
					                 				subsubstate = SubSubState.SPECIAL;
					                 			}
					                 			else subsubstate = SubSubState.NORMALATTACK;
					                 		}
					                 		else
					                 		{
			    			                	fxIsDisabled(mDefendersprites.get(index));  
					                 			subsubstate = SubSubState.NORMALATTACK; //if inhibited, default to normal attack
					                 		}
				                  		}
				                 		break;
				                 	case SPECIAL:
				                 		{
		        				//cast spell
	    								if(mDefendersprites.get(index).hax.HEAL>0) CombatHeal(2);
	    								if(mDefendersprites.get(index).hax.DIRECTDMG>0) CombatDirectDamage(2);
	    								if(mDefendersprites.get(index).hax.INVERSOR>0) CombatInverseStun(2);
	    								
	                    				subsubstate = SubSubState.NORMALATTACK;
				                	}
				                		break;
				                 	case NORMALATTACK:
				                 	{
	    				                 //normal attack
	    				                	CombatNormalAttack(2);
	    							        
	    				                	substate = SubState.CHECKKILLS;
	    				                	subsubstate = SubSubState.CHECKSPECIALNORMAL;
				                	}
				                	break;
				                 	}
			                        else
			                        {
			                        	fxIsInversed(mDefendersprites.get(index));
			                        	tmpdef.active_effects.remove(Hax.effects.INVERSED);
			                        	mDefendersprites.get(index).hax = tmpdef;
			                        	substate = SubState.CHECKKILLS;
			                        	subsubstate = SubSubState.CHECKSPECIALNORMAL;
			                        }
  
			               	
			                		
			                    }
			                	else
			                	{
		           			         subsubstate = SubSubState.CHECKSPECIALNORMAL;
		           			         substate = SubState.CHECKKILLS;
			                	}
			                		
			                }
			                break;
			                // Marks as dead any card at this position whose POW is at or below 0,
			                // then requests the pause before the next position.
			                case CHECKKILLS:
			                {
			                	//logic for checking kills and damage
			                	CombatCheckKills();
			                	
		                			substate = SubState.NEXTPOSITION;
		                			subsubstate = SubSubState.CHECKSPECIALNORMAL;
		                			mWait = true;
			                	
			                }
			           	
			                }
			                //next combat
							break;
						// Compares player HP. Both at or below 0 is a draw, one side at or below 0
						// loses, otherwise the higher HP wins and equal HP is a draw. For REPLAY
						// and REPLAYDUEL the sounds and texts are chosen from the defender's side.
						// Example: attacker 5, defender 8 in a plain battle gives winner 2 and the
						// defeat sound.
						case ENDING: 
			                //yeet out of here
		                	String texttoput;
		                	//if HP for both dead -> draw
		                	if(mAttackerHP<=0 && mDefenderHP<=0)
		                	{winner = 3; //this second is to check the battle type. if defense, attacker win = defense lost.
		                	texttoput = getString(R.string.combat_drawtxt);
		                	}
		                	//defender win, attacker dead. 2 win cuz it refers to defender. 
		                	else if(mAttackerHP<=0) 
		                		{
		                		winner = 2;
		                		if((mBattleType==(AttackActivity.BattleType.REPLAY))||(mBattleType==(AttackActivity.BattleType.REPLAYDUEL)))
			                		  {mSoundVictory.play();texttoput = getString(R.string.combat_defensesuccess);}
			                		else
		                			{mSoundDefeat.play();texttoput = getString(R.string.combat_defeat);}
		                		
		                		}
		                	//attacker win, defender dead
		                	else if(mDefenderHP<=0) 
		                	{
		                		winner = 1;
		                		if((mBattleType==(AttackActivity.BattleType.REPLAY))||(mBattleType==(AttackActivity.BattleType.REPLAYDUEL)))
			                		  {mSoundDefeat.play();texttoput = getString(R.string.combat_defenselost);}
			                		else
		                			{mSoundVictory.play();texttoput = getString(R.string.combat_victory);}		                	
		                	}
		                	//if HP for both remain, and attacker is higher, win.
		                	else if(mAttackerHP>mDefenderHP)
		                		  {
		                			  winner = 1;
		              	      		if((mBattleType==(AttackActivity.BattleType.REPLAY))||(mBattleType==(AttackActivity.BattleType.REPLAYDUEL)))
			                		  {mSoundDefeat.play();texttoput = getString(R.string.combat_defenselost);}
			                		else
		                			{mSoundVictory.play();texttoput = getString(R.string.combat_victory);}		                	
		                		  }
		                	//if HP for both remain, and defender is higher, win
		                	else if(mDefenderHP>mAttackerHP){ 
		                		winner = 2;
		                		if((mBattleType==(AttackActivity.BattleType.REPLAY))||(mBattleType==(AttackActivity.BattleType.REPLAYDUEL)))
			                		  {mSoundVictory.play();texttoput = getString(R.string.combat_defensesuccess);}
			                		else
		                			{mSoundDefeat.play();texttoput = getString(R.string.combat_defeat);}
		                	}
		                	//if all remains ties
		                	else 
		                	{winner = 3;
		                	texttoput = getString(R.string.combat_draw);
		                	}
		                	
		       	         	
		        			// The result notice holds the state machine through its counter entry,
		        			// so the next activity opens only after the notice has been removed.
		        			mScene.registerUpdateHandler(new VanishingStateNoticeHandler(texttoput));                        	

		                
		                	state = CombatState.OPENNEWACTIVITY;
		                	
		                	break;
						// Stops this loop and the pause timer before leaving. Nothing else runs in
						// this activity's combat afterwards.
						case OPENNEWACTIVITY: 
	                		getEngine().unregisterUpdateHandler(this);  
	                		getEngine().unregisterUpdateHandler(mWaitingHandler);
	                		openNewActivityFun(winner);  
		                	state = CombatState.DONE;	
		                	break;
						} }//end state switch
						
					// mIsAnimating still holds the value read at the top of this pass, which is
					// false inside this block, so index advances on the same pass that set
					// NEXTPOSITION.
					if(substate.equals(SubState.NEXTPOSITION) && mIsAnimating==false)
			        	{index++; substate = SubState.ATTACKERTURN;}
            
	              //check turns
			        	if(index>=9)
			            		{index = 0; 
			        				// Wrapping after position 8 counts one pass. The disable, dope
			        				// and reset phases each end at position 8 and wrap here too,
			        				// so turn is already 3 when the first duel begins.
			        				turn++;
		            			}
			            
		                
			        	//check turns... and end combat early if one hp reaches 0. its better (isnt animated)
			            if((turn>=(new CombatManager().MAXTURNS)) ||
			            		mAttackerHP<=0 ||
			            		mDefenderHP<=0)  
		            	{
			            	// Reaching MAXTURNS, or either player at or below 0 HP, sends the next
			            	// idle pass to ENDING unless the result has already been shown. This
			            	// can happen partway through a position.
			            	if (   //if all of them are dead from the same animation
		            				(state != CombatState.OPENNEWACTIVITY && state != CombatState.DONE)
		            				)
		            	{
		        			state = CombatState.ENDING;
		            	}
			            }
	            
	            }
                                         
	            }
            }); //end on updatehandler
	}

	/**
	 * Empty override that does not call super, so the back key does nothing while the combat
	 * plays.
	 */
	@Override
	public void onBackPressed()
	{
	}
	
	/**
	 * Disposes the scene if it is still live, then starts EndOfCombatActivity with the winner
	 * code, the original battle JSON and the battle type, and finishes this activity.
	 */
	public void openNewActivityFun(int winnerz)
	{
		if(mScene.isDisposed()==false)
		{
			mScene.clearUpdateHandlers();
			mScene.dispose();
		}
		
		Intent intent = new Intent(this, EndOfCombatActivity.class);
		intent.putExtra("winner", winnerz);
		intent.putExtra("battledata",mBattleData);
		intent.putExtra("battletype",mBattleType);
		// The soundtrack must be non-null here. After release(), the isReleased check in onPause
		// skips it.
		mSoundtrack.stop();
		mSoundtrack.release();
		this.startActivity(intent);
		finish();
	}
	
	/**
	 * Passes through to the base class only once the engine exists.
	 */
	@Override
	public synchronized void onResumeGame()
	{
		if(mEngine!=null)
     	{
 	   		super.onResumeGame();
     	}
		
	 }
	
	/**
	 * Reads keys a1..a9, lvla1..lvla9, d1..d9 and lvld1..lvld9 and wraps each side's list in a
	 * Grid. Pairs are added together, so both lists have the same length, and the first JSON error
	 * stops the loop with fewer than nine.
	 */
	public void InitializeAttackerAndDefenderGrids(JSONObject battledata,Context ctx)
	{
		ArrayList<Hax> attackerhaxs = new ArrayList<Hax>();
		ArrayList<Hax> defenderhaxs = new ArrayList<Hax>();
		
		for (int i = 0; i < 9; i++) {
			Hax tmpattackerhax;
			try {
				tmpattackerhax = HaxsManager.getInstance().getHax(battledata.getInt("a".concat(Integer.toString(i+1))),this);
				//get the level from the battle data and put it into the hax we give to the grid
				tmpattackerhax.Level = battledata.getInt("lvla".concat(Integer.toString(i+1)));
				//if we got the default hax, it is an empty card
				if(tmpattackerhax.POW <= 0 && tmpattackerhax.HaxID == HaxsManager.getInstance().ID_HAX_NONE)
				{
					// An empty card with no POW starts out dead, so attacks in the duel go past it
					// to the player.
					tmpattackerhax.isDead=true;
					tmpattackerhax.damaged =0;
				}
				
				Hax tmpdefenderhax = HaxsManager.getInstance().getHax(battledata.getInt("d".concat(Integer.toString(i+1))),this);
				tmpdefenderhax.Level = battledata.getInt("lvld".concat(Integer.toString(i+1)));
				//if we got the default hax, it is an empty card
				if(tmpdefenderhax.POW <= 0 && tmpdefenderhax.HaxID == HaxsManager.getInstance().ID_HAX_NONE)
				{
					tmpdefenderhax.isDead=true;
					tmpdefenderhax.damaged =0;
				}
				attackerhaxs.add(tmpattackerhax);
				defenderhaxs.add(tmpdefenderhax);
			} catch (JSONException e) {
				e.printStackTrace();
				break;
			}
		}
		mAttackerGrid = new Grid(ctx,attackerhaxs);
		mDefenderGrid = new Grid(ctx,defenderhaxs);
	}
	
	/**
	 * One disable step for position index. On ATTACKERTURN an attacker card with INHIBIT adds
	 * INHIBITED to the defender card opposite, and on DEFENDERTURN the reverse happens. The
	 * grey-out list is rebuilt from the current INHIBIT values and applied again on every call.
	 */
	private void CombatDisableModifiers(SubState turn)
	{
		ArrayList<GridSprites> spritestogreyout = new ArrayList<GridSprites>();
		for(int i=0;i<mAttackersprites.size();i++)
		{
			if(mAttackersprites.get(i).hax.INHIBIT <= 0)
			{
				spritestogreyout.add(mAttackersprites.get(i));
			}
			if(mDefendersprites.get(i).hax.INHIBIT <= 0)
			{
				spritestogreyout.add(mDefendersprites.get(i));
			}
		}
		fxGreyoutInactives(spritestogreyout,true);
		switch(turn)
		{
		case ATTACKERTURN:
			// The opposite card is changed on a new Hax built from its entry, which is then stored
			// back.
			Hax tmpatt = new Hax(mAttackersprites.get(index).hax);
			Hax tmpdef = new Hax(mDefendersprites.get(index).hax);
			if(tmpatt.INHIBIT > 0)
			{
			
				fxCurrentpositionvisualization(index);
				
				tmpdef.active_effects.add(Hax.effects.INHIBITED);
				mDefendersprites.get(index).hax=tmpdef;
				
				fxDisable(mAttackersprites.get(index), mDefendersprites.get(index),true);
				
				// A pause is requested only when a disable actually happened.
				mWait=true;
			}
			substate=SubState.DEFENDERTURN;
			
			break;
		case DEFENDERTURN:
			tmpatt = new Hax(mAttackersprites.get(index).hax);
			tmpdef = new Hax(mDefendersprites.get(index).hax);
			if(tmpdef.INHIBIT > 0)
			{
				fxCurrentpositionvisualization(index);
				tmpatt.active_effects.add(Hax.effects.INHIBITED);
				mAttackersprites.get(index).hax=tmpatt;
				
				fxDisable(mDefendersprites.get(index), mAttackersprites.get(index),false);
				
				mWait=true;
			}
			substate=SubState.NEXTPOSITION;
			break;
		}
		
		// After the defender step at position 8, moves to the dope notice and lifts the grey-out.
		// The update handler then advances index past 8 and wraps it to 0.
		if(index >= 8 && substate.equals(SubState.NEXTPOSITION))
		{
			state=CombatState.SHOWDOPERSDIALOG;
			fxGreyoutInactives(spritestogreyout,false);
		}
		
	}
	
	/**
	 * Reset step. A card with RESET at this position resets the opposite card through CombatReset,
	 * unless the card is itself INHIBITED, in which case it only shows the disabled effect. No
	 * pause is requested, so steps follow each other as soon as their effects end.
	 */
	private void CombatResetsModifiers(SubState turn)
	{
		ArrayList<GridSprites> spritestogreyout = new ArrayList<GridSprites>();
		for(int i=0;i<mAttackersprites.size();i++)
		{
			if(mAttackersprites.get(i).hax.RESET <= 0)
			{
				spritestogreyout.add(mAttackersprites.get(i));
			}
			if(mDefendersprites.get(i).hax.RESET <= 0)
			{
				spritestogreyout.add(mDefendersprites.get(i));
			}
		}
		fxGreyoutInactives(spritestogreyout,true);
		Hax tmpatt = new Hax(mAttackersprites.get(index).hax);
		Hax tmpdef = new Hax(mDefendersprites.get(index).hax);
		
		//check for resets 
		switch(turn)
		{
		case ATTACKERTURN:
			
			// An inhibited resetter shows the disabled effect and casts nothing.
			if(tmpatt.RESET > 0 && tmpatt.active_effects.contains(Hax.effects.INHIBITED))
			{
				//if the hax is disabled, we flash the boxes briefly saying that it is disabled.
				
				fxIsDisabled(mAttackersprites.get(index));
				
			}
			else
			{
				if(tmpatt.RESET > 0)
				{
					CombatReset(1);
				}
			}
			
			substate=SubState.DEFENDERTURN;
			break;
		case DEFENDERTURN:
			
			if(tmpdef.RESET > 0 && tmpdef.active_effects.contains(Hax.effects.INHIBITED))
			{
				fxIsDisabled(mDefendersprites.get(index));
			}
			else
			{
				if(tmpdef.RESET > 0)
				{
					CombatReset(2);
				}
			}
			
			substate=SubState.NEXTPOSITION;
			break;
		}
		// After position 8, moves to the duel notice and lifts the grey-out.
		if(index >= 8 && substate.equals(SubState.NEXTPOSITION))
		{
			
			state=CombatState.SHOWDUELINGDIALOG;
			fxGreyoutInactives(spritestogreyout,false);

		}
		
		
	}
	
	/**
	 * Dope step. A card with DOPEATK or DOPEDMG raises ATK or POW on its orthogonal neighbours on
	 * the same grid, never on itself, and an INHIBITED doper only shows the disabled effect. The
	 * stats change before fxDope runs, and fxDope reads the difference from the numbers still
	 * shown on the cards.
	 */
	private void CombatDopesModifiers(SubState turn)
	{
		ArrayList<GridSprites> spritestogreyout = new ArrayList<GridSprites>();
		for(int i=0;i<mAttackersprites.size();i++)
		{
			if(mAttackersprites.get(i).hax.DOPEATK <= 0 && mAttackersprites.get(i).hax.DOPEDMG <= 0)
			{
				spritestogreyout.add(mAttackersprites.get(i));
			}
			if(mDefendersprites.get(i).hax.DOPEATK <= 0 && mDefendersprites.get(i).hax.DOPEDMG <= 0)
			{
				spritestogreyout.add(mDefendersprites.get(i));
			}
		}
		fxGreyoutInactives(spritestogreyout,true);
		
		List<Integer> cells_to_dope = null;
		
		//this gets the cells that we want to use our dopes on
		switch(index)
		{
			// Orthogonal neighbours in the row-major 3x3 grid: centre cell 4 has 1, 3, 5 and 7,
			// and corner cell 0 has 1 and 3.
			case 0: cells_to_dope = Arrays.asList(1,3); break;
			case 1: cells_to_dope = Arrays.asList(0,2,4); break;
			case 2: cells_to_dope = Arrays.asList(1,5); break;
			case 3: cells_to_dope = Arrays.asList(0,4,6); break;
			case 4: cells_to_dope = Arrays.asList(1,3,5,7); break;
			case 5: cells_to_dope = Arrays.asList(2,4,8); break;
			case 6: cells_to_dope = Arrays.asList(3,7); break;
			case 7: cells_to_dope = Arrays.asList(4,6,8); break;
			case 8: cells_to_dope = Arrays.asList(5,7); break;
			default:
		}
		Hax tmpatt = new Hax(mAttackersprites.get(index).hax);
		Hax tmpdef = new Hax(mDefendersprites.get(index).hax);
		
		//check for dopes and apply them if needed.
		switch(turn)
		{
		case ATTACKERTURN:
			// cells_to_dope is null only if index is outside 0..8.
			if(cells_to_dope!=null && (tmpatt.DOPEATK > 0 || tmpatt.DOPEDMG > 0))		
			{
				
				fxCurrentpositionvisualization(index);
				if(tmpatt.active_effects.contains(Hax.effects.INHIBITED))
				{
					fxIsDisabled(mAttackersprites.get(index));
				}
				else
				{
					if(tmpatt.DOPEATK > 0)
					{
						for(int j=0;j<cells_to_dope.size();j++)
						{
							Hax tmpdopedatk = new Hax(mAttackersprites.get(cells_to_dope.get(j)).hax);
							// Empty cells are skipped and keep their values.
							if(tmpdopedatk.HaxID!=HaxsManager.getInstance().ID_HAX_NONE)
							{
								tmpdopedatk.ATK+=tmpatt.DOPEATK;
								tmpdopedatk.active_effects.add(Hax.effects.DOPED_ATK);
								mAttackersprites.get(cells_to_dope.get(j)).hax=tmpdopedatk;
							}
						}
						// fxDope gets every neighbour index, empty ones included, and gets the
						// boost value only to decide which texts to show. A doper with both boosts
						// runs fxDope twice.
						fxDope(mAttackersprites.get(index),1,cells_to_dope,tmpatt.DOPEATK,0);
						mWait=true;
					}
					if(tmpatt.DOPEDMG > 0)
					{
						for(int j=0;j<cells_to_dope.size();j++)
						{
							Hax tmpdopedatk = new Hax(mAttackersprites.get(cells_to_dope.get(j)).hax);
							if(tmpdopedatk.HaxID!=HaxsManager.getInstance().ID_HAX_NONE)
							{
								tmpdopedatk.POW+=tmpatt.DOPEDMG;
								tmpdopedatk.active_effects.add(Hax.effects.DOPED_DMG);
								mAttackersprites.get(cells_to_dope.get(j)).hax=tmpdopedatk;
							}
						}
						fxDope(mAttackersprites.get(index),1,cells_to_dope,0,tmpatt.DOPEDMG);
						mWait=true;
					}
				}
			}
			substate=SubState.DEFENDERTURN;
			
			break;
		case DEFENDERTURN:
			if(cells_to_dope!=null && (tmpdef.DOPEATK > 0 || tmpdef.DOPEDMG > 0))		
			{
				fxCurrentpositionvisualization(index);
				
				if(tmpdef.active_effects.contains(Hax.effects.INHIBITED))
				{
					fxIsDisabled(mDefendersprites.get(index));
				}
				else
				{
					if(tmpdef.DOPEATK > 0)
					{
						for(int j=0;j<cells_to_dope.size();j++)
						{
							Hax tmpdopeddef = new Hax(mDefendersprites.get(cells_to_dope.get(j)).hax);
							if(tmpdopeddef.HaxID!=HaxsManager.getInstance().ID_HAX_NONE)
							{
								tmpdopeddef.ATK+=tmpdef.DOPEATK;
								tmpdopeddef.active_effects.add(Hax.effects.DOPED_ATK);
								mDefendersprites.get(cells_to_dope.get(j)).hax=tmpdopeddef;
							}
						}
						fxDope(mDefendersprites.get(index),2,cells_to_dope,tmpdef.DOPEATK,0);
						mWait=true;
					}
					if(tmpdef.DOPEDMG > 0)
					{
						for(int j=0;j<cells_to_dope.size();j++)
						{
							Hax tmpdopeddef = new Hax(mDefendersprites.get(cells_to_dope.get(j)).hax);
							if(tmpdopeddef.HaxID!=HaxsManager.getInstance().ID_HAX_NONE)
							{
								tmpdopeddef.POW+=tmpdef.DOPEDMG;
								tmpdopeddef.active_effects.add(Hax.effects.DOPED_DMG);
								mDefendersprites.get(cells_to_dope.get(j)).hax=tmpdopeddef;
							}
						}
						fxDope(mDefendersprites.get(index),2,cells_to_dope,0,tmpdef.DOPEDMG);
						mWait=true;
					}
				}
			}
			
			substate=SubState.NEXTPOSITION;
			break;
		}
		if(index >= 8 && substate.equals(SubState.NEXTPOSITION))
		{
			state=CombatState.SHOWRESETSDIALOG;
			fxGreyoutInactives(spritestogreyout,false);
		}
	}
	
	/**
	 * Marks either card at index as dead when its POW is at or below 0 and it is not dead yet,
	 * clears damaged, and plays the explosion, which removes the card's texts.
	 */
	private void CombatCheckKills()
	{
		Hax tmpatt = new Hax(mAttackersprites.get(index).hax);
		Hax tmpdef = new Hax(mDefendersprites.get(index).hax);
		
		if(tmpatt.POW <= 0 && tmpatt.isDead==false)
		{
			tmpatt.isDead=true;
			tmpatt.damaged=0;
			mAttackersprites.get(index).hax=tmpatt;			
			fxExplosionDie(mAttackersprites.get(index));
		}
		if(tmpdef.POW <= 0 && tmpdef.isDead==false)
		{
			tmpdef.isDead=true;
			tmpdef.damaged=0;
			mDefendersprites.get(index).hax=tmpdef;
			fxExplosionDie(mDefendersprites.get(index));
		}
		
	}
	
	/**
	 * One normal attack at index. Side 1 hits the defender's card, or the defender player's HP
	 * when that card is dead, and damaged grows by the same ATK so that heals know how much can
	 * come back. Side 1 also kills its own card if that card's POW is already at or below 0.
	 * Example: ATK 5 into POW 3 leaves POW -2 and damaged 5.
	 */
	private void CombatNormalAttack(int attacker1defender2)
	{
		Hax tmpatt = new Hax(mAttackersprites.get(index).hax);
		Hax tmpdef = new Hax(mDefendersprites.get(index).hax);
			
		switch(attacker1defender2)
		{
		case 1:
			
			if(tmpdef.isDead==false)
			{
				tmpdef.POW-=tmpatt.ATK;
				tmpdef.damaged+=tmpatt.ATK;
				mDefendersprites.get(index).hax=tmpdef;
				fxNormalHit(mAttackersprites.get(index),mDefendersprites.get(index),true);
			}
			else
			{
				// Player HP may drop below 0. fxReducePlayerHP clamps the shown value at 0.
				mDefenderHP-=tmpatt.ATK;
				fxDamageDirectly(mAttackersprites.get(index),mDefendersprites.get(index),true);
				fxReducePlayerHP(2);
			}
			
			if(tmpatt.POW <= 0 && tmpatt.isDead==false)
			{
				tmpatt.isDead=true;
				tmpatt.damaged=0;
				mAttackersprites.get(index).hax=tmpatt;
				fxExplosionDie(mAttackersprites.get(index));
			}
			
			break;
		case 2:
			if(tmpatt.isDead==false)
			{
				tmpatt.POW-=tmpdef.ATK;
				tmpatt.damaged+=tmpdef.ATK;
				mAttackersprites.get(index).hax=tmpatt;
				fxNormalHit(mDefendersprites.get(index),mAttackersprites.get(index),false);
			}
			else
			{
				mAttackerHP-=tmpdef.ATK;
				fxDamageDirectly(mDefendersprites.get(index),mAttackersprites.get(index),false);
				fxReducePlayerHP(1);
			}
			
			break;
		}
	}
	
	/**
	 * Heal step for the card at index. That card and its orthogonal neighbours on the same side
	 * that are non-empty and alive each get back at most HEAL of their damaged amount. With
	 * damaged 3 and HEAL 5, POW rises by 3 and damaged becomes 0. With damaged 7, POW rises by 5
	 * and damaged becomes 2.
	 */
	private void CombatHeal(int attacker1defender2)
	{
		List<Integer> cells_to_heal = null;
		
		//this gets the cells that we want to heal
		switch(index)
		{
			// The same neighbour table as for dopes, with the cell itself added.
			case 0: cells_to_heal = Arrays.asList(0,1,3); break;
			case 1: cells_to_heal = Arrays.asList(0,1,2,4); break;
			case 2: cells_to_heal = Arrays.asList(1,2,5); break;
			case 3: cells_to_heal = Arrays.asList(0,3,4,6); break;
			case 4: cells_to_heal = Arrays.asList(1,3,4,5,7); break;
			case 5: cells_to_heal = Arrays.asList(2,4,5,8); break;
			case 6: cells_to_heal = Arrays.asList(3,6,7); break;
			case 7: cells_to_heal = Arrays.asList(4,6,7,8); break;
			case 8: cells_to_heal = Arrays.asList(5,7,8); break;
			default:
		}
		Hax tmpatt = new Hax(mAttackersprites.get(index).hax);
		Hax tmpdef = new Hax(mDefendersprites.get(index).hax);
		
		ArrayList<Integer> realcellstoheal = new ArrayList<Integer>();
		//check for heals if needed.
		switch(attacker1defender2)
		{
		case 1:
			if(cells_to_heal!=null)
			{
				for(int j=0;j<cells_to_heal.size();j++)
				{
					Hax tmpheal = new Hax(mAttackersprites.get(cells_to_heal.get(j)).hax);
					if(tmpheal.HaxID!=HaxsManager.getInstance().ID_HAX_NONE &&  tmpheal.isDead==false)
					{
						if(tmpheal.damaged-tmpatt.HEAL<0)
						{
							tmpheal.POW+=tmpheal.damaged;
							tmpheal.damaged=0;
						}
						else
						{
							tmpheal.POW+=(tmpatt.HEAL);
							tmpheal.damaged-=(tmpatt.HEAL);
						}
						mAttackersprites.get(cells_to_heal.get(j)).hax=tmpheal;
						realcellstoheal.add(cells_to_heal.get(j));
					}
				}
				// Only the cells that were actually healed get the healed effect.
				fxHeal(mAttackersprites.get(index),1,realcellstoheal);
			}
			break;
		case 2:
			if(cells_to_heal!=null)
			{
				for(int j=0;j<cells_to_heal.size();j++)
				{
					Hax tmpheal = new Hax(mDefendersprites.get(cells_to_heal.get(j)).hax);
					if(tmpheal.HaxID!=HaxsManager.getInstance().ID_HAX_NONE &&  tmpheal.isDead==false)
					{
						if(tmpheal.damaged-tmpdef.HEAL<0)
						{
							tmpheal.POW+=tmpheal.damaged;
							tmpheal.damaged=0;
						}
						else
						{
							tmpheal.POW+=tmpdef.HEAL;
							tmpheal.damaged-=(tmpdef.HEAL);
						}
						mDefendersprites.get(cells_to_heal.get(j)).hax=tmpheal;
						realcellstoheal.add(cells_to_heal.get(j));
					}
				}
				fxHeal(mDefendersprites.get(index),2,realcellstoheal);
			}
			break;
		}
	}
	
	//check for direct dmg if needed
	private void CombatDirectDamage(int attacker1defender2)
	{
		// Direct damage goes past the cards and lowers the opposing player's HP by DIRECTDMG.
		// fxDirectDamage receives the side whose bar falls.
		switch(attacker1defender2)
		{
		case 1:
			Hax tmpatt = new Hax(mAttackersprites.get(index).hax);
			mDefenderHP-=tmpatt.DIRECTDMG;
			fxDirectDamage(mAttackersprites.get(index),2);
			break;
		case 2:
			Hax tmpdef = new Hax(mDefendersprites.get(index).hax);
			mAttackerHP-=tmpdef.DIRECTDMG;
			fxDirectDamage(mDefendersprites.get(index),1);
			break;
		}
	}
	
	
	/**
	 * Stun attempt on the opposite card, skipped if that card is already INVERSED or dead. A fresh
	 * Random seeded with mSeed draws from 0..99, and the stun lands when the draw is at most
	 * INVERSOR, so INVERSOR 30 lands on draws 0 through 30. A landed stun makes the card lose its
	 * next turn.
	 */
	private void CombatInverseStun(int attacker1defender2) {
		Hax tmpatt= new Hax (mAttackersprites.get(index).hax);
		Hax tmpdef= new Hax (mDefendersprites.get(index).hax);
		switch (attacker1defender2){
		case 1: /* ATTACKER */
			if (!tmpdef.active_effects.contains(Hax.effects.INVERSED) && !tmpdef.isDead){	//si encara no està Inversed i no és mort
				// mSeed moves on after the draw, so the next attempt draws from a new seed while
				// staying repeatable for the same grids.
				int random = new Random(mSeed).nextInt(100);  //RNG INVERSION
				mSeed++;
				if (random <= tmpatt.INVERSOR){
					//ACTIVAR INVERSOR
					tmpdef.active_effects.add(Hax.effects.INVERSED);
					mDefendersprites.get(index).hax=tmpdef;
					fxInverse(mAttackersprites.get(index),mDefendersprites.get(index),false,true);
				}
				else{ //RESIST INVERSION
					fxInverse(mAttackersprites.get(index),mDefendersprites.get(index),true,true);
				}
			}
			break;
		case 2: /*DEFENDER*/
			if (!tmpatt.active_effects.contains(Hax.effects.INVERSED) && !tmpatt.isDead){
				int random = new Random(mSeed).nextInt(100);  //RNG INVERSION
				mSeed++;
				if (random <= tmpdef.INVERSOR){ 
					//ACTIVAR INVERSOR
					tmpatt.active_effects.add(Hax.effects.INVERSED);
					mAttackersprites.get(index).hax=tmpatt;
					fxInverse(mDefendersprites.get(index),mAttackersprites.get(index),false,false);
				}
				else{ //RESIST INVERSION
					fxInverse(mDefendersprites.get(index),mAttackersprites.get(index),true,false);
				}
			}
			break;
		}	
	}

	/**
	 * Reset from the card at index onto the opposite card, if that card is alive. ATK and POW
	 * above the values HaxsManager gives for the same HaxID are cut down to them, never raised,
	 * and RESETTED is added once. Example: a doped ATK of 7 against 4 becomes 4, while a damaged
	 * POW below its value stays as it is.
	 */
	private void CombatReset(int attacker1defender2) {

		Hax tmpatt= new Hax (mAttackersprites.get(index).hax);
		Hax tmpdef= new Hax (mDefendersprites.get(index).hax);
		switch (attacker1defender2){
		case 1:
			if (!tmpdef.isDead){
				if (tmpdef.ATK>HaxsManager.getInstance().getHax(tmpdef.HaxID, this).ATK){
					tmpdef.ATK=HaxsManager.getInstance().getHax(tmpdef.HaxID, this).ATK;
					if (!tmpdef.active_effects.contains(Hax.effects.RESETTED)) 
						tmpdef.active_effects.add(Hax.effects.RESETTED);
				}
				if (tmpdef.POW>HaxsManager.getInstance().getHax(tmpdef.HaxID, this).POW){
					tmpdef.POW=HaxsManager.getInstance().getHax(tmpdef.HaxID, this).POW;
					if (!tmpdef.active_effects.contains(Hax.effects.RESETTED)) 
						tmpdef.active_effects.add(Hax.effects.RESETTED);
				}
				mDefendersprites.get(index).hax=tmpdef;
				if (tmpdef.active_effects.contains(Hax.effects.RESETTED)){
					fxReset(mAttackersprites.get(index),mDefendersprites.get(index),true);
				}
			}
			break;
		case 2:	
			if (!tmpatt.isDead){
				if (tmpatt.ATK>HaxsManager.getInstance().getHax(tmpatt.HaxID, this).ATK){
					tmpatt.ATK=HaxsManager.getInstance().getHax(tmpatt.HaxID, this).ATK;
					if (!tmpatt.active_effects.contains(Hax.effects.RESETTED)) 
						tmpatt.active_effects.add(Hax.effects.RESETTED);
				}
				if (tmpatt.POW>HaxsManager.getInstance().getHax(tmpatt.HaxID, this).POW){
					tmpatt.POW=HaxsManager.getInstance().getHax(tmpatt.HaxID, this).POW;
					if (!tmpatt.active_effects.contains(Hax.effects.RESETTED)) 
						tmpatt.active_effects.add(Hax.effects.RESETTED);
				}
				mAttackersprites.get(index).hax=tmpatt;
				if (tmpatt.active_effects.contains(Hax.effects.RESETTED)){
					fxReset(mDefendersprites.get(index),mAttackersprites.get(index),false);
				}
			}
			break;
		}
	}

	
	/**
	 * Flashes the doper's highlight label, plays the dope animation at the doper at double scale,
	 * and hands the neighbour effects to DopeAreaAnimation, which fires them from frame 10. When
	 * it finishes, the doper's special texts are recoloured, faded and hidden by two
	 * VanishingResaltaText handlers.
	 */
	private void fxDope(final GridSprites dopersprite, final int attackerdefender,List<Integer> cellstodope, final int dopeatkvalue,final int dopehpvalue) {
		mScene.registerUpdateHandler(new VanishingResaltaText(dopersprite.ResaltaSpecialdesc,R.color.dopecolor));

		AnimatedSprite doperanimation = new AnimatedSprite(dopersprite.absoluteposX,dopersprite.absoluteposY, doperTextureRegion, this.getVertexBufferObjectManager());
		doperanimation.setScale(2.0f);
		mScene.attachChild(doperanimation);
		mSoundDope.play();
		doperanimation.animate(ANIMATIONSPEED,false,new DopeAreaAnimation(attackerdefender,cellstodope, dopeatkvalue,dopehpvalue,10) {

			@Override
			public void onAnimationFinished(
					AnimatedSprite pAnimatedSprite) {
				super.onAnimationFinished(pAnimatedSprite);
				 mScene.registerUpdateHandler(new VanishingResaltaText(dopersprite.SpecialNum,R.color.light_grey));
				 mScene.registerUpdateHandler(new VanishingResaltaText(dopersprite.Specialdesc,R.color.light_grey));
			}
		});

	}
	
	/**
	 * Shared ray-then-hit effect. The ray is centred between the two cards with half their
	 * vertical distance as its height, so at scale 2 it spans card to card: cell 0 at y 328 and
	 * 728 gives a sprite 200 high centred at 528, drawn 400 high. Once the ray passes frametohit,
	 * or ends first, the optional flash, text handlers and hit sprite start on the target.
	 */
	private void fxGenericThrowThenExplode(final GridSprites attackersprite, final GridSprites defendersprite, final boolean isflipped,TiledTextureRegion textureRegionRay,final TiledTextureRegion textureRegionHit,final int frametohit,final boolean withflash,final VanishingTextHandler textwhenhitting, final IncrementalText incrementaltext){
		AnimatedSprite raysprite = new AnimatedSprite(attackersprite.absoluteposX, (defendersprite.absoluteposY+attackersprite.absoluteposY)/2, textureRegionRay, this.getVertexBufferObjectManager());
		raysprite.setFlippedVertical(isflipped);
		raysprite.setHeight((Math.abs(defendersprite.absoluteposY-attackersprite.absoluteposY))/2);
		raysprite.setScale(2.0f);
		mScene.attachChild(raysprite);
		
		// The attack sound is picked by a Random seeded from mSeed. mSeed changes only in
		// CombatInverseStun, so the same sound repeats between stun attempts.
		Random rand = new Random();
		  rand.setSeed(mSeed);
		  int randomnum = rand.nextInt(mSoundsAtk.size());
		  mSoundsAtk.get(randomnum).play();
		raysprite.animate(ANIMATIONSPEED,false,new DefaultAnimation(attackersprite,defendersprite) 
		{
			@Override
			public void onAnimationFrameChanged(final AnimatedSprite pAnimatedSprite, final int pOldFrameIndex, final int pNewFrameIndex) {
				/*EXECUTING FIRST ANIMATION*/
				if (pOldFrameIndex>=frametohit && !AnimationFinished) /*IT HAS TO EXECUTE ONCE. BECAUSE ALL FRAMES AFTER THE OBJECTIVE WILL CAPTURE THE EVENT*/
				{
					SecondAnimation();
				}           
			}
			@Override
			public void SecondAnimation() {
				AnimationFinished=true;
				if(withflash){
					AnimatedSprite lightflash = new AnimatedSprite(250, 400, mCameraWidth, mCameraHeight, flashTextureRegion, getVertexBufferObjectManager());
					lightflash.setAlpha(0.1f);
					mScene.attachChild(lightflash);
					lightflash.animate(ANIMATIONSPEED,false,new DefaultAnimation(null,null));
				}					
				if (textwhenhitting!=null)
					mScene.registerUpdateHandler(textwhenhitting);
				if (incrementaltext!=null)
					mScene.registerUpdateHandler(incrementaltext);
				if (textureRegionHit!=null){
					AnimatedSprite hitsprite = new AnimatedSprite(defendersprite.absoluteposX, defendersprite.absoluteposY, textureRegionHit, getVertexBufferObjectManager());
					hitsprite.setScale(2.0f);
					mScene.attachChild(hitsprite);
					hitsprite.animate(ANIMATIONSPEED,false,new DefaultAnimation(null,null));
				}			
			}	
		});
	}
	

	/**
	 * Two-stage disable effect. At ray frame 5 the disabled text and the disable sprite start on
	 * the target, and when that sprite passes frame 9 a 3-unit bar is drawn across the target's
	 * special texts and those texts are greyed.
	 */
	private void fxDisable(final GridSprites attackersprite, final GridSprites defendersprite, final boolean flipvertical) {
		mScene.registerUpdateHandler(new VanishingResaltaText(attackersprite.ResaltaSpecialdesc,R.color.disablecolor));
		AnimatedSprite rayinhibit = new AnimatedSprite(attackersprite.absoluteposX, (defendersprite.absoluteposY+attackersprite.absoluteposY)/2, attack1TextureRegion, this.getVertexBufferObjectManager());
		rayinhibit.setFlippedVertical(flipvertical);
		rayinhibit.setHeight((Math.abs(defendersprite.absoluteposY-attackersprite.absoluteposY))/2);
		rayinhibit.setScale(2.0f);
		mScene.attachChild(rayinhibit);
		mSoundDisable.play();

		rayinhibit.animate(ANIMATIONSPEED,false,new DefaultAnimation(attackersprite,defendersprite) 
		{
			@Override
			public void onAnimationFrameChanged(final AnimatedSprite pAnimatedSprite, final int pOldFrameIndex, final int pNewFrameIndex) {
				/*EXECUTING FIRST ANIMATION*/
				if (pOldFrameIndex>=5 && !AnimationFinished) /*IT HAS TO EXECUTE ONCE. BECAUSE ALL FRAMES AFTER THE OBJECTIVE WILL CAPTURE THE EVENT*/
				{
					SecondAnimation();
				}           
			}
			@Override
			public void SecondAnimation() {
				AnimationFinished=true;
				
				Text disabletext = new Text (defendersprite.absoluteposX, defendersprite.absoluteposY,mFontCardNums,getString(R.string.combat_disabled), getVertexBufferObjectManager());
				disabletext.setColor(ContextCompat.getColor(CombatVisualizationActivity.this, R.color.custom_red));
				mScene.registerUpdateHandler(new VanishingTextHandler(disabletext));	
				
				AnimatedSprite inhibit = new AnimatedSprite(defendersprite.absoluteposX, defendersprite.absoluteposY,disableTextureRegion, getVertexBufferObjectManager());
				inhibit.setScale(2.0f);
				mScene.attachChild(inhibit);
				inhibit.animate(ANIMATIONSPEED,false,new DefaultAnimation(attackersprite,defendersprite)
				{
					@Override
					public void onAnimationFrameChanged(final AnimatedSprite pAnimatedSprite, final int pOldFrameIndex, final int pNewFrameIndex) {
						/*EXECUTING FIRST ANIMATION*/						
						if (pOldFrameIndex>=9 && !AnimationFinished)			
						{												
							SecondAnimation();
						}           
					}
					@Override
					public void SecondAnimation() {		
						AnimationFinished=true;
						// The bar is placed in scene coordinates converted from the label's
						// card-local position, starting 5 units left of the label and 10 units
						// wider than the number and label together.
						float[] coords = defendersprite.Specialdesc.getParent().convertLocalCoordinatesToSceneCoordinates(defendersprite.Specialdesc.getX(), defendersprite.Specialdesc.getY());

						Rectangle r = new Rectangle(coords[0]-5,coords[1], defendersprite.Specialdesc.getWidth()+defendersprite.SpecialNum.getWidth()+10, 3, getVertexBufferObjectManager());
						r.setColor(ContextCompat.getColor(CombatVisualizationActivity.this, R.color.dark_grey));

						defendersprite.SpecialNum.setColor(ContextCompat.getColor(CombatVisualizationActivity.this, R.color.dark_grey));
						defendersprite.Specialdesc.setColor(ContextCompat.getColor(CombatVisualizationActivity.this, R.color.dark_grey));
						mScene.attachChild(r);
					}
				});
			}	
		});	
	}

	/**
	 * Heal effect. The animation plays on the healer, and at frame 6 each cell in cellstoheal gets
	 * a text, a healed sprite and an HP count from the shown value to the new POW. CombatHeal
	 * updates POW before calling this method.
	 */
	private void fxHeal(final GridSprites healer, int attacker1defender2, final ArrayList<Integer> cellstoheal) {
		ArrayList<GridSprites> currentplayer;
		switch(attacker1defender2){
		case 1:		
			currentplayer=mAttackersprites;
			break;
		case 2: 
			currentplayer=mDefendersprites;
			break;
		default: 
			currentplayer=mAttackersprites;
			break;
		}
	 	final ArrayList<GridSprites> list = currentplayer;
	 	mScene.registerUpdateHandler(new VanishingResaltaText(healer.ResaltaSpecialdesc,R.color.healcolor));
		
		AnimatedSprite healeranim = new AnimatedSprite(healer.absoluteposX,healer.absoluteposY, healTextureRegion, this.getVertexBufferObjectManager());
		healeranim.setScale(2.0f);
		mScene.attachChild(healeranim);
		mSoundHeal.play();
		healeranim.animate(ANIMATIONSPEED,false,new DefaultAnimation(null,null) {
			@Override
			public void onAnimationFrameChanged(AnimatedSprite pAnimatedSprite, int pOldFrameIndex,
					int pNewFrameIndex) {
				if (pOldFrameIndex>=6 && !AnimationFinished) 
				{
					SecondAnimation();
				}           
			}
			@Override
			public void SecondAnimation() {
				AnimationFinished=true;
				mSoundHealed.play();
				for (int i=0;i<cellstoheal.size();i++){	//ELEMENT éS CADA POSICIÓ A CURAR
					 GridSprites cur =list.get(cellstoheal.get(i));
					 // The text shows the full HEAL value, also on cells that got back less.
					 Text txtheal = new Text (cur.absoluteposX,cur.absoluteposY,mFontCardNums,"+"+Integer.toString(healer.hax.HEAL)+getString(R.string.combat_healtext), getVertexBufferObjectManager());
					 txtheal.setColor(ContextCompat.getColor(CombatVisualizationActivity.this, R.color.healcolor));
					 mScene.registerUpdateHandler(new VanishingTextHandler(txtheal));

					 mScene.registerUpdateHandler(new IncrementalText(cur.HPnum,Integer.parseInt(cur.HPnum.getText().toString()),cur.hax.POW));
					 AnimatedSprite healedanim = new AnimatedSprite(cur.absoluteposX,cur.absoluteposY, healedTextureRegion, getVertexBufferObjectManager());
					 healedanim.setScale(2.0f);
					 mScene.attachChild(healedanim);
					 healedanim.animate(ANIMATIONSPEED,false,new DefaultAnimation(null,null));
				}			
			}
		});
	}
	
	/**
	 * After the animation on the attacking card finishes, shows the damage in large text at the
	 * screen centre and lowers the bar of side attacker1defender2, which is the side that took the
	 * damage.
	 */
	private void fxDirectDamage(final GridSprites attacker, final int attacker1defender2) {
		mScene.registerUpdateHandler(new VanishingResaltaText(attacker.ResaltaSpecialdesc,R.color.directdmgcolor));

		AnimatedSprite directdmganim = new AnimatedSprite(attacker.absoluteposX,attacker.absoluteposY,directdamageTextureRegion, this.getVertexBufferObjectManager());
		// Stretched 6 by 4, so the effect covers far more than the card.
		directdmganim.setScale(6.0f,4.0f);
		mScene.attachChild(directdmganim);
		mSoundDirectDamage.play();
		directdmganim.animate(ANIMATIONSPEED,false,new DefaultAnimation(attacker,null) {
			@Override
			public void onAnimationFinished(final AnimatedSprite pAnimatedSprite) {
				super.onAnimationFinished(pAnimatedSprite);
				
				Text damaget = new Text (250,400,mFontCardNums,Integer.toString(this.attacker.hax.DIRECTDMG).concat(getString(R.string.combat_directdamaged)), getVertexBufferObjectManager());
				damaget.setScale(3.0f);
				mScene.registerUpdateHandler(new VanishingTextHandler(damaget));
				fxReducePlayerHP(attacker1defender2);
			}
		});
	}

	/**
	 * Both counters run from the numbers shown on the card to the defender's current hax values,
	 * so CombatReset updates the hax before calling this. They start at ray frame 5.
	 */
	private void fxReset(final GridSprites attacker, final GridSprites defender, final boolean flipvertical) {
		int resetColor = ContextCompat.getColor(CombatVisualizationActivity.this, R.color.resetcolor);
		mScene.registerUpdateHandler(new VanishingResaltaText(attacker.ResaltaSpecialdesc,R.color.resetcolor));
		Text textindicator = new Text (defender.absoluteposX, defender.absoluteposY,mFontCardNums,getString(R.string.combat_resettext), getVertexBufferObjectManager());
		textindicator.setColor(ContextCompat.getColor(CombatVisualizationActivity.this, R.color.yellowcondition));
		final VanishingTextHandler resetIndicator = new VanishingTextHandler(textindicator);
		int newvalueatk = defender.hax.ATK;
		int oldvalueatk = Integer.parseInt(defender.ATKnum.getText().toString());
		int newvaluehp = defender.hax.POW;
		int oldvaluehp = Integer.parseInt(defender.HPnum.getText().toString());
		// The numbers keep the reset colour after the counts end.
		defender.ATKnum.setColor(resetColor);
		defender.HPnum.setColor(resetColor);
		final IncrementalText atkincrementaltext = new IncrementalText(defender.ATKnum, oldvalueatk, newvalueatk);
		final IncrementalText hpincrementaltext = new IncrementalText(defender.HPnum, oldvaluehp, newvaluehp);
		AnimatedSprite raysprite = new AnimatedSprite(attacker.absoluteposX, (defender.absoluteposY+attacker.absoluteposY)/2, attack1TextureRegion, this.getVertexBufferObjectManager());
		raysprite.setFlippedVertical(flipvertical);
		raysprite.setHeight((Math.abs(defender.absoluteposY-attacker.absoluteposY))/2);
		raysprite.setScale(2.0f);
		mScene.attachChild(raysprite);
		mSoundReset.play();
		raysprite.animate(ANIMATIONSPEED,false,new DefaultAnimation(attacker,defender) 
		{
			@Override
			public void onAnimationFrameChanged(final AnimatedSprite pAnimatedSprite, final int pOldFrameIndex, final int pNewFrameIndex) {
				/*EXECUTING FIRST ANIMATION*/
				if (pOldFrameIndex>=5 && !AnimationFinished) /*IT HAS TO EXECUTE ONCE. BECAUSE ALL FRAMES AFTER THE OBJECTIVE WILL CAPTURE THE EVENT*/
				{
					SecondAnimation();
				}           
			}
			@Override
			public void SecondAnimation() {
				AnimationFinished=true;
				mScene.registerUpdateHandler(resetIndicator);
				mScene.registerUpdateHandler(atkincrementaltext);
				mScene.registerUpdateHandler(hpincrementaltext);
				
				AnimatedSprite resetfx = new AnimatedSprite(defender.absoluteposX, defender.absoluteposY, resetTextureRegion, getVertexBufferObjectManager());
				resetfx.setScale(2.0f);
				mScene.attachChild(resetfx);
			    resetfx.animate(ANIMATIONSPEED,false,new DefaultAnimation(null,null));
			}
		});

	}

    /////////////////////////////////////////////////////////////
    ////    ANIMATION METHODS
    /////////////////////////////////////////////////////////////

    private void fxInverse(GridSprites attacker, GridSprites defender, boolean miss, boolean flipvertical)
    {
        //Button Visual highlight
        mScene.registerUpdateHandler(new VanishingResaltaText(attacker.ResaltaSpecialdesc, R.color.inversecolor));

        //Setup both Ray sprite
        TiledTextureRegion texhit;
        // A miss shows the miss text and no stun sprite. A hit shows the stunned text and adds a
        // looping stun sprite to the target.
        AnimatedSprite raysprite;
        Text inversedtext;
        if(miss)
        {
            inversedtext=new Text(defender.absoluteposX,defender.absoluteposY, mFontCardNums,
                    getString(R.string.combat_misstext),getVertexBufferObjectManager());
            texhit=null;
        }
        else
        {
            inversedtext=new Text(defender.absoluteposX,defender.absoluteposY, mFontCardNums,
                    getString(R.string.combat_stunnedtext),getVertexBufferObjectManager());

            texhit=inverseTextureRegion;
        }
        inversedtext.setColor(ContextCompat.getColor(this, R.color.purplecondition));
        final VanishingTextHandler indicatortext=new VanishingTextHandler(inversedtext);
        // No counter runs for a stun, so the counter slot is always null in this method.
        final IncrementalText incrementaltext=null;

        //Draw the ray throws
        final VanishingTextHandler textwhenhitting=indicatortext;
        final TiledTextureRegion textureRegionHit=texhit;
        GridSprites attackersprite=attacker;
        GridSprites defendersprite=defender;
        raysprite = new AnimatedSprite(attackersprite.absoluteposX,(defendersprite.absoluteposY+attackersprite.absoluteposY)/2,stunThrowTextureRegion,getVertexBufferObjectManager());
        raysprite.setFlippedVertical(flipvertical);
        raysprite.setHeight(Math.abs(defendersprite.absoluteposY-attackersprite.absoluteposY)/2);
        raysprite.setScale(2f);
        mScene.attachChild(raysprite);
        mSoundStun.play();

        // Each frame lasts 25 ms longer than in other effects, so the throw plays slower.
        raysprite.animate(ANIMATIONSPEED+25, false, new DefaultAnimation(attackersprite, defendersprite)
        {
            @Override
            public void onAnimationFrameChanged(final AnimatedSprite pAnimatedSprite, final int pOldFrameIndex, final int pNewFrameIndex)
            {
                if(pOldFrameIndex>=6&&!AnimationFinished)
                {
                    SecondAnimation();
                }
            }

            @Override
            public void SecondAnimation()
            {
                AnimationFinished=true;
                //Instantiate other objects if necessary, like vanishing text or Stun graphics
                if(textwhenhitting!=null)
                {
                    mScene.registerUpdateHandler(textwhenhitting);
                }
                if(incrementaltext!=null)
                {
                    mScene.registerUpdateHandler(incrementaltext);
                }
                // this.defender is the DefaultAnimation field set from the constructor. The stun
                // sprite loops with no listener, so it adds no counter entry and does not hold the
                // state machine.
                if (textureRegionHit != null)
                {
                    //Put Stunned asset
                    this.defender.stunned = new AnimatedSprite(this.defender.absoluteposX,this.defender.absoluteposY,stunnedTextureRegion,getVertexBufferObjectManager());
                    this.defender.stunned.setScale(2f);
                    mScene.attachChild(this.defender.stunned);

                    mSoundStunned.play();
                    this.defender.stunned.animate(ANIMATIONSPEED,true);
                }
            }
        });
    }

    /**
     * Shows the disabled text and glow on the card. Unlike most effects, the glow runs at scale 1.
     */
    private void fxIsDisabled(GridSprites target)
    {
        //Put disable status text sprite
        Text isdisabledtext=new Text(target.absoluteposX,target.absoluteposY, mFontCardNums,
                getString(R.string.combat_disabled),getVertexBufferObjectManager());
        isdisabledtext.setColor(ContextCompat.getColor(this, R.color.disablecolor));
        mScene.registerUpdateHandler(new VanishingTextHandler(isdisabledtext));

        //Glow disable animation
        AnimatedSprite disabledanim=new AnimatedSprite(target.absoluteposX,target.absoluteposY,
                disabledTextureRegion,getVertexBufferObjectManager());
        mScene.attachChild(disabledanim);
        mSoundDisabled.play();
        disabledanim.animate(ANIMATIONSPEED,false,new DefaultAnimation(null, null));
    }

    /**
     * Shown when a stunned card loses its turn: plays the text and sound, and removes the looping
     * stun sprite if there is one.
     */
    private void fxIsInversed(GridSprites target)
    {
        //Put Stun removed sprite
        Text stunremovedtext=new Text(target.absoluteposX,target.absoluteposY, mFontCardNums,
                getString(R.string.combat_stunremoved),getVertexBufferObjectManager());
        mScene.registerUpdateHandler(new VanishingTextHandler(stunremovedtext));
        mSoundStunremoved.play();

        if(target.stunned!=null)
        {
            detachSafely(target.stunned);
            target.stunned=null;
        }
    }

    /**
     * The counter runs from the HP shown on the card to that value minus ATK, which equals the new
     * POW when the display matches the hax. The hit lands at ray frame 5.
     */
    private void fxNormalHit(GridSprites attacker, GridSprites defender, boolean flipvertical)
    {
        //Refresh HP Number
        int oldhp=Integer.parseInt(defender.HPnum.getText().toString());
        int newhp=oldhp-attacker.hax.ATK;
        final IncrementalText damagerefresh=new IncrementalText(defender.HPnum, oldhp, newhp);
        //Indicate Damage sprite
        Text damagetext=new Text(defender.absoluteposX,defender.absoluteposY, mFontCardNums,
                "-"+ attacker.hax.ATK,getVertexBufferObjectManager());
        damagetext.setColor(ContextCompat.getColor(this, R.color.custom_red));
        final VanishingTextHandler damageindicator=new VanishingTextHandler(damagetext);

        fxGenericThrowThenExplode(attacker, defender, flipvertical,
                normalAttackTextureRegion, normalAttackHitTextureRegion, 5, false, damageindicator, damagerefresh);
    }

    /**
     * Blacks out the card and detaches every child text and sprite except the grey-out cover,
     * setting each field to null. The detaches run later on the update thread through
     * detachSafely.
     */
    private void fxExplosionDie(GridSprites target)
    {
        //Remove Hax data
        target.card.setColor(0,0,0);
        if (target.bitmap != null)
        {
            detachSafely(target.bitmap);
            target.bitmap=null;
        }
        if(target.HPnum!=null)
        {
            detachSafely(target.HPnum);
            target.HPnum=null;
        }
        if(target.HPdesc!=null)
        {
            detachSafely(target.HPdesc);
            target.HPdesc=null;
        }
        if(target.stunned!=null)
        {
            detachSafely(target.stunned);
            target.stunned=null;
        }
        if(target.ATKnum!=null)
        {
            detachSafely(target.ATKnum);
            target.ATKnum=null;
        }
        if(target.ATKdesc!=null)
        {
            detachSafely(target.ATKdesc);
            target.ATKdesc=null;
        }
        if(target.Specialdesc!=null)
        {
            detachSafely(target.Specialdesc);
            target.Specialdesc=null;
        }
        if(target.SpecialNum!=null)
        {
            detachSafely(target.SpecialNum);
            target.SpecialNum=null;
        }
        if(target.ResaltaSpecialdesc!=null)
        {
            detachSafely(target.ResaltaSpecialdesc);
            target.ResaltaSpecialdesc=null;
        }
        ////           LEVEL
        if(target.level!=null)
        {
            detachSafely(target.level);
            target.level=null;
        }
        //Explode.
        AnimatedSprite explosiondie=new AnimatedSprite(target.absoluteposX,target.absoluteposY,
                explodeTextureRegion,getVertexBufferObjectManager());
        explosiondie.setScale(2f);
        mScene.attachChild(explosiondie);
        mSoundHaxDead.play();
        explosiondie.animate(ANIMATIONSPEED,false, new DefaultAnimation(null, null));
    }

    /**
     * Animates a player's bar and HP text down to that player's HP, clamped at 0. The bar loses
     * one unit per frame until it reaches the target: a bar at 20 with HP 14 takes six frames.
     */
    private void fxReducePlayerHP(int attacker1defender2)
    {
        int targethp;
        HPBar target;
        Text texthp;
        switch (attacker1defender2)
        {
            case 1:
                targethp= mAttackerHP <0?0: mAttackerHP;
                target= mHPBarAttacker;
                texthp= mTextHPAttacker;
                break;
            case 2:
                targethp= mDefenderHP <0?0: mDefenderHP;
                target= mHPBarDefender;
                texthp=mTextHPDefender;
                break;
            default:
                //ERROR. This is never supposed to happen. Damage player 1.
                targethp= mAttackerHP <0?0: mAttackerHP;
                target= mHPBarAttacker;
                texthp= mTextHPAttacker;
        }
        // An extra counter entry for the bar itself, on top of the one the text counter adds, so
        // the state machine waits for both.
        mAnimationsInProcess.add(Boolean.valueOf(true)); //Make Sure it halts
        mSoundPlayerhit.play();
        mScene.registerUpdateHandler(new IncrementalTextWithoutTimer(texthp, target.currentHP, targethp));
        final HPBar bar=target;
        final int stopHP=targethp;
        mScene.registerUpdateHandler(new IUpdateHandler()
        {
            @Override
            public void onUpdate(final float pSecondsElapsed)
            {
                // RefreshHPBar also updates currentHP, so the next frame continues from the
                // lowered value.
                int newHP=bar.currentHP-1;
                //AdvanceNumber
                bar.RefreshHPBar(newHP);
                bar.frontbar.setColor(ContextCompat.getColor(CombatVisualizationActivity.this, R.color.disablecolor));
                if (bar.currentHP <= stopHP)
                {
                    bar.frontbar.setColor(ContextCompat.getColor(CombatVisualizationActivity.this, R.color.medium_grey));
                    mScene.unregisterUpdateHandler(this);
                    if(mAnimationsInProcess.size()>0)
                    {
                        mAnimationsInProcess.remove(mAnimationsInProcess.size() - 1);
                    }
                }
            }

            @Override
            public void reset()
            {
            }

        });
    }

    /**
     * Ray from the attacking card with the player-hit sprite at frame 6. The player bar is lowered
     * separately, by fxReducePlayerHP.
     */
    private void fxDamageDirectly(GridSprites attacker, GridSprites defender, boolean isflipped)
    {
        //Show Hit number
        Text damagetext=new Text(defender.absoluteposX,defender.absoluteposY, mFontCardNums,
                "-"+ attacker.hax.ATK,getVertexBufferObjectManager());
        damagetext.setColor(ContextCompat.getColor(this, R.color.custom_red));
        final VanishingTextHandler damageindicator=new VanishingTextHandler(damagetext);

        fxGenericThrowThenExplode(attacker, defender, isflipped,
                normalAttackTextureRegion, playerattackTextureRegion, 6, false, damageindicator, null);
    }

    private void fxGreyoutInactives(ArrayList<GridSprites> spritestogreyout, boolean greytrue_ungreyfalse)
    {
        for(int i=0;i<spritestogreyout.size();i++)
        {
            spritestogreyout.get(i).greyoutcard.setVisible(greytrue_ungreyfalse);
        }
    }

    /**
     * On ATTACKERTURN the bright marker sits on the attacker card and the faint one on the
     * defender card, and on DEFENDERTURN they swap. Both are hidden on NEXTPOSITION. On CHECKKILLS
     * they stay where they were and are shown again.
     */
    private void fxCurrentpositionvisualization(int indextoshow)
    {
        //Indicate current attacker card

        if(indextoshow==index&&substate!=SubState.NEXTPOSITION)
        {
            switch(substate)
            {

                case ATTACKERTURN:
                    currentAttackerVisualization.setPosition(mAttackersprites.get(index).absoluteposX,mAttackersprites.get(index).absoluteposY);
                    currentDefenderVisualization.setPosition(mDefendersprites.get(index).absoluteposX,mDefendersprites.get(index).absoluteposY);
                    break;
                case DEFENDERTURN:
                    currentAttackerVisualization.setPosition(mDefendersprites.get(index).absoluteposX,mDefendersprites.get(index).absoluteposY);
                    currentDefenderVisualization.setPosition(mAttackersprites.get(index).absoluteposX,mAttackersprites.get(index).absoluteposY);
                    break;
                default:
                    //Nothing
                    break;
            }
            currentAttackerVisualization.setAlpha(1.0f);
            currentDefenderVisualization.setAlpha(0.3f);
        }
        else
        {
            currentAttackerVisualization.setAlpha(0);
            currentDefenderVisualization.setAlpha(0);
        }
    }

    /////////////////////////////////////////////////////////////
    ////        HELPER FUNCTIONS
    /////////////////////////////////////////////////////////////

    private void detachSafely(final Entity entity) {

        // Detaching and disposing are deferred to the engine's update thread, so the scene graph
        // is not changed while it is being walked. The disposed check lets the same entity be
        // queued more than once.
        runOnUpdateThread(new Runnable() {
            @Override
            public void run() {
                if(!entity.isDisposed()) {
                    entity.detachSelf();
                    entity.dispose();
                }
            }
        });
    }

    /////////////////////////////////////////////////////////////
    ////    UPDATE HANDLERS
    /////////////////////////////////////////////////////////////

    private class VanishingTextHandler implements IUpdateHandler
    {
        private Text mtext;
        private float malpha;
        private float timeelapsed;

        public VanishingTextHandler(Text text)
        {
            // Adds one counter entry and attaches the text itself. The entry is removed and the
            // text detached once it has faded.
            mAnimationsInProcess.add(Boolean.valueOf(true));
            this.mtext=text;
            this.malpha=1.0f;
            mScene.attachChild(this.mtext);
            this.timeelapsed=0;
        }

        @Override
        public void onUpdate(final float pSecondsElapsed)
        {
            this.mtext.setAlpha(this.malpha);
            this.timeelapsed += pSecondsElapsed;

            // Alpha drops by 0.1 every PERIODVANISH seconds, so the text is gone after roughly ten
            // steps. With PERIODVANISH 0.04, that is about 0.4 seconds.
            if(this.timeelapsed>=PERIODVANISH)
            {
                this.timeelapsed=0;
                this.malpha-=0.1f;
            }

            if(this.malpha<=0.0f)
            {
                this.malpha=0;
                detachSafely(this.mtext);
                mScene.unregisterUpdateHandler(this);
                if(mAnimationsInProcess.size()>0)
                {
                    mAnimationsInProcess.remove(mAnimationsInProcess.size() - 1);
                }
            }
        }

        @Override
        public void reset()
        {
        }
    }

    /**
     * Fades an existing card text rather than a new one. The text is recoloured, shown, faded out
     * and hidden, but it stays attached to its card so it can be used again.
     */
    private class VanishingResaltaText implements IUpdateHandler
    {
        private Text mtext;
        private float malpha;
        private float timeelapsed;

        public VanishingResaltaText(Text text, int resaltacolorID)
        {
            mAnimationsInProcess.add(Boolean.valueOf(true));
            this.mtext=text;
            this.mtext.setColor(ContextCompat.getColor(CombatVisualizationActivity.this, resaltacolorID));
            this.mtext.setVisible(true);
            this.malpha=1.0f;
            this.timeelapsed=0;
        }

        @Override
        public void onUpdate(final float pSecondsElapsed)
        {
            this.mtext.setAlpha(this.malpha);
            this.timeelapsed += pSecondsElapsed;

            if(this.timeelapsed>=PERIODVANISH)
            {
                this.timeelapsed=0;
                this.malpha-=0.1f;
            }

            if(this.malpha<=0.0f)
            {
                this.malpha=0;
                this.mtext.setVisible(false);
                mScene.unregisterUpdateHandler(this);
                if(mAnimationsInProcess.size()>0)
                {
                    mAnimationsInProcess.remove(mAnimationsInProcess.size() - 1);
                }
            }
        }

        @Override
        public void reset()
        {
        }
    }

    /**
     * Phase notice: large centred text on a black 500 by 250 panel at the screen centre, removed
     * after PERIODNOTICES seconds. Its alpha is set to 1 on every frame, so it does not fade.
     */
    private class VanishingStateNoticeHandler implements IUpdateHandler
    {
        private Text mtext;
        private Rectangle mrectangle;
        private float malpha;
        private float totaltime;

        public VanishingStateNoticeHandler(String message)
        {
            mAnimationsInProcess.add(Boolean.valueOf(true));
            this.mtext=new Text(250,100, mFontBig,message, new TextOptions(HorizontalAlign.CENTER),getVertexBufferObjectManager());
            this.mrectangle=new Rectangle(250,400,500,250,getVertexBufferObjectManager());
            this.mrectangle.setColor(0,0,0);
            this.mrectangle.attachChild(this.mtext);
            this.malpha=1.0f;
            this.totaltime=0;

            mScene.attachChild(this.mrectangle);
        }

        @Override
        public void onUpdate(final float pSecondsElapsed)
        {
            this.mrectangle.setAlpha(this.malpha);
            this.mtext.setAlpha(this.malpha);
            this.totaltime += pSecondsElapsed;

            if(this.totaltime>PERIODNOTICES)
            {
                detachSafely(this.mtext);
                detachSafely(this.mrectangle);
                mScene.unregisterUpdateHandler(this);
                if(mAnimationsInProcess.size()>0)
                {
                    mAnimationsInProcess.remove(mAnimationsInProcess.size() - 1);
                }
            }
        }

        @Override
        public void reset()
        {
        }
    }
	//Animations listeners

	private class DopeAreaAnimation implements AnimatedSprite.IAnimationListener
	{

		 /**
		  * Set once SecondAnimation has run, so that the frame check and the finish callback start
		  * the area effect only once.
		  */
		 boolean AnimationFinished = false;
		 /**
		  * The grid side whose cells are boosted. Side codes other than 1 and 2 fall back to the
		  * attacker.
		  */
		 public ArrayList<GridSprites> grid_sprites = new ArrayList<GridSprites>();
		 public List<Integer> cellstodope;
		 int dopeatkvalue;
		 int dopehpvalue;
		 int frametoanimate;

		 public DopeAreaAnimation(int attackerdefender, List<Integer> cellstodope, int dopeatkvalue, int dopehpvalue, int frametoAnimate)
		 {
			 switch(attackerdefender)
			 {
				 case 1:
					 grid_sprites = mAttackersprites;
					 break;
				 case 2:
					 grid_sprites = mDefendersprites;
					 break;
				 default:
					 grid_sprites = mAttackersprites;
					 break;
			 }
			 this.cellstodope = cellstodope;
			 this.dopeatkvalue = dopeatkvalue;
			 this.dopehpvalue = dopehpvalue;
			 this.frametoanimate = frametoAnimate;
		 }

		 @Override
		 public void onAnimationStarted(AnimatedSprite pAnimatedSprite, int pInitialLoopCount) {
			 // Unlike DefaultAnimation, this listener does not clear the flag here.
			 mAnimationsInProcess.add(true);
		 }

		 @Override
		 public void onAnimationFrameChanged(AnimatedSprite pAnimatedSprite, int pOldFrameIndex, int pNewFrameIndex) {
			 // Fires on the first frame change whose old index is at least frametoanimate.
			 if (pOldFrameIndex >= frametoanimate && !AnimationFinished)
			 {
				 this.SecondAnimation();
			 }
		 }
	 
		 @Override
		 public void onAnimationLoopFinished(AnimatedSprite pAnimatedSprite, int pRemainingLoopCount, int pInitialLoopCount) {
		 }
	 
		 @Override
		 public void onAnimationFinished(AnimatedSprite pAnimatedSprite) {
			 // Removes the doper sprite and its counter entry, and still runs the area effect if
			 // the animation ended before reaching the trigger frame.
			 detachSafely(pAnimatedSprite);
			 if (mAnimationsInProcess.size() > 0) mAnimationsInProcess.remove(mAnimationsInProcess.size()-1);
			 if (!AnimationFinished)
			 {
				 this.SecondAnimation();
			 }
		 }

		public void SecondAnimation() {
			AnimationFinished = true;
			ArrayList<AnimatedSprite> animations = new ArrayList<AnimatedSprite>();
			ArrayList<Text> textsdopes = new ArrayList<Text>();
			int dopeatk, dopehp;
			 for (int i = 0; i < cellstodope.size(); i++)
			 {
				 animations.add(new AnimatedSprite(
						 grid_sprites.get(cellstodope.get(i)).absoluteposX, 
						 grid_sprites.get(cellstodope.get(i)).absoluteposY, 
						 dopedTextureRegion, getVertexBufferObjectManager())
				 );
				 // The boost to show is the hax value minus the number still on the card, because
				 // the stats were raised before this effect ran: ATK 6 with 4 shown gives "+2". An
				 // empty neighbour was not raised, so it shows +0.
				 dopeatk = grid_sprites.get(cellstodope.get(i)).hax.ATK - Integer.parseInt(grid_sprites.get(cellstodope.get(i)).ATKnum.getText().toString());
				 dopehp = grid_sprites.get(cellstodope.get(i)).hax.POW - Integer.parseInt(grid_sprites.get(cellstodope.get(i)).HPnum.getText().toString());
				 if (dopeatkvalue > 0)
				 {
					 textsdopes.add(new Text(grid_sprites.get(cellstodope.get(i)).absoluteposX, 
							 grid_sprites.get(cellstodope.get(i)).absoluteposY, 
						mFontCardNums, "+"+dopeatk+getString(R.string.combat_atktext), ("+100ATK").length()
						, getVertexBufferObjectManager()));
					 // The counter runs from the shown value to the new one, so the card ends on
					 // the boosted number.
					 mScene.registerUpdateHandler(new IncrementalText(grid_sprites.get(cellstodope.get(i)).ATKnum, 
							 Integer.parseInt(grid_sprites.get(cellstodope.get(i)).ATKnum.getText().toString()),
							 grid_sprites.get(cellstodope.get(i)).hax.ATK));
					 grid_sprites.get(cellstodope.get(i)).ATKnum.setColor(ContextCompat.getColor(CombatVisualizationActivity.this, R.color.dopedgreen));
				 }
				 if (dopehpvalue > 0)
				 {
					 textsdopes.add(new Text(grid_sprites.get(cellstodope.get(i)).absoluteposX, 
							 grid_sprites.get(cellstodope.get(i)).absoluteposY, 
						mFontCardNums, "+"+dopehp+getString(R.string.combat_hptext), ("+100ATK").length()
						, getVertexBufferObjectManager()));
					 grid_sprites.get(cellstodope.get(i)).HPnum.setColor(ContextCompat.getColor(CombatVisualizationActivity.this, R.color.dopedgreen));
					 mScene.registerUpdateHandler(new IncrementalText(grid_sprites.get(cellstodope.get(i)).HPnum, 
							 Integer.parseInt(grid_sprites.get(cellstodope.get(i)).HPnum.getText().toString()),
							 grid_sprites.get(cellstodope.get(i)).hax.POW));
				 }
			 }
			 for (int i = 0; i < animations.size(); i++)
			 {
				 animations.get(i).setScale(2f);
				 mScene.attachChild(animations.get(i));
				 animations.get(i).animate(ANIMATIONSPEED, false, new DefaultAnimation(null,null));
			 }
			 // One text per positive boost and cell, so there may be none, one or two a cell.
			 for (int i = 0; i < textsdopes.size(); i++)
			 {
				 textsdopes.get(i).setScale(2f);
				 textsdopes.get(i).setColor(ContextCompat.getColor(CombatVisualizationActivity.this, R.color.dopedgreen));
				 mScene.registerUpdateHandler(new VanishingTextHandler(textsdopes.get(i)));
			 }
		}
	}

	/**
	 * Counts a card number by one unit every PERIODINCREMENTAL seconds, showing the current value
	 * before each step, and ends once it has passed the target. From 5 down to 3 it shows 5, 4 and
	 * 3, then stops with currentvalue at 2. Equal values count upward and stop after one tick.
	 */
	private class IncrementalText implements IUpdateHandler
	{
		private float timer;
		private Text textsprite;
		private int newvalue;
		private int currentvalue;
		private boolean decrementing;

		public IncrementalText(Text textsprite, int oldvalue, int newvalue)
		{
			
			mAnimationsInProcess.add(true);
			this.textsprite = textsprite;
			this.newvalue = newvalue;
			this.currentvalue = oldvalue;
			this.timer = 0f;
			// The direction is fixed when the counter is created.
			decrementing = oldvalue > newvalue;
		}

		@Override
		public void onUpdate(float pSecondsElapsed) {
			timer += pSecondsElapsed;
			if (timer >= PERIODINCREMENTAL)
			{
				textsprite.setText(Integer.toString(currentvalue));
				
				if (decrementing)
					currentvalue--;
				else
					currentvalue++;
				timer = 0f;
			}

			if (decrementing)
			{
				if (newvalue > currentvalue)
				{
					mScene.unregisterUpdateHandler(this);
					if (mAnimationsInProcess.size() > 0) mAnimationsInProcess.remove(mAnimationsInProcess.size()-1);
				}
			}
			else
			{
				if (currentvalue > newvalue)
				{
					mScene.unregisterUpdateHandler(this);
					if (mAnimationsInProcess.size() > 0) mAnimationsInProcess.remove(mAnimationsInProcess.size()-1);
				}
			}

		}

		@Override
		public void reset() {
		}

	}

	/**
	 * The same count as IncrementalText but one step per frame, so the player HP text moves at the
	 * same one-unit-per-frame rate as the bar in fxReducePlayerHP.
	 */
	private class IncrementalTextWithoutTimer implements IUpdateHandler
	{
		private Text textsprite;
		private int newvalue;
		private int currentvalue;
		private boolean decrementing;

		public IncrementalTextWithoutTimer(Text textsprite, int oldvalue, int newvalue)
		{
			
			mAnimationsInProcess.add(true);
			this.textsprite = textsprite;
			this.newvalue = newvalue;
			this.currentvalue = oldvalue;
			decrementing = oldvalue > newvalue;
		}

		@Override
		public void onUpdate(float pSecondsElapsed) {			
			textsprite.setText(Integer.toString(currentvalue));
			
			if (decrementing)
				currentvalue--;
			else
				currentvalue++;			
					

			if (decrementing)
			{
				if (newvalue > currentvalue)
				{
					mScene.unregisterUpdateHandler(this);
					if (mAnimationsInProcess.size() > 0) mAnimationsInProcess.remove(mAnimationsInProcess.size()-1);
				}
			}
			else
			{
				if (currentvalue > newvalue)
				{
					mScene.unregisterUpdateHandler(this);
					if (mAnimationsInProcess.size() > 0) mAnimationsInProcess.remove(mAnimationsInProcess.size()-1);
				}
			}

		}

		@Override
		public void reset() {
		}

	}

	 /**
	  * Base listener for one-shot effect sprites. It adds a counter entry when the animation
	  * starts. On finish it detaches the sprite, removes the entry, and calls SecondAnimation if
	  * no frame trigger already did. Subclasses override onAnimationFrameChanged and
	  * SecondAnimation to start a second effect partway through.
	  */
	 private class DefaultAnimation implements AnimatedSprite.IAnimationListener
	 {
		 boolean AnimationFinished = false;
		 public GridSprites attacker = null;
		 public GridSprites defender = null;
		 
		 public DefaultAnimation(GridSprites attacker, GridSprites defender)
		 {
			 this.attacker = attacker;
			 this.defender = defender;
		 }
	 
		 @Override
		 public void onAnimationStarted(AnimatedSprite pAnimatedSprite, int pInitialLoopCount) {
			 mAnimationsInProcess.add(true);
			 // Cleared on start so that a subclass's frame trigger can fire during this run.
			 AnimationFinished = false;
		 }

		 @Override
		 public void onAnimationFrameChanged(AnimatedSprite pAnimatedSprite, int pOldFrameIndex, int pNewFrameIndex) {
		 }
	 
		 @Override
		 public void onAnimationLoopFinished(AnimatedSprite pAnimatedSprite, int pRemainingLoopCount, int pInitialLoopCount) {
		 }
	 
		 @Override
		 public void onAnimationFinished(AnimatedSprite pAnimatedSprite) {
			 detachSafely(pAnimatedSprite);
			 if (mAnimationsInProcess.size() > 0) mAnimationsInProcess.remove(mAnimationsInProcess.size()-1);
			 if (!AnimationFinished)
			 {
				 this.SecondAnimation();
			 }
		 }

		 public void SecondAnimation()
		 {
			 AnimationFinished = true;
		 }
	 }

}
