package eldaren.gr1d;
import android.support.v4.content.ContextCompat;
import java.util.ArrayList;
import java.util.List;
import eldaren.gr1d.managers.Hax;
import org.andengine.engine.handler.IUpdateHandler;
import org.andengine.entity.primitive.Rectangle;
import org.andengine.entity.scene.Scene;
import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.entity.sprite.Sprite;
import org.andengine.entity.text.Text;
import org.andengine.opengl.font.Font;
import org.andengine.opengl.texture.region.TiledTextureRegion;
import org.andengine.ui.activity.AndBaseGameActivity;

public class CombatVisualizationActivity extends AndBaseGameActivity
{

	private TiledTextureRegion dopedTextureRegion;
	private Font  mFontCardNums;
	public Scene mScene;
	/**
	 * Used as a counter of running animations: each start adds one entry and each end removes the
	 * last one, so an empty list means nothing is animating. Removals check the size first, so an
	 * extra end never throws.
	 */
	ArrayList<Boolean> mAnimationsInProcess = new ArrayList<Boolean>();
	int ANIMATIONSPEED;
	float PERIODINCREMENTAL;
	ArrayList<GridSprites> mAttackersprites;
	ArrayList<GridSprites> mDefendersprites;
	//Animations listeners

	private class DopeAreaAnimation implements AnimatedSprite.IAnimationListener
	{

		 boolean AnimationFinished = false;
		 public ArrayList<GridSprites> grid_sprites = new ArrayList<GridSprites>();
		 public List<Integer> cellstodope;
		 int dopeatkvalue;
		 int dopehpvalue;
		 int frametoanimate;

		 /**
		  * attackerdefender 1 picks the attacker grid and 2 the defender grid; any other value
		  * falls back to the attackers. cellstodope holds indexes into that grid.
		  */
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
			 mAnimationsInProcess.add(true);
		 }

		 @Override
		 public void onAnimationFrameChanged(AnimatedSprite pAnimatedSprite, int pOldFrameIndex, int pNewFrameIndex) {
			 // Fires the follow-up effect once the old frame index reaches frametoanimate. The
			 // flag makes it run only once per listener, even though later frames also pass the
			 // test.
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
			 detachSafely(pAnimatedSprite);
			 if (mAnimationsInProcess.size() > 0) mAnimationsInProcess.remove(mAnimationsInProcess.size()-1);
			 // Runs the follow-up effect if the sprite ended before frametoanimate was reached.
			 if (!AnimationFinished)
			 {
				 this.SecondAnimation();
			 }
		 }

		public void SecondAnimation() {
			// Set first so that frame-change and finish callbacks arriving later do not start the
			// effect a second time.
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
				 // The bonus is the gap between the stat in hax and the number now on screen. For
				 // example, ATK 12 with "9" shown gives "+3". The shown text must parse as an
				 // integer.
				 dopeatk = grid_sprites.get(cellstodope.get(i)).hax.ATK - Integer.parseInt(grid_sprites.get(cellstodope.get(i)).ATKnum.getText().toString());
				 dopehp = grid_sprites.get(cellstodope.get(i)).hax.POW - Integer.parseInt(grid_sprites.get(cellstodope.get(i)).HPnum.getText().toString());
				 if (dopeatkvalue > 0)
				 {
					 // The last size argument reserves room for seven characters, the length of
					 // "+100ATK".
					 textsdopes.add(new Text(grid_sprites.get(cellstodope.get(i)).absoluteposX, 
							 grid_sprites.get(cellstodope.get(i)).absoluteposY, 
						mFontCardNums, "+"+dopeatk+getString(R.string.combat_atktext), ("+100ATK").length()
						, getVertexBufferObjectManager()));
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
				 // Plays once without looping. DefaultAnimation counts it as running and detaches
				 // the sprite when it ends.
				 animations.get(i).animate(ANIMATIONSPEED, false, new DefaultAnimation(null,null));
				 textsdopes.get(i).setScale(2f);
				 textsdopes.get(i).setColor(ContextCompat.getColor(CombatVisualizationActivity.this, R.color.dopedgreen));
				 mScene.registerUpdateHandler(new VanishingTextHandler(textsdopes.get(i)));
			 }
		}
	}

	/**
	 * Counts a Text from oldvalue to newvalue, one step every PERIODINCREMENTAL seconds. It counts
	 * as a running animation from construction until it unregisters itself.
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
			decrementing = oldvalue > newvalue;
		}

		@Override
		public void onUpdate(float pSecondsElapsed) {
			timer += pSecondsElapsed;
			if (timer >= PERIODINCREMENTAL)
			{
				// The value is shown before it is stepped, so the last value displayed is exactly
				// newvalue. For example, 5 to 8 shows 5, 6, 7, 8, then stops at 9.
				textsprite.setText(Integer.toString(currentvalue));
				
				if (decrementing)
					currentvalue--;
				else
					currentvalue++;
				timer = 0f;
			}

			// The stop test runs every frame and only succeeds after the target value has been
			// shown.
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
	 * Same count as IncrementalText, but it moves one step on every frame update regardless of
	 * elapsed time.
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


	private class HPBar
	{
		public int TotalHP;
		public int currentHP;
		public Rectangle backbar;
		public Rectangle frontbar;

		public HPBar(int totalhp, int currenthp, Rectangle backbar, Rectangle frontbar)
		{
			this.TotalHP = totalhp;
			this.currentHP = currenthp;
			this.backbar = backbar;
			this.frontbar = frontbar;
			// The front bar becomes a child of the back bar, so its size and position are relative
			// to the back bar.
			this.backbar.attachChild(this.frontbar);
		}

		public void RefreshHPBar(int currenthp)
		{
			this.currentHP = currenthp;
			// The height is scaled to the HP fraction. For example, 5 of 20 HP on a back bar 100
			// high gives 25. TotalHP must not be zero.
			frontbar.setHeight(currenthp*backbar.getHeight()/TotalHP);
			// Position is given as the bar's centre, so half the width and half the height keep it
			// anchored at the back bar's lower-left corner.
			frontbar.setPosition(frontbar.getWidth()/2,frontbar.getHeight()/2);
		}
	}

	private class GridSprites
	{
		public Sprite bitmap;
		public Sprite card;
		public Sprite level;
		public Rectangle greyoutcard;
		public AnimatedSprite stunned;
		public Text HPnum;
		public Text ATKnum;
		public Text Specialdesc;
		public Text ResaltaSpecialdesc;
		public Text ATKdesc;
		public Text HPdesc;
		public Text SpecialNum;
		public float absoluteposX;
		public float absoluteposY;
		public Hax hax;
		public GridSprites()
		{}
	}

	public enum SubSubState
	{
		SPECIAL,
		NORMALATTACK,
		CHECKSPECIALNORMAL

	}

	public enum SubState
	{
	    ATTACKERTURN,
	    DEFENDERTURN,
	    NEXTPOSITION,
		CHECKKILLS
	}

	public enum CombatState
	{
	    LEVELMOD,
	    DISABLEMOD,
	    DOPERSMOD,
	    DUELING,
	    ENDING,
		SHOWINITIALDIALOG,
		SHOWDISABLERSDIALOG,
		SHOWDOPERSDIALOG,
		SHOWDUELINGDIALOG,
		OPENNEWACTIVITY,
		SHOWRESETSDIALOG,
		RESETS,
		DONE
	}





}
