// Stand-in for the ActionBar widget library (com.markupartist.android.widget.ActionBar): a bar built
// in code, with no resources of its own. Its children, in order: 0 home logo (ImageView), 1 home
// button (ImageButton), 2 "up" indicator (TextView), 3 title (TextView), 4 the actions (LinearLayout,
// one ImageButton per added action in the order added). A click on the home button or on an
// action's button calls that action's performAction with the clicked view.
package com.markupartist.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ActionBar extends LinearLayout {
	private final ImageView homeLogo;
	private final ImageButton homeButton;
	private final TextView upIndicator;
	private final TextView title;
	private final LinearLayout actions;

	public ActionBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		homeLogo = new ImageView(context);
		homeLogo.setVisibility(GONE);
		addView(homeLogo, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		homeButton = new ImageButton(context);
		homeButton.setVisibility(GONE);
		addView(homeButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		upIndicator = new TextView(context);
		upIndicator.setText("<");
		upIndicator.setVisibility(GONE);
		addView(upIndicator, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		title = new TextView(context);
		title.setSingleLine(true);
		addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		actions = new LinearLayout(context);
		actions.setOrientation(HORIZONTAL);
		addView(actions, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	/** Shows the logo in the home place (instead of a home action's button). */
	public void setHomeLogo(int resId) {
		homeLogo.setImageResource(resId);
		homeLogo.setVisibility(VISIBLE);
		homeButton.setVisibility(GONE);
	}

	/** Shows the action's drawable in the home place; a click calls its performAction. */
	public void setHomeAction(Action action) {
		bind(homeButton, action);
		homeButton.setVisibility(VISIBLE);
		homeLogo.setVisibility(GONE);
	}

	public void setDisplayHomeAsUpEnabled(boolean show) {
		upIndicator.setVisibility(show ? VISIBLE : GONE);
	}

	public void setTitle(CharSequence text) {
		title.setText(text);
	}

	public void addAction(Action action) {
		ImageButton button = new ImageButton(getContext());
		bind(button, action);
		actions.addView(button, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	private void bind(ImageButton button, final Action action) {
		button.setImageResource(action.getDrawable());
		button.setTag(action);
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				action.performAction(view);
			}
		});
	}

	public interface Action {
		int getDrawable();

		void performAction(View view);
	}

	public static abstract class AbstractAction implements Action {
		private final int drawable;

		public AbstractAction(int drawable) {
			this.drawable = drawable;
		}

		@Override
		public int getDrawable() {
			return drawable;
		}
	}
}
