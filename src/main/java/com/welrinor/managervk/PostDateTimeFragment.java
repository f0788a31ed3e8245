/*
 * Dialog that edits a post's scheduled time through two calendars. currentCalendar is a snapshot
 * of the time the fragment was built, and selectedCalendar is the working choice. onCreateView
 * seeds the choice from the stored schedule or a suggestion. It then wires date and time pickers
 * that write into selectedCalendar and relabel their buttons. Each relabel hides Save when the
 * choice falls before the snapshot. Save and Reset write back to PublishPostFragment, while Cancel
 * writes nothing.
 */
package com.welrinor.managervk;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Objects;

/**
 * Dialog for picking a post's publish date and time. It reads and writes the static
 * PublishPostFragment.publishTime and PublishPostFragment.calendar, where publishTime 0 means
 * publish immediately.
 */
public class PostDateTimeFragment extends DialogFragment {
    private Button dateButton;
    private Button timeButton;
    private TextView saveView;
    /**
     * Never updated after construction, so "now" for every comparison means the time the dialog
     * was created.
     */
    private Calendar currentCalendar = Calendar.getInstance();
    /**
     * Only year, month, day, hour and minute are ever set, so the seconds and milliseconds stay
     * from construction and end up in publishTime.
     */
    private Calendar selectedCalendar = Calendar.getInstance();
    /**
     * Reused by both label updaters and by Reset, each of which creates it again with its own
     * pattern first.
     */
    private DateFormat dateFormat;

