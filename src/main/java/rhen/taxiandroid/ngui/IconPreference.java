/*
 * A preference row with an icon. The three-argument constructor switches to the preference_icon
 * layout and reads the icon from the IconPreference styleable, onBindView puts the held drawable
 * into the row's icon view on each bind, and setIcon swaps it and asks for a rebind.
 */
package rhen.taxiandroid.ngui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

/**
 * A Preference that shows an icon beside its title and summary.
 */
public class IconPreference extends Preference {
	private Drawable mIcon;

	public IconPreference(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public IconPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setLayoutResource(R.layout.preference_icon);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.IconPreference, defStyle, 0);
		mIcon = a.getDrawable(R.styleable.IconPreference_icon);
		// The TypedArray must be given back once the drawable is read from it.
		a.recycle();
	}

	@Override
	public void onBindView(View view) {
		super.onBindView(view);
		ImageView imageView = (ImageView) view.findViewById(R.id.icon);
		if (imageView != null)
			imageView.setImageDrawable(mIcon);
	}

	@Override
	public void setIcon(Drawable icon) {
		// notifyChanged fires only when the icon really differs; null replaced by null is no
		// change.
		if ((icon == null && mIcon != null) || (icon != null && !icon.equals(mIcon))) {
			mIcon = icon;
			notifyChanged();
		}
	}

	@Override
	public Drawable getIcon() {
		return mIcon;
	}
}
