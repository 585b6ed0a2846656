package transition;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;

/**
 * One kind of change animated between two layouts of a scene root. playTransition with start true
 * records the values of the root's views before the change; with start false it records them after
 * the change, creates the animators and runs them. Listeners hear the run start and end.
 */
public abstract class Transition implements Cloneable
{
	public ArrayList<TransitionListener> listeners = new ArrayList<>();
	/**
	 * Insertion order is capture order, parents before children, and animators are created in that
	 * order.
	 */
	public LinkedHashMap<View, TransitionValues> startValues = new LinkedHashMap<>();
	public LinkedHashMap<View, TransitionValues> endValues = new LinkedHashMap<>();
	public ArrayList<Animator> animators = new ArrayList<>();
	/**
	 * Animators of the current run that have not ended yet.
	 */
	public int runningCount;
	
	/**
	 * Records what this transition animates of one view.
	 */
	public abstract void captureValues(TransitionValues values);
	
	/**
	 * The animator taking one view from its start to its end values, or null when there is nothing
	 * to animate; start is null for a view that came, end for one that went.
	 */
	public abstract Animator createAnimator(ViewGroup root, TransitionValues start, TransitionValues end);
	
	public void playTransition(ViewGroup root, boolean start)
	{
		captureValues(root, start);
		if (!start)
		{
			createAnimators(root);
			runEnd();
		}
	}
	
	/**
	 * Records the values of every view below the root, as start or end values.
	 */
	public void captureValues(ViewGroup root, boolean start)
	{
		LinkedHashMap<View, TransitionValues> values = start ? startValues : endValues;
		// Cleared first, so views that left since the last capture leave no stale values behind.
		values.clear();
		captureTree(root, values);
	}
	
	/**
	 * Depth first, each parent before its children; Fade checks whether a parent had start values.
	 */
	private void captureTree(ViewGroup group, LinkedHashMap<View, TransitionValues> values)
	{
		for (int i = 0; i < group.getChildCount(); i++)
		{
			View child = group.getChildAt(i);
			TransitionValues childValues = new TransitionValues(child);
			captureValues(childValues);
			values.put(child, childValues);
			if (child instanceof ViewGroup)
			{
				captureTree((ViewGroup) child, values);
			}
		}
	}
	
	public void createAnimators(ViewGroup root)
	{
		animators.clear();
		// Each view appears once: start views first in capture order, then views that exist only
		// at the end.
		LinkedHashSet<View> views = new LinkedHashSet<>(startValues.keySet());
		views.addAll(endValues.keySet());
		for (View view : views)
		{
			// A view missing from one map gets null on that side, which means it came or went.
			Animator animator = createAnimator(root, startValues.get(view), endValues.get(view));
			if (animator != null)
			{
				animators.add(animator);
			}
		}
	}
	
	/**
	 * Runs the animators made from the start and end values; the run ends when the last of them
	 * ends, or at once when there are none.
	 */
	public void runEnd()
	{
		// Listeners hear the start even when there are no animators; end then follows at once.
		start();
		// The count is set before the first animator starts, so every end decrements from the full
		// number.
		runningCount = animators.size();
		if (runningCount == 0)
		{
			end();
			return;
		}
		for (Animator animator : animators)
		{
			animator.addListener(new AnimatorListenerAdapter()
			{
				@Override
				public void onAnimationEnd(Animator animation)
				{
					// Only the end that brings the count to zero ends the run, so end() fires once
					// per run.
					if (--runningCount == 0)
					{
						end();
					}
				}
			});
			animator.start();
		}
	}
	
	public void start()
	{
		// a copy, so listeners may remove themselves while they are told
		for (TransitionListener listener : new ArrayList<>(listeners))
		{
			listener.onTransitionStart(this);
		}
	}
	
	public void end()
	{
		for (TransitionListener listener : new ArrayList<>(listeners))
		{
			listener.onTransitionEnd(this);
		}
	}
	
	public void addListener(TransitionListener listener)
	{
		listeners.add(listener);
	}
	
	public void removeListener(TransitionListener listener)
	{
		listeners.remove(listener);
	}
	
	/**
	 * Holds the running animators on the scene root where they are, until resume.
	 */
	public void pause(ViewGroup root)
	{
		for (Animator animator : animators)
		{
			animator.pause();
		}
	}
	
	public void resume(ViewGroup root)
	{
		for (Animator animator : animators)
		{
			animator.resume();
		}
	}
	
	/**
	 * A copy with the same settings and no listeners, values or animators of its own.
	 */
	@Override
	public Transition clone()
	{
		try
		{
			// super.clone copies every field, including subclass settings such as Fade's mode; the
			// collections are replaced below so the clone shares none of them.
			Transition clone = (Transition) super.clone();
			clone.listeners = new ArrayList<>();
			clone.startValues = new LinkedHashMap<>();
			clone.endValues = new LinkedHashMap<>();
			clone.animators = new ArrayList<>();
			return clone;
		}
		catch (CloneNotSupportedException e)
		{
			// This cannot happen, since Transition implements Cloneable.
			throw new AssertionError(e);
		}
	}
}
