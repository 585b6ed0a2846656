/*
 * Passes an int only when it is not zero.
 */
package app.ble;

import java.util.function.IntPredicate;

public final class NonZeroPredicate implements IntPredicate {
    @Override
    public boolean test(int value) {
        return value != 0; 
    }

}
