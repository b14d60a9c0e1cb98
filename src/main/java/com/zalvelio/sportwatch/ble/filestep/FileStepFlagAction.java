/*
 * Asks the watch for a yes/no flag with the request 'C', 4. parseResult reports the answer through
 * onSuccess directly, so deliverResult has nothing left to do.
 */
package com.zalvelio.sportwatch.ble.filestep;

import com.zalvelio.sportwatch.ble.command.BaseAction;

public class FileStepFlagAction extends BaseAction<Boolean> {
	/**
	 * If the third reply byte is neither 'N' nor 'Y', flag keeps its previous value (false at
	 * first), and that value is still reported.
	 */
	private boolean flag = false;
	private FileStepFlagAction() {
		setCode(6); 
	}
	
	public static FileStepFlagAction create(){
		return new FileStepFlagAction();
	}
	
	@Override
	public void fillData(byte[] data) {
		byte prefix[] = new byte[1];
		int i = 0;
		prefix[i] = 'C';
		data[i++] = prefix[0];
		data[i++] = (byte)4;
	}

	
	@Override
	public void parseResult(byte[] data) {
		int i = 0;
		byte prefix[] = new byte[1];
		byte cancel[] = new byte[1];
		prefix[i] = data[0];
		// Bytes 0 and 2 become one-character strings in the platform default charset, which
		// decodes the ASCII letters 'C', 'N' and 'Y' as expected.
		cancel[i] = data[2];
		if("C".equals(new String(prefix))){
			if(data[1] == 4){
				if("N".equals(new String(cancel))){
					flag = false;
				}else if("Y".equals(new String(cancel))){
					flag = true;
				}
				onSuccess(flag);
			}
		}
	}
	
	@Override
	public boolean isValidResult(byte[] data) {
		int i = 0;
		byte prefix[] = new byte[1];
		prefix[i] = data[0];
		// Only replies that echo 'C' and 4 from the request are accepted.
		if("C".equals(new String(prefix))){
			if(data[1] == 4){
				return true;
			}
		}
		return false;
	}
	
	@Override
	protected void deliverResult() {

	}
}
