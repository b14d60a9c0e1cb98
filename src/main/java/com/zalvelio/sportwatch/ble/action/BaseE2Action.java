/*
 * Runs one request and reply exchange with the device on a worker thread. executeAction submits
 * run once. run blocks on waitLock until onReceiveData stores packets and notifies, then keeps
 * waiting until the byte count reaches the frame size declared in the first packet. doneLoop
 * checks prefix, packet number, CRC and command id, passes the body to parseResult and delivers
 * getResult. On a bad reply it counts an error and either resends the request or fails. The
 * completed flag is set once by deliverSuccess, onRequestFail or cancelRequest, and it stops
 * further packets and outcomes; listener and callback calls are posted to the shared handler.
 */
package com.zalvelio.sportwatch.ble.action;

import app.logging.StringLog;
import com.zalvelio.protocbuf.entity.ErrorInfo.ErrorPull;
import com.zalvelio.sportwatch.ble.callback.OnBleRequestCallback;
import com.zalvelio.sportwatch.ble.outercallback.OnBleProgressListener;
import com.zalvelio.sportwatch.ble.util.BLEConst;
import com.zalvelio.sportwatch.ble.util.BleUtils;
import com.zalvelio.sportwatch.ble.util.ByteUtil;
import com.zalvelio.sportwatch.ble.util.HandlerUtils;
import com.zalvelio.sportwatch.ble.util.InnerLog;
import com.zalvelio.sportwatch.ble.writer.BluetoothDataParser;
import com.zalvelio.sportwatch.ble.writer.Connection;
import com.zalvelio.sportwatch.ble.writer.WriteMessage;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * E2 命令响应的抽象实现类
 */
public abstract class BaseE2Action<T> implements WriteMessage<T>{
	
    /**
     * Guards the wait and notify handshake between the worker thread in run and the threads that
     * deliver packets or end the request.
     */
    private final Object waitLock = new Object();
    /**
     * Guards dataPackets and dataSize together, so the running total always matches the stored
     * packets.
     */
    private final Object dataLock = new Object();
	private int id;
	/**
	 * True while run is gathering packets for the current attempt; onWriteFailed and cancelRequest
	 * force doneLoop only while it is set.
	 */
	private boolean looping = false;
	/**
	 * Package-private so ActionTimeoutTask can read it; once true, incoming packets are dropped
	 * and no other outcome is reported.
	 */
	boolean completed = false;
	/**
	 * Reply packets in arrival order; the first one carries the header that all size checks are
	 * based on.
	 */
	private List<byte[]> dataPackets = Collections.synchronizedList(new ArrayList<byte[]>());
	/**
	 * -2 means not yet assigned; buildRequestBytes assigns it once, so every resend reuses the
	 * number the reply must echo.
	 */
	protected int pkgNo = -2;
	protected Connection transport;
	/**
	 * Packet number read from the reply's second byte; it is -1 until a reply arrives and is reset
	 * to -1 on each restart.
	 */
	protected int resultPkgNo = -1;
	protected String resultPkgPrefix = "";
	/**
	 * Total bytes across dataPackets, compared with the frame size the header declares.
	 */
	private int dataSize = 0;
	private boolean restart = false;
	/**
	 * Restarts are allowed while this is below 2 before it is incremented, so failures 1 and 2
	 * resend and failure 3 ends the request.
	 */
	private int errorCount = 0;
	
	private boolean executed = false;
	protected OnBleRequestCallback<T> callback;
	OnBleProgressListener progressListener;
	
	/**
	 * The last percentage posted, so a progress task is posted only when the value changes.
	 */
	private int lastProgress = 0;
	private Runnable timeoutTask;
	
	/**
	 * Delay in milliseconds before the posted ActionTimeoutTask runs.
	 */
	private static final int timeoutTime = 5 * 1000;

	static {
		// forces ActionConfig to be initialised
		int chunkSize = ActionConfig.chunkSize;
	}
	
	/**
	 * Wakes every thread waiting on waitLock; the waiter re-checks dataPackets and dataSize after
	 * waking, so the data must be stored first.
	 */
	private void notifyWaiter() {
        StringLog.appendBoolean(StringLog.newLog("notifyThread isLoop :"), looping);
        synchronized (waitLock) {
            waitLock.notifyAll();
        }
    }

