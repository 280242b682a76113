/*
 * Checks the fallback of PortSipEngine.request when starting the foreground service throws
 * IllegalStateException. No service starts; instead a job for PortSipJobService is scheduled, and
 * running that job carries out the registration. The job's extras are passed to the job service
 * through JobParameters, which parameters() builds by reflection because apps get no public
 * constructor for it.
 */
package com.zenvono.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.PersistableBundle;

import com.zenvono.AppTestCase;
import com.zenvono.manager.settings.SettingsManager;
import com.zenvono.sip.PortSipEngine;
import com.zenvono.sip.data.RegisterRequestData;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;

public class PortSipJobServiceTest extends AppTestCase {

    /** The JobParameters that Android hands a job service, with the job's extras. */
    private static JobParameters parameters(PersistableBundle extras) throws Exception {
        // The first declared constructor with more than one parameter is used; the order that
        // getDeclaredConstructors returns is not fixed.
        for (Constructor<?> constructor : JobParameters.class.getDeclaredConstructors()) {
            Class<?>[] types = constructor.getParameterTypes();
            if (types.length > 1) {
                Object[] values = new Object[types.length];
                for (int i = 0; i < types.length; ++i) {
                    // A PersistableBundle parameter gets the extras, and a primitive gets its
                    // default through a one-element array; for example, an int gives 0 and a
                    // boolean gives false. Any other parameter gets null.
                    values[i] = types[i] == PersistableBundle.class ? extras
                            : types[i].isPrimitive() ? Array.get(Array.newInstance(types[i], 1), 0) : null;
                }
                // Needed because the constructor is hidden from apps.
                constructor.setAccessible(true);
                return (JobParameters) constructor.newInstance(values);
            }
        }
        throw new AssertionError("no JobParameters constructor");
    }

    @Test
    public void aRequestTheServiceMayNotTakeRunsAsAJob() throws Exception {
        startPeer();
        // Only startForegroundService is overridden to throw; all else goes to the real
        // application context.
        PortSipEngine.request(new ContextWrapper(app) {
            @Override
            public ComponentName startForegroundService(Intent service) {
                throw new IllegalStateException("Not allowed to start service Intent");
            }
        }, new RegisterRequestData());
        assertNull(shadowOf(app).getNextStartedService());
        // Job id 0 is the one the request scheduled.
        JobInfo job = shadowOf(app.getSystemService(JobScheduler.class)).getPendingJob(0);
        assertEquals(PortSipJobService.class.getName(), job.getService().getClassName());
        // JobScheduler refuses a job service that does not require BIND_JOB_SERVICE, so the
        // manifest must declare it.
        assertEquals(Manifest.permission.BIND_JOB_SERVICE, app.getPackageManager().getServiceInfo(job.getService(), 0).permission);

        ServiceController<PortSipJobService> jobService = Robolectric.buildService(PortSipJobService.class).create();
        try {
            jobService.get().onStartJob(parameters(job.getExtras()));
            // The job runs the request asynchronously; the setting turns true once the
            // registration succeeds.
            waitFor(() -> SettingsManager.getInstance(app).get("sip_service_on", false));
            // Two REGISTERs: the first one, challenged, then one with the digest.
            assertEquals(2, peer.received("REGISTER").size());
        } finally {
            // Destroyed in finally so the job service does not outlive a failed test.
            jobService.destroy();
        }
    }
}
