/*
 * Shows a nurse's basic profile from a NurseProfileEntity carried in the fragment arguments: name,
 * age, origin, nation, work years, location, credentials, introduction and skills. createFragment
 * stores the entity as a Serializable argument and onCreate reads it back. onCreateView inflates
 * the layout and injects the views, then onViewCreated fills them, so the text is set only after
 * injection. Skills arrive as one comma-separated string, and each skill becomes its own inflated
 * TextView.
 */
package com.melbevo.nursehome.userapp.nurse;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.melbevo.nursehome.userapp.R;
import com.melbevo.nursehome.userapp.entity.NurseProfileEntity;
import com.melbevo.nursehome.userapp.tools.Tools;

public class NurseBaseInfoFragment extends Fragment {

	/**
	 * Argument key shared by createFragment, which writes the entity, and onCreate, which reads
	 * it.
	 */
	public final static String EXTRA_NURSE_PROFILE_ENTITY = "nurseProfileEntity";

	@ViewInject(R.id.tv_true_name)
	private TextView tvTrueName;
	@ViewInject(R.id.tv_age)
	private TextView tvAge;
	@ViewInject(R.id.tv_jiguan)
	private TextView tvJiGuan;
	@ViewInject(R.id.tv_minzu)
	private TextView tvMinZu;
	@ViewInject(R.id.tv_work_year)
	private TextView tvWorkYear;
	@ViewInject(R.id.tv_location)
	private TextView tvLocation;
	@ViewInject(R.id.tv_renzhengxinxi)
	private TextView tvRenZheng;
	@ViewInject(R.id.tv_instration)
	private TextView tvInstration;
	@ViewInject(R.id.ll_skill)
	private LinearLayout llSkill;
	@ViewInject(R.id.tv_no_skill)
	private View tvNoSkill;
	
	private NurseProfileEntity nurseProfileEntity;
	
	/**
	 * Passing the entity through arguments rather than a constructor lets the system rebuild the
	 * fragment with the same data after recreation.
	 */
	public static NurseBaseInfoFragment createFragment(NurseProfileEntity nurseProfileEntity) {
		NurseBaseInfoFragment f = new NurseBaseInfoFragment();
		Bundle args = new Bundle();
		args.putSerializable(EXTRA_NURSE_PROFILE_ENTITY, nurseProfileEntity);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Expects the fragment to come from createFragment, since the entity is read only from its
		// arguments.
		nurseProfileEntity = (NurseProfileEntity) getArguments().getSerializable(EXTRA_NURSE_PROFILE_ENTITY);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_nurse_base_info_layout, container, false);
		// Fills the @ViewInject fields from the inflated view; initView depends on them being set
		// here.
		ViewUtils.inject(this, view);
		return view;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		initView();
	}
	
	@SuppressWarnings("deprecation")
	private void initView() {
		tvTrueName.setText(nurseProfileEntity.getTrueName());
		// Age and work years are numbers shown with a unit suffix appended.
		tvAge.setText(nurseProfileEntity.getAge() + "岁");
		tvJiGuan.setText(nurseProfileEntity.getBirthPlace());
		tvMinZu.setText(nurseProfileEntity.getNation());
		tvWorkYear.setText(nurseProfileEntity.getWorkYear() + "年");
		tvLocation.setText(nurseProfileEntity.getLocationStr());
		tvRenZheng.setText(nurseProfileEntity.getAuthenticates());
		tvInstration.setText(nurseProfileEntity.getIntroduce());
		String skills = nurseProfileEntity.getSkills();
		// With no skills string the placeholder view is shown and llSkill stays empty.
		if (Tools.isStringNull(skills)) {
			tvNoSkill.setVisibility(View.VISIBLE);
		} else {
			// split drops trailing empty strings, so "a,b" gives two entries, "a," gives one, and
			// "," gives none, which falls to the placeholder branch below.
			String [] skillNames = skills.split(",");
			if(skillNames.length > 0) {
				tvNoSkill.setVisibility(View.GONE);
				for (int i=0;i<skillNames.length;i++) {
					// Inflating with llSkill as parent but attach false applies the container's
					// layout params, and addView then attaches each item in order.
					TextView tvSkill = (TextView) getActivity().getLayoutInflater().inflate(R.layout.item_nurse_skill_text_layout, llSkill, false);
				  	tvSkill.setText(skillNames[i]);
					llSkill.addView(tvSkill);
				}
			} else {
				tvNoSkill.setVisibility(View.VISIBLE);
			}
		}
	}
}
