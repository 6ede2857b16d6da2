package eldaren.gr1d;
import java.util.ArrayList;

import eldaren.gr1d.managers.CombatManager;
import eldaren.gr1d.managers.Hax;
import eldaren.gr1d.managers.HaxsManager;

import org.andengine.audio.music.Music;
import org.andengine.audio.sound.Sound;
import org.andengine.engine.handler.IUpdateHandler;
import org.andengine.engine.handler.timer.ITimerCallback;
import org.andengine.engine.handler.timer.TimerHandler;
import org.andengine.entity.scene.Scene;
import org.andengine.entity.sprite.Sprite;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.ui.IGameInterface;
import org.andengine.ui.activity.AndBaseGameActivity;

public class CombatVisualizationActivity extends AndBaseGameActivity {
  
    //Logic
    private CombatState state;
    private SubState substate;
    private SubSubState subsubstate;
    /**
     * Flow: LEVELMOD, SHOWINITIALDIALOG, SHOWDISABLERSDIALOG, DISABLEMOD. Each SHOW...DIALOG state
     * leads to its own phase. The run ends with ENDING, OPENNEWACTIVITY and DONE.
     */
    public static enum CombatState{LEVELMOD, DISABLEMOD, DOPERSMOD, DUELING, ENDING, SHOWINITIALDIALOG, SHOWDISABLERSDIALOG, SHOWDOPERSDIALOG, SHOWDUELINGDIALOG, OPENNEWACTIVITY, SHOWRESETSDIALOG, RESETS, DONE};
    /**
     * Each position runs ATTACKERTURN, DEFENDERTURN, CHECKKILLS, then NEXTPOSITION.
     */
    public static enum SubState{ATTACKERTURN, DEFENDERTURN, NEXTPOSITION, CHECKKILLS};
    /**
     * Each side goes from CHECKSPECIALNORMAL, through SPECIAL if it has one, to NORMALATTACK.
     */
    public static enum SubSubState{SPECIAL, NORMALATTACK, CHECKSPECIALNORMAL};
    private boolean mIsAnimating;
    /**
     * A non-empty list means an fx is still playing, and combat steps wait for it.
     */
    ArrayList<Boolean> mAnimationsInProcess = new ArrayList();
    private float mSecondsWaiting;
    private boolean mWaiting;
    private int mSeed;
    private int index;
    private int turn;
    private boolean mWait;
    //Visualization
    public Scene mScene;
    Sprite currentAttackerVisualization;
    Sprite currentDefenderVisualization;
    private TextureRegion mCurrentPositionTexture;
    ArrayList<GridSprites> mAttackersprites;
    ArrayList<GridSprites> mDefendersprites;
    private int mAttackerHP;
    private int mDefenderHP;
    private String ATTACKERNAME;
    private String DEFENDERNAME;
    private int winner;
    
    private TimerHandler mWaitingHandler;
    
    //sound
    private Sound mSoundDefeat, mSoundVictory, mSoundSection,mSoundSection2, mSoundSection3;
    private Music mSoundtrack;
    private static boolean sound_on = true;
    
    private AttackActivity.BattleType mBattleType;
    

