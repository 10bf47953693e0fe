// Stands in for android.support.v4.util.ArraySet of the Android support library.
package android.support.v4.util;

import java.util.HashSet;

/** A set; the support library's compact array storage is not needed here. */
public class ArraySet<E> extends HashSet<E> {
}
