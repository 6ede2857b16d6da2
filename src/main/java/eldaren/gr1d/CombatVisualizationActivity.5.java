package eldaren.gr1d;

import android.content.Context;
import android.content.Intent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import eldaren.gr1d.managers.Grid;
import eldaren.gr1d.managers.Hax;
import eldaren.gr1d.managers.HaxsManager;

import org.andengine.audio.music.Music;
import org.andengine.entity.primitive.Rectangle;
import org.andengine.entity.scene.Scene;
import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.entity.sprite.Sprite;
import org.andengine.entity.text.Text;
import org.andengine.ui.activity.AndBaseGameActivity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plays out a battle between two 3x3 grids of cards, one grid position at a time. Each step
 * changes the cards' stats and starts the matching effects. When the battle is over, control
 * passes to EndOfCombatActivity.
 */
public class CombatVisualizationActivity extends AndBaseGameActivity 
{

	///////////Sounds
	private Music mSoundtrack;
	
	private Grid mAttackerGrid;
	private Grid mDefenderGrid;
	private int mAttackerHP;
	private int mDefenderHP;
	
	private boolean mWait;
	private String mBattleData;
	public Scene mScene;
	
	
	private int index;
	private SubState substate;
	private CombatState state;
	ArrayList<GridSprites> mAttackersprites;
	ArrayList<GridSprites> mDefendersprites;
	private AttackActivity.BattleType mBattleType;
	
	/**
	 * Phases of the battle. The modifier phases run in this order: disable, dopes, resets, then
	 * dueling. Each one is introduced by its own dialog state.
	 */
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
	/**
	 * Each grid position is handled as the attacker's turn, then the defender's turn, then a move
	 * to the next position.
	 */
	public enum SubState
	{
		ATTACKERTURN,
		DEFENDERTURN,
		NEXTPOSITION,
		CHECKKILLS
	}

	/**
	 * Back does nothing, so a battle cannot be left part way through.
	 */
	@Override
	public void onBackPressed()
	{
	}
	
	/**
	 * Display objects for one grid cell, together with its current card stats. Changes replace hax
	 * instead of editing it.
	 */
	private class GridSprites
	{
		public Sprite card;
		public Sprite bitmap;
		public AnimatedSprite stunned;
		public Text ATKdesc;
		public Text ATKnum;
		public Text ResaltaSpecialdesc;
		public Text Specialdesc;
		public Text SpecialNum;
		public Text HPdesc;
		public Text HPnum;
		public Sprite level;
		public float absoluteposX;
		public float absoluteposY;
		public Hax hax;
		public Rectangle greyoutcard;
		
		public GridSprites() 
		{
		}
	}
	
	public void openNewActivityFun(int winnerz)
	{
		// The guard keeps an already disposed scene from being disposed again.
		if(mScene.isDisposed()==false)
		{
			mScene.clearUpdateHandlers();
			mScene.dispose();
		}
		
		Intent intent = new Intent(this, EndOfCombatActivity.class);
		intent.putExtra("winner", winnerz);
		intent.putExtra("battledata",mBattleData);
		intent.putExtra("battletype",mBattleType);
		// Stops and releases the music before leaving. finish() removes this screen so it cannot
		// be returned to.
		mSoundtrack.stop();
		mSoundtrack.release();
		this.startActivity(intent);
		finish();
	}
	
	@Override
	public synchronized void onResumeGame()
	{
		// The call is passed on only when an engine exists.
		if(mEngine!=null)
     	{
 	   		super.onResumeGame();
     	}
		
	 }
	
	public void InitializeAttackerAndDefenderGrids(JSONObject battledata,Context ctx)
	{
		ArrayList<Hax> attackerhaxs = new ArrayList<Hax>();
		ArrayList<Hax> defenderhaxs = new ArrayList<Hax>();
		
		// The battle data holds nine cells per side, under 1-based keys such as "a1".."a9" and
		// "lvla1".."lvla9". A missing key stops the loop, and both grids get only the cells read
		// so far.
		for (int i = 0; i < 9; i++) {
			Hax tmpattackerhax;
			try {
				tmpattackerhax = HaxsManager.getInstance().getHax(battledata.getInt("a".concat(Integer.toString(i+1))),this);
				//get the level from the battle data and put it into the hax we give to the grid
				tmpattackerhax.Level = battledata.getInt("lvla".concat(Integer.toString(i+1)));
				//if we got the default hax, it is an empty card
				if(tmpattackerhax.POW <= 0 && tmpattackerhax.HaxID == HaxsManager.getInstance().ID_HAX_NONE)
				{
					tmpattackerhax.isDead=true;
					tmpattackerhax.damaged =0;
				}
				
				attackerhaxs.add(tmpattackerhax);
				Hax tmpdefenderhax = HaxsManager.getInstance().getHax(battledata.getInt("d".concat(Integer.toString(i+1))),this);
				tmpdefenderhax.Level = battledata.getInt("lvld".concat(Integer.toString(i+1)));
				//if we got the default hax, it is an empty card
				if(tmpdefenderhax.POW <= 0 && tmpdefenderhax.HaxID == HaxsManager.getInstance().ID_HAX_NONE)
				{
					tmpdefenderhax.isDead=true;
					tmpdefenderhax.damaged =0;
				}
				defenderhaxs.add(tmpdefenderhax);
			} catch (JSONException e) {
				e.printStackTrace();
				break;
			}
		}
		mAttackerGrid = new Grid(ctx,attackerhaxs);
		mDefenderGrid = new Grid(ctx,defenderhaxs);
	}
	
