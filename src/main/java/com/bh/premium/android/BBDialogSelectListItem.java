/*
 * Keeps the item list and selected index for the select-list dialog, together with an adapter that
 * draws each item's title and highlights the row at intSelectIndex. The adapter reads listData and
 * intSelectIndex from the enclosing instance, so changes made by the dialog appear once the
 * adapter is notified.
 */
package com.bh.premium.android;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class BBDialogSelectListItem {
		
	/**
	 * A position in listData, not an intItemID. getView compares it with row positions.
	 */
	public	int			intSelectIndex													= 0;
	

	
	public ListItemListAdapter			selfListItemListAdapter		=	null;
	
	public List<ListItem>		listData						 	=	new ArrayList<ListItem>();
	
	public	 class ListItem{
		public		int		intItemID;
		public 		String	strItemTitle;
		public 		String	strValue;
	}
	
	/**
	 * Points at the most recent item added. Each add creates a new ListItem, so earlier items are
	 * not affected.
	 */
	public ListItem					selfListItemTemp																												= 	null;
	
	public class ListItemListAdapter extends BaseAdapter{
		
		private LayoutInflater	mInflater				=	null;
		private Context 		mContext				=	null;

		public ListItemListAdapter(Context contextTemp)
		{
			mContext								=	contextTemp;
			mInflater								=	LayoutInflater.from(mContext);
		}
		
		public int getCount() {
			return listData.size();
		}

		public Object getItem(int position) {
			return listData.get(position);
		}

		public long getItemId(int position) {
			// Row IDs are positions, so they shift when items are inserted or removed.
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			ListItemViewHolder holder;
			
			// Only new rows are inflated and given a holder. Recycled rows reuse the holder stored
			// in their tag.
			if (convertView == null) {

		  		convertView 										= 	mInflater.inflate(R.layout.bb_dialog_select_list_item, null);

		  		holder												=	new ListItemViewHolder();

				holder.textItemTitle									=	convertView.findViewById(R.id.textItemTitle);

				convertView.setTag(holder);
			}
			else{
				holder												=	(ListItemViewHolder)convertView.getTag();
			}
			
			holder.textItemTitle.setText(listData.get(position).strItemTitle);
			
			// Both branches set a background because a recycled row may still carry an old
			// highlight.
			if(intSelectIndex == position)
			{
				convertView.setBackgroundResource(R.color.lightPrimary);
			}
			else
			{
				convertView.setBackgroundResource(R.color.transparent);
			}
			
			return convertView;
		}

		
	}
	
	public class ListItemViewHolder {
		public TextView	textItemTitle																										= null;
	}
	
	public BBDialogSelectListItem(Context context) {
		
		selfListItemListAdapter											=	new ListItemListAdapter(context);
		
		intSelectIndex													=	0;
	}
	
	/**
	 * Appends to the end without any duplicate check. When values repeat, doUpdateUIByValue
	 * selects the first one.
	 */
	public void doAddListItem(int intItemIDTemp, String strItemTitleTemp, String strValueTemp)
	{
		selfListItemTemp									= 	new ListItem();
		selfListItemTemp.intItemID							=	intItemIDTemp;
		selfListItemTemp.strItemTitle						=	strItemTitleTemp;
		selfListItemTemp.strValue							=	strValueTemp;
		
		listData.add(selfListItemTemp);
	}
}
