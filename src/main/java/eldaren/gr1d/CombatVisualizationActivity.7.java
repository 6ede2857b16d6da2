package eldaren.gr1d;
import android.support.v4.content.ContextCompat;
import java.util.ArrayList;
import eldaren.gr1d.managers.Hax;
import org.andengine.audio.sound.Sound;
import org.andengine.engine.handler.IUpdateHandler;
import org.andengine.entity.Entity;
import org.andengine.entity.primitive.Rectangle;
import org.andengine.entity.scene.Scene;
import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.entity.sprite.Sprite;
import org.andengine.entity.text.Text;
import org.andengine.entity.text.TextOptions;
import org.andengine.opengl.font.Font;
import org.andengine.opengl.texture.region.TiledTextureRegion;
import org.andengine.ui.activity.AndBaseGameActivity;
import org.andengine.util.adt.align.HorizontalAlign;

public class CombatVisualizationActivity extends AndBaseGameActivity {

    /////////////////////////////////////////////////////////////
    ////    PROPERTIES
    /////////////////////////////////////////////////////////////

    public Scene mScene;
    private Font mFontBig;
    private Font mFontCardNums;
    private Text mTextHPAttacker;
    private Text mTextHPDefender;
    private int mAttackerHP;
    private int mDefenderHP;
    private HPBar mHPBarAttacker;
    private HPBar mHPBarDefender;
    private Sound mSoundStun;
    private Sound mSoundHaxDead;
    private Sound mSoundPlayerhit;
    private Sound mSoundStunned;
    private Sound mSoundStunremoved;
    private Sound mSoundDisabled;


    /////    ANIMATION VARIABLES
    ArrayList<GridSprites> mAttackersprites;
    ArrayList<GridSprites> mDefendersprites;
    ArrayList<Boolean> mAnimationsInProcess=new ArrayList<Boolean>();
    int ANIMATIONSPEED;
    float PERIODVANISH;
    float PERIODNOTICES;

    /////    TEXTURE REGIONS FOR ANIMATED SPRITES
    private TiledTextureRegion playerattackTextureRegion;
    private TiledTextureRegion normalAttackTextureRegion;
    private TiledTextureRegion normalAttackHitTextureRegion;
    private TiledTextureRegion stunThrowTextureRegion;
    private TiledTextureRegion explodeTextureRegion;
    private TiledTextureRegion stunnedTextureRegion;
    private TiledTextureRegion disabledTextureRegion;
    private TiledTextureRegion inverseTextureRegion;

    /////    SUBSTATE MACHINE / PROCESSING POSITION LISTENER
        private SubState substate; private int index; //Target index
        //Current targeting sprites
        Sprite currentAttackerVisualization;
        Sprite currentDefenderVisualization;

    /**
     * The sub-steps for resolving one grid position: attacker turn, defender turn, moving on,
     * checking kills.
     */
    public enum SubState
    {
        ATTACKERTURN,
        DEFENDERTURN,
        NEXTPOSITION,
        CHECKKILLS
    }

        /////////////////////////////////////////////////////////////
    ////    ANIMATION COMPLEX OBJECTS
    /////////////////////////////////////////////////////////////

    private class GridSprites
    {
        public Sprite card;
        public Text HPdesc;
        public Text HPnum;
        public Text ATKdesc;
        public Text ATKnum;
        public Text Specialdesc;
        public Text SpecialNum;
        public Text ResaltaSpecialdesc;
        public Sprite level;
        public Sprite bitmap;
        public Hax hax;
        public AnimatedSprite stunned;
        public Rectangle greyoutcard;
        public float absoluteposX;
        public float absoluteposY;

        public GridSprites()
        {
        }
    }

    private class HPBar
    {
        public int TotalHP;
        public int currentHP;
        public Rectangle backbar;
        public Rectangle frontbar;

        public HPBar(int totalhp, int currenthp, Rectangle bbackbar,Rectangle bfrontbar)
        {
            TotalHP=totalhp;
            currentHP=currenthp;
            backbar=bbackbar;
            frontbar=bfrontbar;

            // Only the front bar is attached here. The back bar must be attached to the scene by
            // the caller.
            backbar.attachChild(frontbar);
        }

        public void RefreshHPBar(int currenthp)
        {
            currentHP=currenthp;
            // The ratio is worked out in floats, so the front bar shrinks smoothly. For example,
            // TotalHP 20, currenthp 15 and a 200-high back bar give a height of 150.
            frontbar.setHeight(currentHP*backbar.getHeight()/TotalHP);
            // Re-centre the bar at half its own size so it stays anchored to the same corner of
            // the back bar as its height changes.
            frontbar.setPosition(frontbar.getWidth()/2,frontbar.getHeight()/2 );
        }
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
        // Always null here, so SecondAnimation never registers a number update for this effect.
        final IncrementalText incrementaltext=null;

        //Draw the ray throws
        final VanishingTextHandler textwhenhitting=indicatortext;
        final TiledTextureRegion textureRegionHit=texhit;
        TiledTextureRegion textureRegionRay=stunThrowTextureRegion;
        GridSprites attackersprite=attacker;
        GridSprites defendersprite=defender;
        // The ray is centred halfway between the two cards, and its height is half the distance
        // between them. Doubling the scale makes it span the whole gap. For example, with y values
        // 100 and 500, it is centred at 300 with height 200, drawn as 400.
        raysprite = new AnimatedSprite(attackersprite.absoluteposX,(defendersprite.absoluteposY+attackersprite.absoluteposY)/2,textureRegionRay,getVertexBufferObjectManager());
        raysprite.setFlippedVertical(flipvertical);
        raysprite.setHeight(Math.abs(defendersprite.absoluteposY-attackersprite.absoluteposY)/2);
        raysprite.setScale(2f);
        mScene.attachChild(raysprite);
        mSoundStun.play();

