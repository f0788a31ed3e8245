/*
 * Shows a community's daily statistics for a chosen date range as summed totals in labels and as a
 * line chart of reach, views or unique visitors. onCreateView checks the connection and
 * MainActivity.getAccessLevel(), then either hands over to StartOrNotFoundFragment, hides the
 * statistics widgets, or binds the widgets and calls loadStatistics for the last seven days.
 * loadStatistics sends a stats.get request whose callback refills the shared per-day lists and
 * totals. The radio group and drawChart then redraw from those lists without a new request. Each
 * date picker moves one end of the range and reloads.
 */
package com.welrinor.managervk;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Objects;

import org.eazegraph.lib.charts.ValueLineChart;
import org.eazegraph.lib.models.ValueLinePoint;
import org.eazegraph.lib.models.ValueLineSeries;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The widget fields are bound only in the last branch of onCreateView, so loadStatistics and
 * drawChart may run only after that branch has run.
 */
public class GroupStatisticsFragment extends Fragment {

    private RadioGroup statsRadioGroup;
    private TextView viewsLabel, visitorsLabel, reachLabel, reachSubscribersLabel, subscribedLabel, unsubscribedLabel, maleLabel, femaleLabel;
    private Button fromDateButton, toDateButton;
    private ValueLineChart statsChart;
    /**
     * Per-day chart data shared by the request callback and the radio group listener; all four
     * lists are rebuilt together and hold one entry per day in the same order.
     */
    private ArrayList<String> dayLabels = new ArrayList<>();
    private ArrayList<Long> reachValues = new ArrayList<>(), visitorsValues = new ArrayList<>(), viewsValues = new ArrayList<>();
    /**
     * The picker calendars hold the dates shown in the date dialogs, while fromCalendar and
     * toCalendar give the bounds sent with the request.
     */
    private Calendar fromPickerCalendar = Calendar.getInstance(), toPickerCalendar = Calendar.getInstance(),
                     fromCalendar = Calendar.getInstance(),     toCalendar = Calendar.getInstance();
    /**
     * Sums over every day of the last response; they are reset to zero before each response is
     * parsed.
     */
    private long totalViews = 0, totalVisitors = 0, totalReach = 0, totalReachSubscribers = 0, totalSubscribed = 0,
                  totalUnsubscribed = 0, totalMale = 0, totalFemale = 0;

    /**
     * Draws one point per day using the first dateRange entries of both lists, so dateRange must
     * not exceed the size of either list. Both callers pass dayLabels.size(). The old chart is
     * cleared first so that switching series replaces the line instead of adding a second one.
     */
    private void drawChart(int dateRange, ArrayList<String> dayLabels, ArrayList<Long> selectedValues) {
        statsChart.clearChart();
        ValueLineSeries series = new ValueLineSeries();
        series.setColor(getResources().getColor(R.color.colorPrimary));
        for (int i = 0; i < dateRange; i++) series.addPoint(new ValueLinePoint(dayLabels.get(i), selectedValues.get(i)));
        statsChart.addSeries(series);
        statsChart.startAnimation();
    }

    public static GroupStatisticsFragment newInstance() {
        return new GroupStatisticsFragment();
    }

