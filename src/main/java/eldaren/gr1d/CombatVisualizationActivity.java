package eldaren.gr1d;
import android.content.Context;
import android.content.SharedPreferences;
import java.util.ArrayList;

import eldaren.gr1d.managers.CombatManager;
import eldaren.gr1d.managers.Grid;
import eldaren.gr1d.managers.Hax;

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

public class CombatVisualizationActivity extends AndBaseGameActivity {
	
	/**
	 * Pairs a full-size back rectangle with a front rectangle whose height is scaled to currentHP
	 * out of TotalHP.
	 */
	private class HPBar {
		public int TotalHP;
		public int currentHP;
		public Rectangle backbar;
		public Rectangle frontbar;
		
		public HPBar( int totalhp, int currenthp, Rectangle backbar, Rectangle frontbar ) {
			TotalHP = totalhp;
			currentHP = currenthp;
			this.backbar = backbar;
			this.frontbar = frontbar;
			// As a child, frontbar moves with backbar and its coordinates are measured from
			// backbar's corner, which RefreshHPBar depends on.
			this.backbar.attachChild( this.frontbar );
		}
		
		public void RefreshHPBar( int currenthp ) {
			currentHP = currenthp;
			// The product is a float because getHeight() returns one, so the division never
			// truncates and a TotalHP of 0 throws nothing. Example: TotalHP 100, currenthp 25 and
			// a backbar 200 tall give a height of 50.
			frontbar.setHeight( (currenthp*backbar.getHeight())/TotalHP );
			// Positions are the entity's centre relative to the parent backbar, so half the width
			// and height keeps the bar's lower left corner fixed and it shrinks downward.
			frontbar.setPosition( frontbar.getWidth()/2, frontbar.getHeight()/2 );
		}
	}
	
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
	
	public enum SubState {
		ATTACKERTURN,
		DEFENDERTURN,
		NEXTPOSITION,
		CHECKKILLS
	};
	
	public enum SubSubState {
		SPECIAL,
		NORMALATTACK,
		CHECKSPECIALNORMAL
	};
	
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
		public AnimatedSprite stunned;
		public Rectangle greyoutcard;
		public float absoluteposX;
		public float absoluteposY;
		public Hax hax;
		
		public GridSprites() {}
	}
	private String mBattleData;
	private int mSeed;
	private boolean mWait;
	
	private AttackActivity.BattleType mBattleType;
	
	public Scene mScene;
	
	ArrayList<Boolean> mAnimationsInProcess = new ArrayList<Boolean>();
	
	final int mCameraWidth = 500;
	final int mCameraHeight = 800;
	
	private static boolean sound_on = true;
	
	// GRID CONSTANTS
	final int mCardSize = 125;
	final int mBitmapSize = 105;
	final int mPaddingSize = 5;
	final int GRIDSIZE = 395;
	final float mFontSizeNums = 32.0f;
	final float mFontSizeDescs = 20.0f;
	
	final int PADDINGNUMS = 12;
	final int PADDINGGRIDSX = 30;

	int ANIMATIONSPEED = 32;
	
	final float WAITINGTIME = 4.0f;
	
	float PERIODVANISH = 0.04f;
	float PERIODINCREMENTAL = 0.02f;
	final float TIMEFORTURN = 0.1f;
	float PERIODNOTICES = 1.5f;
	
	private Font mFontBig;
	
	private TextureRegion card_texture;
	private TextureRegion mCurrentPositionTexture;
	ArrayList<TextureRegion> textureRegionsHaxsAttack = new ArrayList<TextureRegion>();
	ArrayList<TextureRegion> textureRegionsHaxsDefend = new ArrayList<TextureRegion>();
	
	private Font mFontCardNums;
	private Font mFontCardDescs;
	ArrayList<GridSprites> mAttackersprites = new ArrayList<GridSprites>();
	ArrayList<GridSprites> mDefendersprites = new ArrayList<GridSprites>();
	private Grid mAttackerGrid = null;
	private Grid mDefenderGrid = null;
	
	/**
	 * Both players start at the same MAXPLAYERHP, read from a new CombatManager instance.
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
	
	private TextureRegion level1_texture;
	private TextureRegion level2_texture;
	private TextureRegion level3_texture;
	private TextureRegion level4_texture;
	private TextureRegion level5_texture;
	private TextureRegion level6_texture;
	private TextureRegion card5_texture;
	
	Sprite currentAttackerVisualization;
	Sprite currentDefenderVisualization;

	/**
	 * Combat always starts at LEVELMOD, with the attacker's turn and the special-attack step.
	 */
	private CombatState state = CombatState.LEVELMOD;
	private SubState substate = SubState.ATTACKERTURN;
	private SubSubState subsubstate = SubSubState.SPECIAL;
	private boolean mIsAnimating = false;
	private float mSecondsWaiting = 0.0f;
	private boolean mWaiting = false;
	private int index = 0;
	private int turn = 0;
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

	private int winner;
	
	@Override
	public EngineOptions onCreateEngineOptions() {
		// RatioResolutionPolicy keeps the 500 by 800 portrait ratio on any screen, so the layout
		// constants can be fixed pixel values.
		final Camera mCamera = new Camera(0, 0, mCameraWidth, mCameraHeight);
		final EngineOptions engineOptions = new EngineOptions(false, ScreenOrientation.PORTRAIT_FIXED, new RatioResolutionPolicy(mCameraWidth, mCameraHeight), mCamera);
		
		final SharedPreferences sp = getSharedPreferences("sharedprefs",Context.MODE_PRIVATE);
		// Static, so the last stored value also governs onResume, which restarts the soundtrack
		// only when this is true.
		sound_on = sp.getBoolean("musicon", true);
		boolean turbomode = sp.getBoolean("turbomode", false);
		
		// turbo mode speeds up the combat animations
		if( turbomode ) {
			ANIMATIONSPEED = 20;
			PERIODINCREMENTAL = 0.01f;
			PERIODVANISH = 0.02f;
			PERIODNOTICES = 1.5f;
		}
		
		engineOptions.getAudioOptions().setNeedsSound(true);
		engineOptions.getAudioOptions().setNeedsMusic(true);
		
		return engineOptions;
	}
	
	@Override
	protected void onPause() {
	    super.onPause();
	    // The soundtrack may not be loaded yet or may be released, so pause only a live, playing
	    // track.
	    if (this.mSoundtrack !=null && !this.mSoundtrack.isReleased() && this.mSoundtrack.isPlaying()) {
	        this.mSoundtrack.pause();
	    }
	}

	@Override
	protected void onResume() {
	    super.onResume();
	    if (this.mSoundtrack !=null && sound_on) {
	        this.mSoundtrack.play();
	    }
	}

}