        // Each ray frame lasts 25 ms longer than the other animations.
        raysprite.animate(ANIMATIONSPEED+25, false, new DefaultAnimation(attackersprite, defendersprite)
        {
            @Override
            public void onAnimationFrameChanged(final AnimatedSprite pAnimatedSprite, final int pOldFrameIndex, final int pNewFrameIndex)
            {
                // The hit effects start when the ray passes frame 6. AnimationFinished makes sure
                // they run only once, even though later frames also satisfy the test.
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
                // On a miss, texhit is null, so only the miss text appears and no stunned sprite
                // is created.
                if (textureRegionHit != null)
                {
                    //Put Stunned asset
                    this.defender.stunned = new AnimatedSprite(this.defender.absoluteposX,this.defender.absoluteposY,stunnedTextureRegion,getVertexBufferObjectManager());
                    this.defender.stunned.setScale(2f);
                    mScene.attachChild(this.defender.stunned);

                    mSoundStunned.play();
                    // The stunned sprite loops until fxIsInversed or fxExplosionDie detaches it.
                    this.defender.stunned.animate(ANIMATIONSPEED,true);
                }
            }
        });
    }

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

    private void fxIsInversed(GridSprites target)
    {
        //Put Stun removed sprite
        Text stunremovedtext=new Text(target.absoluteposX,target.absoluteposY, mFontCardNums,
                getString(R.string.combat_stunremoved),getVertexBufferObjectManager());
        mScene.registerUpdateHandler(new VanishingTextHandler(stunremovedtext));
        mSoundStunremoved.play();

        // A card that was never stunned has no sprite to remove, but the text and sound still
        // play.
        if(target.stunned!=null)
        {
            detachSafely(target.stunned);
            target.stunned=null;
        }
    }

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
        // No sprites are handed to this animation, so the explosion has no follow-up effect on a
        // card.
        explosiondie.animate(ANIMATIONSPEED,false, new DefaultAnimation(null, null));
    }

    private void fxReducePlayerHP(int attacker1defender2)
    {
        int targethp;
        HPBar target;
        Text texthp;
        switch (attacker1defender2)
        {
            case 1:
                // Negative HP is clamped to 0 so the bar and the number stop at an empty bar
                // instead of drawing below it.
                targethp= mAttackerHP <0?0: mAttackerHP;
                target= mHPBarAttacker;
                texthp= mTextHPAttacker;
                break;
            case 2:
                targethp= mDefenderHP <0?0: mDefenderHP;
                target= mHPBarDefender;
                texthp=mTextHPDefender;
                break;
            // Any value other than 1 or 2 falls back to damaging the attacker's bar.
            default:
                //ERROR. This is never supposed to happen. Damage player 1.
                targethp= mAttackerHP <0?0: mAttackerHP;
                target= mHPBarAttacker;
                texthp= mTextHPAttacker;
        }
        // This entry keeps the combat halted while the bar drains, because the number handler
        // registered next adds no entry of its own. The entry is removed when the bar reaches
        // stopHP.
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
                // The bar drops one HP per frame, so the drain takes as many frames as the HP
                // lost. For example, going from 30 to 22 takes 8 frames.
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
            // true shows the grey overlay, false hides it. Every entry must already have
            // greyoutcard set.
            spritestogreyout.get(i).greyoutcard.setVisible(greytrue_ungreyfalse);
        }
    }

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
                // On the defender's turn the roles swap, so the full-alpha marker sits on the
                // defender's card and the faint one on the attacker's.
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

        // Changes to the scene graph are deferred to the update thread, so the entity stays on
        // screen until the next update even though its field is cleared at once.
        runOnUpdateThread(new Runnable() {
            @Override
            public void run() {
                // The disposed check makes a second call for the same entity do nothing.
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

        /**
         * Construction alone counts as a running animation and puts the text on screen at full
         * alpha. Fading starts only once the handler is registered, as in fxInverse, where the
         * text shows before the hit frame.
         */
        public VanishingTextHandler(Text text)
        {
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
            // steps. With PERIODVANISH 0.05, that is about half a second.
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
                // mAnimationsInProcess works as a counter. Every handler adds one entry when
                // created and removes one when done, and an empty list means no animation is still
                // running.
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

    private class VanishingResaltaText implements IUpdateHandler
    {
        private Text mtext;
        private float malpha;
        private float timeelapsed;

        /**
         * The highlight text belongs to the card, so it is hidden at the end rather than detached
         * and disposed. This lets it be shown again on the next special.
         */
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

    private class VanishingStateNoticeHandler implements IUpdateHandler
    {
        private Text mtext;
        private Rectangle mrectangle;
        private float malpha;
        private float totaltime;

        /**
         * The notice stays fully opaque and is removed all at once after PERIODNOTICES seconds.
         */
        public VanishingStateNoticeHandler(String message)
        {
            mAnimationsInProcess.add(Boolean.valueOf(true));
            // The text is a child of the rectangle, so (250,100) is measured within the 500x250
            // box and not within the scene.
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
}
