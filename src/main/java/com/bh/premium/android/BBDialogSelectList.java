/*
 * Shows a centered dialog listing the items of a BBDialogSelectListItem and reports taps and
 * cancellation through BBDialogSelectListEvent. The constructor sizes the window in density-scaled
 * pixels and fills a default holder with ten placeholder items through doInit(null, null). doInit
 * swaps in a caller's holder and listener. A tap stores the index in the holder, redraws the
 * highlight and passes the index and item value on, while doUpdateUIByValue selects an item by its
 * value.
 */
package com.bh.premium.android;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

public class BBDialogSelectList extends Dialog {

	BBDialogSelectList	self												=	null;
	BBDialogSelectListEvent	selfDialogSelectListEvent					= null;

	ListView	listDialogSelect										= null;
	BBDialogSelectListItem	selfListItem									= null;

	private static int default_width = 300;
	private static int default_height = 250;

	public BBDialogSelectList(Context context) {
		super(context, R.style.BBDialogSelectListTheme);

		setContentView(R.layout.bb_dialog_select_list);

		self = this;

		Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();

        	// Example: at density 2.0 the window becomes 600 by 500 pixels. The cast truncates any
        	// fraction.
        	float density = getDensity(context);
        	int width = (int) (default_width * density);
        	int height = (int) (default_height * density);
        	
        lp.width = width;
        lp.height = height;

        lp.gravity = Gravity.CENTER;
        
        window.setAttributes(lp);			
		
		listDialogSelect									=	findViewById(R.id.listDialogSelect);
		selfListItem										= 	new BBDialogSelectListItem(context);
		
		// Must follow the two lookups above, since doInit uses both the list view and the holder.
		doInit(null, null);

		listDialogSelect.setAdapter(selfListItem.selfListItemListAdapter);
		listDialogSelect.setOnItemClickListener(selfOnItemClickEvent);

		self.setOnCancelListener(new OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				if(selfDialogSelectListEvent != null)
				{
					selfDialogSelectListEvent.onDialogCancel();
				}
			}
		});

		listDialogSelect.setSelected(true);
	}

	private float getDensity(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		
		return metrics.density;
	}

	/**
	 * Field initializers run before the constructor body, so this listener already exists when the
	 * constructor assigns it.
	 */
	AdapterView.OnItemClickListener	selfOnItemClickEvent				= new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int intSelectIndex, long id) {
			// With no listener set, taps do nothing, not even move the highlight.
			if(selfDialogSelectListEvent != null)
			{
				selfListItem.intSelectIndex = intSelectIndex;
				// Invalidating makes the adapter rebuild its rows, so getView moves the highlight
				// to the new index.
				selfListItem.selfListItemListAdapter.notifyDataSetInvalidated();
				
				selfDialogSelectListEvent.onClickItem(self, intSelectIndex, selfListItem.listData.get(intSelectIndex).strValue);
			}
		}
	};	
	
	 /**
	  * clear runs on the current holder before any replacement, so a passed-in holder keeps its
	  * items. With null, the current holder is refilled with "Item 0" to "Item 9" and values "0"
	  * to "9". The event argument may be null, which turns off tap handling.
	  */
	 public void doInit(BBDialogSelectListItem selfTempListItem, BBDialogSelectListEvent selfTempDialogSelectListEvent)
	 {
			selfListItem.listData.clear();

			if(selfTempListItem == null)
			{
				for(int i = 0; i < 10; i++)
				{
					selfListItem.doAddListItem(i, String.format("Item %d", i), String.format("%d", i));
				}
			}
			else
			{
				selfListItem = selfTempListItem;
			}
			
			selfDialogSelectListEvent = selfTempDialogSelectListEvent;
			
			listDialogSelect.setAdapter(selfListItem.selfListItemListAdapter);
			
			selfListItem.selfListItemListAdapter.notifyDataSetInvalidated();			
	 }
	 
	 /**
	  * The first item whose value matches wins. With no match the selection stays as it was, and a
	  * null argument throws NullPointerException.
	  */
	 public void doUpdateUIByValue(String strSelValue)
	 {
			for(int intIndex = 0; intIndex < selfListItem.listData.size(); intIndex++ )
			{
				if(strSelValue.equals(selfListItem.listData.get(intIndex).strValue))
				{
					listDialogSelect.setSelection(intIndex);
					selfListItem.intSelectIndex = intIndex;
					selfListItem.selfListItemListAdapter.notifyDataSetInvalidated();
					break;
				}
			}
	 }
	 
	 public interface BBDialogSelectListEvent {
		 public void onClickItem(BBDialogSelectList selfDialogSelect, int intItemIndex, String strValue);
		 public void onDialogCancel();
	 }
}
