/*
 * Main call screen: it shows caller names, line state and call timers, and hosts a swappable panel
 * area that holds the control panel by default and the numpad when it is pushed on the back stack.
 * refreshScreen chooses the single-call, two-call or conference layout from flags on CallActivity
 * and then redraws the child panels. updateChannel rebuilds the caller names from the current
 * channel, starts a one-second Handler loop once a line is connected, then forwards to the
 * children and redraws. The loop keeps call durations current and is stopped in onPause.
 */
package com.zenvono.fragment.call;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zenvono.R;
import com.zenvono.activity.CallActivity;
import com.zenvono.sip.CallChannel;
import com.zenvono.sip.CallLine;
import com.zenvono.sip.HoldState;
import com.zenvono.sip.PortSipEngine;
import com.zenvono.utils.ContactUtils;

import java.util.List;

public class ControlCallFragment extends CallFragment {

    public static final String TAG = "Control";

    ImageView ivUser;

    /**
     * While true, tvCallInfo shows the typed DTMF digits in m_dtmf instead of call time;
     * showNumpad resets m_dtmf to an empty string.
     */
    boolean m_numpad = false;
    String m_dtmf;

    TextView tvName;
    TextView tvLine;
    TextView tvCallInfo;

    /**
     * In two-call layouts the ...1 views show line number 0 and the ...2 views show any other line
     * number.
     */
    TextView tCaller1;
    TextView tCaller2;

    TextView tTime1;
    TextView tTime2;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	View view = inflater.inflate(R.layout.fragment_call_control, container, false);
    	
        ivUser          = view.findViewById(R.id.iv_user);
        tvName          = view.findViewById(R.id.tv_name);
        // A marquee only scrolls while the view is selected; a repeat limit of -1 keeps it
        // scrolling forever.
        tvName.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        tvName.setSingleLine(true);
        tvName.setMarqueeRepeatLimit(-1);
        tvName.setSelected(true);
        tvLine          = view.findViewById(R.id.tv_line);
        tCaller1        = view.findViewById(R.id.txtCaller1);
        tCaller2        = view.findViewById(R.id.txtCaller2);
        tTime1          = view.findViewById(R.id.txtTime1);
        tTime2          = view.findViewById(R.id.txtTime2);
        tvCallInfo      = view.findViewById(R.id.tv_call_info);

        // The base panel is not added to the back stack, so popSubFragment returns to it after the
        // numpad has been pushed.
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        ft.replace(R.id.fl_sub_fragment, ControlCallSubFragment.createFragment());
        ft.commit();

