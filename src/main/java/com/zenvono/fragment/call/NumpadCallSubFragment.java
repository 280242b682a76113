/*
 * Shows an in-call keypad whose twelve keys map to codes 0 to 11: digits as themselves, star as 10
 * and # as 11. Each code is handed to the parent control fragment's sendDtmf. A hide button
 * returns to the control panel through hideNumpad. An end-call button closes the current channel
 * and, when neither call remains active, routes audio back to the earpiece.
 */
package com.zenvono.fragment.call;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.zenvono.R;
import com.zenvono.activity.CallActivity;
import com.portsip.PortSipEnumDefine;

public class NumpadCallSubFragment extends CallSubFragment implements View.OnClickListener
{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        View view = inflater.inflate(R.layout.sub_fragment_call_numpad, container, false);

        // All twelve keys share this fragment's onClick; the hide and end-call buttons get their
        // own listeners below.
        view.findViewById(R.id.bt_0).setOnClickListener(this);
        view.findViewById(R.id.bt_1).setOnClickListener(this);
        view.findViewById(R.id.bt_2).setOnClickListener(this);
        view.findViewById(R.id.bt_3).setOnClickListener(this);
        view.findViewById(R.id.bt_4).setOnClickListener(this);
        view.findViewById(R.id.bt_5).setOnClickListener(this);
        view.findViewById(R.id.bt_6).setOnClickListener(this);
        view.findViewById(R.id.bt_7).setOnClickListener(this);
        view.findViewById(R.id.bt_8).setOnClickListener(this);
        view.findViewById(R.id.bt_9).setOnClickListener(this);
        view.findViewById(R.id.bt_Star).setOnClickListener(this);
        view.findViewById(R.id.bt_Sharp).setOnClickListener(this);

        Button bt = view.findViewById(R.id.bt_hide);
        bt.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                getControlCallFragment().hideNumpad();

            }
        });
        bt = view.findViewById(R.id.ab_end_call);
        bt.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                CallActivity ca =getCallActivity();
                // Same order as the control panel: close first, then reset to the earpiece only if
                // neither call is still active.
                ca.closeCurrentChannel();

                if(ca.isOnCall1||ca.isOnCall2)
                    return;

                getEngine().setAudioDevice(PortSipEnumDefine.AudioDevice.EARPIECE);
            }
        });

        return view;


    }

    @Override
    public void onClick(View v)
    {
        if(!(v instanceof Button))  return;

        // -1 marks that no key matched, so a Button whose id is not in the switch sends nothing.
        int tone = -1;
        int id = v.getId();
        switch (id)
        {
            case R.id.bt_0:
                tone = 0;
                break;
            case R.id.bt_1:
                tone = 1;
                break;
            case R.id.bt_2:
                tone = 2;
                break;
            case R.id.bt_3:
                tone = 3;
                break;
            case R.id.bt_4:
                tone = 4;
                break;
            case R.id.bt_5:
                tone = 5;
                break;
            case R.id.bt_6:
                tone = 6;
                break;
            case R.id.bt_7:
                tone = 7;
                break;
            case R.id.bt_8:
                tone = 8;
                break;
            case R.id.bt_9:
                tone = 9;
                break;
            case R.id.bt_Star:
                // Star and # continue after 9 as 10 and 11; pressing # calls sendDtmf(11).
                tone = 10;
                break;
            case R.id.bt_Sharp:
                tone = 11;
                break;
        }
        if (tone != -1)
        {
            getControlCallFragment().sendDtmf(tone);
        }
    }

    /**
     * Left empty: the keypad's views hold no call state to redraw.
     */
    @Override
    public void refreshScreen()
    {
    }

    public static NumpadCallSubFragment createFragment()
    {
        return new NumpadCallSubFragment();
    }

    @Override
    public String getFragmentTag()
    {
        return "NumpadSub";
    }
}
