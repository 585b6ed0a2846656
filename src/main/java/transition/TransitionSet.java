package transition;

import android.animation.Animator;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Runs its child transitions on the same scene root: with ordering 0 one after another in the order
 * they were added, with any other ordering all at once. The set starts with its first child and
 * ends when the last child has ended.
 */
public final class TransitionSet extends Transition
{
	public ArrayList<Transition> transitions = new ArrayList<>();
	/**
	 * Whether the current run has started, so the set starts only once.
	 */
	public boolean started;
	public int ordering;
	/**
	 * Whether the last capture gave any child something to animate.
	 */
	public boolean changed;
	/**
	 * Children of the current run that have not ended yet.
	 */
	public int activeCount;
	
	public void addTransition(Transition transition)
	{
		transitions.add(transition);
	}
	
	@Override
	public void captureValues(TransitionValues values)
	{
		// Every child writes into the same TransitionValues under its own key prefix, such as
		// "bounds:" or "fade:".
		for (Transition transition : transitions)
		{
			transition.captureValues(values);
		}
	}
	
	/**
	 * The set makes no animator of its own; its children make theirs in createAnimators.
	 */
	@Override
	public Animator createAnimator(ViewGroup root, TransitionValues start, TransitionValues end)
	{
		return null;
	}
	
	@Override
	public void captureValues(ViewGroup root, boolean start)
	{
		for (Transition transition : transitions)
		{
			transition.captureValues(root, start);
		}
	}
	
	@Override
	public void createAnimators(ViewGroup root)
	{
		// Reset on every run, so a set that had changes last time does not count as changed now.
		changed = false;
		for (Transition transition : transitions)
		{
			transition.createAnimators(root);
			changed |= !transition.animators.isEmpty();
		}
	}
	
	@Override
	public void runEnd()
	{
		// If no child has anything to animate, the set starts and ends at once and no child runs
		// or notifies its listeners.
		if (!changed)
		{
			start();
			end();
			return;
		}
		PhaseListener counter = new PhaseListener();
		counter.transition = this;
		for (Transition transition : transitions)
		{
			transition.addListener(counter);
		}
		// This is set before any child runs, because a child without animators ends inside its own
		// runEnd.
		activeCount = transitions.size();
		if (ordering == 0)
		{
			// With three children, child 0 gets a listener tied to child 1, and child 1 gets one
			// tied to child 2; only child 0 is run here.
			for (int i = 1; i < transitions.size(); i++)
			{
				transitions.get(i - 1).addListener(new PhaseListener(transitions.get(i)));
			}
			// changed is true only when there is at least one child, so index 0 exists.
			transitions.get(0).runEnd();
		}
		else
		{
			for (Transition transition : transitions)
			{
				transition.runEnd();
			}
		}
	}
	
	@Override
	public void pause(ViewGroup root)
	{
		for (Transition transition : transitions)
		{
			transition.pause(root);
		}
	}
	
	@Override
	public void resume(ViewGroup root)
	{
		for (Transition transition : transitions)
		{
			transition.resume(root);
		}
	}
	
	@Override
	public TransitionSet clone()
	{
		TransitionSet clone = (TransitionSet) super.clone();
		// Children are cloned too, so the copy shares no values, animators or listeners with this
		// set.
		clone.transitions = new ArrayList<>();
		for (Transition transition : transitions)
		{
			clone.transitions.add(transition.clone());
		}
		return clone;
	}
}
