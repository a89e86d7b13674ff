/*
 * Turns a list of messages into chat rows, inflating list_item_messaging_right for type 3 and
 * list_item_messaging_left for every other type. getView builds a new row on each call without
 * reusing convertView and fills only the message text.
 */
package com.solteno.itemadapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solteno.model.MessagingListItem;
import com.galdavex.netcab.R;

import java.util.ArrayList;

public class MessagingAdapter extends BaseAdapter {

	private Context mContext;
	private LayoutInflater mInflater;
	private ArrayList<MessagingListItem> mDataSource;

	/**
	 * The list is kept by reference, so the caller adds messages to it and then refreshes the
	 * adapter.
	 */
	public MessagingAdapter(Context context,
			ArrayList<MessagingListItem> messages) {
		mContext = context;
		mDataSource = messages;
		mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return mDataSource.size();
	}

	@Override
	public Object getItem(int position) {
		return mDataSource.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MessagingListItem item = (MessagingListItem) getItem(position);
		
		// Type 3 picks the right layout; any other value, unknown ones included, gets the left
		// one.
		if(item.getMessageType() == 3) {
			convertView = mInflater.inflate(R.layout.list_item_messaging_right, parent, false);
		} else {
			convertView = mInflater.inflate(R.layout.list_item_messaging_left, parent, false);
		}

		TextView msgText = convertView
				.findViewById(R.id.lbl_msg_text);

		msgText.setText(item.getMessageText());

		return convertView;
	}

}
