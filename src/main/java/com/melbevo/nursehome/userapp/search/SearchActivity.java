/*
 * Lets the user search nurses by name through cloud functions, with a tab that picks the nurse
 * type sent with every request. With nothing typed, it shows past queries stored in shared
 * preferences. A pause in typing fetches name suggestions into the same list. Submitting a query,
 * or tapping an entry, loads paged results that can be extended by pulling to load more. The
 * fields historyList, type, isLoadMore, toPageNumber and pagecount are shared between the UI
 * callbacks and the cloud callbacks, and show and hide switch between the history list, the result
 * list and the empty text.
 */
package com.melbevo.nursehome.userapp.search;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.AVCloud;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FunctionCallback;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.melbevo.nursehome.userapp.HomePageActivity;
import com.melbevo.nursehome.userapp.R;
import com.melbevo.nursehome.userapp.base.BaseActivity;
import com.melbevo.nursehome.userapp.base.BaseCommonAdapter;
import com.melbevo.nursehome.userapp.base.BaseViewHolder;
import com.melbevo.nursehome.userapp.entity.NurseProfileEntity;
import com.melbevo.nursehome.userapp.login.LoginLevel2Activity;
import com.melbevo.nursehome.userapp.nurse.NursePeihuPersonalInfoActivity;
import com.melbevo.nursehome.userapp.nurse.NursePersonalInfoActivity;
import com.melbevo.nursehome.userapp.tools.AsynImageLoader;
import com.melbevo.nursehome.userapp.tools.Tools;
import com.melbevo.nursehome.userapp.view.XListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@ContentView(R.layout.activity_search_1)
public class SearchActivity extends BaseActivity implements
		XListView.IXListViewListener {

	@ViewInject(R.id.editSearch)
	private EditText editSearch;

	@ViewInject(R.id.listview_history)
	private ListView listviewHistory;

	@ViewInject(R.id.xlistview_search)
	private XListView xlistviewSearch;

	@ViewInject(R.id.tv_empty)
	private TextView empty;

	/**
	 * Backs mHistoryAdapter for both stored history and suggestions; it is cleared and refilled in
	 * place, so the adapter keeps pointing at this same list.
	 */
	private List<String> historyList;
	private BaseCommonAdapter<String> mHistoryAdapter;
	private BaseCommonAdapter<NurseProfileEntity> mSearchAdapter;

	private View history_foot;

	/**
	 * Limit on stored history; saveHistorys compares it with the number of '#'-separated segments,
	 * empty segments included.
	 */
	private final int SEARCH_HISTORYS_NUM = 6;

	/**
	 * Created lazily by the result row binder, and only when a row has an avatar URL.
	 */
	AsynImageLoader asynImageLoader;

	@ViewInject(R.id.search_home_greenline)
	private View search_home_greenline;
	@ViewInject(R.id.search_hospital_greenline)
	private View search_hospital_greenline;
	@ViewInject(R.id.search_home_text)
	private TextView search_home_text;
	@ViewInject(R.id.search_hospital_text)
	private TextView search_hospital_text;
	/** 0居家；1医院 . **/
	private int nurseType;

	/**
	 * Replaced wholesale by a fresh parsed list on a new search and appended to on load-more; the
	 * adapter is told through updateAdapter.
	 */
	private List<NurseProfileEntity> searchNurseList;

	public static Intent createIntent(Context context) {
		Intent i = new Intent(context, SearchActivity.class);
		return i;
	}

	// 搜索历史记录 String
	private static final String SEARCH_HISTORYS = "search_historys";
	/**
	 * Holds all history as one '#'-joined string under SEARCH_HISTORYS.
	 */
	private SharedPreferences sp;

	/**
	 * Read by the history row binder on every bind, so it must be set before notifyDataSetChanged;
	 * showHistory sets it to 1, a suggestion response sets it to 2.
	 */
	private int type; // 1搜索历史记录;2联想
	private String currKeyWord;
	/**
	 * Read only when the delayed SEARCH_HINT message is handled, so the suggestion request always
	 * uses the text as it was after the last edit.
	 */
	private String changeTX;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sp = Tools.getSP(getApplicationContext());
		// Starts on the history list; initView then calls showHistory, which may switch to the
		// empty text when nothing is stored.
		show(listviewHistory).hide(xlistviewSearch).hide(empty);
		initView();
		initControl();
	}

	private void initView() {
		// Defaults to the home-care tab, and the tab views are coloured to match before any search
		// runs.
		nurseType = HomePageActivity.NURSE_TYPE_YANGLAO;
		changeNurseTypeView();

		// Footer row holding the clear button; showHistory, deleteHistory and onSearchHint add or
		// remove it, so it shows only under stored history.
		history_foot = LayoutInflater.from(this).inflate(
				R.layout.search_history_clear_foot, null);
		listviewHistory.addFooterView(history_foot);
		Button btnClear = (Button) history_foot.findViewById(R.id.btn_clear);
		btnClear.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				clearHistory();
			}
		});

		historyList = new ArrayList<String>();
		mHistoryAdapter = new BaseCommonAdapter<String>(this, historyList,
				R.layout.search_history_item) {

			@Override
			public void convert(final BaseViewHolder holder, String item) {
				TextView tv_search_history = (TextView) holder
						.getView(R.id.tv_search_history);
				ImageView iv_delete = (ImageView) holder.getView(R.id.iv_delete);

				Drawable drawable;
				// Type 1 rows are stored history with a clock icon and a delete button; any other
				// type means suggestions, with a grey search icon and no delete button.
				if (type == 1) {
					iv_delete.setVisibility(View.VISIBLE);
					drawable = getResources().getDrawable(R.drawable.clock);
				} else {
					iv_delete.setVisibility(View.GONE);
					drawable = getResources().getDrawable(
							R.drawable.search_grey);
				}
				/// 这一步必须要做,否则不会显示.
				drawable.setBounds(0, 0, drawable.getMinimumWidth(),
						drawable.getMinimumHeight());
				tv_search_history.setCompoundDrawables(drawable, null, null,
						null);
				tv_search_history.setText(item);

				iv_delete.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Position is read at click time from the holder, not captured at bind
						// time, so it matches the row's current index in historyList.
						deleteHistory(holder.getPosition());
					}
				});
			}
		};
		listviewHistory.setAdapter(mHistoryAdapter);

		// Pulling down calls onRefresh and pulling up calls onLoadMore, both of which rerun
		// loadDate on the current text.
		xlistviewSearch.setPullLoadEnable(true);
		xlistviewSearch.setXListViewListener(this);
		searchNurseList = new ArrayList<NurseProfileEntity>();
		mSearchAdapter = new BaseCommonAdapter<NurseProfileEntity>(this,
				searchNurseList, R.layout.item_subscribe_nurse_list_layout) {

			@SuppressWarnings("deprecation")
			@Override
			public void convert(BaseViewHolder holder,
					final NurseProfileEntity item) {
				holder.setText(R.id.nurse_name, item.getTrueName());
				ImageView imageView = (ImageView) holder.getView(
						R.id.nurse_photo);
				if (item.getAvatar() != null) {
					if (asynImageLoader == null) {
						asynImageLoader = new AsynImageLoader();
					}
					asynImageLoader.showImageAsyn(imageView, item.getAvatar(),
							R.drawable.user_photo_nologin_pic);
				}

				// For example, age 35, level name L and 5 work years give "35岁 L 5年经验".
				String leverl = item.getServiceLevelStr();
				String workYear = item.getWorkYear() + "";
				String s = item.getAge() + "岁 " + leverl + " " + workYear
						+ "年经验";
				holder.setText(R.id.tv_base_info, s);

				holder.setText(R.id.tv_address, item.getLocationStr());

				final CheckBox checkBox = (CheckBox) holder
						.getView(R.id.checkBox1);
				// A fav of 0 means not favourited; any other value shows the box checked.
				int fav = item.getFav();
				if (fav == 0) {
					checkBox.setChecked(false);
				} else {
					checkBox.setChecked(true);
				}
				checkBox.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The CheckBox has already toggled itself before this listener runs, so
						// isChecked is the state the user asked for. It is turned back at once and
						// set again only when faveNurse gets a non-null result. If no one is
						// logged in, the login screen opens with request code 1 instead.
						final boolean isChecked = checkBox.isChecked();
						checkBox.setChecked(!isChecked);
						if (AVUser.getCurrentUser() == null) {
							startActivityForResult(new Intent(
									SearchActivity.this,
									LoginLevel2Activity.class), 1);
						} else {
							faveNurse(item, isChecked, checkBox);
						}
					}
				});
			}
		};

		xlistviewSearch.setAdapter(mSearchAdapter);

		showHistory();
	}

	/** 收藏或取消收藏护工 **/
	private void faveNurse(final NurseProfileEntity nurse, final boolean isChecked,
			final CheckBox checkBox) {
		// With isChecked true it calls faveNurse and adds nurseType; with false it calls
		// unfaveNurse with only nurseId.
		Map<String, Object> params = new LinkedHashMap<String, Object>();
		params.put("nurseId", nurse.getId()); // 护工ID
		String methodName = "unfaveNurse";
		if (isChecked) {
			methodName = "faveNurse";
			params.put("nurseType", nurseType);
		}
		AVCloud.callFunctionInBackground(methodName, params,
				new FunctionCallback<Object>() {
					@Override
					public void done(Object obj, AVException e) {
						if (e == null) {
							if (obj != null) {
								Tools.myLog("收藏护工...obj=" + obj);
								Tools.showToastWithShotTime(SearchActivity.this,
										obj + "");
								// This is reached only on success with a non-null result. A null
								// result leaves the box reverted. The row is rebuilt from the
								// entity, so it keeps the new state too.
								nurse.setFav(isChecked ? 1 : 0);
								checkBox.setChecked(isChecked);
							}
						} else {
							Tools.myLog("收藏护工...e.getMessage()="
									+ e.getMessage());
							// On error the dialog shows the server message, and the box keeps the
							// reverted state set in the click listener.
							Tools.showErrorDialog(SearchActivity.this, "提示",
									e.getMessage());
						}
					}
				});
	}

	/**
	 * Rebuilds the history view from the stored string, dropping the empty segments left by the
	 * leading or doubled '#'. The trimmed input is appended if it is not already among them, but
	 * it is not persisted here. For example, stored "b##a" with input "c" lists b, a, c.
	 */
	private void showHistory() {
		List<String> historyList = Arrays.asList(sp.getString(
				SEARCH_HISTORYS, "").split("#"));
		String q = editSearch.getEditableText().toString().trim();

		boolean hasQ = false;
		List<String> names = new ArrayList<String>();
		for (String history : historyList) {
			if (!history.equals("")) {
				names.add(history);
				if (q.equals(history)) {
					hasQ = true;
				}
			}
		}

		if (!hasQ && q.length() != 0) {
			names.add(q);
		}

		// An empty result falls to the else branch, which shows the no-history text and drops the
		// clear footer.
		if (names.size() > 0) {
			type = 1;
			this.historyList.clear();
			this.historyList.addAll(names);
			mHistoryAdapter.notifyDataSetChanged();
			// 先移除再添加,避免重复添加FooterView
			if (history_foot != null) {
				listviewHistory.removeFooterView(history_foot);
				listviewHistory.addFooterView(history_foot);
			}
			show(listviewHistory).hide(xlistviewSearch).hide(empty);
		} else {
			empty.setText("暂无历史搜索记录");
			listviewHistory.removeFooterView(history_foot);
			hide(listviewHistory).hide(xlistviewSearch).show(empty);
		}

	}

	/**
	 * True only from onLoadMore until its response or failure. It decides whether onSearch keeps
	 * the page number and whether onLoadFinish appends.
	 */
	private boolean isLoadMore = false;

	protected static final int SEARCH_HINT = 0;
	/**
	 * The handler is built while the activity is constructed on the main thread, so suggestions
	 * run on the UI thread; SEARCH_HINT is its only message.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
				case SEARCH_HINT:
					onSearchHint(changeTX);
					break;
			}
		}
	};

	private void initControl() {
		editSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Only the keyboard's search action starts a search; returning false for other
				// actions leaves them to default handling.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					Tools.myLog("...setOnEditorActionListener = ");
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(getCurrentFocus()
							.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					loadDate();
					return true;
				}
				return false;
			}
		});
		editSearch.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				// Each edit cancels a pending suggestion, so with the 800 ms delay below, a
				// request fires only after typing pauses that long.
				if (mHandler.hasMessages(SEARCH_HINT)) {
					mHandler.removeMessages(SEARCH_HINT);
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
				changeTX = s.toString().trim();
				currKeyWord = changeTX;
				if (!TextUtils.isEmpty(changeTX)) {
					// isSearchHistory is false only while a tapped entry is written into the box,
					// so that setText does not schedule a suggestion; onSearch sets it back to
					// true.
					if (isSearchHistory) {
						Message message = mHandler.obtainMessage(SEARCH_HINT);
						mHandler.sendMessageDelayed(message, 800);
					}
				} else {
					// Clearing the box returns to stored history instead of asking for
					// suggestions.
					showHistory();
				}
			}
		});

		listviewHistory.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				// The footer row has position equal to the list size, so this check keeps a tap on
				// it from indexing past the list.
				if (position < historyList.size()) {
					String s = historyList.get(position);
					currKeyWord = s;
					isSearchHistory = false;
					editSearch.setText(s);
					editSearch.setSelection(s.length());
					onSearch(s);
				}
			}
		});

		xlistviewSearch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (AVUser.getCurrentUser() == null) {
					startActivityForResult(new Intent(SearchActivity.this,
							LoginLevel2Activity.class), 1);
				} else {
					// The adapter index is position minus one. The detail screen opened depends on
					// the nurse type selected when the row is tapped.
					if (nurseType == HomePageActivity.NURSE_TYPE_YANGLAO) {
						Tools.myLog("MainFragment...mAdapter.getItem(position)="
								+ mSearchAdapter.getItem(position - 1));
						startActivity(NursePersonalInfoActivity
								.createIntent(
										SearchActivity.this,
										mSearchAdapter
												.getItem(position - 1)));
					} else {
						startActivity(NursePeihuPersonalInfoActivity
								.createIntent(
										SearchActivity.this,
										mSearchAdapter
												.getItem(position - 1)));
					}
				}
			}

		});

	}

	/**
	 * Lets text written from a tapped history or suggestion entry bypass the suggestion request.
	 */
	private boolean isSearchHistory = true;
	/** 当前页码 . **/
	private int toPageNumber = 1;
	/** 总页数 . **/
	private int pagecount;

	/**
	 * Empty text does nothing. Otherwise it sends name, type, page and a fixed page size of 6, and
	 * the views switch only when the response arrives.
	 */
	private void onSearch(final String s) {
		if (!TextUtils.isEmpty(s)) {
			// A suggestion still due for the typed text would cover the results.
			mHandler.removeMessages(SEARCH_HINT);
			// The history list is hidden at once; the results or the empty text appear only from
			// the callback.
			listviewHistory.setVisibility(View.GONE);

			Map<String, Object> params = new HashMap<String, Object>();
			params.put("nursename", s);
			params.put("type", nurseType);
			// A new query starts at page 1; only a load-more asks for a later page.
			if (!isLoadMore) {
				toPageNumber = 1;
			}
			params.put("toPageNumber", toPageNumber);
			params.put("pageSize", 6);
			Tools.myLog("...request ---> getNurseBySearch : params = "
					+ params.toString());

			AVCloud.callFunctionInBackground("getNurseBySearch", params,
					new FunctionCallback<Object>() {
						public void done(Object result, AVException e) {
							if (e == null) {
								if (result != null) {
									Tools.myLog("...response---> result = "
											+ result);
									ArrayList<NurseProfileEntity> nurseList = new ArrayList<NurseProfileEntity>();
									nurseList = parseNurseData(result);
									// Only queries that return at least one nurse are saved to
									// history.
									if (nurseList.size() != 0) {
										saveHistorys(s);
									} else {
										empty.setText("未搜索到符合条件的护工");
										show(empty).hide(listviewHistory).hide(xlistviewSearch);
									}
									onLoadFinish(nurseList);
								}
							} else {
								Tools.myLog("根据输入搜索护工列表...e.getMessage()="
										+ e.getMessage());
								Tools.showToastWithLongTime(getApplicationContext(), e.getMessage());
								// A failed load-more leaves the list on its last loaded page.
								if (isLoadMore) {
									isLoadMore = false;
									toPageNumber--;
								}
								onLoad();
							}
						}
					});
			// This runs right after the request is scheduled, not when it completes.
			isSearchHistory = true;
		}
	}

	/** 解析分页搜索结果,同时更新页码和总页数 . **/
	protected ArrayList<NurseProfileEntity> parseNurseData(Object obj) {
		// Expects a map with pagecount, pageindex and a result list of maps. Missing or empty
		// fields leave the entity defaults. Numeric fields go through Integer.parseInt of their
		// string form, so a value that is not an integer throws NumberFormatException. The page
		// number is taken from the server, so for example pageindex 2 with pagecount 4 still
		// allows loading more.
		HashMap<String, Object> map = (HashMap<String, Object>) obj;
		pagecount = Integer.parseInt("" + map.get("pagecount"));
		toPageNumber = Integer.parseInt("" + map.get("pageindex"));
		Object object = map.get("result");
		ArrayList<Object> objectList = (ArrayList<Object>) object;
		ArrayList<NurseProfileEntity> nurseList = new ArrayList<NurseProfileEntity>();
		for (int i = 0; i < objectList.size(); i++) {
			HashMap<String, Object> nurseDetail = (HashMap<String, Object>) objectList
					.get(i);

			NurseProfileEntity nurse = new NurseProfileEntity();
			if (nurseDetail.get("id") != null
					&& !TextUtils.isEmpty(nurseDetail.get("id") + "")) {
				nurse.setObjectId(nurseDetail.get("id") + "");
			}
			if (nurseDetail.get("trueName") != null
					&& !TextUtils.isEmpty(nurseDetail.get("trueName") + "")) {
				nurse.setTrueName(nurseDetail.get("trueName") + "");
			}
			if (nurseDetail.get("serviceLevel") != null
					&& !TextUtils
							.isEmpty(nurseDetail.get("serviceLevel") + "")) {
				nurse.setServiceLevel(Integer.parseInt(nurseDetail
						.get("serviceLevel") + ""));
			}
			if (nurseDetail.get("levelName") != null
					&& !TextUtils.isEmpty(nurseDetail.get("levelName") + "")) {
				nurse.setServiceLevelName(nurseDetail.get("levelName") + "");
			}
			if (nurseDetail.get("workYear") != null
					&& !TextUtils.isEmpty(nurseDetail.get("workYear") + "")) {
				nurse.setWorkYear(Integer.parseInt(nurseDetail.get("workYear")
						+ ""));
			}
			if (nurseDetail.get("avatar") != null
					&& !TextUtils.isEmpty(nurseDetail.get("avatar") + "")) {
				nurse.setAvatar(nurseDetail.get("avatar") + "");
			}
			if (nurseDetail.get("gender") != null
					&& !TextUtils.isEmpty(nurseDetail.get("gender") + "")) {
				nurse.setGenderName(nurseDetail.get("gender") + "");
			}
			if (nurseDetail.get("fav") != null
					&& !TextUtils.isEmpty(nurseDetail.get("fav") + "")) {
				nurse.setFav(Integer.parseInt(nurseDetail.get("fav") + ""));
			}
			if (nurseDetail.get("locationName") != null
					&& !TextUtils.isEmpty(nurseDetail.get("locationName") + "")) {
				nurse.setLocationStr(nurseDetail.get("locationName") + "");
			}
			if (nurseDetail.get("age") != null
					&& !TextUtils.isEmpty(nurseDetail.get("age") + "")) {
				nurse.setAge(Integer.parseInt(nurseDetail.get("age") + ""));
			}
			nurseList.add(nurse);
		}
		return nurseList;
	}

	/** 更新列表 . **/
	protected void onLoadFinish(ArrayList<NurseProfileEntity> list) {
		// On a new search the parsed list becomes searchNurseList itself, which later load-more
		// calls then append to.
		if (isLoadMore) {
			searchNurseList.addAll(list);
		} else {
			searchNurseList = list;
		}
		mSearchAdapter.updateAdapter(searchNurseList);
		if (searchNurseList.size() == 0) {
			empty.setText("未搜索到符合条件的护工");
			show(empty).hide(listviewHistory).hide(xlistviewSearch);
		} else {
			show(xlistviewSearch).hide(listviewHistory).hide(empty);
		}
		// Reset before stopping the indicators, so the next onSearch starts again at page 1 unless
		// onLoadMore sets it.
		isLoadMore = false;
		onLoad();
	}

	/** 根据输入进行联想搜索 . **/
	private void onSearchHint(String s) {
		// Expects a list of maps with a name entry. The names replace historyList with type 2, and
		// the footer is removed because clearing applies only to stored history. A response of
		// another shape is caught silently after historyList was already cleared.
		if (!TextUtils.isEmpty(s)) {

			{
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("nursename", s);
				params.put("type", nurseType);
				Tools.myLog("...request ---> getSuggestNurse : params = "
						+ params.toString());
				AVCloud.callFunctionInBackground("getSuggestNurse", params,
						new FunctionCallback<Object>() {
							public void done(Object result, AVException e) {
								if (e == null) {
									if (result != null) {
										Tools.myLog("...response---> result = "
												+ result);

										type = 2;
										historyList.clear();

										try {
											ArrayList<Object> objectList = (ArrayList<Object>) result;
											ArrayList<String> nurseList = new ArrayList<String>();
											for (int i = 0; i < objectList
													.size(); i++) {
												HashMap<String, Object> nurseDetail = (HashMap<String, Object>) objectList
														.get(i);

												nurseList.add(nurseDetail
														.get("name") + "");
												nurseDetail.get("id");
											}
											historyList.addAll(nurseList);
											if (history_foot != null) {
												listviewHistory
														.removeFooterView(history_foot);
											}
											show(listviewHistory)
													.hide(xlistviewSearch)
													.hide(empty);

											mHistoryAdapter
													.notifyDataSetChanged();
										} catch (Exception e2) {
										}

									}
								} else {
									Tools.myLog("根据输入进行联想...e.getMessage()="
											+ e.getMessage());
								}
							}
						});
			}
		}
	}

	/**
	 * Reads the current trimmed text; empty text shows a toast and no request. It is shared by the
	 * search key, pull to refresh and load more.
	 */
	protected void loadDate() {
		if (editSearch != null) {
			String keyWord = editSearch.getText().toString().trim();
			if (keyWord.equals("")) {
				Tools.showToastWithLongTime(getApplicationContext(), "输入为空");
			} else {
				onSearch(keyWord);
			}
		}
	}

	/**
	 * Tapping the tab already selected returns early without searching again; switching tabs
	 * reruns the search with the new type.
	 */
	@OnClick({ R.id.btnCancle, R.id.ll_search_home, R.id.ll_search_hospital })
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.ll_search_home:
			if (nurseType == HomePageActivity.NURSE_TYPE_YANGLAO) {
				return;
			}
			nurseType = HomePageActivity.NURSE_TYPE_YANGLAO;
			break;
		case R.id.ll_search_hospital:
			if (nurseType == HomePageActivity.NURSE_TYPE_PEIHU) {
				return;
			}
			nurseType = HomePageActivity.NURSE_TYPE_PEIHU;
			break;
		case R.id.btnCancle:
			finish();
			break;
		}
		updateNurseTypeViewAndSearch();
	}

	/**
	 * Clears the old results first. With empty input it returns to history; otherwise it searches
	 * the same text with the new type, which starts at page 1 unless a load-more is pending.
	 */
	private void updateNurseTypeViewAndSearch() {
		changeNurseTypeView();
		searchNurseList.clear();
		mSearchAdapter.notifyDataSetChanged();
		if (TextUtils.isEmpty(editSearch.getText().toString().trim())) {
			hide(xlistviewSearch).hide(empty).show(listviewHistory);
			showHistory();
		} else {
			onSearch(editSearch.getText().toString().trim());
		}
	}

	/**
	 * Only the two known types are styled; any other value leaves the tab colours unchanged.
	 */
	private void changeNurseTypeView() {
		if (nurseType == HomePageActivity.NURSE_TYPE_YANGLAO) {
			search_home_text.setTextColor(getResources().getColor(
					R.color.actionbar_color));
			search_hospital_text.setTextColor(getResources().getColor(
					R.color.gray_color_1));
			show(search_home_greenline).hide(search_hospital_greenline);
		} else if (nurseType == HomePageActivity.NURSE_TYPE_PEIHU) {
			search_home_text.setTextColor(getResources().getColor(
					R.color.gray_color_1));
			search_hospital_text.setTextColor(getResources().getColor(
					R.color.actionbar_color));
			show(search_hospital_greenline).hide(search_home_greenline);
		}
	}

	/**
	 * Puts q at the front and drops any earlier copy of it, so for example stored "a#c#b" with q
	 * "c" becomes "c#a#b". When nothing is stored, the first save writes "#q", whose leading '#'
	 * gives an empty first segment.
	 */
	private void saveHistorys(String q) {
		String historys = sp.getString(SEARCH_HISTORYS, "");
		if (TextUtils.isEmpty(historys)) {
			// 第一次搜索
			sp.edit().putString(SEARCH_HISTORYS, "#" + q).commit();
		} else {
			List<String> historyList = Arrays
					.asList(historys.split("#"));
			historys = "";
			if (historyList.contains(q)) {
				for (int i = 0; i < historyList.size(); i++) {
					String history = historyList.get(i);
					if (!history.equals(q)) {
						historys += "#" + history;
					}
				}
			} else {
				int num;
				// With exactly six segments, the last one is left out so that adding q keeps six.
				if (historyList.size() == SEARCH_HISTORYS_NUM) {
					num = historyList.size() - 1;
				} else {
					num = historyList.size();
				}
				for (int i = 0; i < num; i++) {
					String history = historyList.get(i);
					if (!history.equals(q)) {
						historys += "#" + history;
					}
				}
			}
			historys = q + historys;
			SharedPreferences.Editor editor = sp.edit();
			editor.putString(SEARCH_HISTORYS, historys);
			editor.commit();
		}
	}

	/**
	 * Removing the key makes the next saveHistorys take its first-search branch.
	 */
	private void clearHistory() {
		SharedPreferences.Editor editor = sp.edit();
		editor.remove(SEARCH_HISTORYS);
		editor.commit();
		historyList.clear();
		mHistoryAdapter.notifyDataSetChanged();
		empty.setText("暂无历史搜索记录");
		show(empty).hide(listviewHistory).hide(xlistviewSearch);
	}

	/**
	 * Rewrites the stored string from the in-memory list, for example a and b become "#a#b", and
	 * drops the footer once the list is empty.
	 */
	protected void deleteHistory(int position) {
		historyList.remove(position);
		String historys = "";
		for (String history : historyList) {
			historys += "#" + history;
		}
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(SEARCH_HISTORYS, historys);
		editor.commit();

		if (historyList.size() == 0) {
			listviewHistory.removeFooterView(history_foot);
		}

		mHistoryAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Returns this so that show and hide calls can be chained.
	 */
	private SearchActivity show(View v) {
		v.setVisibility(View.VISIBLE);
		return this;
	}

	private SearchActivity hide(View v) {
		v.setVisibility(View.GONE);
		return this;
	}

	/**
	 * A refresh always starts again from page 1 with the current text.
	 */
	@Override
	public void onRefresh() {
		isLoadMore = false;
		toPageNumber = 1;
		loadDate();
	}

	@Override
	public void onLoadMore() {
		// At or past the last page reported by the server, it only stops the indicator. Otherwise
		// it asks for the next page, which parseNurseData then overwrites with the server's
		// pageindex and which the failure path steps back.
		if (pagecount <= toPageNumber) {
			xlistviewSearch.stopLoadMore();
		} else {
			isLoadMore = true;
			toPageNumber++;
			loadDate();
		}
	}

	/**
	 * Stops both pull indicators; it is called after success, failure and a finished load.
	 */
	private void onLoad() {
		xlistviewSearch.stopRefresh();
		xlistviewSearch.stopLoadMore();
		xlistviewSearch.setRefreshTime("刚刚");
	}
}
