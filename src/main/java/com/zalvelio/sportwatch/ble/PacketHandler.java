/*
 * Reassembles notification packets of up to 20 bytes. Message 0 stores each packet, padded or cut
 * to 20 bytes, in the owner's list; message 1 joins all stored packets, passes them through
 * NotifyDispatcher and queues the result for writing to msgAttrCharacteristic.
 */
package com.zalvelio.sportwatch.ble;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zalvelio.sportwatch.ble.encslib.NotifyDispatcher;
import com.zalvelio.sportwatch.ble.util.ByteUtil;

class PacketHandler extends Handler {
    
    final BluetoothConnector owner;

    PacketHandler(BluetoothConnector ble,Looper looper) {
    	super(looper);
        this.owner = ble;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
	        case 0:
	        	byte[] packet = new byte[20];
	        	byte[] obj = (byte[]) msg.obj;
	    		System.arraycopy(obj, 0, packet, 0, Math.min(obj.length, packet.length));
	    		owner.packets.add(packet);
	    		
	    		/**
	    		 * 这里判断BagNumber和BagSum 这两个字节是不是都是0。 <br>
	    		 * 约定：如果BagNumber和BagSum都是0x00，包表示最后一包，立即组包；否则延时等待后续包。 <br>
	    		 */
	    		boolean waitForNext = false;
	    		short dataLen = ByteUtil.getShortReverse(packet, 4);
	    		// For example, a length of 40 with byte 19 equal to 2 delays the join by 300 ms; a
	    		// length of 12 joins at once.
	    		if (dataLen > 20 && (packet[19] != 0x0 || packet[18] != 0x0)) {
	    			waitForNext = true;
	    		}
	    		// Every packet schedules a join; a join that finds the list already emptied
	    		// returns without writing.
	    		sendEmptyMessageDelayed(1, waitForNext ? 300 : 0);
	    		break;
	    	case 1:
	    		if (owner.packets.size() == 0)
	    			return;
	    		// The output is always a multiple of 20 bytes, one slot per stored packet.
	    		byte[] out = new byte[owner.packets.size() * 20];
	    		for (int i = 0; i < owner.packets.size(); i++) {
	    			byte[] t = owner.packets.get(i);
	    			System.arraycopy(t, 0, out, i * 20, t.length);
	    		}
	    		owner.packets.clear();
	    		if (out.length > 0) {
	    			out = NotifyDispatcher.getInstance().buildNotifyAttrData(out);
	    			owner.enqueueWrite(out,owner.msgAttrCharacteristic);
	    		}
	    		break;
        }
    }
}
