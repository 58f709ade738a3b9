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
 * Binds member rows and marks the main group owner or a manager with an icon and a label. The list
 * is kept by reference, so the caller changes it and then calls notifyDataSetChanged.
 */
public class GroupMemberAdapter extends BaseAdapter {
	
	private Context context;
	private LayoutInflater inflater;
	private List <Map<String, Object>> dataList = new ArrayList<Map<String,Object>>();
	 
	public GroupMemberAdapter(Context cxt, List<Map<String, Object>> datas) {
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
			
			convertView = inflater.inflate(R.layout.group_member_head_group_main_item,null);
			
			holder.imageView = (ImageView) convertView.findViewById(R.id.group_info_member_head_item_head_iv);
			holder.textView = (TextView) convertView.findViewById(R.id.group_info_member_head_item_name_iv);
			
			holder.isGroupMainTv = (TextView) convertView.findViewById(R.id.group_member_is_group_main);
			holder.isManagerTv = (TextView) convertView.findViewById(R.id.group_member_is_manager);

			// set the view holder as tag of the row
			convertView.setTag(holder);
		} else {
			// set the existing view holder
			holder = (ViewHolder) convertView.getTag();
		}
		
		ImageView groupMainOrManagerIv = (ImageView)convertView.findViewById(R.id.group_memeber_main_or_manager_iv);
		ImageView delIv = (ImageView)convertView.findViewById(R.id.group_memeber_del_iv);
		
		TextView groupMainTv = (TextView)convertView.findViewById(R.id.group_member_group_main_tv);
		TextView managerTv = (TextView)convertView.findViewById(R.id.group_member_manager_tv);
		
		// Main group is checked first, so a row flagged both ways shows only the main group
		// icon and label. With neither flag, the icon and both labels are hidden, as a recycled
		// row may have shown another member's.
		groupMainOrManagerIv.setVisibility(ImageView.GONE);
		groupMainTv.setVisibility(TextView.GONE);
		managerTv.setVisibility(TextView.GONE);
		if(data.get("isMainGroup") !=null 
				&& StringUtils.isNotEmpty(data.get("isMainGroup").toString()) 
				&& Boolean.parseBoolean(data.get("isMainGroup").toString())){
			groupMainOrManagerIv.setImageResource(R.drawable.group_member_group_main);
			groupMainOrManagerIv.setVisibility(ImageView.VISIBLE);
			groupMainTv.setVisibility(TextView.VISIBLE);
		}else if(data.get("isManager") !=null 
				&& StringUtils.isNotEmpty(data.get("isManager").toString()) 
				&& Boolean.parseBoolean(data.get("isManager").toString())){
			groupMainOrManagerIv.setImageResource(R.drawable.group_member_manager);
			groupMainOrManagerIv.setVisibility(ImageView.VISIBLE);
			managerTv.setVisibility(TextView.VISIBLE);
		}
		
		// An Integer is taken as a drawable resource id. A String is fetched in the background
		// into this row's image view. Any other type, or null or empty, clears the image. A
		// download still running for the member the row showed before is cancelled.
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
		
		holder.textView.setText(data.get("userName").toString());
		// Every map needs non-null "isMainGroup" and "isManager" values, or these throw. The
		// hidden fields receive the raw text, for example "true" or "false".
		holder.isGroupMainTv.setText(data.get("isMainGroup").toString());
		holder.isManagerTv.setText(data.get("isManager").toString());
		
		return convertView;
	}

	/**
	 * Views are looked up once per inflated row, so recycled rows skip findViewById.
	 */
	private class ViewHolder {
		private ImageView imageView;
		public TextView textView;
		public TextView isGroupMainTv;
		public TextView isManagerTv;
		private ImageDownloadTask task;
	}

}
