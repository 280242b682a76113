/*
 * Runs SIP requests as scheduled jobs. request stores a PortSipRequestData in a persistable bundle
 * and schedules it; onStartJob reads it back and hands it to a PortSipEngine that is created in
 * onCreate and destroyed in onDestroy. The job id is always 0, so scheduling a new request
 * replaces any pending one. When the system stops a job, it is rescheduled only if it was a
 * registration. The service also serves as the engine's host, giving itself as the context.
 */
package com.zenvono.service;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PersistableBundle;
import android.util.Log;

import com.zenvono.sip.PortSipEngine;
import com.zenvono.sip.PortSipRequestData;

public class PortSipJobService extends JobService implements PortSipEngine.IPortSipService {

    private static final String TAG = "PortSipJobService";

    private PortSipEngine m_engine;

    @Override
    public void onCreate() {
        super.onCreate();
        // The engine takes this service as its host, so it calls back init, stop and getContext
        // below.
        this.m_engine = new PortSipEngine(this);
    }

    @Override
    public void onDestroy() {
        this.m_engine.destroy();
        super.onDestroy();
    }

    /**
     * Hands the request stored in the job extras to the engine.
     *
     * @param params
     *
     * @return the engine's result for the request
     */
    @Override
    public boolean onStartJob(JobParameters params) {
        PortSipRequestData request = PortSipRequestData.getPersistable(params.getExtras());
        // Returning true tells the system the work goes on after this call, and the job stays
        // active until jobFinished; false ends it now.
        return this.m_engine.processRequest(request);
    }

    /**
     * System calls this whenever it decides to stop a running job.
     * @param params
     *
     * @return true to re-run
     */
    @Override
    public boolean onStopJob(JobParameters params) {
        // Reschedule if was currently registering
        PortSipRequestData request = PortSipRequestData.getPersistable(params.getExtras());
        return request.getRequestType() == PortSipRequestData.RequestType.Register;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void init() {
        // As host, it only logs here and does not start a foreground service.
        Log.d(TAG, "StartForeground");
    }

    @Override
    public void stop() {

    }

    public static void request(Context context, PortSipRequestData data){
        PersistableBundle bundle = new PersistableBundle();
        // Job extras hold only persistable types, so the request writes itself into the bundle and
        // getPersistable reverses this in the job.
        data.putPersistable(bundle);

        ComponentName componentName = new ComponentName(context, PortSipJobService.class);
        // The fixed id 0 means that scheduling replaces any job already scheduled under it.
        JobInfo.Builder builder = new JobInfo.Builder(0 , componentName);
        // A minimum latency of 0 with an override deadline of 1000 ms makes the job eligible at
        // once and forces it to run within about a second.
        builder.setMinimumLatency(0);
        builder.setOverrideDeadline(1000);

        builder.setExtras(bundle);

        context.getSystemService(JobScheduler.class).schedule(builder.build());
    }

    @Override
    public Context getContext() {
        return this;
    }
}
