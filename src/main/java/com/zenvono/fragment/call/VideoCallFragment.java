/*
 * Shows remote and local video for the current channel. updateChannel attaches the local preview
 * when enforce is true, then update either leaves via popFragment (channel not connected or
 * without video) or rebinds each video line to the remote renderer and starts sending.
 * turnVideoOff is the shared teardown; onDestroyView also uses it, together with hiding the local
 * preview, so the engine drops these views before they are destroyed.
 */
package com.zenvono.fragment.call;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.zenvono.R;
import com.zenvono.sip.CallChannel;
import com.zenvono.sip.CallLine;
import com.zenvono.sip.PortSipEngine;
import com.zenvono.widget.ActionButton;
import com.portsip.PortSIPVideoRenderer;

public class VideoCallFragment extends CallFragment
{

    /**
     * Renderer views from the layout; the engine is given them to draw into and is given null on
     * teardown.
     */
    PortSIPVideoRenderer vRemoteVideo;
    PortSIPVideoRenderer vLocalVideo;
    public static final String TAG = "Video";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_call_video, container, false);
        vRemoteVideo = view.findViewById(R.id.v_remote_video);
        vLocalVideo = view.findViewById(R.id.v_local_video);
        ImageButton imageButton = view.findViewById(R.id.ib_camera);

        // The camera switch is shown only when the engine reports more than one facing camera: 2
        // shows it, 1 hides it while keeping its layout space.
        imageButton.setVisibility(getEngine().getCamerasFacingNumber() > 1 ? View.VISIBLE : View.INVISIBLE);
        imageButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                getEngine().switchCamera();
            }
        });

        ActionButton ab = view.findViewById(R.id.ab_end_video);
        ab.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Leaves the video screen without ending the call; the next button is the one that
                // closes the channel.
                getCallActivity().popFragment();
            }

        });
        
        ab = view.findViewById(R.id.ab_end_call);
        ab.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                getCallActivity().closeCurrentChannel();
            }

        });
        

        return view;
    }

    @Override
    public void onDestroyView()
    {
        // Stops sending and detaches the remote renderer for each video line before the local
        // preview is released below.
        turnVideoOff();
        PortSipEngine pse = getEngine();
        if (pse != null)
        {
            pse.displayLocalVideo(false);
            pse.setLocalVideoWindow(null);
        }
        super.onDestroyView();
    }

    @Override
    public void updateChannel(boolean enforce)
    {
        // The local preview is attached only on an enforced update; other updates leave it as it
        // was.
        if (enforce)
        {
            PortSipEngine pse = getEngine();
            if (pse != null)
            {
                pse.setLocalVideoWindow(vLocalVideo);
                pse.displayLocalVideo(true);

            }

        }
        update();

        super.updateChannel(enforce);
    }

    private void update()
    {
        CallChannel channel = getCurrentChannel();
        // Either condition pops this screen and returns, so no renderer is attached for a channel
        // without video.
        if (!channel.isConnected() || !channel.isVideoExists())
        {
            getCallActivity().popFragment();
            return;
        }

        // Clears each video line first, so the loop below attaches the renderer to lines that
        // start out detached.
        turnVideoOff();
        PortSipEngine pse = getEngine();
        if (pse == null) return;

        for (CallLine line : getCurrentChannel().getLines())
        {
            // Every video line is bound to the same single remote renderer.
            if (!line.videoExists) continue;
            pse.setRemoteVideoWindow(line.number, vRemoteVideo);
            pse.sendVideo(line.number, true);
        }

    }

    private void turnVideoOff()
    {
        PortSipEngine pse = getEngine();
        if (pse == null) return;

        for (CallLine line : getCurrentChannel().getLines())
        {
            if (!line.videoExists) continue;

            pse.sendVideo(line.number, false);
            pse.setRemoteVideoWindow(line.number, null);
        }
    }

    public static VideoCallFragment createFragment()
    {
        return new VideoCallFragment();
    }

    @Override
    public String getFragmentTag()
    {
        return TAG;
    }
}
