/*
 * Holds what a transition captured for one view: a string-keyed value map and a list of
 * transitions that target it. Two instances are equal when they refer to the same view object and
 * hold equal maps. The targets list plays no part in equality or hashing.
 */
package transition;

import android.view.View;

import util.Strings;

import java.util.ArrayList;
import java.util.HashMap;

public final class TransitionValues
{
	/**
	 * The view that these values are tied to.
	 */
	public final View view;
	
	/**
	 * The values tracked for the view, by key.
	 */
	public final HashMap<String, Object> values = new HashMap<>();
	
	public final ArrayList<Transition> targets = new ArrayList<>();
	
	public TransitionValues(View view)
	{
		this.view = view;
	}
	
	@Override
	public final boolean equals(Object o)
	{
		if (o instanceof TransitionValues)
		{
			TransitionValues that = (TransitionValues) o;
            //noinspection SimplifiableIfStatement
            if (this.view != that.view)
            {
                return false;
            }
			return values.equals(that.values);
		}
		return false;
	}
	
	@Override
	public final int hashCode()
	{
		// Combines the view's hash with the map's hash using the usual factor of 31, so equal
		// instances, which share the view and have equal maps, get equal hashes.
		int result = view.hashCode();
		result = 31 * result + values.hashCode();
		return result;
	}
	
	@Override
	public final String toString()
	{
		String returnValue = "TransitionValues@" + Integer.toHexString(hashCode()) + ":\n";
		returnValue = returnValue + "    view = " + view + "\n";
		returnValue = Strings.concat(returnValue, "    values:");
		// Prints one entry per key in HashMap iteration order, which is not specified.
		for (String s : values.keySet())
		{
			returnValue = returnValue + "    " + s + ": " + values.get(s) + "\n";
		}
		return returnValue;
	}
}
