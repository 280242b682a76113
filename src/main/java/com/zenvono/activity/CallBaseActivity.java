package com.zenvono.activity;

/**
 * Base of the call screens (CallActivity and IncomingCallActivity); everything they use of it comes
 * from EventActivity.
 */
public abstract class CallBaseActivity extends EventActivity {
}
