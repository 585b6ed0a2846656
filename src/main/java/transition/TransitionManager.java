/*
 * Starts animated layout changes on FrameLayout scene roots. A static default TransitionSet,
 * holding a fade with mode 2, a bounds transition and a fade with mode 1, is used when the caller
 * passes null. beginDelayedTransition accepts a root only while it is absent from pendingRoots. It
 * pauses transitions already running on that root, plays a clone of the transition, and attaches a
 * SceneAttachListener for pre-draw and attach events. Running transitions are tracked per thread
 * in a weakly held map.
 */
package transition;

import android.view.ViewGroup;
import android.widget.FrameLayout;

import collection.IndexedMap;

import garlera.app.itag.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public abstract class TransitionManager
{
	public static final TransitionSet defaultTransition;
	/**
	 * Because the map is weakly held, it can be garbage-collected; getRunningTransitions then
	 * makes and stores a new empty map.
	 */
	public static final ThreadLocal<WeakReference<IndexedMap<ViewGroup, ArrayList<Transition>>>> runningTransitions;
	public static final ArrayList<FrameLayout> pendingRoots;
	
	static
	{
		TransitionSet set = new TransitionSet();
		set.transitions = new ArrayList<>();
		set.started = false;
		set.ordering = 0;
		set.changed = false;
		set.addTransition(new Fade(2));
		set.addTransition(new BoundsTransition());
		set.addTransition(new Fade(1));
		
		defaultTransition = set;
		runningTransitions = new ThreadLocal<>();
		pendingRoots = new ArrayList<>();
	}
	
	public static IndexedMap<ViewGroup, ArrayList<Transition>> getRunningTransitions()
	{
		IndexedMap<ViewGroup, ArrayList<Transition>> transitions;
		WeakReference<IndexedMap<ViewGroup, ArrayList<Transition>>> runningTransitions =
				TransitionManager.runningTransitions.get();
		
		if (runningTransitions == null)
		{
			transitions = null;
		}
		else
		{
			transitions = runningTransitions.get();
		}
		if (transitions == null)
		{
			transitions = new IndexedMap<>();
			TransitionManager.runningTransitions.set(new WeakReference<>(transitions));
		}
		return transitions;
	}
	
	public static void beginDelayedTransition(FrameLayout sceneRoot, Transition transition)
	{
		final ArrayList<FrameLayout> pendingSingle = pendingRoots;
		// A root that is not yet laid out is skipped, and a root already in the pending list is
		// not started a second time.
		if (!pendingSingle.contains(sceneRoot) && sceneRoot.isLaidOut())
		{
			pendingSingle.add(sceneRoot);
			// Cloning leaves the shared default set and the caller's transition untouched while
			// the copy plays.
			final Transition transitionClone = (transition == null
			                                    ? defaultTransition
			                                    : transition).clone();
			
			ArrayList<Transition> runningTransitions = getRunningTransitions().getOrDefault(sceneRoot, null);
			if (runningTransitions != null && runningTransitions.size() > 0)
			{
				for (final Transition t : runningTransitions)
				{
					t.pause(sceneRoot);
				}
			}
			
			transitionClone.playTransition(sceneRoot, true);
			
			if (sceneRoot.getTag(R.id.transition_current_scene) != null)
			{
				throw new ClassCastException();
			}
			sceneRoot.setTag(R.id.transition_current_scene, null);
			SceneAttachListener listener = new SceneAttachListener();
			listener.transition = transitionClone;
			listener.root = sceneRoot;
			// The same listener object gets both the attach-state and pre-draw callbacks for this
			// root and its cloned transition.
			sceneRoot.addOnAttachStateChangeListener(listener);
			sceneRoot.getViewTreeObserver().addOnPreDrawListener(listener);
		}
	}
}
