/*
 * Checks that TimePickerEx keeps hour and minute consistent whether
 * FeatureFlags.useNewTimePickerApi picks the getHour family or the getCurrentHour family, flipping
 * the flag mid-test. A shadow gives the old family a body that reaches the platform's delegate
 * directly. tearDown puts back the flag value captured when the test instance was made.
 */
package com.bellatia.libjee.ui;

import static org.junit.Assert.assertEquals;

import android.widget.TimePicker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import util.FeatureFlags;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TimePickerExTest.ShadowPreMTimePicker.class)
public class TimePickerExTest {
    /**
     * Captured before any test flips the flag, since JUnit builds a new instance for each test
     * method.
     */
    private final boolean newApi = FeatureFlags.useNewTimePickerApi;

    /**
     * The flag is off only below API 23, where getCurrentHour and the rest read the picker
     * itself; from 23 on they call getHour and the rest, which TimePickerEx overrides. Robolectric
     * starts at API 24, so this gives the old family its pre-23 body.
     */
    @Implements(TimePicker.class)
    public static class ShadowPreMTimePicker extends ShadowViewGroup {
        @RealObject private TimePicker picker;

        /**
         * Calls the named method reflectively on the picker's private mDelegate, so the old family
         * shares the delegate's state without ever reaching TimePickerEx's overrides.
         */
        private Object call(String name, ClassParameter<?>... args) {
            return ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(picker, "mDelegate"), name, args);
        }

        @Implementation protected Integer getCurrentHour() { return (Integer) call("getHour"); }
        @Implementation protected Integer getCurrentMinute() { return (Integer) call("getMinute"); }
        /**
         * ClassParameter.from(int.class, h) unboxes the Integer to match the delegate's
         * setHour(int) signature.
         */
        @Implementation protected void setCurrentHour(Integer h) { call("setHour", ClassParameter.from(int.class, h)); }
        @Implementation protected void setCurrentMinute(Integer m) { call("setMinute", ClassParameter.from(int.class, m)); }
    }

    @After
    public void tearDown() {
        FeatureFlags.useNewTimePickerApi = newApi;
    }

    @Test
    public void hourAndMinuteThroughBothApis() {
        TimePickerEx picker = new TimePickerEx(RuntimeEnvironment.getApplication());
        // 24-hour view, so the hours 7 and 19 need no AM/PM handling.
        picker.setIs24HourView(true);

        FeatureFlags.useNewTimePickerApi = true;
        picker.setHour(7);
        picker.setMinute(45);
        assertEquals(7, picker.getHour());
        assertEquals(45, picker.getMinute());

        // With the flag off, the 7 written through the new API must still read back.
        FeatureFlags.useNewTimePickerApi = false;
        assertEquals(7, picker.getHour());
        picker.setHour(19);
        picker.setMinute(35);
        assertEquals(19, picker.getHour());
        assertEquals(35, picker.getMinute());
        // Flipping back checks that the new family sees 19:35, written through the old one.
        FeatureFlags.useNewTimePickerApi = true;
        assertEquals(19, picker.getHour());
        assertEquals(35, picker.getMinute());
    }
}
