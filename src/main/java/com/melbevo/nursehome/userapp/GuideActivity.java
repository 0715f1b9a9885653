/*
 * Shows a three-page swipeable introduction and closes itself when the start label on one of its
 * pages is tapped. onCreate inflates the three page layouts into viewList. The anonymous adapter
 * adds those views to the pager and removes them by position. The page-change listener passes each
 * selected position to switchIndication, which highlights the matching dot and hides the dot row
 * on the last page.
 */
package com.melbevo.nursehome.userapp;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.melbevo.nursehome.userapp.base.BaseActivity;

import java.util.ArrayList;

@ContentView(R.layout.activity_guide_layout)
public class GuideActivity extends BaseActivity{
	View view1,view2,view3;
	ArrayList<View> viewList;

	PagerAdapter pagerAdapter;
	@ViewInject(R.id.vp_guide)
	ViewPager vpGuide;
	@ViewInject(R.id.iv_indication1)
	ImageView ivIndication1;
	@ViewInject(R.id.iv_indication2)
	ImageView ivIndication2;
	@ViewInject(R.id.iv_indication3)
	ImageView ivIndication3;
	@ViewInject(R.id.ll_indication_container)
	View llIndicationContainer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LayoutInflater lf = LayoutInflater.from(this);
		// Inflated with a null parent so the pager can attach each view when its page is needed;
		// with no parent, the root's own layout_* attributes are not applied.
		view1 = lf.inflate(R.layout.item_guide1, null);
		view2 = lf.inflate(R.layout.item_guide2, null);
		view3 = lf.inflate(R.layout.item_guide3, null);
		viewList = new ArrayList<View>();
		viewList.add(view1);
		viewList.add(view2);
		viewList.add(view3);

		vpGuide.setAdapter(new PagerAdapter(){
			@Override
			public boolean isViewFromObject(View view, Object object) {
				// The adapter's page key is the page view itself, as returned by instantiateItem,
				// so identity comparison is enough.
				return view == object;
			}

			@Override
			public int getCount() {
				return viewList.size();
			}

			@Override
			public void destroyItem(ViewGroup container, int position,
									Object object) {
				// Removes by position rather than by the object argument; both refer to the same
				// view because instantiateItem returns viewList.get(position).
				container.removeView(viewList.get(position));
			}

			@Override
			public int getItemPosition(Object object) {
				return super.getItemPosition(object);
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {

				container.addView(viewList.get(position));
				// findViewById searches the whole activity, so tv_start is found only after the
				// page containing it has been added; before that v is null and no listener is set.
				// After that, each instantiated page re-attaches a listener to the same label.
				TextView v = (TextView)findViewById(R.id.tv_start);
				if (v != null) {
					v.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							finish();
						}
					});
				}
				return viewList.get(position);
			}

		});

		//翻页监听

		vpGuide.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int i, float v, int i1) {

			}

			@Override
			public void onPageSelected(int position) {
				switchIndication(position);
			}

			@Override
			public void onPageScrollStateChanged(int i) {

			}
		});



	}

	/**
	 * Only positions 0, 1 and 2 are handled; any other position leaves the dots and the container
	 * unchanged.
	 */
	private void switchIndication(int position) {
		switch (position) {
			case 0:
				llIndicationContainer.setVisibility(View.VISIBLE);
				ivIndication1.setImageDrawable(getResources().getDrawable(R.drawable.icon_indication_selected));
				ivIndication2.setImageDrawable(getResources().getDrawable(R.drawable.icon_indication_common));
				ivIndication3.setImageDrawable(getResources().getDrawable(R.drawable.icon_indication_common));
				break;
			case 1:
				llIndicationContainer.setVisibility(View.VISIBLE);
				ivIndication1.setImageDrawable(getResources().getDrawable(R.drawable.icon_indication_common));
				ivIndication2.setImageDrawable(getResources().getDrawable(R.drawable.icon_indication_selected));
				ivIndication3.setImageDrawable(getResources().getDrawable(R.drawable.icon_indication_common));
				break;
			case 2:
				// On the last page the whole dot row is hidden, so the image changes below are not
				// visible until the user swipes back.
				llIndicationContainer.setVisibility(View.GONE);
				ivIndication1.setImageDrawable(getResources().getDrawable(R.drawable.icon_indication_common));
				ivIndication2.setImageDrawable(getResources().getDrawable(R.drawable.icon_indication_common));
				ivIndication3.setImageDrawable(getResources().getDrawable(R.drawable.icon_indication_selected));
				break;

		}

	}
}