    /**
     * run calls this while already holding waitLock; the nested lock is reentrant and wait
     * releases it. An interrupt is swallowed, so the caller simply re-checks its state.
     */
    private void waitForData() {
        synchronized (waitLock) {
            try {
                InnerLog.i("wait");
                waitLock.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
	
	/**
	 * Ends one attempt by validating what arrived, then either delivers the result or calls
	 * checkFailOrRestart. It runs on the worker thread and also from onWriteFailed and
	 * cancelRequest.
	 */
	private void doneLoop() {
		looping = false;
		InnerLog.i("BaseE2Action doneLoop");
		// Receiving nothing at all counts as a failed attempt.
		if (dataPackets.size() == 0) {
			checkFailOrRestart();
			return;
		} else {
			byte[] firstPkg = dataPackets.get(0);
			// Copies up to 9 header bytes after the prefix and packet number; BleUtils decodes
			// them into dataLen (command id plus body) and, through e2_len, the width of the
			// length field.
			byte[] lenByte = new byte[9];
			System.arraycopy(firstPkg, 2, lenByte, 0, Math.min(lenByte.length, firstPkg.length - 2));
			int[] e2_len = new int[1];
			int dataLen = BleUtils.getE2LenFromByteArray(lenByte, e2_len);
			int len = e2_len[0];
			// With a 1-byte length field and a 10-byte body, dataLen is 12 and fullSize is 1 + 2 +
			// 12 + 2 = 17.
			long fullSize = (long) len + 2 + dataLen + 2;
			// Accepted only if the header decodes, the length covers the 2-byte command id, enough
			// bytes arrived, and the reply echoes 'A' and this request's packet number; any bytes
			// past fullSize are ignored.
			if (len >= 0 && dataLen >= 2 && dataSize >= fullSize && "A".equals(resultPkgPrefix) && pkgNo == resultPkgNo) {
				byte[] resultData;
				// Joined under dataLock so onReceiveData cannot change the list or total while
				// they are copied.
				synchronized (dataLock) {
					resultData = new byte[dataSize];
					int offset = 0;
					for (int i = 0; i < dataPackets.size(); i++) {
						byte[] pkt = dataPackets.get(i);
						System.arraycopy(pkt,0,resultData,offset,pkt.length);
						offset += pkt.length;
					}
				}
				
				byte[] body = new byte[dataLen-2];
				System.arraycopy(resultData, len+2+2, body, 0, body.length);
				byte[] checkBuff = new byte[dataLen+2+len];
				System.arraycopy(resultData, 0, checkBuff, 0, checkBuff.length);
				byte[] checkCode = new byte[2];
				System.arraycopy(resultData, len+2+dataLen, checkCode, 0, checkCode.length);
				
				// The CRC covers every byte before the two check bytes, the same span
				// buildRequestBytes checksums.
				int crcInt = BleUtils.genCrcInt(checkBuff);
				int crcShort = ByteUtil.getIntFrom2Byte(checkCode,0);
				InnerLog.innerInfo("BaseE2Action crcInt :"+crcInt +", crcShort:"+crcShort);
				if (crcInt == crcShort) {
					int cmdId = this.getCmdId();
			        final int cmdIdGet = ByteUtil.getShort(resultData, len + 2);
			        InnerLog.innerInfo("BaseE2Action  cmdId :"+cmdId +",resultCmdIdGet :"+cmdIdGet + " , crcInt :"+crcInt +",crcShort:"+crcShort);
					// A reply for another command counts as a failed attempt; an error reply under
					// id 153 is only parsed and logged first.
					if (cmdId != cmdIdGet) {
						// 153: the device answered with an error message
						if (cmdIdGet == 153) {
							try {
								ErrorPull errorPull = ErrorPull.parseFrom(body);
								InnerLog.innerInfo("errorPull >>>>>"+errorPull);
							} catch (InvalidProtocolBufferException e) {
								e.printStackTrace();
							}
						}
						checkFailOrRestart();
						return;
					} else {
						try {
							// A body that fails to parse also counts as a failed attempt.
							parseResult(body);
						} catch (Exception e) {
							e.printStackTrace();
							checkFailOrRestart();
							return;
						}
					}
				} else {
		            InnerLog.innerError("BaseE2Action crcInt != crcShort readyFail crcInt :"+crcInt +",crcShort:"+crcShort);	
		            checkFailOrRestart();
		            return;
				}
	        } else {
	            InnerLog.innerError("BaseE2Action datas.size readyFail dataSize:"+dataSize+",fullSize :"+fullSize + ",resultPkgPrefix :"+resultPkgPrefix
	            		+",pkgNo :"+pkgNo+",resultPkgNo :"+resultPkgNo);
	            
	            checkFailOrRestart();
	            return;
	        }
		}
        // Reached only after a successful parse; a cancel that already set completed skips
        // delivery. ActionTimeoutTask is then rescheduled and acts only if completed is still
        // false when it runs.
        if (!completed) {
            deliverResult();
            cancelTimeout();
            if (timeoutTask == null) {
            	timeoutTask = new ActionTimeoutTask(this);
			}
        	HandlerUtils.getHandler().postDelayed(timeoutTask,timeoutTime);
        }
	}
	
	
	
	/**
	 * Removes a pending ActionTimeoutTask, if one was ever created.
	 */
	private void cancelTimeout() {
		if (timeoutTask != null) {
			HandlerUtils.getHandler().removeCallbacks(timeoutTask);
		}
	}

	/**
	 * Any failure while disconnected or without a transport, or the third failure in a row, ends
	 * the request through onRequestFail. Otherwise restart is set for run's outer loop.
	 */
	private void checkFailOrRestart() {
		restart = errorCount < 2 && transport != null && ((BluetoothDataParser)transport).isConnected();
		errorCount ++;
		InnerLog.innerInfo("BaseE2Action checkFailOrRestart restart:"+restart + ", errorResultNoCount :"+errorCount + ",mParser != null:"+(transport != null));
		if (!restart) {
			onRequestFail();
		}
	}

	/**
	 * register data parser
	 */
	@Override
	public void bindParser(Connection transport) {
		this.transport = transport;
	}
	
	/**
	 * Called by doneLoop with the body only, after all frame checks pass; an exception here counts
	 * as a failed attempt.
	 */
	public abstract void parseResult(byte[] body) throws InvalidProtocolBufferException;
	public abstract byte[] buildPayload();
	/**
	 * Must lie within the short range, since buildRequestBytes converts it with Short.parseShort,
	 * and must match the id the device echoes back.
	 */
	public abstract int getCmdId();
	
	@Override
	public final boolean isMultiResult() {
		return true;
	}
	
	@Override
	public final boolean isValidResult(byte[] data){
		return true;
	}
	
	/**
	 * Frame layout: 'A', pkgNo, length, cmdId (2 bytes), payload, crc (2 bytes)
	 */
	@Override
	public byte[] buildRequestBytes() {
		byte[] payload = buildPayload();
		int cmdId = getCmdId();
		// The packet number is taken once per action, so restarts resend the same number and
		// doneLoop can match the reply's echo.
		if (pkgNo == -2) {
			// The modulo keeps a non-negative counter within 0 to 254, so it fits the single
			// header byte.
			pkgNo = SequenceGenerator.getInstance().nextPkgNo() % 255;
		}
		byte[] cmdIdByte = new byte[2+payload.length];
		// The command id becomes two bytes; the string round trip through Short.parseShort throws
		// for ids outside the short range.
		ByteUtil.putShort(cmdIdByte, Short.parseShort(String.valueOf(cmdId), 10), 0);
		System.arraycopy(payload, 0, cmdIdByte, 2, payload.length);
		// The length field encodes command id plus payload, for example 12 for a 10-byte payload;
		// its width is chosen by BleUtils.
		byte[] lenByte = BleUtils.e2LenToByteArray(cmdIdByte.length);
		byte[] resultData = new byte[2+lenByte.length+cmdIdByte.length];
		resultData[0] = (byte) 'A';
		resultData[1] = BleUtils.int2Byte(pkgNo);
		System.arraycopy(lenByte, 0, resultData, 2, lenByte.length);
		System.arraycopy(cmdIdByte, 0, resultData, 2+lenByte.length, cmdIdByte.length);
		
		// The CRC covers prefix, packet number, length, command id and payload, and is appended as
		// the last two bytes.
		int crcInt = BleUtils.genCrcInt(resultData);
		
		byte[] resultDataFullsize = new byte[resultData.length+2];
		System.arraycopy(resultData, 0, resultDataFullsize, 0, resultData.length);
		
		ByteUtil.putIntTo2Byte(resultDataFullsize,crcInt,resultData.length);
		InnerLog.innerInfo("onBodyData  pkgNo :"+pkgNo + ", cmdId :"+cmdId + " , resultData.length :"+resultDataFullsize.length);
		return resultDataFullsize;
	}


	@Override
	public int getId() {
		return id;
	}
	
    @Override
	public void run() {
		do {
			InnerLog.innerInfo("BaseE2Action restart :"+restart);
			if (restart) {
				// Clears the previous attempt's packets and counters before resending, so stale
				// bytes cannot be joined with the new reply.
				dataPackets.clear();
				dataSize = 0;
				resultPkgNo = -1;
				byte[] data = buildRequestBytes();
				((BluetoothDataParser)transport).onChildWriteResult(data, true);
			}
			restart = false;
			looping = true;

            // A disconnected transport cancels the request and ends the worker thread.
            if (transport != null && !((BluetoothDataParser)transport).isConnected()) {
				this.cancelRequest();
                return;
            }
			
			// Checked under waitLock, so a packet arriving before the wait starts still wakes it.
			synchronized (waitLock) {
				if (dataPackets.size() == 0) {
					waitForData();
				}
			}
			// Woken with nothing received, by a failed wait or a cancel: doneLoop has already
			// chosen between a restart and a failure.
			if (dataPackets.size() == 0) {
				continue;
			}
			// The first packet's header fixes the frame size this attempt waits for.
			byte[] firstPkg = dataPackets.get(0);
			resultPkgPrefix = String.valueOf((char)firstPkg[0]);
			resultPkgNo = firstPkg[1]&0xff;
			byte[] lenByte = new byte[9];
			System.arraycopy(firstPkg, 2, lenByte, 0, Math.min(lenByte.length, firstPkg.length - 2));
			int[] e2_len = new int[1];
			long dataLen = BleUtils.getE2LenFromByteArray(lenByte, e2_len);
			int len = e2_len[0];
			InnerLog.innerInfo("BaseE2Action firstPkg len :"+firstPkg.length+" , dataLen:"+dataLen);
			do {
				InnerLog.innerInfo("run len "+":"+len+",dataLen:"+dataLen+",datas.size():"+dataPackets.size());		
				long fullSize;
                synchronized (dataLock) {
                    // Same formula as doneLoop: 2 header bytes, the length field, command id plus
                    // body, and 2 CRC bytes.
                    fullSize = len + 2 + dataLen + 2L;
                    looping = this.dataSize < fullSize;
                }
                
               	// Capped at 99 so the end is signalled only by onEnd; for example, 17 of 34 bytes
               	// gives 50.
               	int progress = fullSize > 0 ? Math.min(99, (int) (dataSize*100L/fullSize)) : 0;
                if (lastProgress != progress) {
                	lastProgress = progress;
            		HandlerUtils.getHandler().post(new ActionProgressTask(this,progress));
       			}
                
                if (looping) {
                    // Rechecked under the locks because onReceiveData may have added bytes since
                    // the last check; its notify waits for waitLock, so it cannot come before the wait.
                    synchronized (waitLock) {
                        synchronized (dataLock) {
                            looping = this.dataSize < fullSize;
                        }
                        if (looping) {
                            waitForData();
                            continue;
                        }
                    }
                }
                InnerLog.innerInfo("do end doneLoop"); 
                doneLoop();
			} while (looping);
			
	        InnerLog.i("run end"); 
			// A cancelled request is not sent again.
		} while (restart && !completed);
        InnerLog.i("thread end"); 
	}

	@Override
	public synchronized void executeAction() {
		if (executed || BLEConst.isSpeedTest) {
			return;
		}
		executed = true;
		InnerLog.i("executedAction");
		HandlerUtils.getActionThreadPool().submit(this);
	}
	
	@Override
	public void onReceiveData(byte[] packet) {
        InnerLog.i("BaseE2Action addResultData ...");
        if (completed) {
            InnerLog.i("BaseE2Action isComplete datas :"+dataPackets.size());
            return;
        }
        synchronized (dataLock) {
			// The first packet must be longer than 2 bytes and start with 'A', otherwise it is
			// dropped and cannot become the header; later packets are stored without checks.
			if (dataPackets.size() == 0 ) {
				if (packet != null && packet.length > 2 && "A".equals(String.valueOf((char)packet[0]))) {
					dataPackets.add(packet);
					dataSize += packet.length;
				} else {
		            InnerLog.innerError("BaseE2Action Invalid First Package");	
				}
			} else {
				dataPackets.add(packet);
				dataSize += packet.length;
			}
		}
        // Notifies only when something is stored, so a rejected first packet leaves run waiting.
        if (dataPackets.size() > 0) {
            notifyWaiter();
        }
	}
	
    protected abstract T getResult();
    
    /**
     * A null from getResult means failure; any other value, including Boolean false from the
     * settings actions, is reported as success with that value.
     */
    protected void deliverResult() {
    	T result = getResult();
		if (result != null) {
    		deliverSuccess(result);
		} else {
    		onRequestFail();
		}
    }
 
	@Override
	public void onWriteFailed() {
		InnerLog.i("callbackToSecondTimeout");	
		if (looping) {
			InnerLog.innerInfo("timeout doneLoop");
			doneLoop();
			notifyWaiter();
		}
	}

	@Override
	public void onRetry() {
		HandlerUtils.getHandler().post(new ActionStartTask(this));
	}

	@Override
	public void setCallback(OnBleRequestCallback<T> callback) {
		this.callback = callback;
	}
	
	/**
	 * The first outcome wins, because completed turns this and the other outcome methods into
	 * no-ops. It cancels the timeout, posts onEnd, reports success to the transport, then posts
	 * the callback with code 0.
	 */
	protected synchronized void deliverSuccess(final T result) {
		if (completed) {
			return;
		}
		completed = true;
		cancelTimeout();
		InnerLog.i("callbackResultSuccess..............");	
		notifyEnd(true);
		if (transport != null) {
			((BluetoothDataParser)transport).onWriteSuccess();
		}
		HandlerUtils.getHandler().post(new Runnable() {
			@Override
			public void run() {
				OnBleRequestCallback<T> requestCallback = callback;
				if (requestCallback != null) {
					requestCallback.onCallback(0, result);
				}
			}
		});
	}
	
	/**
	 * Works like deliverSuccess, but reports failure to the transport and posts code -1 with a
	 * null result.
	 */
	public synchronized void onRequestFail() {
		if (completed) {
			return;
		}
		completed = true;
		cancelTimeout();
		notifyEnd(false);
		if (transport != null) {
			((BluetoothDataParser)transport).onWriteFailure();
		}
		HandlerUtils.getHandler().post(new Runnable() {
			@Override
			public void run() {
				OnBleRequestCallback<T> requestCallback = callback;
				if (requestCallback != null) {
					requestCallback.onCallback(-1, null);
				}
			}
		});
	}
	
	@Override
	public synchronized void cancelRequest() {
		if (completed) {
			return;
		}
		completed = true;
		cancelTimeout();
		InnerLog.innerError("callbackResultFail..............");	
		notifyEnd(false);
		if (looping) {
			InnerLog.innerInfo("timeout doneLoop");
			doneLoop();
			notifyWaiter();
		}
		HandlerUtils.getHandler().post(new Runnable() {
			@Override
			public void run() {
				OnBleRequestCallback<T> requestCallback = callback;
				if (requestCallback != null) {
					requestCallback.onCallback(-1, null);
				}
			}
		});
	}
	
	/**
	 * Posts onEnd through the same handler as the callbacks, so the listener hears the end before
	 * the callback posted after it runs.
	 */
	protected void notifyEnd(final boolean success) {
		HandlerUtils.getHandler().post(new Runnable() {
			@Override
			public void run() {
	        	if (progressListener != null) {
	        		progressListener.onEnd(success);
	        	}
			}
		});
		
	}
 
}