    /**
     * Does nothing but show a toast unless the start is strictly before the end, so choosing the
     * same instant for both ends is rejected. Calendar millis are divided by 1000 because the
     * request takes Unix seconds, so 1,700,000,000,000 ms is sent as 1,700,000,000.
     */
    private void loadStatistics() {
        if (fromCalendar.getTimeInMillis() < toCalendar.getTimeInMillis()) new VKRequest("stats.get", VKParameters.from(
                "group_id", MainActivity.groupId,
                "access_token", MainActivity.accessToken,
                "timestamp_from", fromCalendar.getTimeInMillis() / 1_000L,
                "timestamp_to", toCalendar.getTimeInMillis() / 1_000L,
                "interval", "day",
                "extended", 1)
        ).executeWithListener(new VKRequest.VKRequestListener() {
            @SuppressLint("SetTextI18n") @Override
            public void onComplete(VKResponse response) {
                super.onComplete(response);
                // An answer that comes after the user has left this screen has nowhere to show.
                if (!isAdded()) return;
                // The lists are cleared, not replaced, because the radio group listener reads
                // these same list objects.
                dayLabels.clear();
                reachValues.clear();
                visitorsValues.clear();
                viewsValues.clear();
                //title
                viewsLabel.setText(getString(R.string.Views) + ":");
                visitorsLabel.setText(getString(R.string.UniqueVisitors));
                reachLabel.setText(getString(R.string.Reach) + ":");
                reachSubscribersLabel.setText(getString(R.string.ReachSubscribers));
                subscribedLabel.setText(getString(R.string.Subscribed));
                unsubscribedLabel.setText(getString(R.string.Unsubscribed));
                maleLabel.setText(getString(R.string.male));
                femaleLabel.setText(getString(R.string.female));

                totalViews = 0; totalVisitors = 0; totalReach = 0; totalReachSubscribers = 0; totalSubscribed = 0;
                totalUnsubscribed = 0; totalFemale = 0; totalMale = 0;
                try {
                    // If "response" is missing, jsonArray is null and the loop throws; the catch
                    // below shows the error toast, and the labels then show zero totals.
                    JSONArray jsonArray = (new JSONObject(response.json.toString())).optJSONArray("response");
                    SimpleDateFormat buttonDateFormat = new SimpleDateFormat("dd.MM.yyyy");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject item = jsonArray.getJSONObject(i);
                        // period_to is in seconds, so one day (86,400 s) is taken off before
                        // converting to milliseconds. For example, period_to 1,700,086,400 gives
                        // the day that starts at 1,700,000,000 s.
                        Date date = new Date((item.optLong("period_to") - 86400) * 1_000L);
                        SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM");
                        // Item 0 sets the "to" button and the last item sets the "from" button.
                        // With only one item, only the "to" button changes.
                        if (i == 0) toDateButton.setText(buttonDateFormat.format(new Date((item.optLong("period_to") - 86400) * 1_000L))); //последняя
                        else if (i + 1 == jsonArray.length()) fromDateButton.setText(buttonDateFormat.format(new Date((item.optLong("period_to")- 86400) * 1_000L))); //первая
                        // Both objects are read before anything is added, so a day without one
                        // of them leaves all four lists the same length.
                        JSONObject reach = item.getJSONObject("reach"), visitors = item.getJSONObject("visitors");
                        dayLabels.add(dateFormat.format(date));
                        reachValues.add(reach.optLong("reach"));
                        visitorsValues.add(visitors.optLong("visitors"));
                        viewsValues.add(visitors.optLong("views"));
                        // These sums read the same objects fetched just above, so they cannot
                        // throw once the list entries for this day have been added.
                        totalViews = totalViews + item.getJSONObject("visitors").optLong("views");
                        totalVisitors = totalVisitors + item.getJSONObject("visitors").optLong("visitors");
                        totalReach = totalReach + item.getJSONObject("reach").optLong("reach");
                        totalReachSubscribers = totalReachSubscribers + item.getJSONObject("reach").optLong("reach_subscribers");
                        //сумма подписок/отписок
                        if (item.optJSONObject("activity") != null) {
                            // A day without an activity object adds nothing to the subscription
                            // totals.
                            if (item.getJSONObject("activity").optLong("subscribed") != 0L)
                                totalSubscribed = totalSubscribed + item.getJSONObject("activity").optLong("subscribed");
                            if (item.getJSONObject("activity").optLong("unsubscribed") != 0L)
                                totalUnsubscribed = totalUnsubscribed + item.getJSONObject("activity").optLong("unsubscribed");
                        }
                        // Counts under "f" and "m" are added to the female and male totals; any
                        // other value is skipped.
                        if (item.getJSONObject("reach").optJSONArray("sex") != null) {
                            JSONArray arraySex = item.getJSONObject("reach").optJSONArray("sex");
                            for (int j = 0; j < arraySex.length(); j++) {
                                JSONObject itemSex = arraySex.getJSONObject(j);
                                if (Objects.equals(itemSex.optString("value"), "f")) totalFemale = totalFemale + itemSex.optInt("count");
                                else if (Objects.equals(itemSex.optString("value"), "m")) totalMale = totalMale + itemSex.optInt("count");
                            }
                        }
                    }
                } catch (Exception e) {
                    Toast.makeText(getContext(), getString(R.string.Error), Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
                viewsLabel.setText(viewsLabel.getText() + " " + totalViews);
                visitorsLabel.setText(visitorsLabel.getText() + " " + totalVisitors);
                reachLabel.setText(reachLabel.getText() + " " + totalReach);
                reachSubscribersLabel.setText(reachSubscribersLabel.getText() + " " + totalReachSubscribers);
                subscribedLabel.setText(subscribedLabel.getText() + " " + totalSubscribed);
                unsubscribedLabel.setText(unsubscribedLabel.getText() + " " + totalUnsubscribed);
                maleLabel.setText(maleLabel.getText() + " " + totalMale);
                femaleLabel.setText(femaleLabel.getText() + " " + totalFemale);
                // The lists are reversed together, so the day read first, which also set the "to"
                // button, becomes the last point of the chart.
                Collections.reverse(dayLabels);
                Collections.reverse(reachValues);
                Collections.reverse(visitorsValues);
                Collections.reverse(viewsValues);
                // Redraws whichever series is selected, so a reload keeps the user's choice of
                // reach, views or visitors.
                switch (statsRadioGroup.getCheckedRadioButtonId()) {
                    case R.id.radioButtonReach:     drawChart(dayLabels.size(), dayLabels, reachValues); break;
                    case R.id.radioButtonViews:     drawChart(dayLabels.size(), dayLabels, viewsValues); break;
                    case R.id.radioButtonVisitors:  drawChart(dayLabels.size(), dayLabels, visitorsValues); break;
                }
            }

            @Override public void onError(VKError error) {
                if (!isAdded()) return;
                Toast.makeText(getContext(), getString(R.string.NoInternetConnection), Toast.LENGTH_SHORT).show();
            }
        });
        else Toast.makeText(getContext(), getString(R.string.WrongDateSelected), Toast.LENGTH_SHORT).show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_get_statistics_group, container, false);
        int accessLevel = MainActivity.getAccessLevel();
        // No connection opens StartOrNotFoundFragment with keyAdminAndInternet 0. Access levels 4
        // and 5 open it with 1. In both cases this view is still returned, and no widget fields
        // are bound.
        if (!MainActivity.isInternetAvailable(Objects.requireNonNull(getContext()))) {
            Bundle args = new Bundle();
            args.putInt("keyAdminAndInternet", 0);
            ((MainActivity) Objects.requireNonNull(getActivity())).showFragment(StartOrNotFoundFragment.newInstance(), args, false);
        } else if (accessLevel == 5 || accessLevel == 4) {
            Bundle args = new Bundle();
            args.putInt("keyAdminAndInternet", 1);
            ((MainActivity) Objects.requireNonNull(getActivity())).showFragment(StartOrNotFoundFragment.newInstance(), args, false);
        } else if (accessLevel == 1) {
            TextView statsNotAccessView = view.findViewById(R.id.textViewIsEnabledStats);
            statsNotAccessView.setText(getString(R.string.StatsNotAccess));
            view.findViewById(R.id.labelStatisticsViews).setVisibility(View.GONE);
            view.findViewById(R.id.labelStatisticsVisitors).setVisibility(View.GONE);
            view.findViewById(R.id.labelStatisticsReach).setVisibility(View.GONE);
            view.findViewById(R.id.labelStatisticsReachSubscribers).setVisibility(View.GONE);
            view.findViewById(R.id.labelStatisticsSubscribed).setVisibility(View.GONE);
            view.findViewById(R.id.labelStatisticsUnsubscribed).setVisibility(View.GONE);
            view.findViewById(R.id.labelStatisticPol).setVisibility(View.GONE);
            view.findViewById(R.id.labelStatisticPolM).setVisibility(View.GONE);
            view.findViewById(R.id.labelStatisticPolZh).setVisibility(View.GONE);
            view.findViewById(R.id.radioGroupSelectStats).setVisibility(View.GONE);
            view.findViewById(R.id.radioButtonReach).setVisibility(View.GONE);
            view.findViewById(R.id.buttonSelectDateStatsFrom).setVisibility(View.GONE);
            view.findViewById(R.id.buttonSelectDateStatsTo).setVisibility(View.GONE);
            view.findViewById(R.id.ChartStats).setVisibility(View.GONE);
        } else {
            viewsLabel = view.findViewById(R.id.labelStatisticsViews);
            visitorsLabel = view.findViewById(R.id.labelStatisticsVisitors);
            reachLabel = view.findViewById(R.id.labelStatisticsReach);
            reachSubscribersLabel = view.findViewById(R.id.labelStatisticsReachSubscribers);
            subscribedLabel = view.findViewById(R.id.labelStatisticsSubscribed);
            unsubscribedLabel = view.findViewById(R.id.labelStatisticsUnsubscribed);
            maleLabel = view.findViewById(R.id.labelStatisticPolM);
            femaleLabel = view.findViewById(R.id.labelStatisticPolZh);
            statsRadioGroup = view.findViewById(R.id.radioGroupSelectStats);
            RadioButton radioButtonReach = view.findViewById(R.id.radioButtonReach);
            fromDateButton = view.findViewById(R.id.buttonSelectDateStatsFrom);
            toDateButton = view.findViewById(R.id.buttonSelectDateStatsTo);
            statsChart = view.findViewById(R.id.ChartStats);

            view.findViewById(R.id.textViewIsEnabledStats).setVisibility(View.GONE);
            // Reach is checked before the listener below is attached, so this call draws nothing;
            // the first chart comes from the load at the end.
            radioButtonReach.setChecked(true);
            toCalendar.setTimeInMillis(toCalendar.getTimeInMillis());
            // Starts six days before now, which with today makes seven days. Six days is 6 ×
            // 86,400,000 = 518,400,000 ms.
            fromCalendar.setTimeInMillis(toCalendar.getTimeInMillis() - 6 * 24 * 60 * 60 * 1_000L);
            // Only year, month and day are copied; the picker calendar keeps the time of day it
            // had when it was created.
            fromPickerCalendar.set(Calendar.YEAR, fromCalendar.get(Calendar.YEAR));
            fromPickerCalendar.set(Calendar.MONTH, fromCalendar.get(Calendar.MONTH));
            fromPickerCalendar.set(Calendar.DATE, fromCalendar.get(Calendar.DATE));
            // DatePickerDialog gives a zero-based month, the same as Calendar.MONTH, so it is
            // stored unchanged. The range is then reloaded at once.
            DatePickerDialog.OnDateSetListener fromDateSetListener = (picker, year, month, date) -> {
                fromPickerCalendar.set(Calendar.YEAR, year);
                fromPickerCalendar.set(Calendar.MONTH, month);
                fromPickerCalendar.set(Calendar.DATE, date);
                fromCalendar.setTimeInMillis(fromPickerCalendar.getTimeInMillis());
                loadStatistics();
            };
            // toPickerCalendar is never set from toCalendar here, but both start from the current
            // time, so the dialog first opens on today.
            DatePickerDialog.OnDateSetListener toDateSetListener = (picker, year, month, date) -> {
                toPickerCalendar.set(Calendar.YEAR, year);
                toPickerCalendar.set(Calendar.MONTH, month);
                toPickerCalendar.set(Calendar.DATE, date);
                toCalendar.setTimeInMillis(toPickerCalendar.getTimeInMillis());
                loadStatistics();
            };
            // Each dialog opens on its picker calendar's date, so it shows the last date picked,
            // or the initial range before any pick.
            fromDateButton.setOnClickListener(v -> new DatePickerDialog(Objects.requireNonNull(getContext()), fromDateSetListener,
                    fromPickerCalendar.get(Calendar.YEAR), fromPickerCalendar.get(Calendar.MONTH), fromPickerCalendar.get(Calendar.DATE)
            ).show());
            toDateButton.setOnClickListener(v -> new DatePickerDialog(Objects.requireNonNull(getContext()), toDateSetListener,
                    toPickerCalendar.get(Calendar.YEAR), toPickerCalendar.get(Calendar.MONTH), toPickerCalendar.get(Calendar.DATE)
            ).show());

            // Redraws from the lists already loaded, without a new request. Before the first
            // response arrives, the lists are empty and the chart is only cleared.
            statsRadioGroup.setOnCheckedChangeListener((group, checkedId) -> {
                switch (statsRadioGroup.getCheckedRadioButtonId()) {
                    case R.id.radioButtonReach:     drawChart(dayLabels.size(), dayLabels, reachValues); break;
                    case R.id.radioButtonViews:     drawChart(dayLabels.size(), dayLabels, viewsValues); break;
                    case R.id.radioButtonVisitors:  drawChart(dayLabels.size(), dayLabels, visitorsValues); break;
                }
            });
            // Loads the default seven-day range when the screen is first shown.
            loadStatistics();
        }
        return view;
    }
}
