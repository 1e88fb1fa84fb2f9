package net.teldevio.documentsmanager.views.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.LinkedList;

import net.teldevio.documentsmanager.R;
import net.teldevio.documentsmanager.browser.History.HistoryItem;

/** The history screen: one group per period (today, last 7 days, ...), the visited pages inside. */
public class HistoryGroupAdapter extends BaseExpandableListAdapter {
	private Context context;
	private LinkedList<LinkedList<HistoryItem>> groups;
	private String[] groupNames;

	public HistoryGroupAdapter(Context context) {
		this.context = context;
	}

	public void setGroups(LinkedList<LinkedList<HistoryItem>> groups) {
		this.groups = groups;
	}

	public void setGroupNames(String[] groupNames) {
		this.groupNames = groupNames;
	}

	@Override
	public int getGroupCount() {
		return groups.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return groups.get(groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return groups.get(groupPosition).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return groups.get(groupPosition).get(childPosition).getId();
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup parent) {
		if (view == null) {
			view = LayoutInflater.from(context).inflate(R.layout.history_group, parent, false);
		}
		((TextView) view.findViewById(R.id.history_group_name)).setText(groupNames[groupPosition] + " (" + getChildrenCount(groupPosition) + ")");
		return view;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup parent) {
		if (view == null) {
			view = LayoutInflater.from(context).inflate(R.layout.history_item, parent, false);
		}
		HistoryItem item = (HistoryItem) getChild(groupPosition, childPosition);
		((TextView) view.findViewById(R.id.history_item_title)).setText(item.getTitle());
		((TextView) view.findViewById(R.id.history_item_url)).setText(item.getUrl());
		return view;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
