/*
 * Stand-in for the Android support library's ArraySet, which no registry here serves: a plain
 * java.util set under the name that the project imports.
 */
package android.support.v4.util;

import java.util.HashSet;

public class ArraySet<E> extends HashSet<E> {
}
