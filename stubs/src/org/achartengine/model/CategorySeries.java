/*
 * Stand-in for AChartEngine (org.achartengine), which Maven Central does not serve:
 * a named list of values, one per category; as an XY series the n-th value stands at x = n (from 1).
 */
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class CategorySeries {
    private final String title;
    private final List<Double> values = new ArrayList<>();

    public CategorySeries(String title) {
        this.title = title;
    }

    public synchronized void add(double value) {
        values.add(value);
    }

    public synchronized XYSeries toXYSeries() {
        XYSeries series = new XYSeries(title);
        for (int i = 0; i < values.size(); i++) {
            series.add(i + 1, values.get(i));
        }
        return series;
    }
}
