/*
 * Lets the player edit up to four grids of haxes, mark one grid for defense, browse the owned
 * collection and spend pixels to raise a hax's level. On first start, initializeGridView reads the
 * saved user stats and owned haxes from local storage off the main thread. It then builds the
 * current Grid and passes it to showGrid, which binds it to the main GridView through MyAdapter.
 * Tapping a slot opens a picker of unplaced owned haxes, and picking one replaces that slot.
 * showGrid then runs refreshVariableButtons again, which compares the grid with the saved stats to
 * set the unsaved-changes flag. Saving, changing the defense grid and optimizing use AsyncTasks
 * that call the server and, on success, update the local copies and the shared fields, while a
 * single loading dialog is shared by all of them.
 */
package eldaren.gr1d;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import eldaren.gr1d.managers.Grid;
import eldaren.gr1d.managers.GridManager;
import eldaren.gr1d.managers.Hax;
import eldaren.gr1d.managers.HaxsManager;
import eldaren.gr1d.managers.MusicManager;
import eldaren.gr1d.managers.UserManager;
import eldaren.gr1d.util.ServerUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GridActivity extends Activity {
    /**
     * Feeds the main grid view; showGrid fills it with the grid contents after modifiers are
     * applied.
     */
    MyAdapter mAdapter;
    /**
     * Feeds the picker opened by tapping a slot, which lists only owned haxes that still have
     * copies left after those already placed.
     */
    MyAdapter mSelectHaxAdapter;
    /**
     * Feeds the collection panel with each owned hax found in the stored catalog, in catalog
     * order.
     */
    MyAdapter mCollectionAdapter;
    /**
     * Created on first use by showAnimatedDialog and then reused, so show and dismiss calls from
     * different paths act on the same dialog.
     */
    Dialog mAnimatedLoadingDialog = null ;
    /**
     * Which of the four grids is being edited, from 1 to 4; it selects the stats key prefix and
     * the highlighted grid button. Set to 1 on first start and changed only by onclickchangegrid.
     */
    private int mCurrentGridid;
    /**
     * Recomputed by refreshVariableButtons every time a grid is shown: true when any slot's HaxID
     * differs from the saved stats. Back, grid change, defense change and the store exit all check
     * it before discarding edits.
     */
    private boolean mUnsavedChanges = false;
    /**
     * True while the slot picker or the collection panel is open, so the back key closes the panel
     * instead of leaving the screen.
     */
    private boolean mSelecting = false;
    /**
     * Owned haxes built by funGetUserHaxsList with level bonuses applied; used by the picker, the
     * modifier pass and the collection.
     */
    private ArrayList<Hax> mUserHaxsList = new ArrayList<Hax>();
    /**
     * Grid being edited; onClickCollectionHax replaces its slots in place. Null until loading
     * finishes, and onStart uses that to decide whether to load.
     */
    private Grid mCurrentGrid = null;
    /**
     * Last saved user stats; replaced only after the server accepts an update, so the grid is
     * compared against this object.
     */
    private JSONObject mUserstats = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_grid);
    }

    /**
     * Called after UpdateUserStats stores new stats, so the asterisk, the defense markers and the
     * grid buttons follow the saved values.
     */
    public void onUserStatsUpdated(){
        refreshVariableButtons(mUserstats);
    }

    @Override
    protected void onStart(){
        super.onStart();
        // Menu music is started both here and in onResume, and paused in onPause.
        MusicManager.start(this, MusicManager.MUSIC_MENU);

        // Adapters are rebuilt on every start, each with an empty list until a view fills it.
        mAdapter = new MyAdapter(this, new ArrayList<Hax>());
        mSelectHaxAdapter = new MyAdapter(this, new ArrayList<Hax>());
        mCollectionAdapter = new MyAdapter(this,new ArrayList<Hax>());

        // Loading runs only while no grid is held, so later starts keep the current edits; a fresh
        // load always begins at grid 1.
        if (mCurrentGrid == null) {
            mCurrentGridid = 1;
            new initializeGridView().execute();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        MusicManager.pause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        MusicManager.start(this, MusicManager.MUSIC_MENU);
    }

    /**
     * Updates each control that depends on state: the unsaved asterisk, the highlighted grid
     * button, the VIP grid buttons and the defense markers and icon. Slot and defense data come
     * from the parameter while the VIP flag is read from mUserstats; the shown callers pass
     * mUserstats for both. Needs mCurrentGrid to be set.
     */
    private void refreshVariableButtons(JSONObject userstats) {
        // letter prefix of the stats keys for the current grid
        String letter = "";
        // Grid ids outside 1 to 4 fall back to prefix a.
        switch (mCurrentGridid){
            case 1:  letter = "a";
                break;
            case 2:  letter = "b";
                break;
            case 3:  letter = "c";
                break;
            case 4:  letter = "d";
                break;
            default: letter = "a";
                break;
        }

        // Slot keys are the prefix plus the 1-based slot number: on grid 2, content index 2 is
        // compared with key b3. Any mismatch sets the flag; a missing or non-integer key throws
        // and ends the loop, keeping whatever was found before it.
        mUnsavedChanges = false;
        try {
            for (int i=0; i < mCurrentGrid.content.size(); i++){
                if (mCurrentGrid.content.get(i).HaxID != userstats.getInt(letter+Integer.toString(i+1))){
                    mUnsavedChanges = true;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (mUnsavedChanges) {
            findViewById(R.id.asterisk_text).setVisibility(View.VISIBLE);
        }
        else {
            findViewById(R.id.asterisk_text).setVisibility(View.INVISIBLE);
        }

        // make selected grid button black
        findViewById(R.id.buttongrid1).setBackgroundColor(0); findViewById(R.id.buttongrid2).setBackgroundColor(0);
        findViewById(R.id.buttongrid3).setBackgroundColor(0); findViewById(R.id.buttongrid4).setBackgroundColor(0);
        // All four buttons are cleared first so only the current grid ends up black; unknown ids
        // highlight grid 1.
        switch (mCurrentGridid){
            case 1:  findViewById(R.id.buttongrid1).setBackgroundColor(ContextCompat.getColor(this, R.color.black));
                break;
            case 2:  findViewById(R.id.buttongrid2).setBackgroundColor(ContextCompat.getColor(this, R.color.black));
                break;
            case 3:  findViewById(R.id.buttongrid3).setBackgroundColor(ContextCompat.getColor(this, R.color.black));
                break;
            case 4:  findViewById(R.id.buttongrid4).setBackgroundColor(ContextCompat.getColor(this, R.color.black));
                break;
            default: findViewById(R.id.buttongrid1).setBackgroundColor(ContextCompat.getColor(this, R.color.black));
                break;
        }

        try {
            // Grids 3 and 4 are revealed here only when isVip is above zero. A missing key throws
            // and also skips the defense marker updates below.
            if (mUserstats.getInt("isVip") > 0){
                findViewById(R.id.buttongrid3locked).setVisibility(View.GONE);
                findViewById(R.id.buttongrid4locked).setVisibility(View.GONE);
                findViewById(R.id.buttongrid3).setVisibility(View.VISIBLE);
                findViewById(R.id.buttongrid4).setVisibility(View.VISIBLE);
            }
            // Every marker is hidden first, then only the one for DefenseGrid is shown; values
            // outside 1 to 4 mark grid 1.
            findViewById(R.id.defending1).setVisibility(View.INVISIBLE);
            findViewById(R.id.defending2).setVisibility(View.INVISIBLE);
            findViewById(R.id.defending3).setVisibility(View.INVISIBLE);
            findViewById(R.id.defending4).setVisibility(View.INVISIBLE);
            switch (userstats.getInt("DefenseGrid")) {
                case 1:  findViewById(R.id.defending1).setVisibility(View.VISIBLE);
                    break;
                case 2:  findViewById(R.id.defending2).setVisibility(View.VISIBLE);
                    break;
                case 3:  findViewById(R.id.defending3).setVisibility(View.VISIBLE);
                    break;
                case 4:  findViewById(R.id.defending4).setVisibility(View.VISIBLE);
                    break;
                default: findViewById(R.id.defending1).setVisibility(View.VISIBLE);
                    break;
            }
            // The icon shows as inactive while the edited grid is already the defense grid;
            // onclicksetdefending does nothing in that case.
            if (userstats.getInt("DefenseGrid") == mCurrentGridid){
                // disable defending button
                ((ImageView) findViewById(R.id.defending_iconbutton)).setImageResource(R.drawable.defending_icon_inactive);
            }
            else {
                ((ImageView) findViewById(R.id.defending_iconbutton)).setImageResource(R.drawable.defending_icon);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the owned-hax list from the locally stored array, one entry per element and in the
     * same order. Each entry takes its base stats from HaxsManager and its owned Amount, Exp and
     * Level from the array.
     */
    public ArrayList<Hax> funGetUserHaxsList(){
        ArrayList<Hax> tmpuserhaxslist = new ArrayList<Hax>();

        JSONArray haxslist = UserManager.getInstance().getUserHaxsFromLocal(this);
        for (int i=0; i<haxslist.length(); i++){
            try {
                JSONObject individualhax = haxslist.getJSONObject(i);
                Hax haxtoput = HaxsManager.getInstance().getHax(individualhax.getInt("HaxID"),this);
                haxtoput.Amount = individualhax.getInt("Amount");
                haxtoput.Exp = individualhax.getInt("Exp");
                haxtoput.Level = individualhax.getInt("Level");

                // Level is capped at MAX_LEVEL. Each level above 1 then adds one ATK, and adds one
                // POW only when base POW is positive. Example: base ATK 4, POW 0, Level 3 gives
                // ATK 6 and POW 0.
                if (haxtoput.Level>HaxsManager.getInstance().MAX_LEVEL) haxtoput.Level=HaxsManager.getInstance().MAX_LEVEL;
                haxtoput.ATK += haxtoput.Level - 1;
                if (haxtoput.POW >0) haxtoput.POW += haxtoput.Level - 1;

                tmpuserhaxslist.add(haxtoput);

            } catch (JSONException e) {
                e.printStackTrace();
                // A bad element becomes the empty hax rather than being dropped, so the list keeps
                // one entry per stored element.
                tmpuserhaxslist.add(HaxsManager.getInstance().getHax(HaxsManager.getInstance().ID_HAX_NONE,this));
            }
        }

        return tmpuserhaxslist;
    }

    /**
     * Rebuilds the grid for the given id from the saved stats, so any unsaved edits are dropped,
     * and shows it.
     */
    private void initGridwithUserData(int grid_id,JSONObject userstats) {
        mCurrentGrid = new Grid(this,grid_id,userstats);

        showGrid(mCurrentGrid);

    }

    /**
     * Refreshes the controls first so the unsaved flag reflects this grid, then binds the
     * modifier-adjusted copy to the main view.
     */
    public void showGrid(Grid grid){
        refreshVariableButtons(mUserstats);

        GridView gridView = (GridView) findViewById(R.id.gridview);
        // The display uses the result of calculateModifiers, while mCurrentGrid stays the grid
        // that is edited and saved.
        Grid modifiedgrid = GridManager.getInstance().calculateModifiers(grid,mUserHaxsList,this);
        mAdapter.setItems(modifiedgrid.content);
        gridView.setAdapter(mAdapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The loading dialog opened on a slot tap is dismissed at the end of
                // onClickGridPosition.
                showAnimatedDialog();
                onClickGridPosition(position);
            }
        });

        // Closes the loading dialog opened by initializeGridView or by other paths that lead here.
        dismissAnimatedDialog();
    }

    public void onclickhelpbutton(View v){

    }

    @Override
    public void onBackPressed() {
        // Back has three outcomes: close an open panel, warn about unsaved edits, or go to
        // HomeActivity and finish this activity.
        if (mSelecting){
            onclickcancelselect(null);
        }
        else if (mUnsavedChanges){

            // Reuses the store prompt layout: the title image is hidden and the store button is
            // relabeled as the exit button.
            View promptView = LayoutInflater.from(this).inflate(R.layout.informative_dialog, null);
            final AlertDialog alertD = new AlertDialog.Builder(GridActivity.this).create();

            FrameLayout buttonSave = ((FrameLayout) promptView.findViewById(R.id.button_gotostore));
            promptView.findViewById(R.id.title_image).setVisibility(View.GONE);
            ((TextView) promptView.findViewById(R.id.title_text)).setText(R.string.unsaved2_txt);
            ((TextView) promptView.findViewById(R.id.body_text)).setText(R.string.bodyunsaved2_txt);
            ((TextView) promptView.findViewById(R.id.subbody_text)).setText(R.string.subbody2unsaved_txt);
            ((TextView) promptView.findViewById(R.id.tothestore_text)).setText(R.string.exit_txt);
            ((TextView)promptView.findViewById(R.id.cancel_text)).setText(R.string.cancel_txt);


            FrameLayout buttonCancel = ((FrameLayout) promptView.findViewById(R.id.buttonCancelgotoStore));

            buttonSave.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertD.dismiss();
                    // Exiting through the dialog discards the edits; music continuation is set
                    // before each switch to another activity in this screen.
                    MusicManager.setcontinueMusic(true);
                    Intent intent = new Intent(v.getContext(), HomeActivity.class);
                    startActivity(intent);
                    finish();
                }
            });
            buttonCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertD.dismiss();
                }
            });
            alertD.setCancelable(true);
            alertD.setView(promptView);
            alertD.show();
        }
        else{
            // No edits to lose, so the screen is left directly.
            MusicManager.setcontinueMusic(true);
            Intent intent = new Intent(this, HomeActivity.class);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Click handler for the on-screen back button; it follows the same rules as the back key.
     */
    public void onclickbackbutton(View v){
        onBackPressed(); // calls back pressed
    }

    /**
     * Handles taps on the locked grid buttons with a prompt that uses the layout's default texts.
     * Confirming leads to StoreActivity. When the grid has unsaved edits, a second prompt asks
     * first, because leaving finishes this activity.
     */
    public void onclicklockedbutton(View v){
        View promptView = LayoutInflater.from(this).inflate(R.layout.informative_dialog, null);
        final AlertDialog alertD = new AlertDialog.Builder(this).create();

        FrameLayout buttonSave = ((FrameLayout) promptView.findViewById(R.id.button_gotostore));
        FrameLayout buttonCancel = ((FrameLayout) promptView.findViewById(R.id.buttonCancelgotoStore));

        buttonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first prompt closes before the second one opens; the inner variables shadow
                // the outer ones of the same names.
                alertD.dismiss();
                if (mUnsavedChanges){
                    View promptView = LayoutInflater.from(GridActivity.this).inflate(R.layout.informative_dialog, null);
                    final AlertDialog alertD = new AlertDialog.Builder(GridActivity.this).create();

                    FrameLayout buttonSave = ((FrameLayout) promptView.findViewById(R.id.button_gotostore));
                    promptView.findViewById(R.id.title_image).setVisibility(View.GONE);
                    ((TextView) promptView.findViewById(R.id.title_text)).setText(R.string.unsavedchanges_txt);
                    ((TextView) promptView.findViewById(R.id.body_text)).setText(R.string.bodyunsaved_txt);
                    ((TextView) promptView.findViewById(R.id.subbody_text)).setText(R.string.subbody_unchanged_txt);
                    ((TextView) promptView.findViewById(R.id.tothestore_text)).setText(R.string.exit_txt);
                    ((TextView)promptView.findViewById(R.id.cancel_text)).setText(R.string.cancel_txt);

                    FrameLayout buttonCancel = ((FrameLayout) promptView.findViewById(R.id.buttonCancelgotoStore));

                    buttonSave.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            alertD.dismiss();
                            MusicManager.setcontinueMusic(true);
                            Intent intent = new Intent(v.getContext(), StoreActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    });
                    buttonCancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            alertD.dismiss();
                        }
                    });
                    alertD.setCancelable(true);
                    alertD.setView(promptView);
                    alertD.show();

                } else {
                    // No unsaved edits, so the store opens at once.
                    MusicManager.setcontinueMusic(true);
                    Intent intent = new Intent(GridActivity.this, StoreActivity.class);
                    startActivity(intent);
                    finish();
                }
            }
        });
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertD.dismiss();
            }
        });
        alertD.setCancelable(true);
        alertD.setView(promptView);
        alertD.show();
    }

    /**
     * resetGrid returns the grid to use; showing it recomputes the unsaved flag against the saved
     * stats.
     */
    public void onclickresetgrid(View v){
        mCurrentGrid = GridManager.getInstance().resetGrid(v.getContext(),mCurrentGrid);
        showGrid(mCurrentGrid);
    }

    /**
     * Saves the edited grid by sending a full copy of the stats with this grid's slot keys
     * overwritten. When nothing has changed, it only shows the saved toast and makes no request.
     */
    public void onclicksavegrid(View v){
        if (!mUnsavedChanges){
            Toast.makeText(this,getString(R.string.text_grid_saved),Toast.LENGTH_SHORT).show();
        }
        else{
            String grid_identifier = "";
            // Uses the same prefix mapping as refreshVariableButtons, so the saved keys line up
            // with the keys compared there.
            switch (mCurrentGridid){
                case 1: grid_identifier = "a";
                    break;
                case 2: grid_identifier = "b";
                    break;
                case 3: grid_identifier = "c";
                    break;
                case 4: grid_identifier = "d";
                    break;
                default:
                    break;
            }

            JSONObject newUserstats = null;
            try {
                // Works on a copy made by serializing and reparsing, so mUserstats keeps the saved
                // values until UpdateUserStats gets a success reply and replaces it. Example: grid
                // 1 with slot HaxIDs 5 and 9 writes a1=5 and a2=9.
                newUserstats = new JSONObject(mUserstats.toString());
                for(int i=0; i<mCurrentGrid.content.size(); i++){
                    newUserstats.put((grid_identifier+Integer.toString(i+1)),(mCurrentGrid.content.get(i).HaxID));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            new UpdateUserStats(newUserstats).execute(new ServerUtils());

        }

    }

    /**
     * Makes the edited grid the defense grid. Only a saved grid can be chosen, so with unsaved
     * edits a one-button notice is shown and nothing is sent.
     */
    public void onclicksetdefending(View v){
        int defending_grid = mCurrentGridid;
        try {
            if (mUserstats.getInt("DefenseGrid") == defending_grid) {
                // already defending with this grid
            }
            else if(!mUnsavedChanges) {
                // A copy of the stats with only DefenseGrid changed; mUserstats changes only after
                // the server accepts it.
                JSONObject newUserstats = new JSONObject(mUserstats.toString());
                newUserstats.put("DefenseGrid",defending_grid);
                new UpdateUserStats(newUserstats).execute(new ServerUtils());
            }
            else if (mUnsavedChanges){
                View promptView = LayoutInflater.from(this).inflate(R.layout.informative_dialog, null);
                final AlertDialog alertD = new AlertDialog.Builder(this).create();

                FrameLayout buttonSave = ((FrameLayout) promptView.findViewById(R.id.button_gotostore));
                promptView.findViewById(R.id.title_image).setVisibility(View.GONE);
                ((TextView) promptView.findViewById(R.id.title_text)).setText(R.string.unsaved3_txt);
                ((TextView) promptView.findViewById(R.id.body_text)).setText(R.string.unsaved3_body_txt);
                ((TextView) promptView.findViewById(R.id.subbody_text)).setText(R.string.unsavedsubbody3_txt);
                ((TextView) promptView.findViewById(R.id.tothestore_text)).setText(R.string.ok_txt);
                // The cancel button is hidden. The OK button gets zero base width and weight 3, so
                // its width comes from its LinearLayout parent's weight share.
                promptView.findViewById(R.id.buttonCancelgotoStore).setVisibility(View.GONE);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 3);
                buttonSave.setLayoutParams(lp);

                buttonSave.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertD.dismiss();
                    }
                });

                alertD.setCancelable(true);
                alertD.setView(promptView);
                alertD.show();

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Switches the edited grid to the tapped grid button; tapping the current grid does nothing.
     * Unmapped ids count as grid 1.
     */
    public void onclickchangegrid(final View view){
        int clickedgrid;
        switch (view.getId()) {
            case R.id.buttongrid1 : clickedgrid = 1;
                break;
            case R.id.buttongrid2 : clickedgrid = 2;
                break;
            case R.id.buttongrid3 : clickedgrid = 3;
                break;
            case R.id.buttongrid4 : clickedgrid = 4;
                break;
            default: clickedgrid = 1;
                break;
        }
        if (clickedgrid != mCurrentGridid) {
            if (mUnsavedChanges){
                View promptView = LayoutInflater.from(this).inflate(R.layout.informative_dialog, null);
                final AlertDialog alertD = new AlertDialog.Builder(this).create();

                FrameLayout buttonSave = ((FrameLayout) promptView.findViewById(R.id.button_gotostore));
                promptView.findViewById(R.id.title_image).setVisibility(View.GONE);
                ((TextView) promptView.findViewById(R.id.title_text)).setText(R.string.unsaved4_txt);
                ((TextView) promptView.findViewById(R.id.body_text)).setText(R.string.unsaved_body4_txt);
                ((TextView) promptView.findViewById(R.id.subbody_text)).setText(R.string.unsaved_subbody4_txt);
                ((TextView) promptView.findViewById(R.id.tothestore_text)).setText(R.string.continue_txt);
                ((TextView)promptView.findViewById(R.id.cancel_text)).setText(R.string.cancel_txt);

                FrameLayout buttonCancel = ((FrameLayout) promptView.findViewById(R.id.buttonCancelgotoStore));

                buttonSave.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Continuing clears the flag and re-enters with the same view. That call
                        // now takes the direct path and reloads the saved grid, so the edits are
                        // discarded.
                        alertD.dismiss();
                        mUnsavedChanges = false;
                        onclickchangegrid(view);
                    }
                });
                buttonCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertD.dismiss();
                    }
                });
                alertD.setCancelable(true);
                alertD.setView(promptView);
                alertD.show();
            }
            else{
                // The new grid is built from mUserstats, the saved state.
                mCurrentGridid = clickedgrid;
                initGridwithUserData(mCurrentGridid,mUserstats);
            }
        }
    }

    /**
     * Opens the picker for slot pos, listing owned haxes that still have unplaced copies, and
     * enforces the limit of three per category before filling the slot.
     */
    public void onClickGridPosition(final int pos){
        // The picker panel is looked up by its inflated id; until that view exists, the stub view
        // is made visible instead.
        if (findViewById(R.id.inflatedselect) != null){
            findViewById(R.id.inflatedselect).setVisibility(View.VISIBLE);
        }
        else{
            findViewById(R.id.stub_select).setVisibility(View.VISIBLE);
        }
        // Marks the panel as open so back closes it through onclickcancelselect.
        mSelecting = true;

        ArrayList<Hax> arraylisttoshow = new ArrayList<Hax>();
        for (int i=0;i<mUserHaxsList.size();i++){
            Hax h = mUserHaxsList.get(i);
            // Copies each owned hax so the Amount decrements below leave mUserHaxsList unchanged.
            Hax newhax = new Hax(h.HaxID,h.Name,h.ImageURL,h.ATK,h.POW,h.DOPEATK,h.DOPEDMG,h.DIRECTDMG,h.HEAL,h.INHIBIT,h.INVERSOR,h.RESET,h.Cost,h.Patch,h.Exp,h.Level,h.Amount,h.active_effects);
            arraylisttoshow.add(newhax);
        }
        // Each non-empty slot uses up one copy of the first list entry with the same HaxID.
        // Example: Amount 2 for HaxID 7 with HaxID 7 in two slots ends at 0, so that hax is left
        // out below; with Amount 3 it stays listed with 1.
        for (int i=0;i<mCurrentGrid.content.size();i++){
            for (int j=0;j<arraylisttoshow.size();j++){
                if (mCurrentGrid.content.get(i).HaxID == arraylisttoshow.get(j).HaxID && mCurrentGrid.content.get(i).HaxID != HaxsManager.getInstance().ID_HAX_NONE){
                    Hax tmphax = arraylisttoshow.get(j);
                    tmphax.Amount--;
                    arraylisttoshow.set(j,tmphax);
                    break;
                }
            }
        }
        ArrayList<Hax> final_array = new ArrayList<Hax>();
        for (int i=0;i<arraylisttoshow.size();i++){
            if (arraylisttoshow.get(i).Amount > 0){
                final_array.add(arraylisttoshow.get(i));
            }
        }
        GridView gridView = (GridView) findViewById(R.id.gridviewselector);
        mSelectHaxAdapter.setItems(final_array);
        gridView.setAdapter(mSelectHaxAdapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Counts every slot of the grid, including the one being replaced, so a slot
                // holding one of three damagers cannot be swapped for another damager.
                int total_damagers = 0, total_inversors = 0, total_healers = 0, total_disablers = 0, total_resets = 0;
                for (int i=0;i< mCurrentGrid.content.size();i++){
                    if (mCurrentGrid.content.get(i).DIRECTDMG > 0) total_damagers++;
                    if (mCurrentGrid.content.get(i).INVERSOR > 0) total_inversors++;
                    if (mCurrentGrid.content.get(i).INHIBIT > 0) total_disablers++;
                    if (mCurrentGrid.content.get(i).HEAL > 0) total_healers++;
                    if (mCurrentGrid.content.get(i).RESET > 0) total_resets++;
                }
                Hax item = (Hax)parent.getAdapter().getItem(position);
                // Each category the picked hax belongs to is tested in turn. The first category
                // already at three blocks the pick with a toast; otherwise the slot is filled.
                if (item.DIRECTDMG > 0 && total_damagers>=3){
                    Toast.makeText(GridActivity.this,R.string.cantmorethan3disablers,Toast.LENGTH_SHORT).show();
                }
                else if (item.INVERSOR > 0 && total_inversors>=3){
                    Toast.makeText(GridActivity.this,R.string.cantmorethan3stuns,Toast.LENGTH_SHORT).show();
                }
                else if (item.INHIBIT > 0 && total_disablers>=3){
                    Toast.makeText(GridActivity.this,R.string.cantmorethan3disablerss,Toast.LENGTH_SHORT).show();
                }
                else if (item.HEAL > 0 && total_healers>=3){
                    Toast.makeText(GridActivity.this,R.string.cantmorethan3healers,Toast.LENGTH_SHORT).show();
                }
                else if (item.RESET > 0 && total_resets>=3){
                    Toast.makeText(GridActivity.this,R.string.cantmorethan3resets,Toast.LENGTH_SHORT).show();
                }
                else{
                    // pos is the tapped slot, captured when the picker opened.
                    onClickCollectionHax(pos,item.HaxID);
                }
            }
        });

        // Closes the loading dialog shown by the slot tap.
        dismissAnimatedDialog();
    }

    /**
     * Puts the picked hax into slot pos and closes the picker. The slot gets the entry getHax
     * returns for that id, and showGrid reapplies modifiers and sets the unsaved flag. This is
     * reached only from the picker, so the inflated picker view exists.
     */
    public void onClickCollectionHax(int pos,int haxid){
        mSelecting = false;
        findViewById(R.id.inflatedselect).setVisibility(View.INVISIBLE);

        mCurrentGrid.content.set(pos,HaxsManager.getInstance().getHax(haxid,this));

        showGrid(mCurrentGrid);
    }

    /**
     * Closes whichever panel is open, checking each view because either may not have been created
     * yet, then redraws the grid.
     */
    public void onclickcancelselect(View v){
        mSelecting = false;
        if (findViewById(R.id.inflatedselect) != null){
            findViewById(R.id.inflatedselect).setVisibility(View.INVISIBLE);
        }
        if (findViewById(R.id.inflatedcollection) != null){
            findViewById(R.id.inflatedcollection).setVisibility(View.INVISIBLE);
        }
        showGrid(mCurrentGrid);
    }

    /**
     * Opens the collection panel and fills it with owned haxes in catalog order. onHaxOptimized
     * also calls it to rebuild the panel after a level change, which is why the owned list is
     * reloaded from local storage here.
     */
    public void onclickcollectionbutton(View v) {
        mSelecting = true;
        if (findViewById(R.id.inflatedcollection) != null){
            findViewById(R.id.inflatedcollection).setVisibility(View.VISIBLE);
        }
        else{
            findViewById(R.id.stub_collection).setVisibility(View.VISIBLE);
        }

        mUserHaxsList = funGetUserHaxsList();

        int total_haxs_owned_unowned = 0;
        ArrayList<Hax> collectionarray = new ArrayList<Hax>();

        // The catalog comes from the stored jsonHaxs array; a parse error ends the scan, keeping
        // the entries and counts gathered so far.
        SharedPreferences sp = getSharedPreferences("sharedprefs", Activity.MODE_PRIVATE);
        try {
            JSONArray mHaxsList = new JSONArray(sp.getString("jsonHaxs",""));
            for (int i=0; i<mHaxsList.length(); i++){
                // For each catalog entry, the first owned hax with that id is listed unless it is
                // the empty hax. The total counts listed entries plus catalog entries with no
                // owned match, so an owned empty-hax entry counts in neither.
                boolean found = false;
                for(int j=0; j<mUserHaxsList.size(); j++){
                    if ((mHaxsList.getJSONObject(i).getInt("HaxID")) == (mUserHaxsList.get(j).HaxID)) {
                        found = true;
                        if (mUserHaxsList.get(j).HaxID != HaxsManager.getInstance().ID_HAX_NONE) {
                            collectionarray.add(mUserHaxsList.get(j));
                            total_haxs_owned_unowned++;
                        }
                        break;
                    }
                }
                if (!found) total_haxs_owned_unowned++;
            }
        }catch (JSONException e) {
            e.printStackTrace();
        }
        // Shown as the owned list size minus one over the total: 8 owned entries and a total of 12
        // display 7/12.
        String userhaxs = Integer.toString(mUserHaxsList.size()-1);
        String totalhaxs =Integer.toString(total_haxs_owned_unowned);
        String text_todisplay = userhaxs + "/" + totalhaxs;
        ((TextView) findViewById(R.id.collection_count_text)).setText(text_todisplay);

        GridView gridView = (GridView) findViewById(R.id.grid_view_collection);
        mCollectionAdapter.setItems(collectionarray);
        gridView.setAdapter(mCollectionAdapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, final int position, final long id) {
                LayoutInflater layoutInflater = LayoutInflater.from(GridActivity.this);
                // Tapping a collection card opens a detail dialog built from the store's
                // obtained-card layout, with its new-hax text cleared.
                View promptView = layoutInflater.inflate(R.layout.layout_store_obtaineddialog, null);
                final AlertDialog alertD = new AlertDialog.Builder(GridActivity.this).create();
                final Hax item = (Hax)parent.getAdapter().getItem(position);

                ImageView haximage = (ImageView) promptView.findViewById(R.id.card_haximage);
                TextView cardhaxname = ((TextView) promptView.findViewById(R.id.card_haxname));
                cardhaxname.setText(item.Name);
                ((TextView) promptView.findViewById(R.id.newhaxobtainedtext)).setText("");

                TextView cardrarity = ((TextView) promptView.findViewById(R.id.card_rarity));
                String rarity ="";
                int color;
                // Cost picks the rarity label and its color; values outside 1 to 5 show as rarity
                // 1.
                switch (item.Cost){
                    case 1: color = R.color.light_grey;
                        rarity = getString(R.string.rarity_1);
                        break;
                    case 2: color = R.color.dopedgreen;
                        rarity = getString(R.string.rarity_2);
                        break;
                    case 3: color = R.color.bluerarity3;
                        rarity = getString(R.string.rarity_3);
                        break;
                    case 4: color = R.color.purplecondition;
                        rarity = getString(R.string.rarity_4);
                        break;
                    case 5: color = R.color.salmon;
                        rarity = getString(R.string.rarity_5);
                        break;
                    default:
                        color = R.color.light_grey;
                        rarity = getString(R.string.rarity_1);
                        break;
                }
                cardrarity.setText(rarity);
                cardrarity.setTextColor(ContextCompat.getColor(GridActivity.this, color));

                // An ATK equal to STATS_HAX_UNKNOWN marks a hax whose stats are hidden. Such a
                // card gets question marks, a placeholder image, no animation and no optimize
                // button.
                if (item.ATK == HaxsManager.getInstance().STATS_HAX_UNKNOWN){
                    haximage.setImageResource(R.drawable.haxunknownt);

                    ((TextView) promptView.findViewById(R.id.card_atkvalor)).setText("?");
                    ((TextView) promptView.findViewById(R.id.card_hpvalor)).setText("?");
                    ((TextView) promptView.findViewById(R.id.card_specialvalor)).setText("?");
                }
                else{
                    // The bitmap from HaxsManager is scaled to 300 by 300 pixels.
                    haximage.setImageBitmap(Bitmap.createScaledBitmap(HaxsManager.getInstance().getHaxBitmap(item.HaxID,GridActivity.this),300,300,false));
                    // Only the first positive effect is described, in the order doped ATK, doped
                    // HP, disable, stun, reset, direct damage, heal; with none, a dash is shown.
                    String special="-";
                    if (item.DOPEATK>0){
                        special = "+" + item.DOPEATK + getString(R.string.haxdesc_atkadjacents);
                    }
                    else if (item.DOPEDMG>0){
                        special = "+" + item.DOPEDMG + getString(R.string.haxdesc_hpadjacents);
                    }
                    else if (item.INHIBIT>0){
                        special = getString(R.string.haxdesc_disable);
                    }
                    else if (item.INVERSOR>0){
                        special = item.INVERSOR + getString(R.string.haxdesc_stun);
                    }
                    else if (item.RESET>0){
                        special = getString(R.string.haxdesc_reset);
                    }
                    else if (item.DIRECTDMG>0){
                        special = item.DIRECTDMG + getString(R.string.haxdesc_directdmg);
                    }
                    else if (item.HEAL>0){
                        special = getString(R.string.haxdesc_heal1) +
                                item.HEAL + getString(R.string.haxdesc_hpadjacents);
                    }

                    ((TextView) promptView.findViewById(R.id.card_atkvalor)).setText(Integer.toString(item.ATK));
                    ((TextView) promptView.findViewById(R.id.card_hpvalor)).setText(Integer.toString(item.POW));
                    ((TextView) promptView.findViewById(R.id.card_specialvalor)).setText(special);
                }

                ImageView img = (ImageView) promptView.findViewById(R.id.electricanimationimg);
                img.setBackgroundResource(R.drawable.electric_animation);
                // The frame animation is stopped on every way the dialog closes: confirm, optimize
                // and cancel.
                final AnimationDrawable frameAnimation = (AnimationDrawable) img.getBackground();
                if (item.ATK != HaxsManager.getInstance().STATS_HAX_UNKNOWN){
                    frameAnimation.start();
                }
                else{
                    img.setVisibility(View.GONE);
                }

                FrameLayout confirmbtn = ((FrameLayout) promptView.findViewById(R.id.confirmbutton));
                confirmbtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (frameAnimation.isRunning()) frameAnimation.stop();
                        alertD.dismiss();
                    }
                });

                // The pixel price for the next level is Cost times current Level: Cost 3 at Level
                // 2 costs 6 pixels to reach Level 3.
                final int pixelcostint = (item.Cost * item.Level);

                FrameLayout optimizeButton = ((FrameLayout) promptView.findViewById(R.id.optimizebutton));
                if (item.ATK == HaxsManager.getInstance().STATS_HAX_UNKNOWN){
                    optimizeButton.setVisibility(View.GONE);
                }
                else{
                    optimizeButton.setVisibility(View.VISIBLE);
                    String levelplusone = Integer.toString(item.Level+1);
                    String pixelcost = Integer.toString(pixelcostint);
                    String optimizetxt = "OPTIMIZE TO LEVEL " + levelplusone;
                    // From level 5 up, the price row is hidden, a max-level note replaces it and
                    // the button is disabled.
                    if (item.Level >= 5){
                        promptView.findViewById(R.id.optimizablelayout).setVisibility(View.GONE);
                        ((TextView) promptView.findViewById(R.id.optimizepixelstext)).setText(R.string.maxlevelstring);
                        ((TextView) promptView.findViewById(R.id.optimizepixelstext)).setTextColor(ContextCompat.getColor(GridActivity.this, R.color.greenhack));
                        optimizeButton.setEnabled(false);
                    }
                    else{
                        ((TextView) promptView.findViewById(R.id.optimizebuttontext)).setText(optimizetxt);
                        ((TextView) promptView.findViewById(R.id.optimizepixelstext)).setText("(-" + pixelcost + " PIXELS)");
                    }
                }
                // The tapped view, position and id travel with the task so the result handlers can
                // reopen this card with performItemClick.
                optimizeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final int px_cost = pixelcostint;
                        new OptimizeUserHax(item.HaxID,px_cost,view,position,id).execute(new ServerUtils());
                        if (frameAnimation.isRunning()) frameAnimation.stop();
                        alertD.dismiss();
                    }
                });

                alertD.setCancelable(true);
                alertD.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (frameAnimation.isRunning()) frameAnimation.stop();
                    }
                });
                alertD.setView(promptView);
                alertD.show();
            }
        });
    }

    /**
     * Shows the shared loading dialog. On the first call it creates the dialog with no title, a
     * transparent background and an animation that starts each time it is shown. The dialog is not
     * cancelable, so it stays until dismissAnimatedDialog; if it is already showing, it is left as
     * is.
     */
    public void showAnimatedDialog(){
        if (mAnimatedLoadingDialog == null)
        {
            mAnimatedLoadingDialog = new Dialog(this);
            // The no-title feature is requested before setContentView, because window features
            // must be requested before content is added.
            mAnimatedLoadingDialog.getWindow().requestFeature(
                    Window.FEATURE_NO_TITLE);
            RelativeLayout contentView = (RelativeLayout) getLayoutInflater()
                    .inflate(R.layout.loading_dialog, null);
            mAnimatedLoadingDialog.setContentView(contentView);
            mAnimatedLoadingDialog.getWindow().setBackgroundDrawable(
                    new ColorDrawable(Color.TRANSPARENT));

            final ImageView image = (ImageView) contentView.findViewById(R.id.loading);
            final AnimationDrawable animation = (AnimationDrawable) image
                    .getDrawable();
            mAnimatedLoadingDialog.setCancelable(false);
            // The animation starts from the show callback, once the dialog's window is up.
            mAnimatedLoadingDialog.setOnShowListener(new DialogInterface.OnShowListener(){

                @Override
                public void onShow(DialogInterface dialog) { animation.start(); }
            });

        }
        if (!mAnimatedLoadingDialog.isShowing()) {
            mAnimatedLoadingDialog.show();
        }
    }

    /**
     * Does nothing if the dialog was never created.
     */
    public void dismissAnimatedDialog(){
        if (mAnimatedLoadingDialog != null){
            mAnimatedLoadingDialog.dismiss();
        }
    }

    /**
     * Asks the server to raise one owned hax a level at the given pixel cost. When the reply is an
     * array, it charges the pixels to the in-memory stats and hands the array to onHaxOptimized;
     * on failure it calls onHaxFailedOptimize.
     */
    protected class OptimizeUserHax  extends AsyncTask<ServerUtils, Long, JSONArray> {
        JSONArray userHaxs = null;
        int hax_id;
        int pixelcost;
        /**
         * Set on the background thread and read in onPostExecute.
         */
        Boolean errored = false;
        final View view;
        final int position;
        final long id;

        public OptimizeUserHax (int haxid, int pixelcost, View view,int position,long id){
            hax_id=haxid;
            this.pixelcost = pixelcost;
            this.view = view;
            this.position = position;
            this.id = id;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showAnimatedDialog();
        }

        @Override
        protected JSONArray doInBackground(ServerUtils... params) {
            String userid = UserManager.getInstance().getLocalUserID(GridActivity.this);
            JSONArray jshaxs = null;

            // With an empty local user id, no request is sent and null is returned with errored
            // still false.
            if (!"".equals(userid)) {
                // All parameters are sent as JSON strings, the numbers included.
                JSONObject soutput = params[0].gridServerFunction("increasehaxlevel","{\"user_id\":\"" + userid + "\",\"hax_id\":\""+hax_id+"\",\"pixel_cost\":\"" + pixelcost + "\"}" );
                try {
                    if (soutput != null){
                        // A response of false counts as failure. Any other response must parse as
                        // the updated owned-hax array, and a parse error also counts as failure.
                        if (soutput.get("response").toString().equals("false")){
                            errored = true;
                        }
                        else{
                            jshaxs = new JSONArray(soutput.get("response").toString());
                        }
                    }
                    else{
                        errored = true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    errored = true;
                }
            }
            return jshaxs;
        }

        @Override
        protected void onPostExecute(JSONArray jsonArray){
            super.onPostExecute(jsonArray);

            if (errored){
                onHaxFailedOptimize(view,position,id);
            }
            else{
                try {
                    // Only the in-memory SpecialCoins value is lowered here; a missing key throws
                    // and onHaxOptimized is then not called.
                    int usercoins = mUserstats.getInt("SpecialCoins");
                    mUserstats.put("SpecialCoins",usercoins-pixelcost);
                    onHaxOptimized(jsonArray,view,position,id);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Shows the not-enough-pixels toast, reopens the same card by clicking it again and closes the
     * loading dialog.
     */
    public void onHaxFailedOptimize(View view,int position,long id){
        Toast.makeText(this,R.string.notenoughmoney_string,Toast.LENGTH_SHORT).show();
        GridView gridView = (GridView) findViewById(R.id.grid_view_collection);
        gridView.performItemClick(view, position, id);
        dismissAnimatedDialog();
    }

    /**
     * Stores the new owned-hax array, rebuilds the collection panel from it and shows a success
     * dialog with the new level. The card is read back at the same position, relying on the
     * rebuilt panel keeping catalog order; OK reopens the card by clicking it again.
     */
    public void onHaxOptimized(JSONArray jsonArray, final View view, final int position, final long id){
        UserManager.getInstance().updateLocalUserHaxs(this,jsonArray);
        onclickcollectionbutton(null);
        final GridView gridView = (GridView) findViewById(R.id.grid_view_collection);
        dismissAnimatedDialog();

        View promptView = LayoutInflater.from(this).inflate(R.layout.successpixelpurchase_dialog, null);
        final AlertDialog alertDi = new AlertDialog.Builder(this).create();
        FrameLayout buttonOk = ((FrameLayout) promptView.findViewById(R.id.button_ok));

        String textoptimized = getString(R.string.optimizedsuccess_txt);
        // Level 5 or more uses the max-level text; reaching level 3 shows the success text
        // followed by 3!.
        if (((Hax)gridView.getItemAtPosition(position)).Level >= 5){textoptimized = getString(R.string.textmaxlevel_string);}

        ((TextView)promptView.findViewById(R.id.subbody_text)).setText(textoptimized + " " + Integer.toString(((Hax)gridView.getItemAtPosition(position)).Level) + "!");

        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gridView.performItemClick(view,position,id);
                alertDi.dismiss();
            }
        });

        alertDi.setCancelable(true);
        alertDi.setView(promptView);
        alertDi.show();
    }

    /**
     * Sends a full stats object to the server. When the server answers true, it stores the object
     * locally and makes it the new mUserstats. Used for both grid saves and defense changes.
     */
    protected class UpdateUserStats extends AsyncTask<ServerUtils, Long, Boolean> {

        JSONObject userStats = null;
        Boolean errored = false;

        public UpdateUserStats (JSONObject userstats){
            userStats = userstats;
        }

        //called on the main thread, triggers the loading animation
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showAnimatedDialog();
        }

        //called on background thread, sends the user stats to the server
        @Override
        protected Boolean doInBackground(ServerUtils... params) {
            // The request body wraps the stats as the userdata field.
            JSONObject soutput = params[0].gridServerFunction("updateuserdata","{\"userdata\":"+ userStats.toString() +"}");
            Boolean response = false;
            try {
                if (soutput != null){
                    // Only the exact string true counts as success; a null reply or a parse error
                    // sets errored.
                    if(soutput.get("response").toString().equals("true")) response = true;
                }
                else{
                    errored = true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                errored = true;
            }
            return response;
        }

        //called on the main thread, called when doInBackground() returns
        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            dismissAnimatedDialog();

            // Success needs both a true reply and no error; only then do local storage and
            // mUserstats change. After a grid save, onUserStatsUpdated then hides the asterisk,
            // because the grid now matches the saved slots.
            if (success && !errored) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(GridActivity.this,getString(R.string.textUserDataUpdated),Toast.LENGTH_SHORT).show();
                    }
                });
                UserManager.getInstance().updateLocalUserstats(GridActivity.this,userStats);
                mUserstats = userStats;
                onUserStatsUpdated();
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(GridActivity.this,getString(R.string.textErrorUserDataUpdated),Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    }

    /**
     * Binds Hax cards for the grid, picker and collection views; each instance holds one list
     * reference, which setItems replaces.
     */
    private class MyAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        private Context context;
        private List<Hax> items = new ArrayList<Hax>();

        public MyAdapter(Context context, ArrayList<Hax> arrayofHaxs) {
            inflater = LayoutInflater.from(context);
            this.context = context;
            this.items = arrayofHaxs;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Hax getItem(int i) {
            return items.get(i);
        }

        /**
         * Item ids are HaxIDs, so the id passed to click listeners is the hax id.
         */
        @Override
        public long getItemId(int i) {
            return items.get(i).HaxID;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            View v = view;
            if (v == null) {
                v = inflater.inflate(R.layout.hax_card_view,  viewGroup, false);
            }

            TextView atkvalue = (TextView) v.findViewById(R.id.card_atkvalue);
            TextView powvalue = (TextView) v.findViewById(R.id.card_powvalue);
            ImageView haximage = (ImageView) v.findViewById(R.id.card_haximage);
            TextView specialvalue = (TextView) v.findViewById(R.id.card_specialvalue);
            TextView specialtext = (TextView) v.findViewById(R.id.card_specialtext);
            FrameLayout cardbackground = (FrameLayout) v.findViewById(R.id.card_background);
            TextView atktag = (TextView) v.findViewById(R.id.attack_tag);
            TextView powtag = (TextView) v.findViewById(R.id.power_tag);
            ImageView imagelvlvalue = (ImageView) v.findViewById(R.id.level_imageview);
            TextView amountvalue = (TextView) v.findViewById(R.id.amount_textview);
            TextView amountvaluetag = (TextView) v.findViewById(R.id.amount_textview_tag);

            Hax hax = getItem(i);
            // A non-empty ImageURL means the image is read from the internal file named after the
            // HaxID, such as 12.png. An empty one shows the unknown picture on a black card.
            if (!hax.ImageURL.equals("")) {
                // Views are recycled, so any pending request for this image view is cancelled
                // before loading, and a late result cannot land on a reused card.
                Picasso.with(GridActivity.this).cancelRequest(haximage);
                Picasso.with(GridActivity.this).load(getFileStreamPath(Integer.toString(hax.HaxID) +".png")).into(haximage);

                // Cost picks the card background; values outside 1 to 5 use the cost 1 background.
                switch (hax.Cost) {
                    case 1:  cardbackground.setBackgroundResource(R.drawable.cost1);
                        break;
                    case 2:  cardbackground.setBackgroundResource(R.drawable.cost2);
                        break;
                    case 3:  cardbackground.setBackgroundResource(R.drawable.cost3);
                        break;
                    case 4:  cardbackground.setBackgroundResource(R.drawable.cost4);
                        break;
                    case 5:  cardbackground.setBackgroundResource(R.drawable.cost5);
                        break;
                    default: cardbackground.setBackgroundResource(R.drawable.cost1);
                        break;
                }
            }
            else {
                Picasso.with(GridActivity.this).cancelRequest(haximage);
                Picasso.with(GridActivity.this).load(R.drawable.haxunknownt).into(haximage);

                cardbackground.setBackgroundColor(ContextCompat.getColor(GridActivity.this, R.color.black));
            }

            // Hidden stats show question marks and the empty hax shows no numbers. Otherwise ATK
            // and POW turn green when a doped effect is active on them.
            if (hax.ATK == HaxsManager.getInstance().STATS_HAX_UNKNOWN) {
                atkvalue.setText("?");
                atkvalue.setTextColor(ContextCompat.getColor(GridActivity.this, R.color.medium_grey));
                powvalue.setText("?");
                powvalue.setTextColor(ContextCompat.getColor(GridActivity.this, R.color.medium_grey));
                atktag.setText(R.string.atk_txt);
                powtag.setText(R.string.hp_txt);
            }
            else if (hax.HaxID == HaxsManager.getInstance().ID_HAX_NONE){
                atkvalue.setText("");
                powvalue.setText("");
                atktag.setText("");
                powtag.setText("");
            }
            else {
                atkvalue.setText(Integer.toString(hax.ATK));
                powvalue.setText(Integer.toString(hax.POW));

                if (hax.active_effects.contains(Hax.effects.DOPED_ATK)){
                    atkvalue.setTextColor(ContextCompat.getColor(GridActivity.this, R.color.dopedgreen));
                }
                else{
                    atkvalue.setTextColor(ContextCompat.getColor(GridActivity.this, R.color.light_grey));
                }

                if (hax.active_effects.contains(Hax.effects.DOPED_DMG)){
                    powvalue.setTextColor(ContextCompat.getColor(GridActivity.this, R.color.dopedgreen));
                }
                else{
                    powvalue.setTextColor(ContextCompat.getColor(GridActivity.this, R.color.light_grey));
                }
            }

            // A DIRECTDMG of STATS_HAX_UNKNOWN shows a question mark. Otherwise the first positive
            // effect is shown, in the order direct damage, doped ATK, doped HP, heal, disable,
            // stun, reset.
            if (hax.DIRECTDMG == HaxsManager.getInstance().STATS_HAX_UNKNOWN) {
                specialvalue.setText("?");
                specialvalue.setTextColor(ContextCompat.getColor(GridActivity.this, R.color.medium_grey));
                specialtext.setText("");
            }
            else if (hax.DIRECTDMG > 0){
                specialvalue.setText(Integer.toString(hax.DIRECTDMG));
                specialtext.setText(R.string.directdmg_txt);
                specialvalue.setTextColor(ContextCompat.getColor(GridActivity.this, R.color.special_directdmg));
                specialtext.setTextColor(ContextCompat.getColor(GridActivity.this, R.color.special_directdmg));
            }
            else if (hax.DOPEATK > 0){
                specialvalue.setText("+" + Integer.toString(hax.DOPEATK));

                specialtext.setText(R.string.atk_txt);
                specialvalue.setTextColor(ContextCompat.getColor(GridActivity.this, R.color.special_dopeatk));
                specialtext.setTextColor(ContextCompat.getColor(GridActivity.this, R.color.special_dopeatk));
            }
            else if (hax.DOPEDMG > 0){
                specialvalue.setText("+" + Integer.toString(hax.DOPEDMG));
                specialtext.setText(R.string.hp_txt);
                specialvalue.setTextColor(ContextCompat.getColor(GridActivity.this, R.color.special_dopehp));
                specialtext.setTextColor(ContextCompat.getColor(GridActivity.this, R.color.special_dopehp));
            }
            else if (hax.HEAL > 0){
                specialvalue.setText("+" + Integer.toString(hax.HEAL));
                specialtext.setText(R.string.heal_txt);
                specialvalue.setTextColor(ContextCompat.getColor(GridActivity.this, R.color.special_heal));
                specialtext.setTextColor(ContextCompat.getColor(GridActivity.this, R.color.special_heal));
            }
            else if (hax.INHIBIT > 0){
                specialvalue.setText("");
                specialtext.setText(R.string.disable_txt);
                specialtext.setTextColor(ContextCompat.getColor(GridActivity.this, R.color.special_disable));
            }
            else if (hax.INVERSOR > 0){
                specialvalue.setText(Integer.toString(hax.INVERSOR));
                specialtext.setText(R.string.stun_txt);
                specialvalue.setTextColor(ContextCompat.getColor(GridActivity.this, R.color.special_stun));
                specialtext.setTextColor(ContextCompat.getColor(GridActivity.this, R.color.special_stun));
            }
            else if (hax.RESET > 0){
                specialvalue.setText("");
                specialtext.setText(R.string.reset_txt);
                specialtext.setTextColor(ContextCompat.getColor(GridActivity.this, R.color.special_reset));
            }
            else{
                specialvalue.setText("");
                specialtext.setText("");
            }

            // Level icons exist for 1 to 5, and other positive levels use the level 1 icon; level
            // 0 or the empty hax hides the icon.
            if (hax.Level > 0 && hax.HaxID != HaxsManager.getInstance().ID_HAX_NONE){
                imagelvlvalue.setVisibility(View.VISIBLE);
                Picasso.with(GridActivity.this).cancelRequest(imagelvlvalue);
                switch (hax.Level){
                    case 1:  Picasso.with(GridActivity.this).load(R.drawable.level1_icon).into(imagelvlvalue);
                        break;
                    case 2:  Picasso.with(GridActivity.this).load(R.drawable.level2_icon).into(imagelvlvalue);
                        break;
                    case 3:  Picasso.with(GridActivity.this).load(R.drawable.level3_icon).into(imagelvlvalue);
                        break;
                    case 4:  Picasso.with(GridActivity.this).load(R.drawable.level4_icon).into(imagelvlvalue);
                        break;
                    case 5:  Picasso.with(GridActivity.this).load(R.drawable.level5_icon).into(imagelvlvalue);
                        break;
                    default: Picasso.with(GridActivity.this).load(R.drawable.level1_icon).into(imagelvlvalue);
                        break;
                }
            }
            else{
                imagelvlvalue.setVisibility(View.INVISIBLE);
            }

            // The copy count appears only when there is more than one copy.
            if (hax.Amount > 1 && hax.HaxID != HaxsManager.getInstance().ID_HAX_NONE){
                amountvalue.setVisibility(View.VISIBLE);
                amountvaluetag.setVisibility(View.VISIBLE);
                amountvalue.setText(Integer.toString(hax.Amount));
            }
            else{
                amountvalue.setVisibility(View.GONE);
                amountvaluetag.setVisibility(View.GONE);
                amountvalue.setText("");
            }

            return v;
        }

        /**
         * Keeps the given list itself rather than a copy and tells the view to redraw.
         */
        public void setItems(List<Hax> items) {
            this.items = items;
            notifyDataSetChanged();
        }
    }

    /**
     * First load of the screen: reads the local stats and owned haxes in the background, then
     * either shows the grid or gives up.
     */
    protected class initializeGridView extends AsyncTask<String, Void, Boolean> {

        //called on the main thread, triggers the loading animation
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showAnimatedDialog();
        }


        @Override
        protected Boolean doInBackground(String... params) {

            // These fields are written on the background thread and read in onPostExecute on the
            // main thread. Without local stats, the grid stays null.
            mUserstats = UserManager.getInstance().getUserstatsFromLocal(GridActivity.this);
            if (mUserstats != null){
                mUserHaxsList = funGetUserHaxsList();
                mCurrentGrid = new Grid(GridActivity.this,mCurrentGridid,mUserstats);
            }
            // Always returns true; onPostExecute judges the outcome by whether mCurrentGrid was
            // built.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);

            // When loading failed, the error toast is followed by onBackPressed. On first load no
            // panel is open and no edits exist, so this goes back to HomeActivity.
            if (mCurrentGrid != null) {
                showGrid(mCurrentGrid);
            }
            else {
                dismissAnimatedDialog();
                Toast.makeText(GridActivity.this,getString(R.string.default_error),Toast.LENGTH_SHORT).show();
                onBackPressed();
            }
        }
    }
}
