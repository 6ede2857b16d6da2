package eldaren.gr1d;

import android.support.v4.content.ContextCompat;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import eldaren.gr1d.managers.Hax;
import eldaren.gr1d.managers.HaxsManager;
import org.andengine.audio.sound.Sound;
import org.andengine.entity.primitive.Rectangle;
import org.andengine.entity.scene.Scene;
import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.entity.sprite.Sprite;
import org.andengine.entity.text.Text;
import org.andengine.opengl.font.Font;
import org.andengine.opengl.texture.region.TiledTextureRegion;
import org.andengine.ui.activity.AndBaseGameActivity;

/**
 * Plays the combat effects on the grid. Each side keeps one GridSprites per cell in
 * mAttackersprites and mDefendersprites, and the combat methods work on the pair at the current
 * index.
 */
public class CombatVisualizationActivity extends AndBaseGameActivity {
	// ===========================================================
	// Fields
	// ===========================================================
	int ANIMATIONSPEED;
	private int mSeed;
	private int index;
	private TiledTextureRegion disableTextureRegion;
	private TiledTextureRegion healTextureRegion;
	private TiledTextureRegion healedTextureRegion;
	private TiledTextureRegion attack1TextureRegion;
	private TiledTextureRegion doperTextureRegion;
	private TiledTextureRegion resetTextureRegion;
	private TiledTextureRegion directdamageTextureRegion;	
	private TiledTextureRegion flashTextureRegion;
	private Font mFontCardNums;
    private Sound mSoundDope;
    private Sound mSoundReset;
    private Sound mSoundDisable;
    private Sound mSoundHeal;
    private Sound mSoundHealed;
    private Sound mSoundDirectDamage;
    private ArrayList<Sound> mSoundsAtk;
    
	public Scene mScene;
	ArrayList<GridSprites> mAttackersprites;
	ArrayList<GridSprites> mDefendersprites;

	/**
	 * Holds the on-screen pieces of one grid cell together with its Hax. absoluteposX and
	 * absoluteposY are the scene coordinates used to place effect sprites over the cell.
	 */
	private class GridSprites{
		public Sprite bitmap;
		public Sprite card;
		public Rectangle greyoutcard;
		public Sprite level;
		public Text HPnum;
		public Text ATKnum;
		public Text HPdesc;
		public Text ATKdesc;
		public Text Specialdesc;
		public Text ResaltaSpecialdesc;
		public Text SpecialNum;
		public Hax hax;
		public float absoluteposX;
		public float absoluteposY;
		public AnimatedSprite stunned;
		
