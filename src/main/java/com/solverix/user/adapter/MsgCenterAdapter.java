/*
 * Feeds a message-center list, where each row is a map read by key: headUrl, msgCount, title, date
 * and content. getView inflates message_center_item only when no row is recycled, and it caches
 * the row's views in a ViewHolder stored as the row tag. The head is drawn from a resource id or
 * downloaded from a URL, and the count badge shows only for a non-empty value other than "0".
 */
package com.solverix.user.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solverix.R;
import com.solverix.task.ImageDownloadTask;
import com.solverix.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MsgCenterAdapter extends BaseAdapter {
	/**
	 * The constructor replaces this empty list with the caller's list and keeps a reference to it
	 * rather than a copy.
	 */
	private List<Map<String, Object>> dataList = new ArrayList<Map<String, Object>>();
	private Context context;
	private LayoutInflater inflater;

	public MsgCenterAdapter(Context context,
			List<Map<String, Object>> dataList) {
		this.context = context;
		this.dataList = dataList;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return dataList.size();
	}

	@Override
	public Object getItem(int position) {
		return dataList.get(position);
	}

	/**
	 * The id is simply the position.
	 */
	@Override
	public long getItemId(int positon) {
		return positon;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Map<String, Object> map = dataList.get(position);
		ViewHolder holder;
		// Rows are inflated without a parent. The holder kept in the tag spares later reuses the
		// findViewById lookups.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.message_center_item, null);
			holder.headIv = (ImageView) convertView
					.findViewById(R.id.msg_center_item_head_iv);
			holder.countTv = (TextView) convertView
					.findViewById(R.id.msg_count_tv);
			holder.titleTv = (TextView) convertView
					.findViewById(R.id.msg_center_item_title_tv);
			holder.timeTv = (TextView) convertView
					.findViewById(R.id.msg_center_item_time_tv);
			holder.contentTv = (TextView) convertView
					.findViewById(R.id.msg_center_item_content_tv);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// headUrl is either a drawable resource id (Integer) or an image URL (String) downloaded
		// off the UI thread. Other types are ignored. A recycled row first drops the last item's
		// head, and its tag tells a late download which item the row shows now.
		holder.headIv.setImageDrawable(null);
		holder.headIv.setTag(map.get("headUrl"));
		if (map.get("headUrl") != null
				&& StringUtils.isNotEmpty(map.get("headUrl").toString())) {
			if (map.get("headUrl") instanceof Integer) {
				holder.headIv.setImageDrawable(context.getResources()
						.getDrawable((Integer) map.get("headUrl")));
			} else if (map.get("headUrl") instanceof String) {
				ImageDownloadTask imgTask = new ImageDownloadTask() {
					@Override
					protected void onPostExecute(Bitmap result) {
						// A bitmap is applied only if the view's tag still equals this item's URL.
						// For example, if the row is reused for an item with URL B before A's
						// download ends, the tag is B and A's bitmap is dropped.
						if (map.get("headUrl").equals(holder.headIv.getTag())) {
							super.onPostExecute(result);
						}
					}
				};
				imgTask.execute(map.get("headUrl").toString(), holder.headIv);
			}
		}
		// A msgCount of "3" shows "3", while "0" or empty hides the badge as INVISIBLE, keeping
		// its layout space. msgCount, title, date and content must be non-null, because toString
		// is called on each of them directly.
		if (StringUtils.isNotEmpty(map.get("msgCount").toString())
				&& !"0".equals(map.get("msgCount").toString())) {
			holder.countTv.setText(map.get("msgCount").toString());
			holder.countTv.setVisibility(View.VISIBLE);
		} else {
			holder.countTv.setVisibility(View.INVISIBLE);
		}
		holder.titleTv.setText(map.get("title").toString());
		holder.timeTv.setText(map.get("date").toString());
		holder.contentTv.setText(map.get("content").toString());

		return convertView;
	}

	/**
	 * Caches one row's child views so a recycled row skips the view lookups.
	 */
	private class ViewHolder {
		private ImageView headIv;
		public TextView countTv;
		public TextView titleTv;
		public TextView timeTv;
		public TextView contentTv;
	}
}
