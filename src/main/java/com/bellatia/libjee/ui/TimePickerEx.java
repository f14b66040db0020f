/*
 * Wraps TimePicker so that hour and minute reads and writes go through either the getHour/setHour
 * family or the older getCurrentHour/setCurrentHour family. The choice is made by
 * FeatureFlags.useNewTimePickerApi, which is read again on every call, so changing the flag at run
 * time changes the path taken on the next call. The three constructors only pass their arguments
 * to the superclass.
 */
package com.bellatia.libjee.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TimePicker;

import util.FeatureFlags;

public class TimePickerEx extends TimePicker {

    public TimePickerEx(Context context) {
        super(context);
    }

    public TimePickerEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TimePickerEx(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public int getHour() {
        // Both branches return the same value; only the underlying method differs.
        if (FeatureFlags.useNewTimePickerApi) {
            return super.getHour();
        } else {
            return super.getCurrentHour();
    	}
    }

    @Override
    public int getMinute() {
        if (FeatureFlags.useNewTimePickerApi) {
            return super.getMinute();
        } else {
            return super.getCurrentMinute();
    	}
    }

    @Override
    public void setHour(int hour) {
        // Setters follow the same flag as the getters, so a value written through one family is
        // read back through the same family.
        if (FeatureFlags.useNewTimePickerApi) {
            super.setHour(hour);
        } else {
            super.setCurrentHour(hour);
        }
    }

    @Override
    public void setMinute(int minute) {
        if (FeatureFlags.useNewTimePickerApi) {
            super.setMinute(minute);
        } else {
            super.setCurrentMinute(minute);
    	}
    }
}
