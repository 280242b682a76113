/*
 * Application subclass that stores itself in a static field during construction so other code can
 * reach it through getInstance. On process start, onCreate initialises crash reporting from the
 * class annotation, creates the PortSipService held in mService and clears the stored session
 * through SettingsManager. The service and engine are exposed both through getters and as public
 * fields.
 */
package com.zenvono;

import android.app.Application;

import com.zenvono.activity.MainActivity;
import com.zenvono.manager.settings.SettingsManager;
import com.zenvono.service.PortSipService;
import com.zenvono.sip.PortSipEngine;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

/**
 * Crash reports are offered to the user in a dialog, titled with the app name, before they are
 * sent by mail. They carry only the listed fields, including stack trace and logcat.
 */
@ReportsCrashes(
        mode = ReportingInteractionMode.DIALOG,
        customReportContent = { ReportField.APP_VERSION_CODE, ReportField.APP_VERSION_NAME,
                ReportField.ANDROID_VERSION, ReportField.PHONE_MODEL, ReportField.CUSTOM_DATA,
                ReportField.STACK_TRACE, ReportField.LOGCAT },

        mailTo = "reports@company.example,helpdesk@vendor.example",
        resDialogTitle = R.string.app_name,
        resDialogText = R.string.dialog_crash_text,
        resDialogOkToast = R.string.dialog_crash_ok_toast)
public class AppApplication extends Application {
    // Assigned in the constructor, so getInstance returns this object once the framework has
    // constructed the application.
    static AppApplication m_instance;
    public MainActivity oMainActivity;

    public static AppApplication getInstance() {
        return m_instance;
    }

    public AppApplication() {
        m_instance = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // @ReportsCrashes takes effect only once ACRA is initialised
        ACRA.init(this);
        // The service is created here, after ACRA.init, so any crash during its construction is
        // already reported.
        mService = new PortSipService();

        // Start every process with a clean session
        SettingsManager.getInstance(this).clearSession();
    }

    public PortSipService getService() {
        return mService;
    }

    public PortSipEngine getEngine() {
        return mEngine;
    }
    public PortSipService mService;
    public PortSipEngine mEngine;
}