	private void CombatDisableModifiers(SubState turn)
	{
		ArrayList<GridSprites> spritestogreyout = new ArrayList<GridSprites>();
		// Both sprite lists are walked with one index, so they must be the same length.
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
		// Greys out every card that takes no part in this phase, for as long as the phase runs.
		fxGreyoutInactives(spritestogreyout,true);
		switch(turn)
		{
		case ATTACKERTURN:
			// The stats are changed on a new Hax and then stored back on the sprite.
			Hax tmpatt = new Hax(mAttackersprites.get(index).hax);
			Hax tmpdef = new Hax(mDefendersprites.get(index).hax);
			if(tmpatt.INHIBIT > 0)
			{
			
				fxCurrentpositionvisualization(index);
				
				tmpdef.active_effects.add(Hax.effects.INHIBITED);
				mDefendersprites.get(index).hax=tmpdef;
				
				fxDisable(mAttackersprites.get(index), mDefendersprites.get(index),true);
				
				// Marks that an effect was started for this step.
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
		
		// A position is finished once both sides have had their turn. After the last cell (8), the
		// disable phase hands over to the dopers dialog, and the highlighting is undone.
		if(index >= 8 && substate.equals(SubState.NEXTPOSITION))
		{
			state=CombatState.SHOWDOPERSDIALOG;
			fxGreyoutInactives(spritestogreyout,false);
		}
		
	}
	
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
			
			// An inhibited reset card only flashes as disabled. INHIBITED is set during the
			// disable phase, which runs before this one.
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
		if(index >= 8 && substate.equals(SubState.NEXTPOSITION))
		{
			
			state=CombatState.SHOWDUELINGDIALOG;
			fxGreyoutInactives(spritestogreyout,false);

		}
		
		
	}
	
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
			// Orthogonal neighbours of the current cell in a row-major 3x3 grid, not including the
			// cell itself. For example, index 4 (the centre) dopes 1, 3, 5 and 7. Any other index
			// leaves the list null, and no dope is applied.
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
			if(cells_to_dope!=null && (tmpatt.DOPEATK > 0 || tmpatt.DOPEDMG > 0))		
			{
				
				fxCurrentpositionvisualization(index);
				// A doper that was inhibited in the disable phase does nothing except flash.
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
							// Empty slots are not doped. The check looks only at HaxID.
							if(tmpdopedatk.HaxID!=HaxsManager.getInstance().ID_HAX_NONE)
							{
								tmpdopedatk.ATK+=tmpatt.DOPEATK;
								tmpdopedatk.active_effects.add(Hax.effects.DOPED_ATK);
								mAttackersprites.get(cells_to_dope.get(j)).hax=tmpdopedatk;
							}
						}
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
	 * Marks any card at zero POW or below as dead. The isDead guard makes sure each card dies, and
	 * explodes, only once.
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
	
	private void CombatNormalAttack(int attacker1defender2)
	{
		Hax tmpatt = new Hax(mAttackersprites.get(index).hax);
		Hax tmpdef = new Hax(mDefendersprites.get(index).hax);
			
		switch(attacker1defender2)
		{
		case 1:
			
			if(tmpdef.isDead==false)
			{
				// damaged keeps a running total of what this card has lost, which caps later
				// heals. For example, POW 10 hit by ATK 4 becomes POW 6 with damaged 4.
				tmpdef.POW-=tmpatt.ATK;
				tmpdef.damaged+=tmpatt.ATK;
				mDefendersprites.get(index).hax=tmpdef;
				fxNormalHit(mAttackersprites.get(index),mDefendersprites.get(index),true);
			}
			else
			{
				// When the opposing card is dead or an empty slot, the attack goes straight to the
				// player's HP.
				mDefenderHP-=tmpatt.ATK;
				fxDamageDirectly(mAttackersprites.get(index),mDefendersprites.get(index),true);
				fxReducePlayerHP(2);
			}
			
			// This branch does not change the attacker's POW. The check only catches an attacker
			// that is already at or below zero.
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
	
	private void CombatHeal(int attacker1defender2)
	{
		List<Integer> cells_to_heal = null;
		
		//this gets the cells that we want to heal
		switch(index)
		{
			// Like the dope targets, but the healer's own cell is included. For example, index 0
			// heals 0, 1 and 3.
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
					// Empty slots and dead cards are skipped, so only real, living cards are
					// healed and animated.
					if(tmpheal.HaxID!=HaxsManager.getInstance().ID_HAX_NONE &&  tmpheal.isDead==false)
					{
						// Healing never restores more than the damage taken. With damaged 3 and
						// HEAL 5, POW rises by 3 and damaged becomes 0. With damaged 7 and HEAL 5,
						// POW rises by 5 and damaged becomes 2.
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
		switch(attacker1defender2)
		{
		case 1:
			Hax tmpatt = new Hax(mAttackersprites.get(index).hax);
			// Direct damage always hits the opposing player's HP, whatever card stands opposite.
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
	
	
}
