/*
 * Lets the user pick a set of customers from a filterable checkbox list and returns their ids to
 * the caller. The starting selection arrives as the "idss" extra and is parsed into selectedIds,
 * which each row's checkbox listener keeps current as boxes change. onStart reloads the customer
 * summaries into persons and builds the list, and every edit of the filter box rebuilds it from
 * that same list. OK returns the selection as a comma-joined "iss" extra with RESULT_OK, and
 * cancel returns RESULT_CANCELED with no ids.
 */
package gmin.app.reservations.hr2g.free;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.regex.Pattern;

import app.core.DatabaseHelper;
import app.core.ConfigDatabase;
import app.core.CustomerTable;
import app.core.PendingRow;
import widget.ItemCheckBox;

public class SelPersonsAct extends Activity {

    Activity activity = this;

    DatabaseHelper dbHelper = null;

    /**
     * Customer summaries behind the list rows; static, so it is shared by every instance of this
     * screen, and replaced on each onStart.
     */
    private static ArrayList<PendingRow> persons = new ArrayList<PendingRow>();

    /**
     * Ids of the checked customers. It outlives every list rebuild, so filtering never drops a
     * selection, even for rows the filter currently hides.
     */
    ArrayList<Long> selectedIds = new ArrayList<>();


    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);


    }

    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must come before setContentView, since Android rejects window features requested once
        // the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.sel_persons_act);

        new ConfigDatabase(getApplicationContext());
        ConfigDatabase.loadConfig(getApplicationContext());

        dbHelper = new DatabaseHelper( getApplicationContext() );


        // Seeds the selection from the caller's id list, so rows for these ids start out checked.
        selectedIds = AppointmentRepository.parseIdList( getIntent().getStringExtra("idss") );


        ((ImageView)findViewById(R.id.add_cu_iv)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), CreateUserActivity.class);

                intent.putExtra("user_db_id", -1);

                // Sends the current filter text under the name key, with -1 as user_db_id, to the
                // customer creation screen.
                intent.putExtra(activity.getString(R.string.tc_user_name), (((EditText) findViewById(R.id.filter_edit)).getText().toString()) );

                startActivity(intent);
            }
        });


        ((EditText)findViewById(R.id.filter_edit)).setText("");
        ((EditText)findViewById(R.id.filter_edit)).setHint( getApplicationContext().getResources().getString(R.string.text_enter_name_prompt) );
        ((EditText)findViewById(R.id.filter_edit)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable editable) {
                // Every keystroke rebuilds all rows; their checked state is restored from
                // selectedIds, not carried over from the old views.
                populatePersonList();
            }
        });


        findViewById( R.id.ok_btn ).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onButtonClick(view);
            }
        });

        findViewById( R.id.cancel_btn ).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onButtonClick(view);
            }
        });


    }// end onCreate


    private void onButtonClick (View view)
    {
        Intent intent = new Intent();
        if( view.getId() == R.id.cancel_btn )
        {
            setResult(Activity.RESULT_CANCELED, intent);
            finish();
        }

        if( view.getId() == R.id.ok_btn )
        {
            String issStr = "";

            long id;
            // Joins ids in selection order, e.g. [3, 7] becomes "3,7"; an empty selection gives an
            // empty string.
            for( Long id1 : selectedIds )
            {
                id = (long)id1;

                if( issStr.length() > 0 )
                    issStr += ",";
                issStr += id;
            }

            intent.putExtra("iss", issStr);
            setResult(Activity.RESULT_OK, intent);
            finish();
        }

    }


    @Override
    protected void onDestroy ()
    {
        if( dbHelper != null ) {
            dbHelper.close();
        }

        super.onDestroy();
    }

    @Override
    protected void onPause ()
    {
        super.onPause();
    }

    @Override
    protected void onResume ()
    {
        super.onResume();
    }

    @Override
    protected void onStart ()
    {
        super.onStart();

        ((LinearLayout)findViewById(R.id.rsv_persons_ll)).removeAllViews();


        // Loading here rather than in onCreate means a customer created in the screen launched
        // above shows up on return, because onStart runs again when the activity comes back to the
        // foreground.
        persons = CustomerTable.loadSummaries(this, dbHelper);

        refreshList();
    }


    private void refreshList ()
    {

        populatePersonList();

    }

    private void populatePersonList ()
    {


        ((LinearLayout)findViewById(R.id.rsv_persons_ll)).removeAllViews();


        // The row layout params below are shared by the select-all box and every customer row,
        // with no vertical margins.
        ItemCheckBox itemCb = new ItemCheckBox( activity, -1 );

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.topMargin = 0;
        layoutParams.bottomMargin = 0;


        // "select all" checkbox toggling every person's checkbox
        ItemCheckBox cb = new ItemCheckBox( activity, -1 );
        cb.setChecked(false);
        cb.setSingleLine();
        cb.setText("");
        cb.setPadding(0, 8, 0, 10);

        // Sets each row's checkbox, found inside the row layouts, to the same state; each change
        // fires that row's own listener, so selectedIds follows. Only rows present after filtering
        // are touched, and this box is a direct child of the list rather than a LinearLayout, so
        // the loop skips it.
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                for( int idx = 0 ; idx < ((LinearLayout)findViewById(R.id.rsv_persons_ll)).getChildCount() ; idx++ )
                {
                    if( ((LinearLayout)findViewById(R.id.rsv_persons_ll)).getChildAt(idx) instanceof LinearLayout )
                    {
                        LinearLayout item = (LinearLayout)((LinearLayout)findViewById(R.id.rsv_persons_ll)).getChildAt(idx);

                        for( int iidx = 0 ; iidx < item.getChildCount() ; iidx++ )
                            if( item.getChildAt(iidx) instanceof ItemCheckBox )
                                ((ItemCheckBox)item.getChildAt(iidx)).setChecked(b);
                    }
                }

            }
        });

        ((LinearLayout)findViewById(R.id.rsv_persons_ll)).addView(cb, layoutParams);


        for(final PendingRow vals : persons )
        {
            final LinearLayout wrapper = new LinearLayout(  activity );
            wrapper.setOrientation(LinearLayout.HORIZONTAL);
            wrapper.setPadding(0, 0, 0, 0);

            if( ((EditText)findViewById(R.id.filter_edit)).toString().trim().length() > 0 )
            {
                // Pattern.quote makes regex characters in the filter literal, and both sides are
                // lower-cased, so this is a case-insensitive substring test: "an" matches a
                // surname or first name containing "An", "AN" or "an".
                String pattern = ".*"+ Pattern.quote( ((EditText)findViewById(R.id.filter_edit)).getText().toString().trim().toLowerCase() ) +".*";
                if(     (vals.getValues().getAsString(activity.getString(R.string.tc_user_surname)).toLowerCase().matches(pattern) ) ||
                        (vals.getValues().getAsString(activity.getString(R.string.tc_user_name)   ).toLowerCase().matches(pattern) )   )
                {}
                else
                    continue;

            }

            final long id = vals.getId();
            final CheckBox check = new ItemCheckBox( activity, vals.getId() );
            check.setChecked(false);
            check.setSingleLine();
            check.setText("");
            check.setTextColor(Color.WHITE);
            check.setPadding(0, 8, 0, 8);

            // Adds or removes this row's id only when needed, so repeated check events never
            // create a duplicate or fail on a missing id.
            check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    ArrayList<Long> vals = selectedIds;

                    if( !b )
                    {
                        if( vals.contains( id ) ){
                            // Passing a Long calls remove(Object), deleting the id by value rather
                            // than by list position.
                            selectedIds.remove( Long.valueOf( id ));}
                    }
                    else
                    {
                        if( !vals.contains( id )){
                            selectedIds.add( id );}
                    }

                }
            });


            // Restores an earlier selection. The listener is already attached and fires here, but
            // its contains check keeps selectedIds from getting a second copy.
            if( selectedIds.size() > 0 && selectedIds.contains( vals.getId() ))
                check.setChecked(true);

            wrapper.addView(check);



            final TextView contactTv = new TextView( activity );
            contactTv.setTextAppearance( activity, R.style.dataForm_labelStyle);
            contactTv.setSingleLine();
            // Label is the surname then the first name, each preceded by a space.
            contactTv.setText( " "+ vals.getValues().getAsString(activity.getString(R.string.tc_user_surname)) +" "+ vals.getValues().getAsString(activity.getString(R.string.tc_user_name)));
            contactTv.setTextColor(Color.WHITE);

            wrapper.addView(contactTv);


            wrapper.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });


            ((LinearLayout)findViewById(R.id.rsv_persons_ll)).addView(wrapper, layoutParams);


        }// end for

    }// end populatePersonList


}// end SelPersonsAct
