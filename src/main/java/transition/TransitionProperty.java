package transition;

import android.graphics.Rect;
import android.util.Property;
import android.view.View;

/**
 * A view property that animators can drive: kind 5 is the view's transition alpha, any other kind
 * its clip bounds.
 */
public final class TransitionProperty<T> extends Property<View, T>
{
	public final int kind;
	
	public TransitionProperty(Class<T> type, String name, int kind)
	{
		super(type, name);
		this.kind = kind;
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public T get(View view)
	{
		// The float alpha is boxed to Float; a kind 5 property yields Float, any other kind yields
		// Rect, possibly null.
		return (T) (kind == 5 ? (Object) view.getTransitionAlpha() : view.getClipBounds());
	}
	
	@Override
	public void set(View view, T value)
	{
		if (kind == 5)
		{
			// A null value here fails on unboxing; a null Rect below removes the clip.
			view.setTransitionAlpha((Float) value);
		}
		else
		{
			view.setClipBounds((Rect) value);
		}
	}
}
