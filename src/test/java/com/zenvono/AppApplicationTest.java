/*
 * Checks, under Robolectric, that starting the application sets up ACRA crash reporting with the
 * expected settings. The test confirms that the reporter is the default uncaught-exception
 * handler, then compares the mode, mail recipients, dialog texts and report fields with fixed
 * values.
 */
package com.zenvono;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.acra.ACRA;
import org.acra.ACRAConfiguration;
import org.acra.ReportField;
import org.acra.ReportingInteractionMode;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppApplicationTest {

    /** A real crash would end the process, so the reporter's settings are read instead. */
    @Test
    public void crashReportsStartWithTheApplicationAndAskByDialog() {
        // Holds only if ACRA was initialised during application start.
        assertSame(ACRA.getErrorReporter(), Thread.getDefaultUncaughtExceptionHandler());
        ACRAConfiguration config = ACRA.getConfig();
        // DIALOG mode asks the user before a report is sent.
        assertEquals(ReportingInteractionMode.DIALOG, config.mode());
        // Compared as a single comma-separated string, so the order and spacing of the recipients
        // matter.
        assertEquals("reports@company.example,helpdesk@vendor.example", config.mailTo());
        assertEquals(R.string.app_name, config.resDialogTitle());
        assertEquals(R.string.dialog_crash_text, config.resDialogText());
        assertEquals(R.string.dialog_crash_ok_toast, config.resDialogOkToast());
        // assertArrayEquals also checks the order of the report fields.
        assertArrayEquals(new ReportField[] {ReportField.APP_VERSION_CODE, ReportField.APP_VERSION_NAME,
                ReportField.ANDROID_VERSION, ReportField.PHONE_MODEL, ReportField.CUSTOM_DATA,
                ReportField.STACK_TRACE, ReportField.LOGCAT}, config.customReportContent());
    }
}
