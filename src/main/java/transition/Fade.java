package transition;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.util.Property;
import android.view.View;
import android.view.ViewGroup;

/**
 * Fades views that became shown in (mode 1) or views that stopped being shown out (mode 2). A view
 * counts as shown while it is in the scene and visible. A view that left the scene fades out in the
 * root's overlay, one that was hidden fades out in place; a view that came or went together with its
 * parent fades with the parent only.
 */
public final class Fade extends Transition
{
	public final int mode;
	
	public Fade(int mode)
	{
		this.mode = mode;
	}
	
	@Override
	public void captureValues(TransitionValues values)
	{
		int[] location = new int[2];
		values.view.getLocationInWindow(location);
		values.values.put("fade:visibility", values.view.getVisibility());
		values.values.put("fade:location", location);
	}
	
	@Override
	public Animator createAnimator(ViewGroup root, TransitionValues start, TransitionValues end)
	{
		// A missing capture counts as not shown, and so do INVISIBLE and GONE.
		boolean wasShown = start != null && (int) start.values.get("fade:visibility") == View.VISIBLE;
		boolean isShown = end != null && (int) end.values.get("fade:visibility") == View.VISIBLE;
		if (mode == 1 && !wasShown && isShown)
		{
			// A new view whose parent is neither the root nor had start values came in with that
			// parent, so only the parent fades.
			if (start == null && end.view.getParent() != root && !startValues.containsKey(end.view.getParent()))
			{
				return null;
			}
			return fade(root, end.view, 0, 1, end);
		}
		if (mode == 2 && wasShown && !isShown)
		{
			View view = start.view;
			if (end == null)
			{
				// A removed view that still has a parent went out together with that parent, so it
				// fades as part of the parent's overlay fade.
				if (view.getParent() != null)
				{
					return null;
				}
				// Back where it was drawn, now relative to the root that hosts the overlay.
				int[] location = (int[]) start.values.get("fade:location");
				int[] rootLocation = new int[2];
				root.getLocationInWindow(rootLocation);
				// For example, a window location of 300 with the root at 0 and getLeft() at 20
				// gives an offset of 280, which puts the view's left edge at 300.
				view.offsetLeftAndRight(location[0] - rootLocation[0] - view.getLeft());
				view.offsetTopAndBottom(location[1] - rootLocation[1] - view.getTop());
				root.getOverlay().add(view);
			}
			else
			{
				// The view stays visible for the fade out; fade sets its end visibility back when
				// the animator ends.
				view.setTransitionVisibility(View.VISIBLE);
			}
			return fade(root, view, 1, 0, end);
		}
		return null;
	}
	
	/**
	 * At its end the view is opaque again and, as end says, out of the overlay or back to its own
	 * visibility.
	 */
	@SuppressWarnings("unchecked")
	private static Animator fade(final ViewGroup root, final View view, float from, float to, final TransitionValues end)
	{
		// The start alpha is set before the animator starts, so no frame draws the view at full
		// alpha.
		view.setTransitionAlpha(from);
		ObjectAnimator animator = ObjectAnimator.ofFloat(view, (Property<View, Float>) TransitionProperties.translationAlpha, from, to);
		animator.addListener(new AnimatorListenerAdapter()
		{
			@Override
			public void onAnimationEnd(Animator animation)
			{
				view.setTransitionAlpha(1);
				if (end == null)
				{
					root.getOverlay().remove(view);
				}
				else
				{
					view.setTransitionVisibility((int) end.values.get("fade:visibility"));
				}
			}
		});
		return animator;
	}
}
