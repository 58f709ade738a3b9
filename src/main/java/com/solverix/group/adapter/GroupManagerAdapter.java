package com.solverix.group.adapter;

import android.content.Context;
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

/**
 * Binds one member row per map: name from "userName", avatar from "headUrl", and a manager icon
 * from "isManager". The list is kept by reference, so the caller changes it and then calls
 * notifyDataSetChanged.
 */
public class GroupManagerAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater inflater;
	private List <Map<String, Object>> dataList = new ArrayList<Map<String,Object>>();
	 
	public GroupManagerAdapter(Context cxt, List<Map<String, Object>> datas) {
		super();
		this.context = cxt;
		this.dataList = datas;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return dataList.size();
	}

	@Override
	public Object getItem(int index) {
		return dataList.get(index);
	}

	@Override
	public long getItemId(int positon) {
		// The position is used as the id, so ids do not stay with a member when rows are inserted
		// or removed.
		return positon;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Map<String, Object> data = dataList.get(position);
		ViewHolder holder = null;
		
		if (convertView == null) {
			holder = new ViewHolder();
			
			convertView = inflater.inflate(R.layout.group_member_group_manager_item,null);
			
			holder.imageView = (ImageView) convertView.findViewById(R.id.group_info_member_head_item_head_iv);
			holder.textView = (TextView) convertView.findViewById(R.id.group_info_member_head_item_name_iv);

			// set the view holder as tag of the row
			convertView.setTag(holder);
		} else {
			// set the existing view holder
			holder = (ViewHolder) convertView.getTag();
		}
		
		ImageView managerIv = (ImageView) convertView.findViewById(R.id.group_info_group_manager_iv);
		TextView isChecked = (TextView) convertView.findViewById(R.id.group_user_is_checked);
		// Set on every bind, as a recycled row may have shown another member. Only the text
		// "true", in any case, counts as manager. Null, empty or any other value gives the black
		// icon and "0" in the hidden text.
		if (data.get("isManager") != null
				&& StringUtils.isNotEmpty(data.get("isManager").toString())
				&& Boolean.parseBoolean(data.get("isManager").toString())) {
			managerIv.setImageResource(R.drawable.group_member_manager);
			isChecked.setText("1");
		}else{
			managerIv.setImageResource(R.drawable.group_member_manager_black);
			isChecked.setText("0");
		}
		
		// An Integer is taken as a drawable resource id and set at once. A String is fetched in
		// the background into this row's image view. Any other type, or null or empty, clears the
		// image. A download still running for the member the row showed before is cancelled.
		if (holder.task != null) {
			holder.task.cancel(true);
		}
		if(data.get("headUrl") != null && StringUtils.isNotEmpty(data.get("headUrl").toString()) ){
			if (data.get("headUrl") instanceof Integer) {
				holder.imageView.setImageDrawable(context.getResources().getDrawable((Integer)data.get("headUrl")));
			}else if(data.get("headUrl") instanceof String){
				holder.task = new ImageDownloadTask();
				holder.task.execute(data.get("headUrl").toString(), holder.imageView);
			}
		}else{
			holder.imageView.setImageDrawable(null);
		}
		
		// Every map needs a non-null "userName", or this throws.
		holder.textView.setText(data.get("userName").toString());

		return convertView;
	}

	private class ViewHolder {
		private ImageView imageView;
		public TextView textView;
		private ImageDownloadTask task;
	}

}
