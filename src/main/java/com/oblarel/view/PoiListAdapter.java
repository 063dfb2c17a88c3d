/*
 * Lays out a place picker as one flat sequence: a current-location row, then a recent-places title
 * and the recent places when there are any, then a "here" title and the nearby places. getCount
 * and getItemViewType derive these sections from the PoiSelectList counts. getView maps each
 * position back to an index in the matching list and reports clicks to the IPoiUiController, with
 * 1 for a recent place and 0 for a nearby one. Until setData is called the count is 0.
 */
package com.oblarel.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.oblarel.R;
import com.oblarel.bean.Category;
import com.oblarel.bean.PoiBean;
import com.oblarel.utility.Logger;
import com.oblarel.view.display.ViewHolder;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

/**
 * 自定义搜索列表的适配器
 *
 */
public class PoiListAdapter extends BaseAdapter {

	private Context context;
	private PoiSelectList selectList;
	private String currentLocation;
	private IPoiUiController uiController;

	/**
	 * 构造函数
	 * 
	 * @param context
	 *            上下文
	 */
	public PoiListAdapter(Context context, IPoiUiController uiController) {
		super();
		this.context = context;
		this.uiController = uiController;
	}

	/**
	 * 设置当前位置信息
	 * 
	 * @param currentLocation
	 */
	public void setCurrentLocation(String currentLocation) {
		this.currentLocation = currentLocation;
	}

