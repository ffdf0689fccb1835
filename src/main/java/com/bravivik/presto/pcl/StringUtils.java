/*
 * Joins strings into one with the glue placed between elements; the glue-first overloads only
 * reorder the arguments or turn a list into an array first.
 */
package com.bravivik.presto.pcl;

import java.util.List;

public class StringUtils {

    public static String join(String[] srcArray, String glue){
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < srcArray.length; i++){
            out.append(srcArray[i]);
            // No glue follows the last element, so {"a","b"} with "," gives "a,b", and an empty
            // array gives "".
            if (i < srcArray.length - 1)
                out.append(glue);
        }
        return out.toString();
    }
    public static String join(String glue, String[] srcArray){return join(srcArray, glue);}
    public static String join(String glue, List<String> srcList){
        return join(srcList.toArray(new String[srcList.size()]), glue);
    }
}
