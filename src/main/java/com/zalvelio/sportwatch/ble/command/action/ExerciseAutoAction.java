/*
 * Switches the automatic exercise setting with a "SEXERCISEAUTO" command, and reports true once
 * the watch replies "SEXERCISEAUTOOK". parseResult sets done without any check, so the comparison
 * in isValidResult is what decides acceptance.
 */
package com.zalvelio.sportwatch.ble.command.action;

import com.zalvelio.sportwatch.ble.command.BaseAction;

public class ExerciseAutoAction extends BaseAction<Boolean> {
	
	private boolean enable = false;
	
	private boolean done = false;
	
	private ExerciseAutoAction(){}
	
	public static ExerciseAutoAction create(boolean enable){
		ExerciseAutoAction action = new ExerciseAutoAction();
		action.enable = enable;
		return action;
	}
	
	@Override
	public void fillData(byte[] data) {
		String text = "SEXERCISEAUTO";
		for (int i = 0; i < text.length(); i++) {
			data[i] = (byte) text.charAt(i);
		}
		// The 13-character name fills indexes 0–12, so the switch value goes at index 13 as the
		// number 1 or 0, not as an ASCII digit.
		data[text.length()] = enable?(byte) 1:(byte)0;
	}

	@Override
	public void parseResult(byte[] data) {
		done = true;
	}

	@Override
	protected void deliverResult() {
		onSuccess(done);
	}

	@Override
	public boolean isValidResult(byte[] data) {
		boolean matches = true;
		String text = "SEXERCISEAUTOOK";
		for (int i = 0; i < text.length(); i++) {
			if(i>=data.length || data[i] != (byte)text.charAt(i)){
				matches = false;
			}
		}
		return matches;
	}

}
