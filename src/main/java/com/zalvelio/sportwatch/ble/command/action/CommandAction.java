/*
 * Sends an arbitrary ASCII command followed by 'E' or 'D', and reports true when the reply begins
 * with the expected text the caller supplied. Both the request content and the reply check come
 * only from the arguments given to create.
 */
package com.zalvelio.sportwatch.ble.command.action;

import com.zalvelio.sportwatch.ble.command.BaseAction;
import com.zalvelio.sportwatch.ble.util.BleUtils;

public class CommandAction extends BaseAction<Boolean> {
	
	private boolean acknowledged;
	
	private boolean enable;
	
	private String command;
	private String expected;
	
	private CommandAction(){}
	
	public static CommandAction create(boolean enable,String command,String expected){
		CommandAction action = new CommandAction();
		action.enable = enable;
		action.command = command;
		action.expected = expected;
		return action;
	}
	
	@Override
	public void fillData(byte[] data) {
		for (int i = 0; i < command.length(); i++) {
			data[i] = (byte) command.charAt(i);
		}
		// The flag byte sits right after the command, so a 4-character command puts it at index 4;
		// the buffer must hold command.length()+1 bytes.
		data[command.length()] = (byte) (enable ? 'E':'D');
	}

	@Override
	public void parseResult(byte[] data) {
		if(BleUtils.byteArrayToString(data, expected.length()).equals(expected)){
			this.acknowledged = true;
		}
	}

	@Override
	protected void deliverResult() {
		onSuccess(this.acknowledged);
	}

	@Override
	public boolean isValidResult(byte[] data) {
		// Only the first expected.length() bytes are compared, so a longer reply still matches.
		return BleUtils.byteArrayToString(data, expected.length()).equals(expected);
	}

}
