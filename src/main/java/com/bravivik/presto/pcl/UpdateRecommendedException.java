/*
 * A checked exception with an optional message; it adds nothing else to Exception.
 */
package com.bravivik.presto.pcl;

public class UpdateRecommendedException extends Exception {
    public UpdateRecommendedException(){ super(); }
    public UpdateRecommendedException(String message){
        super(message);
    }
}
