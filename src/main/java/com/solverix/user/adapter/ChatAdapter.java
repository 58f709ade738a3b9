/*
 * Backs a chat list with two row layouts. getItemViewType returns 0 for incoming messages and 1
 * for outgoing ones, and getViewTypeCount declares both, so the list only recycles a row into a
 * position of the same type. getView then binds the time and content through a ViewHolder cached
 * in the row's tag.
 */
package com.solverix.user.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solverix.R;
import com.solverix.user.entity.ChatEntity;

import java.util.List;

/**
 * 聊天记录列表：对方的消息在左边（chat_from_item），自己的消息在右边（chat_to_item）
 */
public class ChatAdapter extends BaseAdapter {
	private List<ChatEntity> chatList;
	private LayoutInflater inflater;

	public ChatAdapter(Context context, List<ChatEntity> chatList) {
		this.chatList = chatList;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return chatList.size();
	}

	@Override
	public Object getItem(int position) {
		return chatList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return chatList.get(position).isComeMsg() ? 0 : 1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ChatEntity chat = chatList.get(position);
		ViewHolder holder;
		if (convertView == null) {
			// Choosing the layout only on first inflation is enough, because a recycled
			// convertView always has the same view type as this position.
			convertView = inflater.inflate(chat.isComeMsg() ? R.layout.chat_from_item
					: R.layout.chat_to_item, parent, false);
			holder = new ViewHolder();
			holder.timeTv = (TextView) convertView.findViewById(R.id.tv_time);
			holder.contentTv = (TextView) convertView.findViewById(R.id.tv_content);
			// The tag keeps the holder, so recycled rows skip findViewById.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.timeTv.setText(chat.getChatTime());
		holder.contentTv.setText(chat.getContent());
		return convertView;
	}

	private class ViewHolder {
		public TextView timeTv;
		public TextView contentTv;
	}
}
