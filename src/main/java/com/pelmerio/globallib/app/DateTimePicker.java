/*
 * Shows a dialog with a date picker, a time picker, or both behind two tabs, preset from
 * currentTime. OK builds a time from both pickers, with seconds set to zero, and passes it to the
 * listener as epoch milliseconds. Remove resets currentTime to now, and Cancel only notifies the
 * listener. attachView ties the picker to a view: each tap parses the view's text back into
 * currentTime before show(), and a confirm writes the picked date or time back as text.
 */
package com.pelmerio.globallib.app;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.pelmerio.globallib.R;
import com.pelmerio.globallib.util.StringUtils;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class DateTimePicker {

    /**
     * Shows both pickers, with tabs to switch between them.
     */
    public final static int TYPE_DATETIME = 1;

    /**
     * Makes only the date picker visible.
     */
    public final static int TYPE_DATE = 2;

    /**
     * Makes only the time picker visible.
     */
    public final static int TYPE_TIME = 3;

    private DateTimePickerListener dateTimePickerListener;

    private Context context;

    private int type;

    private String title;

    /**
     * Epoch milliseconds that preset the pickers on each show(). Confirming does not update it, so
     * a later show() starts from the same value unless the caller sets it.
     */
    private long currentTime;

    private boolean showRemoveButton;

    public DateTimePicker(Context context) {
        type = TYPE_DATETIME;
        title = "";
        currentTime = System.currentTimeMillis();
        showRemoveButton = false;
        this.context = context;
    }

    public DateTimePickerListener getDateTimePickerListener() {
        return dateTimePickerListener;
    }

    public void setDateTimePickerListener(DateTimePickerListener dateTimePickerListener) {
        this.dateTimePickerListener = dateTimePickerListener;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean getShowRemoveButton() {
        return showRemoveButton;
    }

    public void setShowRemoveButton(boolean show) {
        showRemoveButton = show;
    }

    public long getCurrentTime() {
        return currentTime;
    }

    public void setCurrentTime(long currentTime) {
        this.currentTime = currentTime;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Builds a new view and dialog on every call and keeps no reference to either.
     */
    public void show() {
        AdvancedDialog.Builder builder = new AdvancedDialog.Builder(context);
        View view = LayoutInflater.from(context).inflate(R.layout.datetime_picker, null);
        builder.setTitle(title);

        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(currentTime);

        final DatePicker datePicker = view.findViewById(R.id.DatePicker);
        final TimePicker timePicker = view.findViewById(R.id.TimePicker);
        // Both pickers are preset from currentTime in every mode, because OK always reads both of
        // them.
        datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        timePicker.setIs24HourView(DateFormat.is24HourFormat(context));
        // HOUR_OF_DAY runs from 0 to 23 whether or not the 24-hour view is on.
        timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));

        switch (type) {
            case TYPE_DATETIME: {
                view.findViewById(R.id.LLTabs).setVisibility(View.VISIBLE);

                final TextView tvDate = view.findViewById(R.id.TVDate);
                final TextView tvTime = view.findViewById(R.id.TVTime);

                tvDate.setText(StringUtils.getString(context, "date"));
                tvTime.setText(StringUtils.getString(context, "time"));

                tvDate.setOnClickListener(new OnClickListener() {
                    public void onClick(View pView) {
                        datePicker.setVisibility(View.VISIBLE);
                        timePicker.setVisibility(View.GONE);
                        tvDate.setBackgroundResource(R.drawable.datetime_picker_tab_active);
                        tvTime.setBackgroundResource(R.drawable.datetime_picker_tab);
                    }
                });

                tvTime.setOnClickListener(new OnClickListener() {
                    public void onClick(View pView) {
                        datePicker.setVisibility(View.GONE);
                        timePicker.setVisibility(View.VISIBLE);
                        tvTime.setBackgroundResource(R.drawable.datetime_picker_tab_active);
                        tvDate.setBackgroundResource(R.drawable.datetime_picker_tab);
                    }
                });

                // Runs the date tab's handler so the dialog opens with the date tab active and the
                // time picker hidden.
                tvDate.performClick();
            }
            break;
            case TYPE_DATE: {
                datePicker.setVisibility(View.VISIBLE);
            }
            break;
            case TYPE_TIME: {
                timePicker.setVisibility(View.VISIBLE);
            }
            break;
        }

        builder.setContentView(view);

        builder.setPositiveButton(StringUtils.getString(context, "ok"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface pDialog, int pWhich) {
                if (dateTimePickerListener != null) {
                    // For TYPE_DATE the hour and minute come from the hidden time picker, which
                    // still holds currentTime's time. For TYPE_TIME the date comes from the preset
                    // date picker.
                    GregorianCalendar selected = new GregorianCalendar(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(), timePicker.getCurrentHour(), timePicker.getCurrentMinute(), 0);
                    dateTimePickerListener.onConfirm(selected.getTimeInMillis());
                }
            }
        });

        if (showRemoveButton) {
            builder.setNegativeButton(StringUtils.getString(context, "remove"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface pDialog, int pWhich) {
                    // Resets to now so that the next show() starts from the current moment, not
                    // the removed value.
                    currentTime = System.currentTimeMillis();

                    if (dateTimePickerListener != null)
                        dateTimePickerListener.onRemove();
                }
            });
        }

        builder.setNeutralButton(StringUtils.getString(context, "cancel"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface pDialog, int pWhich) {
                if (dateTimePickerListener != null)
                    dateTimePickerListener.onCancel();
            }
        });

        builder.create().show();
    }

    /**
     * Makes a picker that fills a view: for TYPE_DATE and TYPE_TIME a confirm writes the value in
     * the device's format into a TextView. For TYPE_DATETIME the text is left unchanged.
     */
    @SuppressLint("SimpleDateFormat")
    public static DateTimePicker attachView(final View view, String title, final int type) {
        final Context context = view.getContext();

        final DateTimePicker dtp = new DateTimePicker(context);
        dtp.setType(type);
        dtp.setTitle(title);
        dtp.setDateTimePickerListener(new DateTimePickerListener() {
            public void onCancel() {
            }

            public void onConfirm(long time) {
                if (view instanceof TextView) {
                    if (type == TYPE_DATE) {
                        ((TextView) view).setText(DateFormat.getDateFormat(context).format(time));
                    } else if (type == TYPE_TIME) {
                        ((TextView) view).setText(DateFormat.getTimeFormat(context).format(time));
                    }
                }
            }

            public void onRemove() {
            }
        });

        // With focus turned off, the first tap reaches the click listener and does not just give
        // the view focus.
        view.setFocusable(false);
        view.setFocusableInTouchMode(false);

        view.setOnClickListener(new OnClickListener() {
            public void onClick(View pView) {
                if (view instanceof TextView) {
                    String valueStr = ((TextView) view).getText().toString().trim();

                    // With empty text, currentTime is left as it was; so it is with a TYPE_DATETIME
                    // text, which nothing here reads, and with a date that does not parse.
                    if (valueStr != null && !valueStr.equals("")) {
                        // Starts from the picker's last value, so a date that fails to parse keeps
                        // it.
                        long timeMils = dtp.getCurrentTime();
                        Calendar calendar = Calendar.getInstance();

                        if (type == TYPE_DATE) {
                            try {
                                // Parses with the same device date format that onConfirm writes
                                // with, so text the picker wrote reads back as that date at
                                // midnight.
                                timeMils = DateFormat.getDateFormat(context).parse(valueStr).getTime();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else if (type == TYPE_TIME) {
                            // Read back with the phone's time format that wrote it. The date
                            // part stays today.
                            try {
                                Calendar time = Calendar.getInstance();
                                time.setTime(DateFormat.getTimeFormat(context).parse(valueStr));
                                calendar.set(Calendar.HOUR_OF_DAY, time.get(Calendar.HOUR_OF_DAY));
                                calendar.set(Calendar.MINUTE, time.get(Calendar.MINUTE));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Runs even when parsing fails, and then calendar is still the current
                            // moment, so an unparsable time presets the dialog to now.
                            timeMils = calendar.getTimeInMillis();
                        }

                        dtp.setCurrentTime(timeMils);
                    }
                }

                // The dialog opens on every tap, whether or not the text was parsed.
                dtp.show();
            }
        });

        return dtp;
    }

    /**
     * Receives the picker's outcome: onConfirm gets the chosen local date and time in epoch
     * milliseconds.
     */
    public interface DateTimePickerListener {

        void onConfirm(long timeMils);

        void onCancel();

        void onRemove();

    }

}
