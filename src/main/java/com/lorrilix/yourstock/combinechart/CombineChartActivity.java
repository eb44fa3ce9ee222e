/*
 * Shows one symbol's intraday line. onCreate reads the extras and starts a HistoryTask for the
 * series. Only when no previous close came in does it also start a StockQuoteTask, and both reply
 * to ChartHandler on the main thread. Message 101 is turned into mid prices for ChartView, and
 * message 1 fills in the previous close and price, moves the reference line and redraws the price
 * text. NO_PRICE marks an unknown price throughout, and ChartView scales its line so that both the
 * series and the reference fit.
 */
package com.lorrilix.yourstock.combinechart;

import util.ActivityHelper;
import util.AppConfig;
import util.PriceParser;
import util.StockFormatter;

import app.quotes.StockQuoteTask;
import history.HistoryTask;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.lorrilix.yourstock.R;

/**
 * Draws one symbol's intraday series (the mid of each bar's high and low) with a line at the
 * previous close. Extras: "stockNumber", "stockName", "stockType", and the floats "tvStrikePrice"
 * and "mYesterdayPrice" when the caller has them; a missing or unusable previous close is
 * fetched with a quote request.
 */
public class CombineChartActivity extends AppCompatActivity {

    // PriceParser gives this or less for unusable text.
    private static final float NO_PRICE = -100000f;

