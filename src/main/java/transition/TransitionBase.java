/*
 * An abstract subclass of base.WorkSpecKeys that declares no members of its own.
 */
package transition;

public abstract class TransitionBase extends base.WorkSpecKeys
{
}