    @SuppressLint("SimpleDateFormat")
    private void updateDateText() {
        dateFormat = new SimpleDateFormat("d MMMM");
        String date = dateFormat.format(selectedCalendar.getTime());
        if (currentCalendar.after(selectedCalendar)) {
            Toast.makeText(getActivity(), getString(R.string.WrongDateSelected), Toast.LENGTH_LONG).show();
            saveView.setVisibility(View.INVISIBLE);
        }
        else {
            saveView.setVisibility(View.VISIBLE);
            // Adding a day to a clone keeps currentCalendar intact. Comparing year and day-of-year
            // against it still works across New Year, since the clone's year advances too.
            Calendar tomorrow = (Calendar) currentCalendar.clone();
            tomorrow.add(Calendar.DATE, 1);
            if (selectedCalendar.get(Calendar.YEAR) == currentCalendar.get(Calendar.YEAR)
                    && selectedCalendar.get(Calendar.DAY_OF_YEAR) == currentCalendar.get(Calendar.DAY_OF_YEAR)) {
                date = getString(R.string.today);
            }
            else if (selectedCalendar.get(Calendar.YEAR) == tomorrow.get(Calendar.YEAR)
                    && selectedCalendar.get(Calendar.DAY_OF_YEAR) == tomorrow.get(Calendar.DAY_OF_YEAR)) {
                date = getString(R.string.tomorrow);
            }
        }
        dateButton.setText(date);
    }
    @SuppressLint("SimpleDateFormat")
    private void updateTimeText() {
        dateFormat = new SimpleDateFormat("HH:mm");
        String time = dateFormat.format(selectedCalendar.getTime());
        if (currentCalendar.after(selectedCalendar)) {
            Toast.makeText(getActivity(), getString(R.string.WrongDateSelected), Toast.LENGTH_LONG).show();
            saveView.setVisibility(View.INVISIBLE);
        }
        else {
            saveView.setVisibility(View.VISIBLE);
        }
        timeButton.setText(time);
    }
    @SuppressLint({"SetTextI18n", "SimpleDateFormat"})
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dialog_date_time_post, container, false);
        dateButton = view.findViewById(R.id.butChoiceDate);
        timeButton = view.findViewById(R.id.butChoiceTime);
        saveView = view.findViewById(R.id.saveDialogDateTime);
        TextView cancelView = view.findViewById(R.id.cancelDialogDateTime);
        TextView resetView = view.findViewById(R.id.resetDialogDateTime);
        if (PublishPostFragment.publishTime == 0) {
            // no time chosen yet: suggest three hours from now
            selectedCalendar.roll(Calendar.HOUR_OF_DAY, 3);
            // roll changes the hour without carrying into the day. For example, 22:15 rolls to
            // 01:15 on the same date, so any hour below 3 means the roll wrapped, and a day is
            // added to make it 01:15 the next day.
            if (selectedCalendar.get(Calendar.HOUR_OF_DAY) < 3) {
                selectedCalendar.add(Calendar.DAY_OF_MONTH, 1);
            }
        }
        else {
            // The stored choice is copied field by field; seconds are not copied.
            selectedCalendar.set(Calendar.YEAR, PublishPostFragment.calendar.get(Calendar.YEAR));
            selectedCalendar.set(Calendar.MONTH, PublishPostFragment.calendar.get(Calendar.MONTH));
            selectedCalendar.set(Calendar.DAY_OF_MONTH, PublishPostFragment.calendar.get(Calendar.DAY_OF_MONTH));
            selectedCalendar.set(Calendar.HOUR_OF_DAY, PublishPostFragment.calendar.get(Calendar.HOUR_OF_DAY));
            selectedCalendar.set(Calendar.MINUTE, PublishPostFragment.calendar.get(Calendar.MINUTE));
        }
        updateDateText();
        updateTimeText();
        dateButton.setOnClickListener(v -> {
            // DatePickerDialog months are zero-based, like Calendar.MONTH, so monthOfYear is
            // stored unchanged.
            DatePickerDialog.OnDateSetListener dateListener = (view1, year, monthOfYear, dayOfMonth) -> {
                selectedCalendar.set(Calendar.YEAR, year);
                selectedCalendar.set(Calendar.MONTH, monthOfYear);
                selectedCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                updateDateText();
            };
            DatePickerDialog datePicker = new DatePickerDialog(Objects.requireNonNull(getContext()), dateListener, selectedCalendar.get(Calendar.YEAR), selectedCalendar.get(Calendar.MONTH), selectedCalendar.get(Calendar.DAY_OF_MONTH));
            datePicker.show();
        });
        timeButton.setOnClickListener(v -> {
            TimePickerDialog.OnTimeSetListener timeListener = (view12, hourOfDay, minute) -> {
                selectedCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                selectedCalendar.set(Calendar.MINUTE, minute);
                updateTimeText();
            };
            // The last argument selects a 24-hour picker, matching the HH:mm label.
            TimePickerDialog timePicker = new TimePickerDialog(getContext(), timeListener, selectedCalendar.get(Calendar.HOUR_OF_DAY), selectedCalendar.get(Calendar.MINUTE), true);
            timePicker.show();
        });
        saveView.setOnClickListener(v -> {
            // an unchanged selection means the post is published immediately
            if (selectedCalendar.get(Calendar.YEAR) == currentCalendar.get(Calendar.YEAR) &&
                    selectedCalendar.get(Calendar.MONTH) == currentCalendar.get(Calendar.MONTH) &&
                    selectedCalendar.get(Calendar.DAY_OF_MONTH) == currentCalendar.get(Calendar.DAY_OF_MONTH) &&
                    selectedCalendar.get(Calendar.HOUR_OF_DAY) == currentCalendar.get(Calendar.HOUR_OF_DAY) &&
                    selectedCalendar.get(Calendar.MINUTE) == currentCalendar.get(Calendar.MINUTE)) {
                // When the choice matches the snapshot to the minute, PublishPostFragment.calendar
                // keeps its previous value.
                PublishPostFragment.publishTime = 0;
            }
            else {
                // Integer division truncates milliseconds to whole seconds, for example 90,500 ms
                // gives 90.
                PublishPostFragment.publishTime = selectedCalendar.getTimeInMillis() / 1000;
                PublishPostFragment.calendar.set(Calendar.YEAR, selectedCalendar.get(Calendar.YEAR));
                PublishPostFragment.calendar.set(Calendar.MONTH, selectedCalendar.get(Calendar.MONTH));
                PublishPostFragment.calendar.set(Calendar.DAY_OF_MONTH, selectedCalendar.get(Calendar.DAY_OF_MONTH));
                PublishPostFragment.calendar.set(Calendar.HOUR_OF_DAY, selectedCalendar.get(Calendar.HOUR_OF_DAY));
                PublishPostFragment.calendar.set(Calendar.MINUTE, selectedCalendar.get(Calendar.MINUTE));
            }
            // The static label refresh runs before dismiss, so the caller shows the new value.
            PublishPostFragment.updateTimeButton();
            dismiss();
        });
        resetView.setOnClickListener(v -> {
            // publishTime is cleared at once, so pressing Cancel afterwards does not restore the
            // previous schedule.
            PublishPostFragment.publishTime = 0;
            dateFormat = new SimpleDateFormat("HH:mm");
            // Back to the moment the dialog opened, which Save takes as unchanged: publish now.
            selectedCalendar = (Calendar) currentCalendar.clone();
            // Set directly instead of through updateDateText, since the snapshot is always today
            // and never in the past.
            dateButton.setText(getString(R.string.today));
            timeButton.setText(dateFormat.format(selectedCalendar.getTime()));
            saveView.setVisibility(View.VISIBLE);
        });
        // Closes without writing any shared state.
        cancelView.setOnClickListener(v -> dismiss());
        return view;
    }
}
