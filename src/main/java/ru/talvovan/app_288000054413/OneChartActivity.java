/*
 * Chart screen whose only behaviour is saving its chart id under "CHART_ID_TAG" and describing
 * itself with that id and lastDate.
 */
package ru.talvovan.app_288000054413;

import android.os.Bundle;
import android.view.View;

import app.animation.BundleUtils;

public class OneChartActivity extends BaseActivity implements View.OnClickListener {
    private int chartId = -1;
    private String chartName = "";
    private int lastDate = 0;

    @Override
    public void onClick(View v) {

    }

    @Override
    public void saveState(Bundle outState) {
        if (outState == null) {
            return;
        }

        try {
            // Only chartId is written; chartName and lastDate are not part of the saved state.
            BundleUtils.putInt(outState, "CHART_ID_TAG", this.chartId);

        } catch (Exception e) {
            // saving the state is best effort
        }
    }

    @Override
    public String describe() {
        return String.format("OneChartActivity:id=%d;lastDate=%d", chartId, lastDate);
    }
}
