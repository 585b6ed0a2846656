package base;

/**
 * Root of the TransitionBase line; it declares no members.
 */
public abstract class WorkSpecKeys
{
}