		public GridSprites(){
		}
	}
	
	
	/**
	 * With 1 the attacker's INVERSOR is tried against the defender; with 2 the defender's is tried
	 * against the attacker. Any other value does nothing.
	 */
	private void CombatInverseStun(int attacker1defender2) {
		Hax tmpatt= new Hax (mAttackersprites.get(index).hax);
		Hax tmpdef= new Hax (mDefendersprites.get(index).hax);
		switch (attacker1defender2){
		case 1: /* ATTACKER */
			// No roll is made on a target that is already inversed or dead.
			if (!tmpdef.active_effects.contains(Hax.effects.INVERSED) && !tmpdef.isDead){	//si encara no està Inversed i no és mort
				// A fresh Random seeded with mSeed makes each outcome repeatable from the seed.
				// mSeed only advances when a roll is made, so skipped targets leave the sequence
				// unchanged.
				int random = new Random(mSeed).nextInt(100);  //RNG INVERSION
				mSeed++;
				// nextInt(100) gives 0..99 and the test is inclusive, so an INVERSOR of 30
				// succeeds on 31 of the 100 possible rolls.
				if (random <= tmpatt.INVERSOR){
					//ACTIVAR INVERSOR
					tmpdef.active_effects.add(Hax.effects.INVERSED);
					// The changed Hax goes back into the grid slot only when the effect lands.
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
	 * Caps the target's ATK and POW at the base values HaxsManager returns for its HaxID. With 1
	 * the defender is the target, with 2 the attacker. A dead target is left alone.
	 */
	private void CombatReset(int attacker1defender2) {

		Hax tmpatt= new Hax (mAttackersprites.get(index).hax);
		Hax tmpdef= new Hax (mDefendersprites.get(index).hax);
		switch (attacker1defender2){
		case 1:
			if (!tmpdef.isDead){
				// Values are only ever lowered to the base, never raised. RESETTED is added at
				// most once, even when both ATK and POW drop.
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
				// The capped Hax must be stored before fxReset runs. fxReset reads the new ATK and
				// POW from this slot and the old ones from the displayed text.
				mDefendersprites.get(index).hax=tmpdef;
				// The effect plays whenever RESETTED is present. This includes a RESETTED set on
				// an earlier turn with nothing lowered this time.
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
	 * Highlights the doper's special text, plays the dope animation, and greys its special number
	 * and text back once the animation ends.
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
				 mScene.registerUpdateHandler(new VanishingResaltaText(dopersprite.Specialdesc,R.color.dopecolor));
			}
		});

	}
	
	/**
	 * Shared two-stage effect. A ray runs from attacker to defender, and once the ray passes
	 * frametohit the flash, texts and hit sprite start together.
	 */
	private void fxGenericThrowThenExplode(final GridSprites attackersprite, final GridSprites defendersprite, final boolean isflipped,TiledTextureRegion textureRegionRay,final TiledTextureRegion textureRegionHit,final int frametohit,final boolean withflash,final VanishingTextHandler textwhenhitting, final IncrementalText incrementaltext){
		// The ray is centred halfway between the two rows and given half their distance as height.
		// For attacker y 600 and defender y 200 this means y 400 and height 200.
		AnimatedSprite raysprite = new AnimatedSprite(attackersprite.absoluteposX, (defendersprite.absoluteposY+attackersprite.absoluteposY)/2, textureRegionRay, this.getVertexBufferObjectManager());
		raysprite.setFlippedVertical(isflipped);
		raysprite.setHeight((Math.abs(defendersprite.absoluteposY-attackersprite.absoluteposY))/2);
		raysprite.setScale(2.0f);
		mScene.attachChild(raysprite);
		
		Random rand = new Random();
		  // mSeed is not advanced here, so the same seed always picks the same attack sound.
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
					AnimatedSprite lightflash = new AnimatedSprite(250, 400, 500, 800, flashTextureRegion, getVertexBufferObjectManager());
					lightflash.setAlpha(0.1f);
					mScene.attachChild(lightflash);
					lightflash.animate(ANIMATIONSPEED,false,new DefaultAnimation(null,null));
				}					
				// The texts are optional. A null handler is simply not registered.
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
	 * Three stages: the ray, then the disable sprite and text on the defender after ray frame 5,
	 * then a strike-through over its special text after frame 9.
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
						// The strike-through is attached to the scene, so the position of
						// Specialdesc is converted from its parent's coordinates. Specialdesc must
						// have a parent.
						float[] coords = defendersprite.Specialdesc.getParent().convertLocalCoordinatesToSceneCoordinates(defendersprite.Specialdesc.getX(), defendersprite.Specialdesc.getY());

						// The width covers description plus number, with 10 extra for 5 on each
						// side. The bar is 3 high.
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
	 * Heals the cells in cellstoheal on the healer's own side. With 1 the healer is an attacker,
	 * with 2 a defender.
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
		// Any other value falls back to the attacker side.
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
					 // Each entry of cellstoheal is a position in list and must be a valid index.
					 GridSprites cur =list.get(cellstoheal.get(i));
					 Text txtheal = new Text (cur.absoluteposX,cur.absoluteposY,mFontCardNums,"+"+Integer.toString(healer.hax.HEAL)+getString(R.string.combat_healtext), getVertexBufferObjectManager());
					 txtheal.setColor(ContextCompat.getColor(CombatVisualizationActivity.this, R.color.healcolor));
					 mScene.registerUpdateHandler(new VanishingTextHandler(txtheal));

					 // Counts up from the shown HP to cur.hax.POW, so POW must already hold the
					 // healed value. The shown HP text must parse as an int.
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
	 * The HP loss is shown only after the direct-damage animation finishes.
	 */
	private void fxDirectDamage(final GridSprites attacker, final int attacker1defender2) {
		mScene.registerUpdateHandler(new VanishingResaltaText(attacker.ResaltaSpecialdesc,R.color.directdmgcolor));

		AnimatedSprite directdmganim = new AnimatedSprite(attacker.absoluteposX,attacker.absoluteposY,directdamageTextureRegion, this.getVertexBufferObjectManager());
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
	 * Animates the defender's ATK and HP counting from the displayed values to the ones now in
	 * defender.hax.
	 */
	private void fxReset(final GridSprites attacker, final GridSprites defender, final boolean flipvertical) {
		int resetColor = ContextCompat.getColor(CombatVisualizationActivity.this, R.color.resetcolor);
		mScene.registerUpdateHandler(new VanishingResaltaText(attacker.ResaltaSpecialdesc,R.color.resetcolor));
		Text textindicator = new Text (defender.absoluteposX, defender.absoluteposY,mFontCardNums,getString(R.string.combat_resettext), getVertexBufferObjectManager());
		textindicator.setColor(ContextCompat.getColor(CombatVisualizationActivity.this, R.color.yellowcondition));
		// The handlers are built now but registered only at the hit frame, so the numbers change
		// only when the ray arrives.
		final VanishingTextHandler resetIndicator = new VanishingTextHandler(textindicator);
		int newvalueatk = defender.hax.ATK;
		// The old values come from the displayed text, which must parse as an int.
		int oldvalueatk = Integer.parseInt(defender.ATKnum.getText().toString());
		int newvaluehp = defender.hax.POW;
		int oldvaluehp = Integer.parseInt(defender.HPnum.getText().toString());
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
}
