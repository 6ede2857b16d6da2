/*
 * Runs the placement phase of a single-player battle: the player fills a 3x3 grid with haxs picked
 * from a hand of nine, while the computer places its own haxs one per turn into slots taken in
 * shuffled order. onCreateResources reads the battle JSON from the intent (keys a1..a9,
 * lvla1..lvla9, d1..d9, lvld1..lvld9) and loads textures; onCreateScene builds the main scene with
 * both grids and a selection subscene; onPopulateScene starts the music and lets the computer
 * place first. Tapping an empty player slot opens the subscene, and choosing a card there calls
 * assignHaxToCard, which fills that slot and the computer's next slot and records both in the
 * final ID and level lists. After the ninth player pick those lists are written back to JSON and
 * handed to CombatVisualizationActivity, and this activity finishes.
 */
package eldaren.gr1d;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

import eldaren.gr1d.managers.Grid;
import eldaren.gr1d.managers.Hax;
import eldaren.gr1d.managers.HaxsManager;
import eldaren.gr1d.util.BitmapTextureAtlasSource;
import eldaren.gr1d.util.Vector2d;

import org.andengine.audio.music.Music;
import org.andengine.audio.music.MusicFactory;
import org.andengine.audio.sound.Sound;
import org.andengine.audio.sound.SoundFactory;
import org.andengine.engine.camera.Camera;
import org.andengine.engine.options.EngineOptions;
import org.andengine.engine.options.ScreenOrientation;
import org.andengine.engine.options.resolutionpolicy.RatioResolutionPolicy;
import org.andengine.entity.Entity;
import org.andengine.entity.primitive.Rectangle;
import org.andengine.entity.scene.ITouchArea;
import org.andengine.entity.scene.Scene;
import org.andengine.entity.scene.background.Background;
import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.entity.sprite.Sprite;
import org.andengine.entity.text.Text;
import org.andengine.entity.text.TextOptions;
import org.andengine.input.touch.TouchEvent;
import org.andengine.opengl.font.Font;
import org.andengine.opengl.font.FontFactory;
import org.andengine.opengl.texture.TextureOptions;
import org.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlas;
import org.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlasTextureRegionFactory;
import org.andengine.opengl.texture.region.ITextureRegion;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.opengl.texture.region.TextureRegionFactory;
import org.andengine.opengl.texture.region.TiledTextureRegion;
import org.andengine.ui.IGameInterface;
import org.andengine.ui.activity.AndBaseGameActivity;
import org.andengine.util.adt.align.HorizontalAlign;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends AndBaseGameActivity, so the engine calls onCreateEngineOptions, onCreateResources,
 * onCreateScene and onPopulateScene in that order. Each later step reads fields set by the earlier
 * ones.
 */
public class SinglePlayerActivity extends AndBaseGameActivity {
	/**
	 * Static, so the value outlives a single activity instance. It is refreshed from the "musicon"
	 * shared preference in onCreateEngineOptions and read again by onCreateResources, onResume and
	 * onPopulateScene.
	 */
	private static boolean sound_on=true;
	//Battle Data from previous activities
	private AttackActivity.BattleType mBattleType;
	/**
	 * Raw JSON text from the "Battledata" extra. It is parsed once to build the grids and again at
	 * the end to copy the player ids and names into the outgoing battle data.
	 */
	private String mBattleData;
	
	private int mSeed;
	/**
	 * Player slot (0..8) that was tapped last on the main scene. The selection cards read it when
	 * a hax is picked, so it must be set before the subscene is shown.
	 */
	private int mClickedIndex;
	private int winner;
	
	private Font mFontCardNums;
	private Font mFontCardDescs;
	private Font mFontBig;
	
	//Sounds!
	private Sound mSoundSelectPosition;
	private Sound mSoundSelectPosition2;
	
	Sprite currentAttackerVisualization;
	Sprite currentDefenderVisualization;
	ArrayList<Sprite> AttackerSprites = new ArrayList<Sprite>();
	ArrayList<Sprite> DefenderSprites = new ArrayList<Sprite>();
	
	final int mCameraWidth = 500;
	final int mCameraHeight = 800;
	final int mCardSize=125;
	final int mBitmapSize=105;
	final int mPaddingSize=5;
	/**
	 * Side length of the grid in pixels: 3*125 + 4*5 = 395, which leaves padding before, between
	 * and after the three cards.
	 */
	final int GRIDSIZE=(3*mCardSize+mPaddingSize*4);
	
	final float mFontSizeNums=32;
	final float mFontSizeDescs=20;
	
	/**
	 * Centers of the nine slots, row by row from the top, with index = row*3 + column. The
	 * attacker, defender and selection grids all share this list, each placing it inside its own
	 * offset Entity.
	 */
	ArrayList<Vector2d> positions = new ArrayList<Vector2d>();
	
	//Grid offsets are edited manually!
	final int PADDINGNUMS=12;
	/**
	 * Horizontal offset of both grid entities. It is added again to absoluteposX so that value is
	 * in scene coordinates.
	 */
	final int PADDINGGRIDSX=30;
	
	//AI properties
	final int ANIMATIONSPEED=65;//In milliseconds
	final float WAITINGTIME=4f;
	final float PERIODVANISH=0.05f;
	final float PERIODINCREMENTAL=0.05f;
	final float TIMEFORTURN=0.1f;
	final float PERIODNOTICES=1.5f;
	/**
	 * Parent of the player's cards. It sits at (30, 0), so its nine slots fill the bottom half of
	 * the 800-pixel-high camera.
	 */
	private Entity generalgridattacker;
	/**
	 * Parent of the computer's cards. It sits at (30, 400), so its slots lie above the separation
	 * line.
	 */
	private Entity generalgriddefender;
	/**
	 * Per-hax textures indexed like the attacker grid's content, which is the player's hand order.
	 * Selection cards and placed player cards pick entries by selection index.
	 */
	ArrayList<TextureRegion> textureRegionsHaxsAttack = new ArrayList<TextureRegion>();
	/**
	 * Textures for the computer's haxs, indexed by deployment order (mDefenderIndex), not by grid
	 * slot.
	 */
	ArrayList<TextureRegion> textureRegionsHaxsDefend = new ArrayList<TextureRegion>();
	private TextureRegion level1_texture;
	private TextureRegion level2_texture;
	private TextureRegion level3_texture;
	private TextureRegion level4_texture;
	private TextureRegion level5_texture;
	private TextureRegion level6_texture;
	/**
	 * One GridSprites per slot (0..8) for each side. Entries are created in onCreateScene, and
	 * assignHaxToCard replaces their card and overlays when the slot is filled.
	 */
	ArrayList<GridSprites> mAttackersprites = new ArrayList<GridSprites>();
	ArrayList<GridSprites> mDefendersprites = new ArrayList<GridSprites>();
	/**
	 * The nine cards of the selection subscene, one per hax in the player's hand.
	 */
	ArrayList<GridSprites> mSelectionSprites = new ArrayList<GridSprites>();
	private TextureRegion card_texture;
	private TextureRegion card5_texture;
	/**
	 * Sixteen-frame highlight shown on empty player slots.
	 */
	private TiledTextureRegion mCurrentPositionTexture;
	/**
	 * Single-frame marker put on the computer's most recently placed card.
	 */
	private TiledTextureRegion mCurrentPositionTextureLast;
	private Grid mAttackerGrid=null;
	private Grid mDefenderGrid=null;
	/**
	 * Built from the same hax list as mAttackerGrid. createSubsceneLayout applies the level bonus
	 * to its entries, and every hax the player places is taken from here.
	 */
	private Grid mSelectionGrid=null;
	/**
	 * Each of these four lists gets nine entries in onCreateResources: ID_HAX_NONE and level 1.
	 * assignHaxToCard overwrites them slot by slot before they are written to the outgoing JSON.
	 */
	private ArrayList<Integer> mFinalAttackingGrid=new ArrayList<Integer>();
	private ArrayList<Integer> mFinalDefendingGrid=new ArrayList<Integer>();
	private ArrayList<Integer> mFinalAttackingGridLevel=new ArrayList<Integer>();
	private ArrayList<Integer> mFinalDefendingGridLevel=new ArrayList<Integer>();
	/**
	 * Count of player picks. Only calls with first == false increment it, and reaching 9 ends the
	 * phase.
	 */
	private int mFinalPositionsClicked=0;
	/**
	 * Slot order for the computer's placements, a shuffled 0..8 set in SinglePlayerLogic. Its k-th
	 * entry receives the computer's k-th hax.
	 */
	private ArrayList<Integer> mPositionsDefender=new ArrayList<Integer>();
	/**
	 * Touch areas of the original player slot sprites, stored by slot. This lets assignHaxToCard
	 * unregister the tapped sprite even after the GridSprites card field points at a replacement.
	 */
	private ArrayList<ITouchArea> mSceneTouchAreas=new ArrayList<ITouchArea>();
	/**
	 * Position in mPositionsDefender of the computer's next placement. It advances after each
	 * assignHaxToCard call and is capped at 8.
	 */
	private int mDefenderIndex=0;
	/**
	 * mScene holds both grids and mSubscene holds the hand to pick from. Scenes are switched with
	 * mEngine.setScene, and both are disposed once the ninth pick launches the combat screen.
	 */
	public Scene mSubscene;
	public Scene mScene;
	