    private String stockNumber;
    /**
     * Stays NO_PRICE until known; a value the caller passed is never replaced by the quote.
     */
    private float strikePrice;
    /**
     * Replaced on every message 1.
     */
    private float yesterdayPrice;
    private ChartView chartView;
    private ChartHandler handler;
    /**
     * Set in onDestroy, so replies that arrive later leave the views alone.
     */
    private boolean destroyed = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_combine_chart);
        ActivityHelper.setupLayout(this, R.id.combine_chart_layout);

        Bundle extras = getIntent().getExtras();
        stockNumber = extras.getString("stockNumber").trim();
        String stockName = extras.getString("stockName");
        String stockType = extras.getString("stockType");
        // Bundle.getFloat returns the given default when the key is absent, so a missing extra
        // reads as NO_PRICE.
        strikePrice = extras.getFloat("tvStrikePrice", NO_PRICE);
        yesterdayPrice = extras.getFloat("mYesterdayPrice", NO_PRICE);

        setTitle(stockName);
        ((TextView) findViewById(R.id.chart_title)).setText(stockName);
        ((TextView) findViewById(R.id.chart_symbol)).setText(StockFormatter.format(stockNumber, stockType));

        chartView = new ChartView(this);
        ((FrameLayout) findViewById(R.id.chart_frame)).addView(chartView, 0);
        // Set now so the reference is ready when the series arrives; NO_PRICE means no dashed
        // line.
        chartView.setReference(yesterdayPrice);
        showPrices();

        handler = new ChartHandler();
        // The series request always starts; "1d" and "5m" fill the history_url format after the
        // symbol.
        new HistoryTask(handler, String.format(getString(R.string.history_url), stockNumber, "1d", "5m")).start();
        // Both tasks post to the same handler, so their replies can arrive in either order.
        if (yesterdayPrice <= NO_PRICE) {
            new StockQuoteTask(handler, AppConfig.QUOTE_URL + stockNumber, AppConfig.QUERY_MODE_MULTI, 0, stockNumber).start();
        }
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Set before super, which finishes the activity, so the caller receives RESULT_BACK.
        setResult(AppConfig.RESULT_BACK);
        super.onBackPressed();
    }

    /**
     * Prints "-" for a price still at NO_PRICE. For example, a close of 101.5 and no price give
     * "-" and "101.50" in the chart_price_info string.
     */
    private void showPrices() {
        ((TextView) findViewById(R.id.chart_info)).setText(getString(R.string.chart_price_info,
                strikePrice > NO_PRICE ? String.format("%.2f", strikePrice) : "-",
                yesterdayPrice > NO_PRICE ? String.format("%.2f", yesterdayPrice) : "-"));
    }

    /**
     * 101: the series ("size", "h_i", "l_i"); 102: the series failed.
     * 1: the quote, read for the previous close and price the caller did not give.
     */
    public class ChartHandler extends Handler {

        public ChartHandler() {
            // Bound to the main looper, so handleMessage runs on the UI thread and may touch
            // views.
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            if (destroyed)
                return;
            Bundle data = msg.getData();
            switch (msg.what) {
                case 101:
                    findViewById(R.id.chart_progress).setVisibility(View.GONE);
                    // A missing "size" reads as 0, which gives an empty series and the no-data
                    // toast.
                    int size = data.getInt("size");
                    float[] series = new float[size];
                    for (int i = 0; i < size; i++) {
                        // The mid of each bar: high 10.5 and low 10.1 give 10.3. A missing key
                        // reads as 0.
                        series[i] = (data.getFloat("h_" + i) + data.getFloat("l_" + i)) / 2;
                    }
                    chartView.setSeries(series);
                    if (size == 0)
                        Toast.makeText(CombineChartActivity.this, R.string.chart_no_data, Toast.LENGTH_SHORT).show();
                    break;
                case 102:
                    findViewById(R.id.chart_progress).setVisibility(View.GONE);
                    Toast.makeText(CombineChartActivity.this, R.string.chart_no_data, Toast.LENGTH_SHORT).show();
                    break;
                case 1:
                    String[][] keys = AppConfig.MULTI_COLUMNS;
                    // "0_" is the first result row of the quote reply.
                    yesterdayPrice = PriceParser.parse(data.getString("0_" + keys[AppConfig.MULTI_PREVIOUS_CLOSE][0]));
                    if (strikePrice <= NO_PRICE)
                        strikePrice = PriceParser.parse(data.getString("0_" + keys[AppConfig.MULTI_PRICE][0]));
                    chartView.setReference(yesterdayPrice);
                    showPrices();
                    break;
            }
        }
    }

    /**
     * The series as a line scaled to the view, the previous close as a dashed line, and the top
     * and bottom values of the scale.
     */
    static class ChartView extends View {

        /**
         * Starts empty, so nothing is drawn before the first series arrives.
         */
        private float[] series = new float[0];
        private float reference = NO_PRICE;
        private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint referencePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        ChartView(Context context) {
            super(context);
            float density = context.getResources().getDisplayMetrics().density;
            linePaint.setStyle(Paint.Style.STROKE);
            linePaint.setStrokeWidth(2 * density);
            referencePaint.setColor(Color.GRAY);
            referencePaint.setStrokeWidth(density);
            // A 6 dp dash and a 4 dp gap, scaled by density like the stroke widths and the text
            // size.
            referencePaint.setPathEffect(new DashPathEffect(new float[]{6 * density, 4 * density}, 0));
            textPaint.setColor(Color.GRAY);
            textPaint.setTextSize(12 * density);
        }

        void setSeries(float[] values) {
            series = values;
            invalidate();
        }

        void setReference(float value) {
            reference = value;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (series.length == 0)
                return;
            boolean hasReference = reference > NO_PRICE;
            // The reference seeds min and max, so the range always covers the dashed line. For
            // example, close 100 and values 98 to 103 give min 98 and max 103.
            float min = hasReference ? reference : series[0];
            float max = min;
            for (float value : series) {
                min = Math.min(min, value);
                max = Math.max(max, value);
            }
            // A flat range would divide by zero below; widening it by 1 each way centres the line.
            if (max == min) {
                max += 1;
                min -= 1;
            }
            // One and a half text heights are kept above and below the plot for the max and min
            // labels.
            float margin = textPaint.getTextSize() * 1.5f;
            float width = getWidth();
            float height = getHeight() - 2 * margin;

            Path path = new Path();
            for (int i = 0; i < series.length; i++) {
                // A lone value sits at mid-width, since there is no second point to span the
                // width.
                float x = series.length > 1 ? width * i / (series.length - 1) : width / 2;
                // max maps to margin and min to margin + height. With margin 18, height 200, max
                // 103 and min 98, the value 100.5 lands at 18 + 200 * 2.5 / 5 = 118.
                float y = margin + height * (max - series[i]) / (max - min);
                if (i == 0)
                    path.moveTo(x, y);
                else
                    path.lineTo(x, y);
            }
            // Green when the last value is at or above the previous close, red below it.
            float last = series[series.length - 1];
            // Without a reference the line is always green.
            linePaint.setColor(!hasReference || last >= reference ? Color.parseColor("#FF2E7D32") : Color.RED);
            canvas.drawPath(path, linePaint);

            if (hasReference) {
                float y = margin + height * (max - reference) / (max - min);
                canvas.drawLine(0, y, width, y, referencePaint);
                canvas.drawText(String.format("%.2f", reference), 0, y - 4, textPaint);
            }
            canvas.drawText(String.format("%.2f", max), 0, margin - 4, textPaint);
            canvas.drawText(String.format("%.2f", min), 0, margin + height + textPaint.getTextSize(), textPaint);
        }
    }
}
