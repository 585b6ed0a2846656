package transition;

/**
 * Mode 0 runs the wrapped transition when the one it hears ends; mode 1 counts children of a set
 * down to its end.
 */
public final class PhaseListener extends TransitionListener
{
	public final int mode;
	public Transition transition;
	public PhaseListener()
	{
		mode = 1;
	}
	public PhaseListener(Transition transition)
	{
		mode = 0;
		this.transition = transition;
	}
	
	@Override
	public final void onTransitionEnd(final Transition transition)
	{
		switch (mode)
		{
			case 0:
				this.transition.runEnd();
				transition.removeListener(this);
				break;
			default:
				TransitionSet set = (TransitionSet) this.transition;
				// The set ends only when its last active child ends; ending twice would push the
				// count below zero.
				--set.activeCount;
				if (set.activeCount == 0)
				{
					set.started = false;
					set.end();
				}
				transition.removeListener(this);
				break;
		}
	}
	
	@Override
	public void onTransitionStart(Transition transition)
	{
		switch (mode)
		{
			case 1:
				TransitionSet set = (TransitionSet) this.transition;
				// start the set only once
				if (!set.started)
				{
					set.start();
					set.started = true;
				}
				break;
			default:
				break;
		}
	}
}
