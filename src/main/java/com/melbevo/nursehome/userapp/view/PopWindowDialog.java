/*
 * Builds and shows a bottom-sheet style dialog in its constructor, holding a ListView fed by the
 * caller's adapter and a cancel text. The window is stretched to full width and placed with y set
 * to the display height. The list container is sized to half the display height. The dialog closes
 * through the cancel text, a touch outside, or disMiss.
 */
package com.melbevo.nursehome.userapp.view;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.melbevo.nursehome.userapp.R;

public class PopWindowDialog {
	private View view;
	private Dialog dialog;
	private TextView popWindowCancel;
	private ListView listView;

	public View getView() {
		return view;
	}

	public void setView(View view) {
		this.view = view;
	}

	public PopWindowDialog( Context context,  BaseAdapter adapter) {
		view = LayoutInflater.from(context).inflate(R.layout.pop_windows_layout, null);
		dialog = new Dialog(context, R.style.transparentFrameWindowStyle);
		dialog.setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		Window window = dialog.getWindow();
		window.setWindowAnimations(R.style.main_menu_animstyle);
		WindowManager.LayoutParams wl = window.getAttributes();
		wl.x = 0;
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		wl.y = wm.getDefaultDisplay().getHeight();
		wl.width = ViewGroup.LayoutParams.MATCH_PARENT;
		wl.height = ViewGroup.LayoutParams.WRAP_CONTENT;

		popWindowCancel = (TextView) view.findViewById(R.id.pop_cancel_text);
		popWindowCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				if (dialog != null){
					dialog.dismiss();}
			}
		});
		listView = (ListView) view.findViewById(R.id.listView);
		LinearLayout layout = (LinearLayout) view.findViewById(R.id.linearlayout);
		// Example: on a 1080 by 1920 display the container is 1080 wide and 960 high.
		layout.setLayoutParams(new LinearLayout.LayoutParams(wm.getDefaultDisplay().getWidth(), wm
				.getDefaultDisplay().getHeight() / 2));

		listView.setAdapter(adapter);
		// The edited attributes are applied here, before show, so the dialog opens already at full
		// width and placed by wl.y.
		dialog.onWindowAttributesChanged(wl);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	public void disMiss() {
		if (dialog != null)
			dialog.dismiss();
	}

	public ListView getListView() {
		return listView;
	}

	public Dialog getDialog() {
		return dialog;
	}
}
