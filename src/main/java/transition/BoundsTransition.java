package transition;

import android.animation.Animator;
import android.animation.RectEvaluator;
import android.animation.ValueAnimator;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

/**
 * Moves and resizes the views that kept their parent but changed their bounds in it, from the old
 * bounds to the new.
 */
public final class BoundsTransition extends Transition
{
	@Override
	public void captureValues(TransitionValues values)
	{
		View view = values.view;
		// The bounds are relative to the parent, so they can only be compared while the parent
		// stays the same.
		values.values.put("bounds:bounds", new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom()));
		values.values.put("bounds:parent", view.getParent());
	}
	
	@Override
	public Animator createAnimator(ViewGroup root, TransitionValues start, TransitionValues end)
	{
		// Parents are compared by identity; a view that came, went or changed parent gets no
		// animator here.
		if (start == null || end == null || start.values.get("bounds:parent") != end.values.get("bounds:parent"))
		{
			return null;
		}
		Rect from = (Rect) start.values.get("bounds:bounds");
		Rect to = (Rect) end.values.get("bounds:bounds");
		if (from.equals(to))
		{
			return null;
		}
		final View view = end.view;
		// The view stays at its old bounds until its animator runs.
		view.setLeftTopRightBottom(from.left, from.top, from.right, from.bottom);
		// RectEvaluator moves each edge on its own: a left edge going from 0 to 100 is at 50
		// halfway through.
		ValueAnimator animator = ValueAnimator.ofObject(new RectEvaluator(), from, to);
		animator.addUpdateListener(animation ->
		{
			Rect bounds = (Rect) animation.getAnimatedValue();
			view.setLeftTopRightBottom(bounds.left, bounds.top, bounds.right, bounds.bottom);
		});
		return animator;
	}
}
