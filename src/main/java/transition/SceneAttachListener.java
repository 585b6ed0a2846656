package transition;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import collection.IndexedMap;

import java.util.ArrayList;

/**
 * Plays a delayed transition on the scene root's next draw, or drops it when the root leaves its
 * window first; while the transition runs it stands in the root's list of running transitions.
 */
public final class SceneAttachListener extends TransitionListener
		implements View.OnAttachStateChangeListener, ViewTreeObserver.OnPreDrawListener
{
	public Transition transition;
	public ViewGroup root;
	
	private void removeListeners()
	{
		root.getViewTreeObserver().removeOnPreDrawListener(this);
		root.removeOnAttachStateChangeListener(this);
	}
	
	@Override
	public void onViewAttachedToWindow(View view)
	{
	}
	
	@Override
	public void onViewDetachedFromWindow(View view)
	{
		removeListeners();
		// Once the root has been dropped from pendingRoots, the pre-draw check below plays nothing
		// for it.
		TransitionManager.pendingRoots.remove(root);
		ArrayList<Transition> running = TransitionManager.getRunningTransitions().getOrDefault(root, null);
		if (running != null)
		{
			for (Transition t : running)
			{
				t.resume(root);
			}
		}
	}
	
	@Override
	public boolean onPreDraw()
	{
		removeListeners();
		// Remove returns false when the root is no longer pending, for example after it was
		// detached; nothing plays then.
		if (!TransitionManager.pendingRoots.remove(root))
		{
			return true;
		}
		IndexedMap<ViewGroup, ArrayList<Transition>> runningTransitions = TransitionManager.getRunningTransitions();
		ArrayList<Transition> running = runningTransitions.getOrDefault(root, null);
		if (running == null)
		{
			running = new ArrayList<>();
			runningTransitions.put(root, running);
		}
		// The copy is taken before the new transition is added, so only the earlier ones are
		// resumed.
		ArrayList<Transition> previous = new ArrayList<>(running);
		running.add(transition);
		// The listener is added before playing, because a transition without animators ends inside
		// playTransition and must still leave the running list.
		transition.addListener(this);
		transition.playTransition(root, false);
		// Transitions paused when this one captured its start values go on.
		for (Transition t : previous)
		{
			t.resume(root);
		}
		return true;
	}
	
	@Override
	public void onTransitionEnd(Transition transition)
	{
		ArrayList<Transition> running = TransitionManager.getRunningTransitions().getOrDefault(root, null);
		if (running != null)
		{
			running.remove(transition);
		}
		// This is safe while end() is telling listeners, because end() goes through a copy of the
		// list.
		transition.removeListener(this);
	}
}
