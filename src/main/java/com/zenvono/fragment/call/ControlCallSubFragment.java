/*
 * Drives the in-call control panel by routing button clicks either to the hosting CallActivity
 * (hold, swap, mute, transfer, conference, new call) or to the parent control fragment (keypad).
 * After each click, refreshScreen asks the activity to update its state and then redraws icons,
 * labels and enabled flags. Those come from the activity's flags isOnCall1, isOnCall2, isOnHold1,
 * isOnHold2, isMuted and isOnConference. The pb_video button is reused to pick the audio output: a
 * popup when Bluetooth is connected, a speaker toggle otherwise. updateChannel only enables the
 * keypad, hold and new-call buttons according to whether the current channel is connected.
 */
package com.zenvono.fragment.call;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;

import com.zenvono.AppApplication;
import com.zenvono.R;
import com.zenvono.activity.CallActivity;
import com.zenvono.sip.CallChannel;
import com.zenvono.sip.CallLine;
import com.zenvono.sip.PortSipEngine;
import com.portsip.PortSipEnumDefine;

/**
 * Registers itself as listener, so the one onClick below serves every button wired with this.
 */
public class ControlCallSubFragment extends CallSubFragment implements View.OnClickListener
{
    private static final int SHARE_ADD = 0;
    private static final int SHARE_MERGE = 1;
    private static final int SHARE_SPLIT = 2;

