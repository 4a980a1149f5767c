/*
 * Lets the user reorder a list of servants by dragging their buttons, then stores the chosen order
 * as each servant's group list position. onCreate loads the servants into the ids array, which
 * holds the display order, and into a lookup map keyed by id. populateList builds one button per
 * ids entry, and each button knows its index. Drag events on those buttons record a source index
 * and a target index in activity fields that all listeners share. A drop rearranges ids through
 * moveItem, Reset rearranges it from a per-constant index table, and OK writes each index back to
 * the database before finishing with RESULT_OK.
 */
package gmin.app.reservations.hr2g.free;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Display;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.View;
import android.view.View.DragShadowBuilder;
import android.view.View.OnClickListener;
import android.view.View.OnDragListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.HashMap;

import app.core.DatabaseHelper;
import app.core.FooterMenu;
import app.core.PendingRow;
import app.core.UiHelper;
import app.core.ServantDao;

public class SetGrpListPositionAct extends Activity {
    Activity activity=this;

    DatabaseHelper dbHelper=null;

    private FooterMenu loader;

    /**
     * -1 means no group was passed in; onCreate then falls back to the default servant's _id.
     */
    private long groupId=-1;

    /**
     * Button that remembers its index in ids as of the populateList call that built it; the drag
     * listener reads this index to learn where a drag starts and ends.
     */
    private class ServantButton extends Button {
        private int position = -1;

        public ServantButton(Context context, long rowId, int position) {
            super(context);
            this.position = position;
        }
        public int getPosition() {
            return this.position;
        }
    }
    /**
     * Servant ids in display order; the index of each id is the position savePositions stores, and
     * moveItem and resetPositions rearrange the array in place.
     */
    long[] ids;
    /**
     * Index of the first button the current drag entered, or -1 until then; kept on the activity
     * because every button has its own listener instance.
     */
    int sourcePosition;
    int targetPosition;
    CharSequence sourceText;
    CharSequence targetText;

    /**
     * Per-servant data the list needs: display name, constant id (used for the icon and by
     * resetPositions) and availability flag, where 0 marks the servant inactive.
     */
    class SubColumnInfo {
        String name;
        int constId=-1;
        int available=-1;

        public SubColumnInfo(String name, int constId, int position, int available) {
            this.name = name;
            this.constId=constId;
            this.available=available;
        }

        public int getAvailable() {
            return available;
        }
        public int getConstId() {
            return constId;
        }

        public String getName() {
            return name;
        }
    }
    HashMap<Long, SubColumnInfo> servantsById=null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UiHelper.applyTheme(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.set_grp_item_position_act);

        // An "id" extra overrides the default; without it groupId stays -1 and the fallback below
        // applies.
        if(getIntent()!=null) if(getIntent().hasExtra("id")) groupId = getIntent().getLongExtra("id", -1);
        if(groupId==-1){
            ContentValues values = ServantDao.getDefaultServant(activity, dbHelper);
            // Finishes without setting a result when there is no default servant, so the rest of
            // onCreate never runs with groupId still -1.
            if (values==null || values.size()==0) { finish(); return; }
            groupId=values.getAsLong("_id");
        }

        dbHelper=new DatabaseHelper(activity);
        ArrayList<PendingRow> servants=ServantDao.loadServants(activity, dbHelper);
        // With no servants there is nothing to order, and ids would be empty, so the screen closes
        // at once.
        if(servants==null || servants.size()==0) { finish(); return; }

        servantsById=new HashMap<>();

        // Copy item IDs to an array, so any item can be retrieved by its position
        ids=new long[servants.size()];
        // The initial order is the order loadServants returns; the name is the surname followed
        // directly by the name, with no separator.
        for (int i=0; i<servants.size(); i++) {
            ids[i]=servants.get(i).getId();
            // getAsInteger returns an Integer that is unboxed into int here, so a row lacking any
            // of these columns throws NullPointerException.
            int service=servants.get(i).getValues().getAsInteger(activity.getString(R.string.tc_servant_const_id));
            int available=servants.get(i).getValues().getAsInteger(activity.getString(R.string.tc_servant_available));
            int position=servants.get(i).getValues().getAsInteger(activity.getString(R.string.tc_grp_list_position));
            String name=servants.get(i).getValues().getAsString(activity.getString(R.string.tc_servant_surname))+
                         servants.get(i).getValues().getAsString(activity.getString(R.string.tc_servant_name));
            servantsById.put(servants.get(i).getId(), new SubColumnInfo(name, service, position, available));
        }

