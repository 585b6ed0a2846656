package transition;

/**
 * Hears a transition start and end; both do nothing unless overridden.
 */
public abstract class TransitionListener
{
	public void onTransitionStart(Transition transition)
	{
	}
	
	/**
	 * For a run without animators this comes right after onTransitionStart.
	 */
	public void onTransitionEnd(Transition transition)
	{
	}
}
