/*
 * Wraps an AsyncTask whose background step just returns the first service passed to execute.
 * deleteCallManager and setAudioDevice record a Step in m_step and publish the given service.
 * onProgressUpdate then runs later on the main thread and reads whichever step was recorded last.
 */
package com.zenvono.sip;

import android.os.AsyncTask;

import com.zenvono.AppApplication;
import com.zenvono.service.PortSipService;

public class RegisterTask extends AsyncTask<PortSipService,PortSipService,PortSipService> {
    enum Step{
        DeleteCallManager,
        SetAudioDevice,
    }
    private Step m_step;
    private String m_error;

    @Override
    protected PortSipService doInBackground(PortSipService... services) {
        // Requires at least one service argument; execute() with none throws
        // ArrayIndexOutOfBoundsException.
        return services[0];
    }

    @Override
    protected void onProgressUpdate(PortSipService... services) {
        super.onProgressUpdate(services);
        AppApplication app = (AppApplication)services[0].getApplication();
        switch (m_step){
            case SetAudioDevice:
                break;
            case DeleteCallManager:
                break;
        }
    }

    @Override
    protected void onPostExecute(PortSipService service) {

        super.onPostExecute(service);
    }

    /**
     * publishProgress posts nothing once the task is cancelled, so the step is then recorded but
     * never handled.
     */
    void deleteCallManager(PortSipService oldService) {
        m_step = Step.DeleteCallManager;
        publishProgress(oldService);

    }

    void setAudioDevice(PortSipService newService) {
        m_step = Step.SetAudioDevice;
        publishProgress(newService);
    }
}
