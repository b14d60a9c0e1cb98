/*
 * Turns the watch light on or off with a command of 0xFE followed by "ON" or "OFF". isValidResult
 * only looks for the 0xFE, 'O' prefix; parseResult then checks the rest of the reply against the
 * state that was requested.
 */
package com.zalvelio.sportwatch.ble.command.action;

import com.zalvelio.sportwatch.ble.command.BaseAction;

public class LightSwitchAction extends BaseAction<Boolean> {
	
	private boolean on = false;
	private boolean acknowledged = false;
	
	private LightSwitchAction(){}
	
	public static LightSwitchAction create(boolean on){
		LightSwitchAction action = new LightSwitchAction();
		action.on = on;
		return action;
	}
	
	@Override
	public void fillData(byte[] data) {
		data[0] = (byte) 0xFE;
		// "ON" takes indexes 1–2 and "OFF" takes indexes 1–3.
		String text = on ? "ON" : "OFF";
		for(int i = 0; i < text.length(); i ++)
			data[i+1] = (byte) text.charAt(i);
	}

	@Override
	public void parseResult(byte[] data) {
		if(data[0] == (byte) 0xFE && data[1] == 'O'){
			// The expected reply is 0xFE then "ONOK" when switching on, and 0xFE then "OFFOK" when
			// switching off; a reply for the other state leaves the flag false.
			if(on){
				if(data[2] == 'N' && data[3] == 'O' && data[4] == 'K'){
					this.acknowledged = true;
				}
			}else {
				if(data[2] == 'F' && data[3] == 'F' && data[4] == 'O' && data[5] == 'K'){
					this.acknowledged = true;
				}
			}
		}
	}

	@Override
	protected void deliverResult() {
		onSuccess(this.acknowledged);
	}

	@Override
	public boolean isValidResult(byte[] data) {
		return data[0] == (byte) 0xFE && data[1] == 'O';
	}

}
