/*
 * A final TransitionBase subtype that declares no members of its own.
 */
package transition;

public final class TextTransition extends TransitionBase
{
}
