/*
 * Declares two transition properties: translationAlpha of type Float with code 5, kept in a static
 * field, and clipBounds of type Rect with code 6, made when the class loads.
 */
package transition;

import android.graphics.Rect;

public abstract class TransitionProperties
{
	public static final TransitionProperty translationAlpha = new TransitionProperty<Float>(Float.class,
			"translationAlpha", 5);
	
	static
	{
		// created without keeping the instance
		new TransitionProperty<Rect>(Rect.class, "clipBounds", 6);
	}
}
