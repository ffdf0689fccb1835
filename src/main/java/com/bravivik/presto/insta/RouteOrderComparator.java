package com.bravivik.presto.insta;

import java.util.Comparator;

/**
 * Orders evaluations by route order, lowest first; those without one come after those with one.
 */
public class RouteOrderComparator implements Comparator<EvaluationStatus> {

    @Override
    public int compare(EvaluationStatus a, EvaluationStatus b) {
        Double orderA = a.getRouteOrder();
        Double orderB = b.getRouteOrder();

        // Two missing orders compare equal, so a stable sort such as Collections.sort keeps their
        // relative order.
        if (orderA == null && orderB == null) {
            return 0;
        }
        if (orderA == null) {
            return 1;
        }
        if (orderB == null) {
            return -1;
        }
        // Double.compare also puts NaN after every number and -0.0 before 0.0.
        return Double.compare(orderA, orderB);
    }
}
