/*
 * Reports whether a non-empty int array holds only zeros; an empty array returns false.
 */
package ml.lenali.lenafrica;

public class ArrayUtils {

    public static boolean isAllZero(int[] data){
        if (data.length < 1)
            return false;
        else
            for (int data_i : data)
                if (data_i != 0)
                    return false;
        return true;
    }
}