	/**
	 * 设置数据
	 * 
	 * @param selectList
	 *            数据结果集
	 */
	public void setData(PoiSelectList selectList) {
		this.selectList = selectList;

		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// A section's title counts only when the section has places, so 2 recent and 3 nearby give
		// 1 + 1 + 2 + 1 + 3 = 8 rows, and two empty lists still give the single current-location
		// row.
		if (selectList != null) {
			Logger.debug("poi", "data poi count = " + selectList.getPoiCount()
					+ " , recent count = " + selectList.getRecentPoiCount());
			/* 设备地点 */
			int currentAreaNumber = 1;
			/* 最近使用title 如果无，则不显示 */
			int recentTitleNumber = selectList.getRecentPoiCount() == 0 ? 0
					: 1;
			/* 最近使用地点 */
			int recentNumber = selectList.getRecentPoiCount();
			/* 附近的地点title 如果无，则不显示 */
			int poiTitleNumber = selectList.getPoiCount() == 0 ? 0 : 1;
			/* 附近的地点 */
			int poiNumber = selectList.getPoiCount();
			return currentAreaNumber + recentTitleNumber + recentNumber
					+ poiTitleNumber + poiNumber;
		} else {
			return 0;
		}
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public int getViewTypeCount() {
		// Five types, 0 to 4, one per row kind, so a recycled view always comes from a row of the
		// same kind and has the matching layout.
		return 5;
	}

	@Override
	public int getItemViewType(int position) {
		// Types are 0 current location, 1 recent title, 2 nearby title, 3 recent place and 4
		// nearby place. With 2 recent and 3 nearby, positions 0 to 7 map to 0, 1, 3, 3, 2, 4, 4,
		// 4; with no recent places, position 1 is the nearby title and every later position is a
		// nearby place.
		if (position == 0) {
			return 0;
		} else if (position == 1) {
			return selectList.getRecentPoiCount() == 0 ? 2 : 1;
		} else {
			if (selectList.getRecentPoiCount() != 0) {
				if (position < selectList.getRecentPoiCount() + 2) {
					return 3;
				} else {
					if (selectList.getPoiCount() != 0) {
						if (position == selectList.getRecentPoiCount() + 2) {
							return 2;
						} else {
							return 4;
						}
					} else {
						// Reached only past the recent rows when there are no nearby places, a
						// position getCount never produces; BaseAdapter returns 0 here.
						return super.getItemViewType(position);
					}
				}
			} else {
				return 4;
			}
		}
	}

	/**
	 * 获取自定义视图
	 * 
	 * @param position
	 *            索引
	 * @param convertView
	 *            视图
	 * @param parent
	 *            父视图
	 * @return 视图
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int viewType = this.getItemViewType(position);

		switch (viewType) {
		case 0: {
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.poi_list_item_current, parent, false);
			}

			TextView title = ViewHolder.get(convertView,
					R.id.poi_item_text);
			TextView detail = ViewHolder.get(convertView,
					R.id.poi_current_arare);

			title.setText(context.getResources().getString(
					R.string.poi_current_arare));
			detail.setText(currentLocation);
			break;
		}
		case 1: {
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.poi_list_item_recent, parent, false);
			}

			TextView title = ViewHolder.get(convertView,
					R.id.poi_item_text);

			title.setText(context.getResources().getString(R.string.poi_recent));
			break;
		}
		case 2: {
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.poi_list_item_here, parent, false);
			}

			TextView here = ViewHolder.get(convertView,
					R.id.poi_item_text);

			here.setText(context.getResources().getString(
					R.string.poi_r_u_here));
			break;
		}
		case 3: {
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.poi_list_item, parent, false);
			}

			final ImageView category = ViewHolder.get(convertView,
					R.id.poi_category);
			final ImageView select = ViewHolder.get(convertView,
					R.id.poi_item_check);
			final TextView name = ViewHolder.get(convertView,
					R.id.poi_name);
			final TextView address = ViewHolder.get(convertView,
					R.id.poi_address);

			// Recent places start after the current-location row and their title, hence the offset
			// of 2.
			final PoiBean poi = selectList.getRecentPoiList().get(position - 2);
			Integer identifier = Category.getPoiCategoryIcons().get(poi.getCategory());
			if (identifier != null) {
				category.setImageResource(identifier);
			} else {
				// A category without its own icon uses the icon stored under key 1000.
				identifier = Category.getPoiCategoryIcons().get(1000);
				category.setImageResource(identifier);
			}
			name.setText(poi.getPoiName());
			address.setText(poi.getPoiAddress());
			select.setVisibility(poi.isChecked() ? View.VISIBLE : View.INVISIBLE);

			// Set on every bind so a recycled row reports the place it now shows, not the one it
			// was built for.
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				@Instrumented
				public void onClick(View arg0) {
					VdsAgent.onClick(this, arg0);
					uiController.onPoiItemClicked(poi, 1);
				}
			});
			break;
		}
		case 4: {
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.poi_list_item, parent, false);
			}

			final ImageView category = ViewHolder.get(convertView,
					R.id.poi_category);
			final ImageView select = ViewHolder.get(convertView,
					R.id.poi_item_check);
			final TextView name = ViewHolder.get(convertView,
					R.id.poi_name);
			final TextView address = ViewHolder.get(convertView,
					R.id.poi_address);

			int index;
			if (selectList.getRecentPoiCount() != 0) {
				// Skips the current-location row, the recent title, the recent places and the
				// nearby title: with 2 recent places, position 5 gives index 0. Without recent
				// places only the first row and the title come before, so position 2 gives index
				// 0.
				index = position - selectList.getRecentPoiCount() - 3;
			} else {
				index = position - 2;
			}
			final PoiBean poi = selectList.getPoiList().get(index);
			if (poi != null) {
				Integer identifier = Category.getPoiCategoryIcons().get(poi.getCategory());
				if (identifier != null) {
					category.setImageResource(identifier);
				} else {
					identifier = Category.getPoiCategoryIcons().get(1000);
					category.setImageResource(identifier);
				}
				name.setText(poi.getPoiName());
				address.setText(poi.getPoiAddress());
				select.setVisibility(poi.isChecked() ? View.VISIBLE : View.INVISIBLE);

				convertView.setOnClickListener(new View.OnClickListener() {

					@Override
					@Instrumented
					public void onClick(View arg0) {
						VdsAgent.onClick(this, arg0);
						uiController.onPoiItemClicked(poi, 0);
					}
				});
			}
			break;
		}
		default:
			break;
		}

		return convertView;
	}
}
