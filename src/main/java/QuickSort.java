/*
 * Sorts a range of a long array given by inclusive bounds.
 */
import java.util.Arrays;

public class QuickSort {

/**
 * Sorts a[from..to], to inclusive; nothing when to < from.
 */
public static void sort(long[] a, int from, int to){
    // The bound is to+1 because Arrays.sort takes an exclusive end.
    if(to>from) Arrays.sort(a, from, to+1);
}

} // class