	//Sound
	private Music mSoundtrack=null;

	// ===========================================================
	// Methods for/from SuperClass/Interfaces
	// ===========================================================
	@Override
	public EngineOptions onCreateEngineOptions() {
		// Fixed 500x800 portrait camera. RatioResolutionPolicy keeps that aspect ratio on any
		// screen.
		Camera mCamera=new Camera(0, 0, mCameraWidth, mCameraHeight);
		EngineOptions engineOptions=new EngineOptions(false, ScreenOrientation.PORTRAIT_FIXED, 
				new RatioResolutionPolicy(mCameraWidth, mCameraHeight), mCamera);
		
		//Sound, vibration
		sound_on=getSharedPreferences("sharedprefs", MODE_PRIVATE).getBoolean("musicon", true);
		// Audio is always enabled here. When the preference turns sound off, onCreateResources
		// mutes it through the master volumes instead.
		engineOptions.getAudioOptions().setNeedsSound(true);
		engineOptions.getAudioOptions().setNeedsMusic(true);
		
		return engineOptions;
	}
	@Override
	protected void onPause() {
		super.onPause();
		// The nested checks skip three cases: a null soundtrack before resources load, a
		// soundtrack already released when combat launched, and one that is not playing.
		if(mSoundtrack!=null)
			if(!mSoundtrack.isReleased())
				if(mSoundtrack.isPlaying())
					mSoundtrack.pause();
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Resumes only if the music exists and sound is on. onPopulateScene starts it the first
		// time.
		if(mSoundtrack!=null)
			if(sound_on)
				mSoundtrack.play();
	}
	//Back button is disabled on this screen
	@Override
	public void onBackPressed() { }
	/**
	 * Loads sounds, fonts, highlight sheets, per-hax textures, level icons and card faces, and
	 * builds the grids from the intent data. The callback at the end lets the engine move on to
	 * onCreateScene.
	 */
	@Override
	public void onCreateResources(IGameInterface.OnCreateResourcesCallback pOnCreateResourcesCallback) throws IOException {
		//Sound
		if(!sound_on){
			// With both master volumes at zero, the sounds and music still load and their play
			// calls run silently.
			getEngine().getSoundManager().setMasterVolume(0);
			getEngine().getMusicManager().setMasterVolume(0);
		}
		try{
		// An IOException skips the remaining loads in this block and only prints the stack trace.
		mSoundSelectPosition=SoundFactory.createSoundFromAsset(getEngine().getSoundManager(), this, "sounds/tap.ogg");
		mSoundSelectPosition2=SoundFactory.createSoundFromAsset(getEngine().getSoundManager(), this, "sounds/top.ogg");
		mSoundtrack=MusicFactory.createMusicFromAsset(getEngine().getMusicManager(), this, "sounds/singleplayermusic.ogg");
		// Looping keeps the track going for the whole placement phase, until assignHaxToCard stops
		// and releases it.
		mSoundtrack.setLooping(true);
		}catch(IOException e){
			e.printStackTrace();
		}
		
		//Generic card properties
		mFontCardNums=null;
		mFontCardDescs=null;
		mFontBig=null;
		textureRegionsHaxsAttack=new ArrayList<TextureRegion>();
		textureRegionsHaxsDefend=new ArrayList<TextureRegion>();
		
		mAttackersprites=new ArrayList<GridSprites>();
		mDefendersprites=new ArrayList<GridSprites>();
		
		level1_texture=null;
		level2_texture=null;
		level3_texture=null;
		level4_texture=null;
		level5_texture=null;
		level6_texture=null;
		card_texture=null;
		card5_texture=null;
		
		mCurrentPositionTexture=null;	
		mCurrentPositionTextureLast=null;
		
		mAttackerGrid=null;
		mDefenderGrid=null;
		mSelectionGrid=null;
		
		mFinalAttackingGrid=new ArrayList<Integer>();
		mFinalDefendingGrid=new ArrayList<Integer>();
		mFinalAttackingGridLevel=new ArrayList<Integer>();
		mFinalDefendingGridLevel=new ArrayList<Integer>();
		mDefenderIndex=0;
		// Nine slots per side, each holding no hax at level 1 until a card is placed there.
		for(int i=0; i<9; i++){
			mFinalAttackingGrid.add(HaxsManager.getInstance().ID_HAX_NONE);
			mFinalAttackingGridLevel.add(1);
			
			mFinalDefendingGrid.add(HaxsManager.getInstance().ID_HAX_NONE);
			mFinalDefendingGridLevel.add(1);
		}
		mFinalPositionsClicked=0;
		
		mPositionsDefender=new ArrayList<Integer>();
		// Identity order 0..8. SinglePlayerLogic replaces it with a shuffled list before any
		// placement.
		for(int i=0; i<9; i++)
			mPositionsDefender.add(i);
		
		//AI properties
		currentAttackerVisualization=null;
		currentDefenderVisualization=null;
		
		//create fonts BEBASNEUE / REQUIRED (generates atlas ad hoc)
		mFontBig=FontFactory.createFromAsset(getFontManager(), getTextureManager(), 256, 256, 
				TextureOptions.BILINEAR, getAssets(), "fonts/BebasNeueRegular.otf", 42, true, ContextCompat.getColor(this, R.color.light_grey));
		// Each font needs load() to upload its generated 256x256 glyph atlas before Text objects
		// can draw with it.
		mFontBig.load();
		
		//create fonts BEBASNEUE / REQUIRED (generates atlas ad hoc)
		mFontCardNums=FontFactory.createFromAsset(getFontManager(), getTextureManager(), 256, 256, 
				TextureOptions.BILINEAR, getAssets(), "fonts/BebasNeueBold.otf", mFontSizeNums, true, ContextCompat.getColor(this, R.color.light_grey));
		mFontCardNums.load();
		mFontCardDescs=FontFactory.createFromAsset(getFontManager(), getTextureManager(), 256, 256, 
				TextureOptions.BILINEAR, getAssets(), "fonts/BebasNeueBold.otf", mFontSizeDescs, true, ContextCompat.getColor(this, R.color.medium_grey));
		mFontCardDescs.load();
		
		// 656/4 = 164, so the 4x4 sheet yields sixteen 164x164 frames for the slot highlight. That
		// is the same size as the single-frame last-played atlas below.
		BitmapTextureAtlas selectatlas = new BitmapTextureAtlas(getTextureManager(), 656, 656, TextureOptions.BILINEAR);
		mCurrentPositionTexture = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(selectatlas, this, "gfx/singleplayerselect.png", 0, 0, 4, 4);
        getTextureManager().loadTexture(selectatlas);
        BitmapTextureAtlas lastplayedatlas = new BitmapTextureAtlas(getTextureManager(), 164, 164, TextureOptions.BILINEAR);
		mCurrentPositionTextureLast = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(lastplayedatlas, this, "gfx/lastplayed.png", 0, 0, 1, 1);
        getTextureManager().loadTexture(lastplayedatlas);

		
        /////////////////////////////////////////////////////////////
        //Get battledata from activity, note we are always attacking
        /////////////////////////////////////////////////////////////
        Intent intent=getIntent();
        Bundle extras=intent.getExtras();
		JSONObject attackerjsonobj=null;
		// Without extras, attackerjsonobj stays null when passed to the grid builder. The same
		// happens with an unparsable string, after the error is logged.
		if(extras!=null){
			// The battle type only decides which label goes over which grid in onCreateScene. The
			// outgoing data always uses BattleType.AI.
			mBattleType=(AttackActivity.BattleType) extras.getSerializable("battletype");
			mBattleData=extras.getString("Battledata");
			try {
				attackerjsonobj=new JSONObject(mBattleData);
			} catch (JSONException e) {
				e.printStackTrace();
				Log.e("JSONerror", "Error retrieving battledata from intent string to json.");
			}
		}
		else
			Log.e("Error", "Error retrieving battledata from intent! :/");
		///////////////////////
    	//Create grids quick
    	///////////////////////
		InitializeAttackerAndDefenderGrids(attackerjsonobj, SinglePlayerActivity.this);
		Bitmap bmp;
		BitmapTextureAtlasSource temptex;
		BitmapTextureAtlas bm;
		TextureRegion r;
		
		
		//Bitmaps for each hax, creation of texturesources
		for(int i=0; i<mAttackerGrid.content.size(); i++){
			//Attacker hax
			bmp=HaxsManager.getInstance().getHaxBitmap(mAttackerGrid.content.get(i).HaxID, SinglePlayerActivity.this);
			temptex=new BitmapTextureAtlasSource(bmp);
			bm=new BitmapTextureAtlas(getTextureManager(), bmp.getWidth(), bmp.getHeight());
			bm.addTextureAtlasSource(temptex, 0, 0);
			bm.load();
			// The atlas is exactly the bitmap's size, so the region taken from (0, 0) covers the
			// whole image.
			r=TextureRegionFactory.createFromSource(bm, temptex, 0, 0);
			textureRegionsHaxsAttack.add(r);
			
			//Defender hax
			bmp=HaxsManager.getInstance().getHaxBitmap(mDefenderGrid.content.get(i).HaxID, SinglePlayerActivity.this);
			temptex=new BitmapTextureAtlasSource(bmp);
			bm=new BitmapTextureAtlas(getTextureManager(), bmp.getWidth(), bmp.getHeight());
			bm.addTextureAtlasSource(temptex, 0, 0);
			bm.load();
			r=TextureRegionFactory.createFromSource(bm, temptex, 0, 0);
			textureRegionsHaxsDefend.add(r);
		}
		
		//Card backgrounds
		//Levels
		BitmapTextureAtlas levelstexnew = new BitmapTextureAtlas(this.getTextureManager(), 16, 16, TextureOptions.BILINEAR);
		level1_texture = BitmapTextureAtlasTextureRegionFactory.createFromAsset(levelstexnew, this, "gfx/level1_icon.png", 0, 0);
		levelstexnew.load();
		BitmapTextureAtlas levelstexnew2 = new BitmapTextureAtlas(this.getTextureManager(), 16, 16, TextureOptions.BILINEAR);
		level2_texture = BitmapTextureAtlasTextureRegionFactory.createFromAsset(levelstexnew2, this, "gfx/level2_icon.png", 0, 0);
		levelstexnew2.load();
		BitmapTextureAtlas levelstexnew3 = new BitmapTextureAtlas(this.getTextureManager(), 16, 16, TextureOptions.BILINEAR);
		level3_texture = BitmapTextureAtlasTextureRegionFactory.createFromAsset(levelstexnew3, this, "gfx/level3_icon.png", 0, 0);
		levelstexnew3.load();
		BitmapTextureAtlas levelstexnew4 = new BitmapTextureAtlas(this.getTextureManager(), 16, 16, TextureOptions.BILINEAR);
		level4_texture = BitmapTextureAtlasTextureRegionFactory.createFromAsset(levelstexnew4, this, "gfx/level4_icon.png", 0, 0);
		levelstexnew4.load();
		BitmapTextureAtlas levelstexnew5 = new BitmapTextureAtlas(this.getTextureManager(), 16, 16, TextureOptions.BILINEAR);
		level5_texture = BitmapTextureAtlasTextureRegionFactory.createFromAsset(levelstexnew5, this, "gfx/level5_icon.png", 0, 0);
		levelstexnew5.load();
		BitmapTextureAtlas levelstexnew6 = new BitmapTextureAtlas(this.getTextureManager(), 16, 16, TextureOptions.BILINEAR);
		level6_texture = BitmapTextureAtlasTextureRegionFactory.createFromAsset(levelstexnew6, this, "gfx/level6_icon.png", 0, 0);
		levelstexnew6.load();
		//Cost
		BitmapTextureAtlas cardbackgroundtexatlas = new BitmapTextureAtlas(this.getTextureManager(), (mCardSize+mPaddingSize), (mCardSize+mPaddingSize), TextureOptions.BILINEAR);
		card_texture=BitmapTextureAtlasTextureRegionFactory.createFromAsset(cardbackgroundtexatlas, this,"gfx/cost0.png", 0, 0);
		cardbackgroundtexatlas.load();
		BitmapTextureAtlas cardbackgroundtexatlas5 = new BitmapTextureAtlas(this.getTextureManager(), (mCardSize+mPaddingSize), (mCardSize+mPaddingSize), TextureOptions.BILINEAR);
		card5_texture=BitmapTextureAtlasTextureRegionFactory.createFromAsset(cardbackgroundtexatlas5, this,"gfx/cost5.png", 0, 0);
		cardbackgroundtexatlas5.load();
		
		// Every field that onCreateScene and createSubsceneLayout read is set by this point.
		pOnCreateResourcesCallback.onCreateResourcesFinished();
	}
	/**
	 * Reads nine attacker and nine defender haxs from keys a1..a9 with lvla1..lvla9 and d1..d9
	 * with lvld1..lvld9, so grid slot k comes from key number k+1. Only JSONException is caught: a
	 * missing key ends the loop, and the grids are built from the haxs read so far.
	 */
	public void InitializeAttackerAndDefenderGrids(JSONObject json, Context ctx){
		//Helpers for initializing first grid set
    	ArrayList<Hax> tmpattackerhaxs = new ArrayList<Hax>();
    	ArrayList<Hax> tmpdefenderhaxs = new ArrayList<Hax>();
    	Hax tmpattackerhax, tmpdefenderhax;
    	
    	//From json
		try{
	    	for(int i=0; i<9; i++){
	    		//Attacker
		    	tmpattackerhax=HaxsManager.getInstance().getHax(json.getInt("a".concat(Integer.toString(i+1))), SinglePlayerActivity.this);
		    	//Level assign
		    	tmpattackerhax.Level=json.getInt("lvla".concat(Integer.toString(i+1)));
		    	// A hax that is ID_HAX_NONE with no POW counts as an empty slot and starts dead
		    	// with zero damage. Any other hax keeps the state HaxsManager.getHax gave it.
		    	if(tmpattackerhax.POW<=0 && tmpattackerhax.HaxID==HaxsManager.getInstance().ID_HAX_NONE){
	    			tmpattackerhax.isDead=true;
	    			tmpattackerhax.damaged=0;
	    		}
		    	tmpattackerhaxs.add(tmpattackerhax);
	    		//Defender
		    	tmpdefenderhax=HaxsManager.getInstance().getHax(json.getInt("d".concat(Integer.toString(i+1))), SinglePlayerActivity.this);
		    	//Level assign
		    	tmpdefenderhax.Level=json.getInt("lvld".concat(Integer.toString(i+1)));
		    	if(tmpdefenderhax.POW<=0 && tmpdefenderhax.HaxID==HaxsManager.getInstance().ID_HAX_NONE){
	    			tmpdefenderhax.isDead=true;
	    			tmpdefenderhax.damaged=0;
	    		}
		    	tmpdefenderhaxs.add(tmpdefenderhax);
	    	}
		}
		catch(JSONException e){
			e.printStackTrace();
		}
        
    	mAttackerGrid=new Grid(ctx, tmpattackerhaxs);
    	mDefenderGrid=new Grid(ctx, tmpdefenderhaxs);
    	// Built from the same list as the attacker grid. createSubsceneLayout raises these
    	// entries' ATK and POW by level, and the player's picks are taken from here.
    	mSelectionGrid=new Grid(ctx, tmpattackerhaxs);
	}
	/**
	 * Builds the main scene: slot positions, the two grid entities, side labels, the separation
	 * line and a placeholder card per slot, plus the selection subscene. Only player slots are
	 * touchable.
	 */
	@Override
	public void onCreateScene(IGameInterface.OnCreateSceneCallback pOnCreateSceneCallback) throws IOException {
		// The main scene becomes current right away, and the callback at the end hands the same
		// scene to the engine.
		mScene=new Scene();
		mScene.setBackground(new Background(0.06f,0.06f,0.06f));
		mEngine.setScene(mScene);
		//Sub scene for selecting cards
		mSubscene=new Scene();
		mSubscene.setBackground(new Background(0.03f,0.03f,0.03f));
		
		positions=new ArrayList<Vector2d>();
		// Row i and column j give index i*3+j, with x = j*130 + 67 and y = 395 - (i*130 + 67); the
		// 67 is 125/2 = 62 in integer math plus the 5 padding. Index 0 lands at (67, 328) and
		// index 4 at (197, 198). Row 0 has the largest y, which draws at the top in AndEngine's
		// y-up coordinates.
		for(int i=0;i<3;i++){
			for(int j=0;j<3;j++){
				positions.add(new Vector2d((j*(mCardSize+mPaddingSize)+mCardSize/2+mPaddingSize), (GRIDSIZE-(i*(mCardSize+mPaddingSize)+mCardSize/2+mPaddingSize))));///Accounts for padding
			}
		}
		
		//Create scene, backgrounds, entities, grid, etc
		generalgridattacker=new Entity(PADDINGGRIDSX, 0);
		generalgriddefender=new Entity(PADDINGGRIDSX, 400);
		
		//Texts
		String enemystring=getString(R.string.combat_enemystring);
		String youstring=getString(R.string.combat_youstring);
		
		int enemytextoffset=35;
		int playertextoffset=45;
		
		// In a replay the two labels swap, and so do their offsets, so each offset stays with its
		// string.
		if(mBattleType==AttackActivity.BattleType.REPLAY){
			enemystring=getString(R.string.combat_youstring);
			youstring=getString(R.string.combat_enemystring);
			playertextoffset=35;
			enemytextoffset=45;
		}
		
		//Enemytext
		Text enemytext=new Text(GRIDSIZE+enemytextoffset, 775, mFontCardNums, enemystring,
				this.getVertexBufferObjectManager());
		// Text is positioned by its center. Moving it right by half its width makes 395 plus the
		// offset the label's left edge.
		enemytext.setPosition(enemytext.getX()+enemytext.getWidth()/2, enemytext.getY());
		
		//Playertext
		Text playertext=new Text(GRIDSIZE+playertextoffset, 375, mFontCardNums, youstring,
				this.getVertexBufferObjectManager());
		playertext.setPosition(playertext.getX()+playertext.getWidth()/2, playertext.getY());
		
		this.mScene.attachChild(enemytext);
		this.mScene.attachChild(playertext);
		
		//Separation line
		Text hline=new Text((mCameraWidth/2), 406, mFontCardNums, "_ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _",
				this.getVertexBufferObjectManager());
		hline.setColor(ContextCompat.getColor(this, R.color.dark_grey_old));
		// The dashed line at y 406 sits just above the player grid's top edge at 395 and marks the
		// boundary between the two halves.
		this.mScene.attachChild(hline);
		
		int cardbgcolor=ContextCompat.getColor(this, R.color.card_grey);
		
		//Selection menu in a subscene
		createSubsceneLayout();
		
		// createSubsceneLayout has already run, so the selection cards exist before any player
		// slot can be tapped. Each pass builds both sides' placeholder cards.
		for(int i=0; i<positions.size(); i++){
			mAttackersprites.add(new GridSprites());
			mDefendersprites.add(new GridSprites());
			// Captured per iteration so each slot's touch handler remembers its own index.
			final int indextouched=i;
			//Card
				///Attacker
				mAttackersprites.get(i).card=new Sprite(positions.get(i).x,
						positions.get(i).y,
						mCardSize,
						mCardSize,
						card_texture,
						this.getVertexBufferObjectManager()){
					@Override
					public boolean onAreaTouched(TouchEvent pTouchEvent, final float pX, final float pY) {
						//Scene change and mClickedIndex change
						if(pTouchEvent.isActionUp()){
							// The slot is recorded before the scene switch because the selection
							// cards read mClickedIndex when a hax is picked. Acting only on
							// action-up gives one switch per tap, and returning true consumes the
							// event.
							mClickedIndex=indextouched;
							mSoundSelectPosition.play();
							mEngine.setScene(mSubscene);
						}
						return true;
					}
				};
				// Stored at index i so assignHaxToCard can later unregister this exact sprite.
				mSceneTouchAreas.add(i, mAttackersprites.get(i).card);
				mScene.registerTouchArea(mSceneTouchAreas.get(i));
				
				///Defender
				mDefendersprites.get(i).card=new Sprite(positions.get(i).x,
						positions.get(i).y,
						mCardSize,
						mCardSize,
						card_texture,
						this.getVertexBufferObjectManager());
			//Card Resaltador
				mAttackersprites.get(i).ResaltaCard=new AnimatedSprite(mCardSize/2, mCardSize/2, mCurrentPositionTexture, this.getVertexBufferObjectManager());
				// The highlight is centered at (62, 62) in the card's local space and is disposed
				// when the slot is filled. Computer cards get no highlight here; assignHaxToCard
				// gives them a last-played marker instead.
				mAttackersprites.get(i).card.attachChild(mAttackersprites.get(i).ResaltaCard);
			//Add to screen
			generalgridattacker.attachChild(mAttackersprites.get(i).card);
			generalgriddefender.attachChild(mDefendersprites.get(i).card);
			//Animate card id resaltador
			mAttackersprites.get(i).ResaltaCard.animate(ANIMATIONSPEED, true);
		}
		this.mScene.attachChild(generalgridattacker);
		this.mScene.attachChild(generalgriddefender);
		
		pOnCreateSceneCallback.onCreateSceneFinished(this.mScene);
	}
	/**
	 * Builds the selection subscene: a header, a BACK button that returns without a pick, and one
	 * card per mSelectionGrid hax at the shared slot positions inside an entity at (52, 202). Each
	 * card shows the hax image, ATK and POW with the level bonus, one special effect and a level
	 * icon, plus a hidden grey-out overlay that appears once the hax is used.
	 */
	public void createSubsceneLayout(){
		float defwidth, defheight;
		
		//Grid for positions
		Entity gridselection=new Entity(52, 202);
		
		//Layout header
		Text textselect=new Text(25, 700, mFontBig, "SELECT A HAX FOR THIS POSITION SELECCIONA POSICION", this.getVertexBufferObjectManager());
		// The placeholder text from the constructor is replaced by the localized string. Width is
		// read after setText, so the shift uses the final text.
		textselect.setText(getString(R.string.selecthposition));
		textselect.setPosition(textselect.getX()+textselect.getWidth()/2, textselect.getY());
		
		//Back to scene
		final Rectangle rcg=new Rectangle(250f, 100, 200, 100, this.getVertexBufferObjectManager()){
			@Override
            public boolean onAreaTouched(TouchEvent pTouchEvent, final float pX, final float pY) {
				if(pTouchEvent.isActionUp())
					mEngine.setScene(mScene);
				return true;
			}
		};
		rcg.setColor(0.2f, 0.2f, 0.2f);
		final Text textback=new Text(0, 0, mFontBig, "BACK", this.getVertexBufferObjectManager());
		// Placed in the rectangle's local coordinates, since the text is attached to it as a
		// child.
		textback.setPosition(127-textback.getWidth()/2, 68-textback.getHeight()/2);
		rcg.attachChild(textback);
		
		//Add to layout
		mSubscene.attachChild(textselect);
		// Registering the touch area is what makes the rectangle respond; attaching it only draws
		// it.
		mSubscene.registerTouchArea(rcg);
		mSubscene.attachChild(rcg);
        
        for(int i=0; i<positions.size(); i++){
        	mSelectionSprites.add(new GridSprites());
        	// Selection card i shows entry i of mSelectionGrid, and its image is the
        	// textureRegionsHaxsAttack entry at the same index.
        	mSelectionSprites.get(i).hax=mSelectionGrid.content.get(i);
        	///Card
				ITextureRegion txregas;
				// A cost-5 hax gets the cost5 background unless it is ID_HAX_NONE.
				if(mSelectionSprites.get(i).hax.Cost==5 && mSelectionSprites.get(i).hax.HaxID!=HaxsManager.getInstance().ID_HAX_NONE)
					txregas=card5_texture;
				else
					txregas=card_texture;
				
				final int indexselctd=i;
				
				mSelectionSprites.get(i).card=new Sprite(positions.get(i).x,
						positions.get(i).y,
						mCardSize,
						mCardSize,
						txregas,
						this.getVertexBufferObjectManager()){
					@Override
					public boolean onAreaTouched(TouchEvent pTouchEvent, final float pX, final float pY) {
						//Scene change and mClickedIndex change
						if(pTouchEvent.isActionUp()){
							mSoundSelectPosition2.play();
							// Fills slot mClickedIndex with selection entry indexselctd and lets
							// the computer place its next card. On the ninth pick this same call
							// also disposes both scenes and starts the combat screen.
							assignHaxToCard(mClickedIndex, indexselctd, false);
							// Removes the highlight from the filled slot; the isDisposed check
							// skips a highlight that is already gone.
							if(!mAttackersprites.get(mClickedIndex).ResaltaCard.isDisposed()){
								mAttackersprites.get(mClickedIndex).ResaltaCard.stopAnimation();
								mAttackersprites.get(mClickedIndex).ResaltaCard.detachSelf();
								mAttackersprites.get(mClickedIndex).ResaltaCard.dispose();
							}
							//Set greyout visible
							mSelectionSprites.get(indexselctd).greyoutcard.setVisible(true);
							//Unregister card
							mSubscene.unregisterTouchArea(mSelectionSprites.get(indexselctd).card);
							mEngine.setScene(mScene);
						}
						return true;
					}
				};
				//Make card selectable
				mSubscene.registerTouchArea(mSelectionSprites.get(i).card);
			///Bitmap
				mSelectionSprites.get(i).bitmap=new Sprite((mCardSize/2),
						(mCardSize/2)-2,
						mBitmapSize,
						mBitmapSize,
						textureRegionsHaxsAttack.get(i),
						this.getVertexBufferObjectManager());
				mSelectionSprites.get(i).card.attachChild(mSelectionSprites.get(i).bitmap);
        	//Texts
				//ATK
					//Short hax.ATK
					mSelectionSprites.get(i).hax.ATK+=(mSelectionSprites.get(i).hax.Level-1);//Added with each level
					//Auxiliary text to locate numbers
					Text temptextsizer=null;
					// A two-digit sample measures the number box. ATK is centered in that box 2 px
					// in from the card's left edge, HP 2 px in from its right, with y = 125 - h/2
					// - 2 so the box ends 2 px below the top edge. Each label sits just inside its
					// number box.
					temptextsizer=new Text(0, 0, mFontCardNums, "88", this.getVertexBufferObjectManager());
					//Default height and width of a text
					defwidth=temptextsizer.getWidth();
					defheight=temptextsizer.getHeight();
					// Text capacity is three characters, enough for values up to 999.
					mSelectionSprites.get(i).ATKnum=new Text(2+defwidth*0.5f,  mCardSize-defheight*0.5f-2, mFontCardNums, 
							Integer.toString(mSelectionSprites.get(i).hax.ATK), "999".length(),
						new TextOptions(HorizontalAlign.LEFT), this.getVertexBufferObjectManager());
					mSelectionSprites.get(i).ATKdesc=new Text(0, 0, mFontCardDescs, getString(R.string.combat_atktext), new TextOptions(HorizontalAlign.LEFT), 
						this.getVertexBufferObjectManager());
					mSelectionSprites.get(i).ATKdesc.setPosition(2+defwidth+mSelectionSprites.get(i).ATKdesc.getWidth()*0.5f, mCardSize-mSelectionSprites.get(i).ATKdesc.getHeight()*0.5f-2);
				//HP
					//Short hax.HP
					if(mSelectionSprites.get(i).hax.POW>0)//Added with each level
						mSelectionSprites.get(i).hax.POW+=(mSelectionSprites.get(i).hax.Level-1);
					mSelectionSprites.get(i).HPnum=new Text(mCardSize-defwidth*0.5f-2, mCardSize-defheight*0.5f-2, mFontCardNums, 
							Integer.toString(mSelectionSprites.get(i).hax.POW), "999".length(),
						new TextOptions(HorizontalAlign.RIGHT), this.getVertexBufferObjectManager());
					mSelectionSprites.get(i).HPdesc=new Text(0, 0, mFontCardDescs, getString(R.string.combat_hptext), new TextOptions(HorizontalAlign.RIGHT),
							this.getVertexBufferObjectManager());
					mSelectionSprites.get(i).HPdesc.setPosition(mCardSize-2-defwidth-mSelectionSprites.get(i).HPdesc.getWidth()*0.5f, mCardSize-mSelectionSprites.get(i).HPdesc.getHeight()*0.5f-2);
				//hax.SPECIAL
					String tempnumberq="";
					String tempdescq="";
					//DIRECT
					if(mSelectionSprites.get(i).hax.DIRECTDMG>0){
						tempnumberq=Integer.toString(mSelectionSprites.get(i).hax.DIRECTDMG);
						tempdescq=getString(R.string.combat_directdamagetext);
					}
					//DOPEBOX
					else if(mSelectionSprites.get(i).hax.DOPEATK>0){
						tempnumberq="+".concat(Integer.toString(mSelectionSprites.get(i).hax.DOPEATK));
						tempdescq=getString(R.string.combat_atktext);
					}
					else if(mSelectionSprites.get(i).hax.DOPEDMG>0){
						tempnumberq="+".concat(Integer.toString(mSelectionSprites.get(i).hax.DOPEDMG));
						tempdescq=getString(R.string.combat_hptext);
					}
					//HEAL
					else if(mSelectionSprites.get(i).hax.HEAL>0){
						tempnumberq="+".concat(Integer.toString(mSelectionSprites.get(i).hax.HEAL));
						tempdescq=getString(R.string.combat_healtext);
					}
					//DISABLE
					else if(mSelectionSprites.get(i).hax.INHIBIT>0){
						tempnumberq="";
						tempdescq=getString(R.string.combat_disabletext);
					}
					//STUN
					else if(mSelectionSprites.get(i).hax.INVERSOR>0){
						tempnumberq=Integer.toString(mSelectionSprites.get(i).hax.INVERSOR);
						tempdescq=getString(R.string.combat_pcstuntext);
					}
					//RESET
					else if(mSelectionSprites.get(i).hax.RESET>0){
						tempnumberq="";
						tempdescq=getString(R.string.combat_resettext);
					}
					///Info
					mSelectionSprites.get(i).SpecialNum=new Text(PADDINGNUMS, 10, mFontCardNums, 
							tempnumberq, "+99".length(),
						new TextOptions(HorizontalAlign.LEFT), this.getVertexBufferObjectManager());
					// The label starts 1 px right of the number's right edge: it is created
					// centered at that point, then moved by half its width so the point becomes
					// its left edge. Capacity is ten characters.
					mSelectionSprites.get(i).Specialdesc=new Text(mSelectionSprites.get(i).SpecialNum.getX()+
							mSelectionSprites.get(i).SpecialNum.getWidth()/2+1, 10,
							mFontCardDescs, tempdescq, "DISABLEINV".length(), new TextOptions(HorizontalAlign.LEFT), this.getVertexBufferObjectManager());
					mSelectionSprites.get(i).Specialdesc.setPosition(mSelectionSprites.get(i).Specialdesc.getX()+mSelectionSprites.get(i).Specialdesc.getWidth()/2, mSelectionSprites.get(i).Specialdesc.getY());
					// Holds the same label text, built hidden at the same spot.
					mSelectionSprites.get(i).ResaltaSpecialdesc=new Text(mSelectionSprites.get(i).SpecialNum.getX()+
							mSelectionSprites.get(i).SpecialNum.getWidth()/2+1, 10,
							mFontCardDescs, tempdescq, "DISABLEINV".length(), new TextOptions(HorizontalAlign.LEFT), this.getVertexBufferObjectManager());
					mSelectionSprites.get(i).ResaltaSpecialdesc.setPosition(mSelectionSprites.get(i).ResaltaSpecialdesc.getX()+mSelectionSprites.get(i).ResaltaSpecialdesc.getWidth()/2, mSelectionSprites.get(i).ResaltaSpecialdesc.getY());
					mSelectionSprites.get(i).ResaltaSpecialdesc.setVisible(false);
					//Attach to card
					mSelectionSprites.get(i).card.attachChild(mSelectionSprites.get(i).ATKnum);
					mSelectionSprites.get(i).card.attachChild(mSelectionSprites.get(i).ATKdesc);
					mSelectionSprites.get(i).card.attachChild(mSelectionSprites.get(i).HPdesc);
					mSelectionSprites.get(i).card.attachChild(mSelectionSprites.get(i).HPnum);
					mSelectionSprites.get(i).card.attachChild(mSelectionSprites.get(i).SpecialNum);
					mSelectionSprites.get(i).card.attachChild(mSelectionSprites.get(i).Specialdesc);
					mSelectionSprites.get(i).card.attachChild(mSelectionSprites.get(i).ResaltaSpecialdesc);
				//LEVEL
				switch(mSelectionSprites.get(i).hax.Level){
					// Levels 1 to 5 each get their own icon at (115, 10), the card's top-right
					// corner. Any other value, including 0 or anything above 5, falls through to
					// the level-6 icon.
					case 1:
						mSelectionSprites.get(i).level=new Sprite(115, 10,
								level1_texture, this.getVertexBufferObjectManager());
						break;
					case 2:
						mSelectionSprites.get(i).level=new Sprite(115, 10,
								level2_texture,	this.getVertexBufferObjectManager());
						break;
					case 3:
						mSelectionSprites.get(i).level=new Sprite(115, 10,
								level3_texture,	this.getVertexBufferObjectManager());
						break;
					case 4:
						mSelectionSprites.get(i).level=new Sprite(115, 10,
								level4_texture,	this.getVertexBufferObjectManager());
						break;
					case 5:
						mSelectionSprites.get(i).level=new Sprite(115, 10,
								level5_texture,	this.getVertexBufferObjectManager());
						break;
					default:
						mSelectionSprites.get(i).level=new Sprite(115, 10,
								level6_texture,	this.getVertexBufferObjectManager());
						break;
				}
				mSelectionSprites.get(i).card.attachChild(mSelectionSprites.get(i).level);
				//Set color of card to greyout version
				mSelectionSprites.get(i).greyoutcard=new Rectangle(mCardSize/2, mCardSize/2, mCardSize, mCardSize, this.getVertexBufferObjectManager());
				mSelectionSprites.get(i).greyoutcard.setColor(0.0f, 0.0f, 0.0f);
				mSelectionSprites.get(i).greyoutcard.setAlpha(0.7f);
				mSelectionSprites.get(i).greyoutcard.setVisible(false);
				mSelectionSprites.get(i).card.attachChild(mSelectionSprites.get(i).greyoutcard);
				//Attach card
				gridselection.attachChild(mSelectionSprites.get(i).card);
        }
        //Attach to scene					
		mSubscene.attachChild(gridselection);
	}
	/**
	 * Places one computer card and, unless first is true, one player card, then records both in
	 * the final lists. The computer's next hax (mDefenderGrid entry mDefenderIndex) goes to slot
	 * mPositionsDefender[mDefenderIndex]. The player's hax is selection entry
	 * indexselectedattacker, placed at slot indexattacker. With first true the attacker arguments
	 * are ignored. After the ninth player pick it builds the outgoing battle JSON and starts the
	 * combat screen.
	 */
	public void assignHaxToCard(int indexattacker, int indexselectedattacker, boolean first){
		// Example: with a shuffle starting [4, 0, 7, ...] and mDefenderIndex 1, the computer's
		// second hax goes to slot 0.
		int indexdefender=mPositionsDefender.get(mDefenderIndex);
		int indexselecteddefender=mDefenderIndex;
		//Stop resaltaanimation
		if(mDefenderIndex>0){
			if(!mDefendersprites.get(mPositionsDefender.get(mDefenderIndex-1)).ResaltaCard.isDisposed()){
				mDefendersprites.get(mPositionsDefender.get(mDefenderIndex-1)).ResaltaCard.stopAnimation();
				mDefendersprites.get(mPositionsDefender.get(mDefenderIndex-1)).ResaltaCard.detachSelf();
				mDefendersprites.get(mPositionsDefender.get(mDefenderIndex-1)).ResaltaCard.dispose();
			}
		}
		// Capped at 8. The first call uses index 0 and each player pick uses the next one, so the
		// eighth and ninth picks both use index 8: the same slot and the same hax.
		if(mDefenderIndex<8){
			mDefenderIndex++;
		}
		
		// The player's hax is built with new Hax from the selection entry, which already carries
		// its level bonus.
		if(!first)
			mAttackersprites.get(indexattacker).hax=new Hax(mSelectionGrid.content.get(indexselectedattacker));
		mDefendersprites.get(indexdefender).hax=new Hax(mDefenderGrid.content.get(indexselecteddefender));
		
		if(!first){
			// The final lists are keyed by grid slot, not by pick order.
			mFinalAttackingGrid.set(indexattacker, mAttackersprites.get(indexattacker).hax.HaxID);
			mFinalAttackingGridLevel.set(indexattacker, mAttackersprites.get(indexattacker).hax.Level);
		}
		mFinalDefendingGrid.set(indexdefender, mDefendersprites.get(indexdefender).hax.HaxID);
		mFinalDefendingGridLevel.set(indexdefender, mDefendersprites.get(indexdefender).hax.Level);
		
		// Only player picks count toward the nine that end the phase.
		if(!first){
			//Increment selected positions
			mFinalPositionsClicked++;
			//Card
			if(mAttackersprites.get(indexattacker).hax.Cost==5 && mAttackersprites.get(indexattacker).hax.HaxID!=HaxsManager.getInstance().ID_HAX_NONE)
				mAttackersprites.get(indexattacker).card=new Sprite(positions.get(indexattacker).x,
						positions.get(indexattacker).y,
						mCardSize,
						mCardSize,
						card5_texture,
						this.getVertexBufferObjectManager());
			else
				mAttackersprites.get(indexattacker).card=new Sprite(positions.get(indexattacker).x,
						positions.get(indexattacker).y,
						mCardSize,
						mCardSize,
						card_texture,
						this.getVertexBufferObjectManager());
		}
		// Each placement creates a new card sprite. It is attached later over the placeholder card
		// built in onCreateScene, which stays underneath.
		if(mDefendersprites.get(indexdefender).hax.Cost==5 && mDefendersprites.get(indexdefender).hax.HaxID!=HaxsManager.getInstance().ID_HAX_NONE)
			mDefendersprites.get(indexdefender).card=new Sprite(positions.get(indexdefender).x,
					positions.get(indexdefender).y,
					mCardSize,
					mCardSize,
					card5_texture,
					this.getVertexBufferObjectManager());
		else
			mDefendersprites.get(indexdefender).card=new Sprite(positions.get(indexdefender).x,
					positions.get(indexdefender).y,
					mCardSize,
					mCardSize,
					card_texture,
					this.getVertexBufferObjectManager());
		//Bitmap
		if(!first){
		// The player's image is chosen by selection index because textureRegionsHaxsAttack follows
		// hand order.
		mAttackersprites.get(indexattacker).bitmap=new Sprite((mCardSize/2),
				(mCardSize/2)-2,
				mBitmapSize,
				mBitmapSize,
				textureRegionsHaxsAttack.get(indexselectedattacker),
				this.getVertexBufferObjectManager());
		mAttackersprites.get(indexattacker).card.attachChild(mAttackersprites.get(indexattacker).bitmap);
		}
		// The computer's image is chosen by deployment order, which is how
		// textureRegionsHaxsDefend was filled.
		mDefendersprites.get(indexdefender).bitmap=new Sprite((mCardSize/2),
				(mCardSize/2)-2,
				mBitmapSize,
				mBitmapSize,
				textureRegionsHaxsDefend.get(indexselecteddefender),
				this.getVertexBufferObjectManager());
		mDefendersprites.get(indexdefender).card.attachChild(mDefendersprites.get(indexdefender).bitmap);
		//Texts
		float defwidth, defheight;
		Text temptextsizer=null;
		// Uses the same two-digit sizing sample as the selection cards, so placed cards match
		// their layout.
		temptextsizer=new Text(0, 0, mFontCardNums, "88", this.getVertexBufferObjectManager());
		//Default height and width of a text
		defwidth=temptextsizer.getWidth();
		defheight=temptextsizer.getHeight();
		// Player card labels are built only on a player pick. They show ATK and POW as they are,
		// with no further level bonus.
		if(!first){
		//Short hax.ATK
		mAttackersprites.get(indexattacker).ATKnum=new Text(2+defwidth*0.5f,  mCardSize-defheight*0.5f-2, mFontCardNums, 
				Integer.toString(mAttackersprites.get(indexattacker).hax.ATK), "999".length(),
				new TextOptions(HorizontalAlign.LEFT), this.getVertexBufferObjectManager());
		mAttackersprites.get(indexattacker).ATKdesc=new Text(0, 0, mFontCardDescs, getString(R.string.combat_atktext), new TextOptions(HorizontalAlign.LEFT), 
				this.getVertexBufferObjectManager());
		mAttackersprites.get(indexattacker).ATKdesc.setPosition(2+defwidth+mAttackersprites.get(indexattacker).ATKdesc.getWidth()*0.5f, mCardSize-mAttackersprites.get(indexattacker).ATKdesc.getHeight()*0.5f-2);
		//Short hax.HP
		mAttackersprites.get(indexattacker).HPnum=new Text(mCardSize-defwidth*0.5f-2, mCardSize-defheight*0.5f-2, mFontCardNums, 
				Integer.toString(mAttackersprites.get(indexattacker).hax.POW), "999".length(),
				new TextOptions(HorizontalAlign.RIGHT), this.getVertexBufferObjectManager());
		mAttackersprites.get(indexattacker).HPdesc=new Text(0, 0, mFontCardDescs, getString(R.string.combat_hptext), new TextOptions(HorizontalAlign.RIGHT),
				this.getVertexBufferObjectManager());
		mAttackersprites.get(indexattacker).HPdesc.setPosition(mCardSize-2-defwidth-mAttackersprites.get(indexattacker).HPdesc.getWidth()*0.5f, mCardSize-mAttackersprites.get(indexattacker).HPdesc.getHeight()*0.5f-2);
		//hax.SPECIAL
		String tempnumberq="";
		String tempdescq="";
		//DIRECT
		if(mAttackersprites.get(indexattacker).hax.DIRECTDMG>0){
			tempnumberq=Integer.toString(mAttackersprites.get(indexattacker).hax.DIRECTDMG);
			tempdescq=getString(R.string.combat_directdamagetext);
		}
		//DOPEBOX
		else if(mAttackersprites.get(indexattacker).hax.DOPEATK>0){
			tempnumberq="+".concat(Integer.toString(mAttackersprites.get(indexattacker).hax.DOPEATK));
			tempdescq=getString(R.string.combat_atktext);
		}
		else if(mAttackersprites.get(indexattacker).hax.DOPEDMG>0){
			tempnumberq="+".concat(Integer.toString(mAttackersprites.get(indexattacker).hax.DOPEDMG));
			tempdescq=getString(R.string.combat_hptext);
		}
		//HEAL
		else if(mAttackersprites.get(indexattacker).hax.HEAL>0){
			tempnumberq="+".concat(Integer.toString(mAttackersprites.get(indexattacker).hax.HEAL));
			tempdescq=getString(R.string.combat_healtext);
		}
		//DISABLE
		else if(mAttackersprites.get(indexattacker).hax.INHIBIT>0){
			tempnumberq="";
			tempdescq=getString(R.string.combat_disabletext);
		}
		//STUN
		else if(mAttackersprites.get(indexattacker).hax.INVERSOR>0){
			tempnumberq=Integer.toString(mAttackersprites.get(indexattacker).hax.INVERSOR);
			tempdescq=getString(R.string.combat_pcstuntext);
		}
		//RESET
		else if(mAttackersprites.get(indexattacker).hax.RESET>0){
			tempnumberq="";
			tempdescq=getString(R.string.combat_resettext);
		}
		///Info
		mAttackersprites.get(indexattacker).SpecialNum=new Text(PADDINGNUMS, 10, mFontCardNums, 
				tempnumberq, "+99".length(),
				new TextOptions(HorizontalAlign.LEFT), this.getVertexBufferObjectManager());
		mAttackersprites.get(indexattacker).Specialdesc=new Text(mAttackersprites.get(indexattacker).SpecialNum.getX()+mAttackersprites.get(indexattacker).SpecialNum.getWidth()/2+1, 10,
				mFontCardDescs, tempdescq, "DISABLEINV".length(), new TextOptions(HorizontalAlign.LEFT), this.getVertexBufferObjectManager());
		mAttackersprites.get(indexattacker).Specialdesc.setPosition(mAttackersprites.get(indexattacker).Specialdesc.getX()+mAttackersprites.get(indexattacker).Specialdesc.getWidth()/2, mAttackersprites.get(indexattacker).Specialdesc.getY());
		//Resalta
		mAttackersprites.get(indexattacker).ResaltaSpecialdesc=new Text(mAttackersprites.get(indexattacker).SpecialNum.getX()+mAttackersprites.get(indexattacker).SpecialNum.getWidth()/2+1, 10,
				mFontCardDescs, tempdescq, "DISABLEINV".length(), new TextOptions(HorizontalAlign.LEFT), this.getVertexBufferObjectManager());
		mAttackersprites.get(indexattacker).ResaltaSpecialdesc.setPosition(mAttackersprites.get(indexattacker).ResaltaSpecialdesc.getX()+mAttackersprites.get(indexattacker).ResaltaSpecialdesc.getWidth()/2, mAttackersprites.get(indexattacker).ResaltaSpecialdesc.getY());
		mAttackersprites.get(indexattacker).ResaltaSpecialdesc.setVisible(false);
		//Attach to card
		mAttackersprites.get(indexattacker).card.attachChild(mAttackersprites.get(indexattacker).ATKnum);
		mAttackersprites.get(indexattacker).card.attachChild(mAttackersprites.get(indexattacker).ATKdesc);
		mAttackersprites.get(indexattacker).card.attachChild(mAttackersprites.get(indexattacker).HPdesc);
		mAttackersprites.get(indexattacker).card.attachChild(mAttackersprites.get(indexattacker).HPnum);
		mAttackersprites.get(indexattacker).card.attachChild(mAttackersprites.get(indexattacker).SpecialNum);
		mAttackersprites.get(indexattacker).card.attachChild(mAttackersprites.get(indexattacker).Specialdesc);
		mAttackersprites.get(indexattacker).card.attachChild(mAttackersprites.get(indexattacker).ResaltaSpecialdesc);
		//LEVEL
		switch(mAttackersprites.get(indexattacker).hax.Level){
			case 1:
				mAttackersprites.get(indexattacker).level=new Sprite(115, 10, level1_texture, this.getVertexBufferObjectManager());
				break;
			case 2:
				mAttackersprites.get(indexattacker).level=new Sprite(115, 10, level2_texture, this.getVertexBufferObjectManager());
				break;
			case 3:
				mAttackersprites.get(indexattacker).level=new Sprite(115, 10, level3_texture, this.getVertexBufferObjectManager());
				break;
			case 4:
				mAttackersprites.get(indexattacker).level=new Sprite(115, 10, level4_texture, this.getVertexBufferObjectManager());
				break;
			case 5:
				mAttackersprites.get(indexattacker).level=new Sprite(115, 10, level5_texture, this.getVertexBufferObjectManager());
				break;
			default:
				mAttackersprites.get(indexattacker).level=new Sprite(115, 10, level6_texture, this.getVertexBufferObjectManager());
				break;
		}
		mAttackersprites.get(indexattacker).card.attachChild(mAttackersprites.get(indexattacker).level);
		}
		//Defensor gets replaced with new hax from 0 to 8 when it's its turn to be deployed
		//Short hax.ATK
		mDefendersprites.get(indexdefender).hax.ATK+=(mDefendersprites.get(indexdefender).hax.Level-1);
		// The computer's haxs never pass through the selection subscene, so their level bonus is
		// applied here: ATK just above and POW here, each by Level - 1, POW only when positive. A
		// level-2 hax with ATK 3 and POW 4 shows 4 and 5.
		if(mDefendersprites.get(indexdefender).hax.POW>0)
			mDefendersprites.get(indexdefender).hax.POW+=(mDefendersprites.get(indexdefender).hax.Level-1);
		//Defensor
		mDefendersprites.get(indexdefender).ATKnum=new Text(2+defwidth*0.5f,  mCardSize-defheight*0.5f-2, mFontCardNums, 
				Integer.toString(mDefendersprites.get(indexdefender).hax.ATK), "999".length(),
				new TextOptions(HorizontalAlign.LEFT), this.getVertexBufferObjectManager());
		mDefendersprites.get(indexdefender).ATKdesc=new Text(0, 0, mFontCardDescs, getString(R.string.combat_atktext), new TextOptions(HorizontalAlign.LEFT),
				this.getVertexBufferObjectManager());
		mDefendersprites.get(indexdefender).ATKdesc.setPosition(2+defwidth+mDefendersprites.get(indexdefender).ATKdesc.getWidth()*0.5f, mCardSize-mDefendersprites.get(indexdefender).ATKdesc.getHeight()*0.5f-2);
		//Short hax.HP
		mDefendersprites.get(indexdefender).HPnum=new Text(mCardSize-defwidth*0.5f-2, mCardSize-defheight*0.5f-2, mFontCardNums, 
				Integer.toString(mDefendersprites.get(indexdefender).hax.POW), "999".length(),
				new TextOptions(HorizontalAlign.RIGHT),	this.getVertexBufferObjectManager());
		mDefendersprites.get(indexdefender).HPdesc=new Text(0, 0, mFontCardDescs, getString(R.string.combat_hptext), new TextOptions(HorizontalAlign.RIGHT),
				this.getVertexBufferObjectManager());
		mDefendersprites.get(indexdefender).HPdesc.setPosition(mCardSize-2-defwidth-mDefendersprites.get(indexdefender).HPdesc.getWidth()*0.5f, mCardSize-mDefendersprites.get(indexdefender).HPdesc.getHeight()*0.5f-2);
		//hax.SPECIAL
		String tempnumberq="";
		String tempdescq="";
		//DIRECT
		if(mDefendersprites.get(indexdefender).hax.DIRECTDMG>0){
			tempnumberq=Integer.toString(mDefendersprites.get(indexdefender).hax.DIRECTDMG);
			tempdescq=getString(R.string.combat_directdamagetext);
		}
		//DOPEBOX
		else if(mDefendersprites.get(indexdefender).hax.DOPEATK>0){
			tempnumberq="+".concat(Integer.toString(mDefendersprites.get(indexdefender).hax.DOPEATK));
			tempdescq=getString(R.string.combat_atktext);
		}
		else if(mDefendersprites.get(indexdefender).hax.DOPEDMG>0){
			tempnumberq="+".concat(Integer.toString(mDefendersprites.get(indexdefender).hax.DOPEDMG));
			tempdescq=getString(R.string.combat_hptext);
		}
		//HEAL
		else if(mDefendersprites.get(indexdefender).hax.HEAL>0){
			tempnumberq="+".concat(Integer.toString(mDefendersprites.get(indexdefender).hax.HEAL));
			tempdescq=getString(R.string.combat_healtext);
		}
		//DISABLE
		else if(mDefendersprites.get(indexdefender).hax.INHIBIT>0){
			tempnumberq="";
			tempdescq=getString(R.string.combat_disabletext);
		}
		//STUN
		else if(mDefendersprites.get(indexdefender).hax.INVERSOR>0){
			tempnumberq=Integer.toString(mDefendersprites.get(indexdefender).hax.INVERSOR);
			tempdescq=getString(R.string.combat_pcstuntext);
		}
		//RESET
		else if(mDefendersprites.get(indexdefender).hax.RESET>0){
			tempnumberq="";
			tempdescq=getString(R.string.combat_resettext);
		}
		///Info
		mDefendersprites.get(indexdefender).SpecialNum=new Text(PADDINGNUMS, 10, mFontCardNums, 
				tempnumberq, "+99".length(),
				new TextOptions(HorizontalAlign.LEFT), this.getVertexBufferObjectManager());
		mDefendersprites.get(indexdefender).Specialdesc=new Text(mDefendersprites.get(indexdefender).SpecialNum.getX()+mDefendersprites.get(indexdefender).SpecialNum.getWidth()/2+1, 10,
				mFontCardDescs, tempdescq, "DISABLEINV".length(), new TextOptions(HorizontalAlign.LEFT), this.getVertexBufferObjectManager());
		mDefendersprites.get(indexdefender).Specialdesc.setPosition(mDefendersprites.get(indexdefender).Specialdesc.getX()+mDefendersprites.get(indexdefender).Specialdesc.getWidth()/2, mDefendersprites.get(indexdefender).Specialdesc.getY());
		//Resalta
		mDefendersprites.get(indexdefender).ResaltaSpecialdesc=new Text(mDefendersprites.get(indexdefender).SpecialNum.getX()+mDefendersprites.get(indexdefender).SpecialNum.getWidth()/2+1, 10,
				mFontCardDescs, tempdescq, "DISABLEINV".length(), new TextOptions(HorizontalAlign.LEFT), this.getVertexBufferObjectManager());
		mDefendersprites.get(indexdefender).ResaltaSpecialdesc.setPosition(mDefendersprites.get(indexdefender).ResaltaSpecialdesc.getX()+mDefendersprites.get(indexdefender).ResaltaSpecialdesc.getWidth()/2, mDefendersprites.get(indexdefender).ResaltaSpecialdesc.getY());
		mDefendersprites.get(indexdefender).ResaltaSpecialdesc.setVisible(false);
		//Attach to card
		mDefendersprites.get(indexdefender).card.attachChild(mDefendersprites.get(indexdefender).ATKnum);
		mDefendersprites.get(indexdefender).card.attachChild(mDefendersprites.get(indexdefender).ATKdesc);
		mDefendersprites.get(indexdefender).card.attachChild(mDefendersprites.get(indexdefender).HPdesc);
		mDefendersprites.get(indexdefender).card.attachChild(mDefendersprites.get(indexdefender).HPnum);
		mDefendersprites.get(indexdefender).card.attachChild(mDefendersprites.get(indexdefender).SpecialNum);
		mDefendersprites.get(indexdefender).card.attachChild(mDefendersprites.get(indexdefender).Specialdesc);
		mDefendersprites.get(indexdefender).card.attachChild(mDefendersprites.get(indexdefender).ResaltaSpecialdesc);
		//LEVEL
		switch(mDefendersprites.get(indexdefender).hax.Level){
			case 1:
				mDefendersprites.get(indexdefender).level=new Sprite(115, 10, level1_texture,
						this.getVertexBufferObjectManager());
				break;
			case 2:
				mDefendersprites.get(indexdefender).level=new Sprite(115, 10, level2_texture,
						this.getVertexBufferObjectManager());
				break;
			case 3:
				mDefendersprites.get(indexdefender).level=new Sprite(115, 10, level3_texture,
						this.getVertexBufferObjectManager());
				break;
			case 4:
				mDefendersprites.get(indexdefender).level=new Sprite(115, 10, level4_texture,
						this.getVertexBufferObjectManager());
				break;
			case 5:
				mDefendersprites.get(indexdefender).level=new Sprite(115, 10, level5_texture,
						this.getVertexBufferObjectManager());
				break;
			default:
				mDefendersprites.get(indexdefender).level=new Sprite(115, 10, level6_texture,
						this.getVertexBufferObjectManager());
				break;
		}
		mDefendersprites.get(indexdefender).card.attachChild(mDefendersprites.get(indexdefender).level);
		//Update actual x y positions of the card (no matter the parent they're at)
		if(!first){
			mAttackersprites.get(indexattacker).absoluteposX=positions.get(indexattacker).x+PADDINGGRIDSX;
			mAttackersprites.get(indexattacker).absoluteposY=positions.get(indexattacker).y;
		}
		mDefendersprites.get(indexdefender).absoluteposX=positions.get(indexdefender).x+PADDINGGRIDSX;
		mDefendersprites.get(indexdefender).absoluteposY=positions.get(indexdefender).y+400;
		//Set color of card to greyout version
		if(!first){
			mAttackersprites.get(indexattacker).greyoutcard=new Rectangle(mCardSize/2, mCardSize/2, mCardSize, mCardSize, this.getVertexBufferObjectManager());
			mAttackersprites.get(indexattacker).greyoutcard.setColor(0.0f, 0.0f, 0.0f);
			mAttackersprites.get(indexattacker).greyoutcard.setAlpha(0.7f);
			mAttackersprites.get(indexattacker).greyoutcard.setVisible(false);
		}
		mDefendersprites.get(indexdefender).greyoutcard=new Rectangle(mCardSize/2, mCardSize/2, mCardSize, mCardSize, this.getVertexBufferObjectManager());
		mDefendersprites.get(indexdefender).greyoutcard.setColor(0.0f, 0.0f, 0.0f);
		mDefendersprites.get(indexdefender).greyoutcard.setAlpha(0.7f);
		mDefendersprites.get(indexdefender).greyoutcard.setVisible(false);
		//Attach greyout card
		if(!first)
			mAttackersprites.get(indexattacker).card.attachChild(mAttackersprites.get(indexattacker).greyoutcard);
		mDefendersprites.get(indexdefender).card.attachChild(mDefendersprites.get(indexdefender).greyoutcard);
		//Attach card
		if(!first)
			generalgridattacker.attachChild(mAttackersprites.get(indexattacker).card);
		// Attached after the placeholder, so the new card draws on top of it.
		generalgriddefender.attachChild(mDefendersprites.get(indexdefender).card);
		
		//Add resaltahovercard on last played
		mDefendersprites.get(indexdefender).ResaltaCard=new AnimatedSprite(mCardSize/2, mCardSize/2, mCurrentPositionTextureLast,
				this.getVertexBufferObjectManager());
		// The last-played marker is a single frame and is never animated. The next call to this
		// method removes it.
		mDefendersprites.get(indexdefender).card.attachChild(mDefendersprites.get(indexdefender).ResaltaCard);
		
		//Unattch touchface
		if(!first)
			mScene.unregisterTouchArea(mSceneTouchAreas.get(indexattacker));
		
		// Runs on the ninth player pick. It rebuilds the battle JSON from the incoming ids and
		// names plus the nine slots per side, disposes both scenes and their touch areas, stops
		// and releases the music, starts CombatVisualizationActivity and finishes. Any exception
		// in this block is only printed, and the activity stays on this screen.
		if(mFinalPositionsClicked>=9){
			//Build final battle data and launch the combat visualization
    		JSONObject bd=new JSONObject();
    		try {
    			// The incoming string is parsed again only for its four identity keys. All grid
    			// keys come from the final lists.
    			JSONObject prevbd=new JSONObject(mBattleData);
    			
    			bd.put("attackerid", prevbd.getString("attackerid"));
    			bd.put("attackername", prevbd.getString("attackername"));
    			bd.put("defenderid", prevbd.getString("defenderid"));
    			bd.put("defendername", prevbd.getString("defendername"));
    			// Keys number 1 to 9 for slots 0 to 8, matching the keys read in
    			// InitializeAttackerAndDefenderGrids.
    			for(int i=0; i<9; i++){
					bd.put("a".concat(Integer.toString(i+1)), mFinalAttackingGrid.get(i));
					bd.put("lvla".concat(Integer.toString(i+1)), mFinalAttackingGridLevel.get(i));
					bd.put("d".concat(Integer.toString(i+1)), mFinalDefendingGrid.get(i));
					bd.put("lvld".concat(Integer.toString(i+1)), mFinalDefendingGridLevel.get(i));
	    		}
    			
    			if(!mScene.isDisposed()){
    				mScene.clearTouchAreas();
    				mScene.dispose();
				}
    			if(!mSubscene.isDisposed()){
    				mSubscene.clearTouchAreas();
    				mSubscene.dispose();
				}
    	        
    	        Intent intent=new Intent(this, CombatVisualizationActivity.class);
				intent.putExtra("Battledata", bd.toString());
				// The combat screen always receives BattleType.AI, whatever type this screen was
				// given.
				intent.putExtra("battletype", AttackActivity.BattleType.AI);
				// After release, onPause finds the soundtrack released and skips it.
				mSoundtrack.stop();
				mSoundtrack.release();
				startActivity(intent);
				finish();
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
		}
	}
	@Override
	public void onPopulateScene(Scene pScene, IGameInterface.OnPopulateSceneCallback pOnPopulateSceneCallback) throws IOException {
		// First start of the music, once the engine has created the scene.
		if(mSoundtrack!=null)
			if(sound_on)
				mSoundtrack.play();
		// Must follow onCreateScene, because the computer's first placement attaches cards to the
		// grid entities built there.
		SinglePlayerLogic();
		pOnPopulateSceneCallback.onPopulateSceneFinished();
	}
	/**
	 * Resets the placement state, shuffles the computer's slot order and lets the computer place
	 * first, so the player always moves second.
	 */
	public void SinglePlayerLogic(){
		//Create random sequence of system and player
		mPositionsDefender=new ArrayList<Integer>();
		for(int i=0; i<9; i++)
			mPositionsDefender.add(i);
		mFinalPositionsClicked=0;
		mDefenderIndex=0;
		// Seeded from the current time, so each battle gets a different slot order for the same
		// data.
		Collections.shuffle(mPositionsDefender, new Random(System.currentTimeMillis()));
		// With first set to true, the attacker arguments 0, 0 are ignored and the move does not
		// count as a player pick.
		assignHaxToCard(0, 0, true);
	}
	/**
	 * Holds one slot's hax and the entities drawn for it; the same class is used for player,
	 * computer and selection cards. Fields stay null until onCreateScene, createSubsceneLayout or
	 * assignHaxToCard sets them.
	 */
	private class GridSprites{
		public Hax hax;
		public Sprite card;
		public Sprite level;
		public Sprite bitmap;
		public AnimatedSprite stunned;
		public AnimatedSprite ResaltaCard;
		public Text ATKnum, ATKdesc;
		public Text HPnum, HPdesc;
		public Text SpecialNum, Specialdesc;
		public Text ResaltaSpecialdesc;
		public Rectangle greyoutcard;
		public boolean isButton;
		public int buttonIndex;
		/**
		 * Card center in scene coordinates, set by assignHaxToCard for placed cards.
		 */
		public float absoluteposX, absoluteposY;
		public GridSprites(){ }
	}
}