    /**
     * Filled in onCreateView; refreshScreen, updateButtons and selectAudioDevice dereference them,
     * so none of those may run before the view is created.
     */
    Button pbMicrophone, pbNumpad, pbVideo, pbHold, pbNewcall, pbTransfer;
    /**
     * Labels paired with the buttons; refreshScreen changes their text and enabled state together
     * with the button icons.
     */
    TextView txtMute, txtEspera, txtAddcall, txtDialpad, txtVideo, txtTransfer;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.sub_fragment_call_control, container, false);
        pbMicrophone = view.findViewById(R.id.pb_microphone);
        pbNumpad = view.findViewById(R.id.pb_numpad);
        pbTransfer = view.findViewById(R.id.pb_transfer);
        pbHold = view.findViewById(R.id.pb_hold);
        pbNewcall = view.findViewById(R.id.pb_newcall);
        pbVideo = view.findViewById(R.id.pb_video);

        txtEspera = view.findViewById(R.id.txtEspera);
        txtTransfer = view.findViewById(R.id.txtTransfer);
        txtMute = view.findViewById(R.id.txtMute);
        txtDialpad = view.findViewById(R.id.txtDialpad);
        txtAddcall = view.findViewById(R.id.txtAddcall);
        txtVideo = view.findViewById(R.id.txtVideo);

        // Only these five reach the shared onClick; the keypad and end-call buttons get their own
        // listeners below.
        pbMicrophone.setOnClickListener(this);
        pbHold.setOnClickListener(this);
        pbNewcall.setOnClickListener(this);
        pbVideo.setOnClickListener(this);
        pbTransfer.setOnClickListener(this);

        // Starts enabled; refreshScreen sets it enabled again in the no-conference and two-call
        // cases and nothing in this class disables it.
        pbVideo.setEnabled(true);


        // Handled by its own listener rather than onClick, asking the parent control fragment to
        // show the keypad.
        pbNumpad.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                getControlCallFragment().showNumpad();
            }
        });

        Button bt = view.findViewById(R.id.ab_end_call);
        bt.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                CallActivity ca =getCallActivity();
                // Closes the current channel first, then checks the activity's line flags. If
                // either call is still active the audio route is left alone; otherwise output is
                // set back to the earpiece.
                ca.closeCurrentChannel();
                if(ca.isOnCall1||ca.isOnCall2)
                    return;

                getEngine().setAudioDevice(PortSipEnumDefine.AudioDevice.EARPIECE);
            }
        });

        return view;
    }

    @Override
    public void updateChannel(boolean enforce)
    {
        // Ignores enforce; only the connected-state enabling is applied here, not the label logic
        // of refreshScreen.
        updateButtons();
    }

    @Override
    public void onClick(View v)
    {
        // Clicks from any view that is not a Button are ignored, including the final refresh.
        if(!(v instanceof Button))  return;

        PortSipEngine pse = getEngine();
        int id = v.getId();
        switch (id)
        {
            case R.id.pb_hold:
            {
                // With both calls active the hold button swaps the current call; with zero or one
                // active call it toggles hold. For example, first call active and second not leads
                // to toogleHold.
                if(getCallActivity().isOnCall1&&getCallActivity().isOnCall2)
                    getCallActivity().switchLines();
                else
                    getCallActivity().toogleHold();
                break;
            }
            case R.id.pb_microphone:
            {

                // refreshScreen runs here and again after the switch, so for this button the
                // screen is redrawn twice.
                getCallActivity().toogleMute();
                refreshScreen();
                break;
            }
            case R.id.pb_numpad:
            {
                getControlCallFragment().showNumpad();
                break;
            }
            case R.id.pb_newcall:
            {
                // Same two-call test as hold: with both active it toggles the conference;
                // otherwise it shows the main activity's return-to-call control and places a new
                // call through processShare.
                if(getCallActivity().isOnCall1&&getCallActivity().isOnCall2)
                {
                    getCallActivity().toogleConference();
                }
                else
                {
                    AppApplication.getInstance().oMainActivity.setReturnToCallVisible(true);
                    processShare();
                }
                break;
            }
            case R.id.pb_video:
            {
                // This button selects the audio output rather than video; see selectAudioDevice.
                selectAudioDevice();
                break;
            }
            case R.id.pb_transfer:
            {

                getCallActivity().toogleTransfer();
                break;
            }
        }

        // Runs after every Button click, including ids not matched above, so the panel is redrawn
        // from the activity's state each time.
        refreshScreen();
    }

    /**
     * With Bluetooth connected, shows a popup anchored on pbVideo offering earpiece, speaker and
     * Bluetooth. Each choice sets the engine's audio device plus the button's icon and label.
     * Without Bluetooth, it toggles the speaker through the activity and picks icon and label from
     * the resulting isOnSpeaker flag.
     */
    private void selectAudioDevice()
    {
        if (getEngine().isBluetoothConnected())
        {
            final PopupMenu popup = new PopupMenu(getContext(), this.pbVideo);
            popup.getMenuInflater().inflate(R.menu.audio_device_selection, popup.getMenu());

            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
            {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem)
                {

                    if (menuItem.getItemId() == R.id.audio_phone)
                    {
                        getEngine().setAudioDevice(PortSipEnumDefine.AudioDevice.EARPIECE);
                        pbVideo.setBackgroundResource(R.drawable.bt_incall_speaker);
                        txtVideo.setText("Áudio");
                    } else if (menuItem.getItemId() == R.id.audio_speaker)
                    {
                        getEngine().setAudioDevice(PortSipEnumDefine.AudioDevice.SPEAKER_PHONE);
                        pbVideo.setBackgroundResource(R.drawable.bt_incall_speaker_active);
                        txtVideo.setText("Alto-Falante");

                    } else if (menuItem.getItemId() == R.id.audio_bluetooth)
                    {
                                getEngine().setAudioDevice(PortSipEnumDefine.AudioDevice.BLUETOOTH);
                        pbVideo.setBackgroundResource(R.drawable.bt_bluetooth);
                        txtVideo.setText("Bluetooth");
                    }
                    // Consumes the click for any item, including ids not matched above, which then
                    // change nothing.
                    return true;
                }
            });

            popup.show();
        } else
        {
                            getCallActivity().toogleSpeaker();
                            // Read after toggling, so the view shows the new state: speaker off
                            // before the click gives the active speaker icon after it.
                            if (getCallActivity().isOnSpeaker)
                            {
                                txtVideo.setText("Alto-Falante");
                                pbVideo.setBackgroundResource(R.drawable.bt_incall_speaker_active);
                            } else
                            {
                                pbVideo.setBackgroundResource(R.drawable.bt_incall_speaker);
                                txtVideo.setText("Áudio");
                            }
        }
    }

    /**
     * Enables keypad, hold and new call only while the current channel is connected. refreshScreen
     * can set hold and new call enabled again, so whichever of the two runs last decides their
     * state.
     */
    private void updateButtons()
    {
        PortSipEngine pse = getEngine();
        CallChannel cc = getCurrentChannel();
        boolean connected = cc.isConnected();

        pbNumpad.setEnabled(connected);
        pbHold.setEnabled(connected);
        pbNewcall.setEnabled(connected);
        
    }

    private void processShare()
    {
        // Delegates entirely to the activity's makeCall.
        getCallActivity().makeCall();
    }

    private void muteChannel(boolean mute)
    {
        PortSipEngine pse = getEngine();
        CallChannel cc = getCurrentChannel();

        for (CallLine line : cc.getLines())
        {
            pse.mute(line.number, mute);
        }
    }

    private int getShareState()
    {
        if (getCurrentChannel().isConference())
        {
            return SHARE_SPLIT;
        } else if (getEngine().getCallManager().getChannelsCount() > 1)
        {
            return SHARE_MERGE;

        } else
        {
            return SHARE_ADD;
        }

    }

    public static ControlCallSubFragment createFragment()
    {
        return new ControlCallSubFragment();
    }

    @Override
    public String getFragmentTag()
    {
        return "ControlSub";
    }

    @Override
    public void refreshScreen()
    {
        // Called before any flag is read, so every check below sees the state updateState leaves
        // behind.
        getCallActivity().updateState();

        if(getCallActivity().isMuted)
        {
            pbMicrophone.setBackgroundResource(R.drawable.bt_incall_mute_active);
        }
        else
        {
            pbMicrophone.setBackgroundResource(R.drawable.bt_incall_mute);
        }

        // In a conference, transfer and hold are disabled and the new-call button shows the split
        // action. Outside one they are enabled again, and the new-call icon depends on whether
        // both calls are active.
        if (getCallActivity().isOnConference)
        {
            txtTransfer.setEnabled(false);
            pbTransfer.setEnabled(false);
            txtEspera.setEnabled(false);
            pbHold.setEnabled(false);
            pbNewcall.setBackgroundResource(R.drawable.bt_incall_confsplit);
            txtAddcall.setText("Separar");
        }
        else
        {
            txtTransfer.setEnabled(true);
            pbTransfer.setEnabled(true);
            txtEspera.setEnabled(true);
            pbHold.setEnabled(true);
            pbVideo.setEnabled(true);
            if(getCallActivity().isOnCall1&&getCallActivity().isOnCall2)
            {
                pbNewcall.setBackgroundResource(R.drawable.bt_incall_conference);
                txtAddcall.setText("Conferência");
            }
            else
            {
                pbNewcall.setBackgroundResource(R.drawable.bt_incall_addcall);
                txtAddcall.setText("Video");
            }
        }

        // These four branches cover every combination of the two call flags and override the hold
        // and new-call visuals set above. With both calls active only the hold icon changes, so a
        // conference keeps its split icon on the new-call button.
        if (getCallActivity().isOnCall1&&getCallActivity().isOnCall2)
        {
            pbVideo.setEnabled(true);
            txtVideo.setEnabled(true);
            pbNewcall.setEnabled(true);
            txtAddcall.setEnabled(true);

            pbHold.setBackgroundResource(R.drawable.bt_incall_swapcalls);
            txtEspera.setText("Trocar");
        }
        else if(getCallActivity().isOnCall1&&!getCallActivity().isOnCall2)
        {
            pbNewcall.setEnabled(true);
            txtAddcall.setEnabled(true);

            pbNewcall.setBackgroundResource(R.drawable.bt_incall_addcall);
            txtAddcall.setText("Nova Ligação");
            // Example: first call active, second not, first on hold gives the active hold icon and
            // the resume text; not on hold gives the plain hold icon.
            if(getCallActivity().isOnHold1)
            {
                pbHold.setBackgroundResource(R.drawable.bt_incall_hold_active);
                txtEspera.setText("Continuar");
            }
            else
            {
                pbHold.setBackgroundResource(R.drawable.bt_incall_hold);
                txtEspera.setText("Espera");
            }
        }
        else if(!getCallActivity().isOnCall1&&getCallActivity().isOnCall2)
        {
            pbNewcall.setEnabled(true);
            txtAddcall.setEnabled(true);

            pbNewcall.setBackgroundResource(R.drawable.bt_incall_addcall);
            txtAddcall.setText("Nova Ligação");

            if(getCallActivity().isOnHold2)
            {
                txtEspera.setText("Continuar");
                pbHold.setBackgroundResource(R.drawable.bt_incall_hold_active);
            }
            else
            {
                txtEspera.setText("Espera");
                pbHold.setBackgroundResource(R.drawable.bt_incall_hold);
            }
        }
        else if(!getCallActivity().isOnCall1&&!getCallActivity().isOnCall2)
        {
            // With no active call, the output label is disabled and hold is reset to its plain
            // icon, while new call stays enabled.
            txtVideo.setEnabled(false);
            pbNewcall.setEnabled(true);
            txtAddcall.setEnabled(true);
            txtEspera.setText("Espera");

            pbHold.setBackgroundResource(R.drawable.bt_incall_hold);
            pbNewcall.setBackgroundResource(R.drawable.bt_incall_addcall);
            txtAddcall.setText("Nova Ligação");
        }
    }
}