    @Override
    public void onPopulateScene(Scene pScene,
            IGameInterface.OnPopulateSceneCallback pOnPopulateSceneCallback) {
        		// The soundtrack plays only if it was loaded and sound is on.
        		if (mSoundtrack != null && sound_on) {
        			mSoundtrack.play();
        		}
        		GameLogic();
                // The combat handlers are registered before the scene is reported as populated.
                pOnPopulateSceneCallback.onPopulateSceneFinished();
    }
    
   
    /// Game Logic
    
public void GameLogic(){
        
    	///----------------seed----------------------
    	mSeed = 0;
    	// The loop indexes mDefendersprites with the attacker count, so the defender list must be
    	// at least as long. The seed is a plain sum, so IDs 3 and 5 give 8 in either order.
    	for(int i=0;i<mAttackersprites.size();i++)
    	{
    		mSeed = mSeed + mAttackersprites.get(i).hax.HaxID;
    		mSeed = mSeed + mDefendersprites.get(i).hax.HaxID;
    	}
    		
    	//reset variables
    	mAnimationsInProcess = new ArrayList();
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
    	// The position markers start fully transparent, so nothing shows until a position is
    	// marked.
    	currentAttackerVisualization.setAlpha(0.0f);
    	currentDefenderVisualization = new Sprite(0, 0, mCurrentPositionTexture, getVertexBufferObjectManager());
    	currentDefenderVisualization.setAlpha(0.0f);
    	
    	mScene.attachChild(currentAttackerVisualization);
    	mScene.attachChild(currentDefenderVisualization);    	
    	
		mWaiting=false;
    	// Repeats every 0.1 seconds and only clears mWaiting, so any pause set in onUpdate lasts
    	// about one interval.
    	mWaitingHandler = new TimerHandler(0.1f, true, 
	        new ITimerCallback() {
	                    public void onTimePassed(final TimerHandler pTimerHandler)
	                    {
	                            mWaiting = false;
	                    }
	            });
    	getEngine().registerUpdateHandler(mWaitingHandler);
    	
    	 
        getEngine().registerUpdateHandler(new IUpdateHandler() {
        	
        	
			public void reset() {
				mScene.dispose();
				mScene.clearUpdateHandlers();
			}
			
			public void onUpdate(float pSecondsElapsed){
				
				// Worked out again on every update from the pending fx list.
				mIsAnimating = mAnimationsInProcess.size()>0;			
				
				
	    		//after each combat (before waiting), wait a bit, to allow fx to finish
        		if(mWait && !mIsAnimating)
				{
					mWaiting = true; 
					mWait = false;
					// Restarts the 0.1 second count, so the pause after a step lasts a full
					// interval and doesn't end early on a tick already in progress.
					mWaitingHandler.reset();
				}
				
				//when animating, check a minimum and maximum waiting time for the fx so they dont overlap/dont get stuck
				if(mIsAnimating)
				{
					mSecondsWaiting+=pSecondsElapsed;
					// If fx run for more than 4 seconds in total, the pending list is dropped and
					// combat moves on, so an animation that never reports back can't stall the
					// fight.
					if(mSecondsWaiting>4)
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
					mSecondsWaiting = 0f;
				// While at NEXTPOSITION, no state logic runs. The position only advances below,
				// once no fx is pending.
				if(!substate.equals(SubState.NEXTPOSITION))
				{
				
					switch(state)
						{
						case LEVELMOD: 
							//LevelMod
							state = CombatState.SHOWINITIALDIALOG;
							break;
						case SHOWINITIALDIALOG: 
							mSoundSection.play();
							mScene.registerUpdateHandler(new VanishingStateNoticeHandler(ATTACKERNAME+"\n vs \n"+DEFENDERNAME));
							state = CombatState.SHOWDISABLERSDIALOG;
							break;
						case SHOWDISABLERSDIALOG: 
							mScene.registerUpdateHandler(new VanishingStateNoticeHandler(getString(R.string.combat_1disables)));
							state = CombatState.DISABLEMOD;
							break;
						case DISABLEMOD: 
		                    // This case makes no transition itself. The state moves on only inside
		                    // CombatDisableModifiers, and the same holds for DOPERSMOD and RESETS.
		                    CombatDisableModifiers(substate);               
		
		                    break;
		                case SHOWDOPERSDIALOG: 
			    			mSoundSection3.play();

		    				mScene.registerUpdateHandler(new VanishingStateNoticeHandler(getString(R.string.combat_2dopers)));
		    				state = CombatState.DOPERSMOD;
							break;

						case DOPERSMOD: 
		                    CombatDopesModifiers(substate);
		                    break;
		                case SHOWRESETSDIALOG: 
				            mSoundSection2.play();
				
				
		    				mScene.registerUpdateHandler(new VanishingStateNoticeHandler(getString(R.string.combat_3resets)));
		    				state = CombatState.RESETS;
							break;

						case RESETS: 
		                    CombatResetsModifiers(substate);
		                    break;
						case SHOWDUELINGDIALOG: 
			    			mSoundSection3.play();

		    				mScene.registerUpdateHandler(new VanishingStateNoticeHandler(getString(R.string.combat_4combat)));
		    				state = CombatState.DUELING;
							break;
						case DUELING: 
		                    fxCurrentpositionvisualization(index);
			                switch(substate)
			                {
			                case ATTACKERTURN: //0
			                {
			                	Hax tmpatt = new Hax(mAttackersprites.get(index).hax);
			              	
			                	if(!tmpatt.isDead && tmpatt.HaxID != HaxsManager.getInstance().ID_HAX_NONE) //if dont cast, this should work when actually using the grid
			                	{
			                        // This if has no braces, so it covers the whole switch below,
			                        // and the else further down belongs to it. An inversed hax
			                        // loses its whole turn, special and normal, and the effect is
			                        // cleared.
			                        if(!tmpatt.active_effects.contains(Hax.effects.INVERSED))//if inverted, skip this turn and clear the effect
				                
			                    	switch(subsubstate)
				                 	{
				                 	case CHECKSPECIALNORMAL:
				                  		{
					                 		if(!tmpatt.active_effects.contains(Hax.effects.INHIBITED)) //if not inhibited, use special if possible else normal
					                 		{
					                 			if(tmpatt.DIRECTDMG>0||tmpatt.HEAL>0||tmpatt.INVERSOR>0||tmpatt.RESET>0) subsubstate = SubSubState.SPECIAL;
					                 			else subsubstate = SubSubState.NORMALATTACK;
					                 		}
					                 		else
					                 		{
			    			                	fxIsDisabled(mAttackersprites.get(index));  
					                 			subsubstate = SubSubState.NORMALATTACK; //if inhibited, default to normal attac
					                 		}
				                  		}
				                 		break;
				                 	case SPECIAL:
			                 		{
				           				//cast spell
	    								if(mAttackersprites.get(index).hax.HEAL>0) CombatHeal(1);
	    								// These are separate ifs, so a hax with several specials
	    								// casts all of them in the same update, healing first.
	    								if(mAttackersprites.get(index).hax.DIRECTDMG>0) CombatDirectDamage(1);
	    								if(mAttackersprites.get(index).hax.INVERSOR>0) CombatInverseStun(1);        					
	    								
	                    				subsubstate = SubSubState.NORMALATTACK;
				                	 }
			                		 break;
				                 	case NORMALATTACK:
				                 	{
	    				                 //normal attack
	    				                CombatNormalAttack(1);
	    				                
	    				                // Only the attacker turn and the kill check set mWait.
	    				                // After the defender acts, the kill check follows with no
	    				                // pause.
	    				                substate = SubState.DEFENDERTURN;
	    				                subsubstate = SubSubState.CHECKSPECIALNORMAL;
				                		mWait = true;
				                	}
				                	 break;
				                 	}
			                        else
			                        {
			                        	fxIsInversed(mAttackersprites.get(index));
			                        	tmpatt.active_effects.remove(Hax.effects.INVERSED);
			                        	// The effect removal is made on tmpatt, so it only lasts
			                        	// once tmpatt is stored back on the sprite.
			                        	mAttackersprites.get(index).hax = tmpatt;
			                        	substate = SubState.DEFENDERTURN;
			                        	subsubstate = SubSubState.CHECKSPECIALNORMAL;
			                        	mWait = true;
			                        }
			                	}
			                	else //if is dead... this just should happen bc we arent doing anything to himn
			                	{
		           			         // Dead hax and empty slots (ID_HAX_NONE) act on nothing and
		           			         // hand the turn straight to the next side.
		           			         subsubstate = SubSubState.CHECKSPECIALNORMAL;
		           			         substate = SubState.DEFENDERTURN;
				                	 mWait = true;
			                	}
			        	
			                	
			                }
			                	break;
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
			                        	// Same as for the attacker: the cleared INVERSED effect
			                        	// only lasts once tmpdef is written back.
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
			                case CHECKKILLS:
			                {
			                	//logic for checking kills and damage
			                	CombatCheckKills();
			                	
		                			// Combat moves to the next position only after this, and after
		                			// a pause for the kill fx.
		                			substate = SubState.NEXTPOSITION;
		                			subsubstate = SubSubState.CHECKSPECIALNORMAL;
		                			mWait = true;
			                	
			                }
			           	
			                }
			                //next combat
							break;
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
		                	// A draw with HP left on both sides uses a different text than a draw
		                	// where both sides are dead.
		                	texttoput = getString(R.string.combat_draw);
		                	}
		                	
		       	         	
		        			mScene.registerUpdateHandler(new VanishingStateNoticeHandler(texttoput));                        	

		                
		                	state = CombatState.OPENNEWACTIVITY;
		                	
		                	break;
						case OPENNEWACTIVITY: 
	                		mScene.unregisterUpdateHandler(this);  
	                		openNewActivityFun(winner);  
		                	// DONE has no case, so the switch does nothing once this is set.
		                	state = CombatState.DONE;	
		                	break;
						} }//end state switch
						
					if(substate.equals(SubState.NEXTPOSITION) && mIsAnimating==false)
			        	{index++; substate = SubState.ATTACKERTURN;}
            
	              //check turns
			        	if(index>=9)
			            		{index = 0; 
			        				turn++;
		            			}
			            
		                
			        	//check turns... and end combat early if one hp reaches 0. its better (isnt animated)
			            if((turn>=(new CombatManager().MAXTURNS)) ||
			            		mAttackerHP<=0 ||
			            		mDefenderHP<=0)  
		            	{
			            	// ENDING is entered only once. Without this guard, a later update with
			            	// HP at zero would replay the result sound and show the result notice
			            	// again.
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
	} //end gamelogic


    
}//end combatvisualization activity
