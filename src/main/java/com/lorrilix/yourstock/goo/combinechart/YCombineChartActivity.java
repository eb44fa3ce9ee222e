package com.lorrilix.yourstock.goo.combinechart;

import com.lorrilix.yourstock.combinechart.CombineChartActivity;

/**
 * The list view's chart screen: the same screen as CombineChartActivity.
 */
public class YCombineChartActivity extends CombineChartActivity {
}