        return view;
    }

    @Override
    public void onStart() {
    	super.onStart();
        // Passing false makes refreshScreen ask the activity to recompute its state before
        // drawing.
        refreshScreen(false);
    }

    @Override
    public void onPause() {
        // Clearing the handler matters: updateChannel only starts a new timer loop when
        // m_timeHandler is null, so the loop can restart after resume.
        if(m_timeHandler != null) {
            m_timeHandler.removeCallbacks(m_timeTask);
            m_timeHandler = null;
        }
    	super.onPause();
    }

    @Override
    public void updateChannel(boolean enforce) {
        CallChannel channel = getCurrentChannel();

        StringBuilder builderLine = new StringBuilder();
        StringBuilder builderName = new StringBuilder();

        Context context = getContext();
        // With no channel the method returns early, skipping both the child updates and the
        // redraw.
        if(channel != null) {
            boolean active = false;
            List<CallLine> lines = channel.getLines();
            if (lines != null) {
                for (CallLine line : channel.getLines()) {
                    if (builderLine.length() > 0)
                        builderLine.append(getString(R.string.call_info_line_concat));

                    builderLine.append(getResources().getString(R.string.call_line, line.number));

                    if (builderName.length() > 0)
                        builderName.append(getString(R.string.call_info_name_concat));

                    builderName.append(ContactUtils.getName(context, line.call));

                    // A single Connected line is enough to start the timer.
                    if (line.getState() == CallLine.CallLineState.Connected)
                        active = true;
                }
            }
            tvName.setText(builderName.toString());
            updateCallInfo();

            // A non-null handler means the loop is already running, so it is never started twice.
            if(active && m_timeHandler == null) {
            	m_timeHandler = new Handler();
            	m_timeHandler.postDelayed(m_timeTask, 1000);
            }
        } else {
            return;
        }

        // Children update after this fragment's own labels; refreshScreen(true) then skips
        // updateState because the change came in from outside.
        super.updateChannel(enforce);

        refreshScreen(true);
    }

    void sendDtmf(int number) {
        getCallActivity().sendDtmf(number);

        // Codes 10 and 11 become "*" and "#", and any other code is appended in decimal; for
        // example 5, 10, 11 gives "5*#".
        switch (number) {
            case 10:
                m_dtmf += "*";
                break;
            case 11:
                m_dtmf += "#";
                break;
            default:
                m_dtmf += Integer.toString(number);
                break;
        }

        updateCallInfo();
    }

    /**
     * Picks one of four displays in priority order: numpad digits, conference timers per line, two
     * separate calls, or a single call.
     */
    public void updateCallInfo() {
        if (m_numpad) {
            tvCallInfo.setText(m_dtmf);
        } else {
            if (getCallActivity().isOnConference) {
                CallChannel channel = getCurrentChannel();
                for(int i = 0; i < channel.getLines().size(); i++) {
                    CallLine line = channel.getLines().get(i);

                    TextView tTimeX;
                    if(line.number == 0)
                        tTimeX = tTime1;
                    else
                        tTimeX = tTime2;

                    switch (line.getState()) {
                        case Requested:
                            tTimeX.setText("Chamando");
                            break;

                        case Connected:
                            // Duration is recomputed from the call's start time; 125,000 ms gives
                            // 125 s, shown as "02:05". Minutes are not wrapped into hours, so
                            // 3,700 s shows as "61:40".
                            line.call.duration = System.currentTimeMillis() - line.call.time;
                            int seconds = (int)(line.call.duration / 1000);
                            int minutes = seconds / 60;
                            seconds = seconds % 60;

                            tTimeX.setText(String.format("%02d", minutes) + ":" + String.format("%02d", seconds));
                            break;
                        default:
                            break;
                    }
                }
            } else {
                // Two separate calls: only the first line of each channel is shown, and a
                // connected line that is on hold shows "Em espera" instead of a timer.
                if (getCallActivity().isOnCall1 && getCallActivity().isOnCall2) {
                    List<CallChannel> channels = getCallActivity().getChannels();
                    for(int i = 0; i < channels.size(); i++) {
                        CallLine line = channels.get(i).getLines().get(0);

                        TextView tTimeX;
                        boolean isOnHoldX;
                        if(line.number == 0) {
                            tTimeX = tTime1;
                            isOnHoldX = getCallActivity().isOnHold1;
                        } else {
                            tTimeX = tTime2;
                            isOnHoldX = getCallActivity().isOnHold2;
                        }

                        switch (line.getState()) {
                            case Requested:
                                tTimeX.setText("Chamando");
                                break;

                            case Connected:
                                if (isOnHoldX) {
                                    tTimeX.setText("Em espera");
                                    break;
                                }

                                line.call.duration = System.currentTimeMillis() - line.call.time;
                                int seconds = (int)(line.call.duration / 1000);
                                int minutes = seconds / 60;
                                seconds = seconds % 60;

                                tTimeX.setText(String.format("%02d", minutes) + ":" + String.format("%02d", seconds));
                                break;
                            default:
                                break;
                        }
                    }
                } else {
                    // Single call: the stored duration is shown without recomputing it, so it
                    // advances only when the timer task updates it. Any exception, such as an
                    // empty line list, is printed and leaves the labels as they were.
                    try {
                        CallLine line = getCurrentChannel().getLines().get(0);
                        if(line == null)
                            return;

                        switch (line.getState()) {
                            case Requested:
                                tvCallInfo.setText("");
                                tvLine.setText("Chamando...");
                                break;

                            case Connected:
                                // Remote hold replaces the timer with the hold text.
                                if (line.holdState.is(HoldState.Flags.Remote)) {
                                    tvCallInfo.setText(R.string.call_info_remote_hold);
                                    tvLine.setText("Em espera");
                                    break;
                                } else {
                                    tvLine.setText("Em chamada...");
                                }

                                int seconds = (int) (line.call.duration / 1000);
                                int minutes = seconds / 60;
                                seconds = seconds % 60;

                                tvCallInfo.setText(String.format("%02d", minutes) + ":" + String.format("%02d", seconds));
                                break;

                            default:
                                break;
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Does nothing if the numpad is already shown; otherwise it clears the digits and pushes the
     * numpad so that hideNumpad's pop restores the previous panel.
     */
    void showNumpad() {
        if (!m_numpad) {
            m_numpad = true;
            m_dtmf = "";
            pushSubFragment(NumpadCallSubFragment.createFragment());
            updateCallInfo();
        }
    }

    void hideNumpad() {
        if (m_numpad) {
            m_numpad = false;
            popSubFragment();
            updateCallInfo();
        }
    }

    void showTransfer() {
    	getCallActivity().toogleTransfer();    	
    }

    /**
     * The tag is used both as the fragment tag and as the back-stack entry name, so each pushed
     * panel can be popped in turn.
     */
    public void pushSubFragment(CallSubFragment fragment) {
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.fl_sub_fragment, fragment, fragment.getFragmentTag());
        ft.addToBackStack(fragment.getFragmentTag());
        ft.commit();
    }

    public void popSubFragment() {
        getChildFragmentManager().popBackStack();
    }

    public static ControlCallFragment createFragment() {
        return new ControlCallFragment();
    }

    private Handler m_timeHandler = null;
    /**
     * On each tick it refreshes every line's duration, redraws, and reposts itself one second
     * later; once the channel is gone it clears the handler instead, so the next updateChannel can
     * start a fresh loop.
     */
    private Runnable m_timeTask = new Runnable() {
        public void run() {
            CallChannel channel = getCurrentChannel();
            if(channel != null) {
                for (CallLine line : channel.getLines()) {
                    line.call.duration = System.currentTimeMillis() - line.call.time;
                }
                updateCallInfo();
                m_timeHandler.postDelayed(m_timeTask, 1000);
            } else {
                m_timeHandler = null;
            }
        }
    };

    public void refreshScreen() {
        refreshScreen(false);
    }

    /**
     * A ringing first call takes precedence over a ringing second call; either one returns early,
     * before the activity state update, the call info and the child panels are touched.
     */
    public void refreshScreen(boolean fromEvent) {
        CallActivity activity = getCallActivity();

        if(activity.isRinging1) {
            tvName.setText(getCallActivity().sCaller1);
            tvLine.setText("Chamando...");
            return;
        }

        if(activity.isRinging2) {
            tvName.setText(getCallActivity().sCaller2);
            tvLine.setText("Chamando...");
            return;
        }

        tvLine.setText("");

        if(!fromEvent)
            getCallActivity().updateState();

        updateCallInfo();
        // The four branches cover every combination of isOnCall1 and isOnCall2; the two-call
        // branch fills the per-line views and blanks the single-call name.
        if(getCallActivity().isOnCall1 && getCallActivity().isOnCall2) {
            tCaller1.setText(getCallActivity().sCaller1);
            tCaller2.setText(getCallActivity().sCaller2);
            tvName.setText("");
            tvCallInfo.setText("");

            if (getCallActivity().isOnConference)
                tvLine.setText("Em conferência");

            if(activity.isRinging1) {
                tTime1.setText("Chamando...");
            } else {
                if (getCallActivity().isOnHold1)
                    tTime1.setText("Em espera");
            }

            if(activity.isRinging2) {
                tTime2.setText("Chamando...");
            } else {
                if (getCallActivity().isOnHold2)
                    tTime2.setText("Em espera");
            }
        } else if(getCallActivity().isOnCall1 && !getCallActivity().isOnCall2) {
            tCaller1.setText("");
            tCaller2.setText("");
            tTime1.setText("");
            tTime2.setText("");

            // One active call moves that caller into the main name view and clears the per-line
            // views.
            tvName.setText(getCallActivity().sCaller1);
            tvCallInfo.setText("");

            if(activity.isRinging1) {
                tvLine.setText("Chamando...");
            } else {
                if (getCallActivity().isOnHold1)
                    tvLine.setText("Em espera...");
                else
                    tvLine.setText("Em chamada...");
            }
        } else if(!getCallActivity().isOnCall1 && getCallActivity().isOnCall2) {
            tCaller1.setText("");
            tCaller2.setText("");
            tTime1.setText("");
            tTime2.setText("");

            tvName.setText(getCallActivity().sCaller2);
            tvCallInfo.setText("");

            if(activity.isRinging2) {
                tvLine.setText("Chamando...");
            } else {
                if (getCallActivity().isOnHold2)
                    tvLine.setText("Em espera...");
                else
                    tvLine.setText("Em chamada...");
            }
        } else if(!getCallActivity().isOnCall1 && !getCallActivity().isOnCall2) {
            // With neither call active, the dialled number from the engine is shown alongside the
            // "Chamando..." text.
            tCaller1.setText("");
            tCaller2.setText("");
            tTime1.setText("");
            tTime2.setText("");

            tvCallInfo.setText("");

            tvName.setText(PortSipEngine.phoneNumber);
            tvLine.setText("Chamando...");
        }

        // Every child with a view must be a CallSubFragment or this cast throws; each one redraws
        // after this fragment's labels are set.
        for(Fragment fragment : getChildFragmentManager().getFragments()) {
            if(fragment.getView() != null) {
                CallSubFragment subFragment = (CallSubFragment) fragment;
                subFragment.refreshScreen();
            }
        }
    }

	@Override
	public String getFragmentTag() {
		return TAG;
	}

}