        activity.findViewById(R.id.back_btn).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.setResult(RESULT_CANCELED);
                activity.finish();
            }});
        activity.findViewById(R.id.reset_btn).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                resetPositions();
            }});
        activity.findViewById(R.id.ok_btn).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                savePositions();
            }});

        loader = new FooterMenu();
        loader.setup(activity);
    }

    @Override protected void onResume() {super.onResume();}

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The list is rebuilt because button and image widths are fractions of the current display
        // width, which changes with orientation.
        populateList();
    }

    @Override protected void onPause() {super.onPause();}
    @Override protected void onDestroy() { if(dbHelper!=null) dbHelper.close(); super.onDestroy(); }
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {super.onActivityResult(requestCode, resultCode, data);}

    @Override
    protected void onStart() {super.onStart(); populateList();}

    /**
     * Clears the container and creates a fresh button for every entry in ids, so after any reorder
     * each button's stored index again matches its row.
     */
    private void populateList() {
        ((LinearLayout) activity.findViewById(R.id.items_list_ll)).removeAllViews();
        LinearLayout.LayoutParams params_ll=new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params_ll.leftMargin=params_ll.rightMargin=activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin);
        params_ll.topMargin=activity.getResources().getDimensionPixelSize(R.dimen.formInputLabel_paddingV);
        params_ll.bottomMargin=0;
        float w;
        Display display=((WindowManager)activity.getApplicationContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size=new Point(); display.getSize(size);
        // Widths scale with the screen; for example, a 1080 px wide display gives 162 px image
        // slots and a 540 px button.
        w=size.x; int fg_img_width=(int) (w*0.15f); int bg_img_width=(int) (w*0.15f);
        LinearLayout.LayoutParams params_fg_img=new LinearLayout.LayoutParams(fg_img_width, LayoutParams.WRAP_CONTENT); params_fg_img.gravity=Gravity.CENTER;
        LinearLayout.LayoutParams params_bg_img=new LinearLayout.LayoutParams(bg_img_width, LayoutParams.WRAP_CONTENT); params_bg_img.gravity=Gravity.CENTER;
        w=size.x; int itemsButton_width=(int) (w*0.50f);
        LinearLayout.LayoutParams params_tv=new LinearLayout.LayoutParams(itemsButton_width, LayoutParams.WRAP_CONTENT);
        params_tv.gravity=Gravity.CENTER;
        for(int j=0; j<ids.length; j++) {
            final long servantId=ids[j];
            int constId=servantsById.get(servantId).getConstId();
            String name=servantsById.get(servantId).getName();
            case_TAILOR_IRON: {
                if(constId==activity.getResources().getInteger(R.integer.SERVANT1_CONST_ID)) {
                } else if(constId==activity.getResources().getInteger(R.integer.SERVANT2_CONST_ID)) {
                } else if(constId==activity.getResources().getInteger(R.integer.SERVANT3_CONST_ID)) {
                };
            };
            // j is the index in ids, which the drag listener later reads back as the source or
            // target position.
            ServantButton servantButton=new ServantButton(activity, servantId, j);
            UiHelper.applyTextStyle(activity, servantButton, R.style.dataForm_labelStyle);
            servantButton.setSingleLine();
            servantButton.setEllipsize(TextUtils.TruncateAt.END);
            servantButton.setText(name);
            servantButton.setPadding(
                    activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight),
                    activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin),
                    activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight),
                    activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin));
            // Inactive servants get the grey selector and theme grey text; the others get white
            // text on their service icon.
            if(servantsById.get(servantId).getAvailable()==0){
                servantButton.setBackgroundResource(R.drawable.service_inactive_selector);
                servantButton.setTextColor(UiHelper.getThemeAttrColor(activity, R.attr.textGrayColor));
            } else{
                servantButton.setTextColor(Color.WHITE);
                servantButton.setBackgroundResource(ServantDao.getServiceIcon(activity, constId));
            };
            servantButton.setAlpha(1);
            // The tag serves as both the label and the text of the clip, so every drag carries
            // plain-text data that the listener accepts.
            servantButton.setTag("TDR_" + servantId);

            servantButton.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    ClipData.Item item = new ClipData.Item( (CharSequence) view.getTag() );
                    String[] clipDescription = {ClipDescription.MIMETYPE_TEXT_PLAIN};
                    ClipData dragData = new ClipData((CharSequence) view.getTag(), clipDescription, item);
                    DragShadowBuilder shadowBuilder = new ItemShadowBuilder(view);
                    view.startDrag(dragData, shadowBuilder, null, 0);
                    return false;
                }
            });

            // Every button is both a drag source and a drop target, so each one sees the whole
            // drag.
            servantButton.setOnDragListener(new ItemDragListener());

            LinearLayout display_ll=new LinearLayout(activity);
            ImageView iconImage=new ImageView(activity);
            iconImage.setPadding(
                    activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding),
                    activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding),
                    activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding),
                    activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding));
            ImageView gradierImg=new ImageView(activity);
            gradierImg.setPadding(
                    activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding),
                    activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding),
                    activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding),
                    activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding));
            display_ll.addView(servantButton, params_tv);

            ((LinearLayout) activity.findViewById(R.id.items_list_ll)).addView(display_ll, params_ll);

            servantButton.measure(0, 0);
            int textHeight=servantButton.getMeasuredHeight();
        }
    }

    protected class ItemDragListener implements OnDragListener {

        @Override
        public boolean onDrag(View v, DragEvent event) {
            final int action = event.getAction();
            switch (action) {
                // Each button with this listener receives STARTED; returning true only for
                // plain-text clips keeps it receiving the later events of that drag.
                case DragEvent.ACTION_DRAG_STARTED:
                    if (event.getClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {

                        v.setAlpha(0.7f);
                        v.invalidate();

                        // Reset values; sourcePosition is set again by the first item the drag enters
                        targetText = null;
                        sourcePosition=-1;

                        return true;
                    } else
                        return false;

                case DragEvent.ACTION_DROP:
                    ClipData.Item dropDataItem = event.getClipData().getItemAt(0);
                    v.setAlpha(1);
                    v.invalidate();

                    // Defers the reorder until the drop callback has returned, since moveItem
                    // rebuilds the list and removes the views that are still handling this event.
                    new Handler().post(new Runnable() {
                        public void run() {
                            // Reorder list
                            moveItem(sourcePosition, targetPosition);
                        }
                    });
                    // Falls through to the final return true, which reports the drop as handled.
                    break;

                case DragEvent.ACTION_DRAG_EXITED:
                    v.setAlpha(0.7f);
                    v.invalidate();
                    return true;

                case DragEvent.ACTION_DRAG_LOCATION:
                    return true;

                // Restores full opacity on every button whether or not the drop succeeded.
                case DragEvent.ACTION_DRAG_ENDED:
                    v.setAlpha(1);
                    v.invalidate();

                    if (event.getResult()) {
                    } else {
                    }

                    return true;

                case DragEvent.ACTION_DRAG_ENTERED:
                    v.setAlpha(1);
                    v.invalidate();

                    // Check to see which item was dragged to and from
                    if(v instanceof ServantButton) {
                        // The drag begins over the pressed button, so the first button entered
                        // after STARTED reset the index is taken as the source; later entries only
                        // move the target.
                        if(sourcePosition==-1) {
                            sourceText = (CharSequence) ((Button)v).getText();
                            sourcePosition = ((ServantButton)v).getPosition();
                        };
                        targetText =  (CharSequence) ((Button)v).getText();
                        targetPosition = ((ServantButton)v).getPosition();
                    }
                    return true;
                default:
                    return false;
            }
            return true;
        };
    }

    // Moves the item at sourcePosition2 to targetPosition2, shifting the items in between
    private void moveItem(int sourcePosition2, int targetPosition2) {
        // Worked example: ids [A,B,C,D], moving 1 to 3. The first loop gives [A,C,D,D], the second
        // leaves index 3 as D, and then B is written there, giving [A,C,D,B].
        long tmp=ids[sourcePosition2];
        // A one-element list has nothing to move; the single id is read first, but leaving now
        // keeps the array unchanged.
        if(ids.length<2) return;
        for(int j=sourcePosition2; j<ids.length-1; j++) {ids[j]=ids[j+1];};
        // Shifts right from the end down to the target; the j-1>=0 check skips j=0 when the target
        // is 0, and that slot is then overwritten by tmp.
        for(int j=ids.length-1; j>=targetPosition2; j--) {if(j-1>=0) ids[j]=ids[j-1]; };
        ids[targetPosition2]=tmp;
        populateList();
    }

    private void resetPositions() {
        for (Long servantId:servantsById.keySet()) {
            // Each servant goes to the slot its constant id maps to, so indexTable must send the
            // ids' constant ids to distinct indexes below ids.length; a shared index leaves a
            // stale id in a slot, and an index that is too large throws.
            int position=ServantDao.indexTable[servantsById.get(servantId).constId];
            ids[position]=servantId;
        }
        populateList();
    }

    private void savePositions() {
        ContentValues values=new ContentValues();
        for(int j=0; j<ids.length; j++) {
            final long servantId=ids[j];
            // Cleared on each pass so that only the position column is sent for each servant.
            values.clear();
            values.put(activity.getString(R.string.tc_grp_list_position), j);
            ServantDao.updateServant(servantId, values, activity, dbHelper);
        }
        activity.setResult(RESULT_OK);
        activity.finish();
    }

    private static class ItemShadowBuilder extends View.DragShadowBuilder {
        /**
         * Static, so every builder shares one drawable, and each new builder replaces it with a
         * new solid colour drawable.
         */
        private static Drawable shadowDrawable;

        public ItemShadowBuilder(View view) {
            super(view);
            shadowDrawable=new ColorDrawable(0xFFCCCCCC);
        }

        @Override public void onDrawShadow(Canvas canvas) { shadowDrawable.draw(canvas); }
        @Override public void onProvideShadowMetrics(Point shadowSize, Point shadowTouchPoint) {
            // The shadow is half the button in each dimension, with the touch point at its centre;
            // for example, a 400x120 button gives a 200x60 shadow touched at (100,30).
            final int width=getView().getWidth()/2;
            final int height=getView().getHeight()/2;
            shadowDrawable.setBounds(0, 0, width, height);
            shadowSize.set(width, height);
            shadowTouchPoint.set(width/2, height/2);
        }
    }
}
