/*
 * Subscribes a screen to CallEventBus and binds it to PortSipService, and gives subclasses access
 * to the SIP engine. Subscription happens in setContentView and ends in onDestroy, together with
 * the unbind. Every event goes to onCallEvent, where subclasses add their own handling.
 */
package com.zenvono.activity;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.zenvono.AppApplication;
import com.zenvono.event.call.CallEvent;
import com.zenvono.event.call.CallEventBus;
import com.zenvono.service.PortSipService;
import com.zenvono.sip.PortSipEngine;

import rx.Subscriber;

// base class for screens using CallEventBus
public abstract class EventActivity extends AppCompatActivity implements ServiceConnection {

    /**
     * Set only while the service is connected.
     */
    private PortSipService.ServiceBinder m_serviceBinder = null;

    /**
     * The event subscription starts here rather than in onCreate, so only screens that set a
     * layout receive call events.
     */
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        CallEventBus.observeOn(callSubscriber);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // keep the screen on during the activity
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        // bind with the service
        PortSipService.bind(this, this);
    }

    @Override
    public void onDestroy() {
        // The binding made in onCreate is released whether or not the service is connected.
        PortSipService.unbind(this, this);
        m_serviceBinder = null;

        if(!callSubscriber.isUnsubscribed()){
            callSubscriber.unsubscribe();
        }

        super.onDestroy();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        m_serviceBinder = (PortSipService.ServiceBinder)service;
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        m_serviceBinder = null;
    }

    /**
     * Uses the bound service's engine when connected, else the engine held by the application, so
     * subclasses can call it before binding completes.
     */
    public PortSipEngine getEngine(){
        if(m_serviceBinder != null) {
            return m_serviceBinder.getEngine();
        }else{
            return AppApplication.getInstance().getEngine();
        }
    }

    /**
     * Errors and completion from the bus are ignored; each event goes to onCallEvent.
     */
    private Subscriber<CallEvent> callSubscriber = new Subscriber<CallEvent>() {
        @Override
        public void onNext(CallEvent callEvent) {
            onCallEvent(callEvent);
        }

        @Override
        public void onCompleted() {}

        @Override
        public void onError(Throwable e) {}
    };

    /**
     * Shows the event's message, if any, as a long toast; subclasses call super and then handle
     * the event type.
     */
    protected void onCallEvent(CallEvent event) {
        if (event.message != null) {
            Toast.makeText(this, event.message, Toast.LENGTH_LONG).show();
        }
    }
}
