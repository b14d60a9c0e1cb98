/*
 * Sends requests to the watch one at a time. writeToWatch queues a WriteMessage, and a handler on
 * its own HandlerThread takes one message at a time, calls executeAction and posts its bytes to
 * the BleManager sink. It then resends them on a timer until onWriteSuccess, onWriteFailure or the
 * retry limit ends the message. Incoming bytes go through resolveReadData, which drops error
 * frames, routes prefixed frames to a PacketSplitter and passes the rest to the current message.
 * Handler dispatch and the synchronized methods share the parser's lock, and dataSink must be a
 * BleManager.
 */
package com.zalvelio.sportwatch.ble.writer;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.zalvelio.sportwatch.ble.BleManager;
import com.zalvelio.sportwatch.ble.action.BaseE2Action;
import com.zalvelio.sportwatch.ble.entity.BluetoothOptions;
import com.zalvelio.sportwatch.ble.parser.PacketSplitter;
import com.zalvelio.sportwatch.ble.util.BLEConst;
import com.zalvelio.sportwatch.ble.util.BleUtils;
import com.zalvelio.sportwatch.ble.util.InnerLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BluetoothDataParser implements Connection {

	/**
	 * Maps a leading string prefix of incoming data to its splitter; resolveReadData checks these
	 * before the current message sees the data.
	 */
	private Map<String, PacketSplitter> parsers = new HashMap<String, PacketSplitter>();
	/**
	 * Must be a BleManager: isConnected and code 6 cast it, so any other Observer throws
	 * ClassCastException.
	 */
	private Observer dataSink;

	private Handler controlHandler;
	private HandlerThread parserThread;
	
	/**
	 * Set when a message leaves the queue and cleared on success or failure; while set,
	 * checkAndWriteNext starts nothing.
	 */
	private boolean isWriting = false;

	/**
	 * Delay before each resend; applyOptions clamps it.
	 */
	private int writeTimeoutMillis = 3000;
	/**
	 * Limits both full resends (code 4) and child resends (code 5).
	 */
	private int maxRetryCount = 3;

	/**
	 * Static, so every parser instance in the process shares one queue.
	 */
	private static List<QueuedMessage> pendingMessages = Collections
			.synchronizedList(new ArrayList<QueuedMessage>());

	/**
	 * The message being written; read by the handler thread and by callers of resolveReadData and
	 * onChildWriteResult.
	 */
	private QueuedMessage currentMessage;

	/**
	 * The handler is created only in onLooperPrepared on the new thread, so writeToWatch returns
	 * false until it exists.
	 */
	public BluetoothDataParser() {
		super();

		parsers = new HashMap<String, PacketSplitter>();
		parserThread = new HandlerThread("BluetoothDataParser_ControlHandler") {
			@Override
			protected void onLooperPrepared() {
				createControlHandler(getLooper());
			}
		};
		parserThread.start();

	}

	private void createControlHandler(Looper looper) {
		controlHandler = new Handler(looper) {

			// Holds the parser's lock, so clearWriteQueue never runs in the middle of a message.
			@Override
			public void dispatchMessage(Message msg) {
				synchronized (BluetoothDataParser.this) {
					super.dispatchMessage(msg);
				}
			}

			// Codes: 0 enqueue, 3 start the next message if idle, 2 success, -1 failure, 4 full
			// send or resend, 5 child resend, 6 write bytes to the sink, 7 reply timeout.
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 0) {
					QueuedMessage queuedMessage = (QueuedMessage) msg.obj;
					pendingMessages.add(queuedMessage);
					// Removing any pending 3 before posting keeps at most one queue check
					// outstanding.
					removeMessages(3);
					sendEmptyMessage(3);
				} else if (msg.what == -1) {
					handleWriteFailure();
					removeMessages(3);
					sendEmptyMessage(3);
				} else if (msg.what == 3) {
					checkAndWriteNext();
				} else if (msg.what == 2) {
					callbackWriteSuccessImpl();
					removeMessages(3);
					sendEmptyMessage(3);
				} else if (msg.what == 4) {
					// With maxRetryCount 3 the count goes 0, 1, 2 across three sends, and the
					// fourth firing fails the message. onRetry runs before every send, including
					// the first.
					if (isConnected() && currentMessage.writeRetryCount < maxRetryCount) {
						InnerLog.innerInfo("writeMsgImpl retry :" + currentMessage.writeRetryCount);
						currentMessage.message.onRetry();
						try {
							byte[] data = currentMessage.message.buildRequestBytes();
							// Leaving child mode (1) makes an invalid reply schedule a full
							// resend.
							currentMessage.resultState = 0;
							sendToWatch(data);
							scheduleWriteRetry();
						} catch (Exception e) {
							e.printStackTrace();
							onWriteFailure();
						}
					} else {
						onWriteFailure();
					}
					currentMessage.writeRetryCount++;
				} else if (msg.what == 5) {
					// Resends the pendingData stored by onChildWriteResult until childRetryCount
					// reaches maxRetryCount; a lost connection fails the message at once.
					if (currentMessage != null) {
						byte[] data = currentMessage.pendingData;
						if (isConnected()) {
							if (data == null || currentMessage == null) {
								controlHandler.removeMessages(-1);
								controlHandler.sendEmptyMessage(-1);
							} else {
								try {
									if (currentMessage.childRetryCount >= maxRetryCount) {
										onWriteFailure();
									} else {
										InnerLog.innerInfo("childDataRetry :" + currentMessage.childRetryCount);
										sendToWatch(data);
										scheduleChildRetry();
									}
								} catch (Exception e) {
									e.printStackTrace();
									InnerLog.e("realWriteChildData Exception" + e.getLocalizedMessage());
									controlHandler.removeMessages(-1);
									controlHandler.sendEmptyMessage(-1);
								}
							}
						} else {
							onWriteFailure();
						}
						currentMessage.childRetryCount++;
					}
				} else if (msg.what == 6) {
					
					((BleManager) dataSink).sendData((byte[]) msg.obj);
				} else if (msg.what == 7) {
					// Armed by resolveReadData after a reply to a non-BaseE2Action; it only calls
					// onWriteFailed and neither clears currentMessage nor posts -1.
					if (currentMessage != null) {
						InnerLog.innerError("mCurrentWritingMsg.callbackToSecondTimeout"
								+ currentMessage.message.getId());
						currentMessage.message.onWriteFailed();
					}
				}
			}
		};
	}

	/**
	 * Posting as code 6 keeps every sink write on the handler thread in posting order; null data
	 * is dropped.
	 */
	private void sendToWatch(byte[] data) {
		if (data == null) {
			return;
		}
		InnerLog.innerInfo("realWriteToWatch data.len :" + data.length);
		Message msg = controlHandler.obtainMessage(6, data);
		msg.sendToTarget();
	}

	/**
	 * Does nothing while busy or when the queue is empty. Otherwise it dequeues the oldest
	 * message, resets its write count, runs executeAction, clears old resend timers and posts 4
	 * for the first send.
	 */
	private synchronized void checkAndWriteNext() {
		InnerLog.innerInfo("BluetoothDataParser checkAndWriteMsgIfCanWrite isWorking() :" + isWriting);
		if (isWriting) {
		} else {
			if (pendingMessages.size() > 0) {
				currentMessage = null;
				isWriting = true;
				InnerLog.innerInfo("BluetoothDataParser checkAndWriteMsgIfCanWrite isWritingMsg = true");
				currentMessage = pendingMessages.get(0);
				pendingMessages.remove(0);
				currentMessage.writeRetryCount = 0;
				currentMessage.message.executeAction();
				InnerLog.innerInfo("BluetoothDataParser checkAndWriteMsgIfCanWrite mCurrentWritingMsg.action.executedAction()");
				cancelPendingWrites();
				controlHandler.sendEmptyMessage(4);
			}
		}
	}

	/**
	 * Replaces any pending full or child resend with a full resend after writeTimeoutMillis.
	 */
	private void scheduleWriteRetry() {
		cancelPendingWrites();
		controlHandler.sendEmptyMessageDelayed(4, writeTimeoutMillis);
	}

	private void scheduleChildRetry() {
		cancelPendingWrites();
		controlHandler.sendEmptyMessageDelayed(5, writeTimeoutMillis);
	}
	
	private void cancelWriteTimeout() {
		if (controlHandler != null) {
			controlHandler.removeMessages(7);
		}
	}

	/**
	 * Clears the busy flag and all timers for the message; the handler then posts 3 to start the
	 * next.
	 */
	private void callbackWriteSuccessImpl() {
		isWriting = false;
		InnerLog.innerInfo("BluetoothDataParser callbackWriteSuccessImpl isWritingMsg = false");
		cancelWriteTimeout();
		cancelPendingWrites();
		currentMessage = null;

	}

	/**
	 * Also runs through clearWriteQueue under the parser lock; cancelRequest is called on the
	 * dropped message.
	 */
	private void handleWriteFailure() {
		isWriting = false;
		InnerLog.innerInfo("BluetoothDataParser callbackWriteFailImpl isWritingMsg = false");
		cancelWriteTimeout();
		cancelPendingWrites();
		if (currentMessage != null) {
			currentMessage.message.cancelRequest();
			currentMessage = null;
		}
	}

	/**
	 * Removes only codes 4 and 5; the code-7 timeout is cleared by cancelWriteTimeout.
	 */
	private void cancelPendingWrites() {
		if (controlHandler != null) {
			controlHandler.removeMessages(4);
			controlHandler.removeMessages(5);
		}
	}

	public void setDataSink(Observer sink) {
		this.dataSink = sink;
	}

	/**
	 * A timeout of 100 becomes 500, or stays 100 in speed-test mode, and 60000 becomes 30000. A
	 * retry count of 0 becomes 1 and 9 becomes 5. Null options leave the values as they are.
	 */
	public void applyOptions(BluetoothOptions options) {
		if (options == null) {
			return;
		}

		writeTimeoutMillis = options.getWriteDataTimeOut();
			int minimumTime;
			if (BLEConst.isSpeedTest) {
				minimumTime = 90;
			} else {
				minimumTime = 500;
			}
			writeTimeoutMillis = Math.min(Math.max(writeTimeoutMillis, minimumTime), 30000);

		maxRetryCount = options.getWriteDataRetry();
		maxRetryCount = Math.min(Math.max(maxRetryCount, 1), 5);
	}

	/**
	 * Binds this parser to the message and posts it as code 0, so the message is queued on the
	 * handler thread.
	 */
	public <T> boolean writeToWatch(WriteMessage<T> message) {
		InnerLog.innerInfo("BluetoothDataParser writeToWatch mControlHandler != null :"	+ (controlHandler != null));
		if (controlHandler != null && message != null) {
			QueuedMessage queuedMessage = new QueuedMessage();
			queuedMessage.message = message;
			message.bindParser(this);

			Message msg = controlHandler.obtainMessage(0, queuedMessage);
			msg.sendToTarget();
			InnerLog.innerInfo("BluetoothDataParser writeToWatch sendToTarget");
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Stores pendingData, switches to child mode (resultState 1) and posts 5 for an immediate
	 * send. On success childRetryCount becomes the larger counter: with writeRetryCount 1 it
	 * becomes 1, leaving two child sends at a limit of 3. On failure it resets to 0. With no
	 * current message it posts -1.
	 */
	public void onChildWriteResult(byte[] pendingData, boolean success) {
		if (currentMessage == null) {
			controlHandler.removeMessages(-1);
			controlHandler.sendEmptyMessage(-1);
		} else {
			currentMessage.resultState = 1;
			currentMessage.pendingData = pendingData;
			currentMessage.childRetryCount = (success ? Math.max(
					currentMessage.writeRetryCount,
					currentMessage.childRetryCount) : 0);
			cancelPendingWrites();
			controlHandler.sendEmptyMessage(5);
		}

	}

	public boolean isConnected() {
		return ((BleManager) dataSink).isConnected();
	}

	public void resolveReadData(byte[] data) {
		if (data == null || data.length == 0) {
			return;
		} else {
			int minLength = 20;
			// Pads frames shorter than 20 bytes with zeros, so the 15-byte header copy stays in
			// bounds: 7 bytes become 20.
			byte[] tempdata = new byte[Math.max(minLength, data.length)];
			System.arraycopy(data, 0, tempdata, 0, data.length);

			// frames starting with this error marker are dropped
			byte[] header = new byte[15];
			System.arraycopy(tempdata, 0, header, 0, 15);
			boolean intercept = false;
			if ("CQEBLEINFOERROR".equals(BleUtils.byteArrayToString(header, 15))) {
				InnerLog.innerInfo("intercept error info");
				intercept = true;
			}
			if (intercept) {
				return;
			}

			// The first registered prefix the data (read as a default-charset string) starts with
			// wins; HashMap order decides between several matches. A matched frame never reaches
			// the current message.
			boolean matched = false;
			String dataString = new String(tempdata);
			Set<String> keySets = parsers.keySet();
			for (String str : keySets) {
				if (dataString.startsWith(str)) {
					byte[][] oneTimeData = parsers.get(str).splitPackets(tempdata);
					if (oneTimeData != null && oneTimeData.length > 0) {
						for (int i = 0; i < oneTimeData.length; i++) {
							if (oneTimeData[i] == null) {
							} else {
								sendToWatch(oneTimeData[i]);
							}
						}
					}
					matched = true;
					break;
				}
			}

			if (matched) {
				return;
			}

			if (currentMessage != null && currentMessage.message != null) {

				try {
					InnerLog.innerInfo("BluetoothDataParser resolveReadData mCurrentWritingMsg :"
							+ currentMessage);
					if (currentMessage == null) {
						InnerLog.innerInfo("mCurrentWritingMsg == null ");
						onWriteFailure();
						return;
					} else {
						InnerLog.innerInfo("BluetoothDataParser resolveReadData isValidResultCode");
						// An invalid reply keeps the message and re-arms the resend timer in its
						// current mode: full for -1 or 0, child for 1.
						if (!currentMessage.message.isValidResult(tempdata)) {
							InnerLog.innerInfo("mCurrentWritingMsg action isInValidResultCode ");

							cancelPendingWrites();

							if (currentMessage.resultState == -1) {
								scheduleWriteRetry();
							} else if (currentMessage.resultState == 1) {
								scheduleChildRetry();
							} else {
								scheduleWriteRetry();

							}
							return;
						}

					}

					// A valid reply stops resends. A multi-result BaseE2Action re-arms the resend
					// timer, and any other message type gets a code-7 timeout of 2000 ms
					// (writeTimeoutMillis in speed-test mode). A single-result BaseE2Action arms
					// no timer.
					cancelPendingWrites();
					boolean multiResult = currentMessage.message
							.isMultiResult();
					InnerLog.innerInfo("BluetoothDataParser resolveReadData isMultileResult :"
							+ multiResult);
					if (multiResult) {
						if (currentMessage != null
								&& (currentMessage.message instanceof BaseE2Action)) {
							if (currentMessage.resultState == -1) {
								scheduleWriteRetry();
							} else if (currentMessage.resultState == 1) {
								scheduleChildRetry();
							} else {
								scheduleWriteRetry();
							}
						} else {

							cancelWriteTimeout();
							controlHandler
									.sendEmptyMessageDelayed(
											7,
											(BLEConst.isSpeedTest ? writeTimeoutMillis
													: 2000));
						}
					} else {
						boolean ret = currentMessage != null
								&& (currentMessage.message instanceof BaseE2Action);
						if (ret) {

						} else {

							cancelWriteTimeout();
							controlHandler
									.sendEmptyMessageDelayed(
											7,
											(BLEConst.isSpeedTest ? writeTimeoutMillis
													: 2000));
						}
					}
					currentMessage.message.onReceiveData(tempdata);
				} catch (Exception e) {
					e.printStackTrace();
					InnerLog.innerError("resolveReadData exception :" + e.getLocalizedMessage());
					return;
				}
			}
		}
	}

	/**
	 * Removing before posting collapses repeated success calls into one pending message;
	 * onWriteFailure does the same for failure.
	 */
	public void onWriteSuccess() {
		controlHandler.removeMessages(2);
		controlHandler.sendEmptyMessage(2);
	}

	public void onWriteFailure() {
		controlHandler.removeMessages(-1);
		controlHandler.sendEmptyMessage(-1);
	}

	/**
	 * Runs handleWriteFailure on the caller's thread, not through the handler, but never while the
	 * handler is processing a message. Each queued message gets cancelRequest before the list is
	 * cleared.
	 */
	public synchronized void clearWriteQueue() {
		handleWriteFailure();

		for (int i = 0; i < pendingMessages.size(); i++) {
			pendingMessages.get(i).message.cancelRequest();
		}
		pendingMessages.clear();
	}

	/**
	 * Codes 6 and 7 are not removed one by one; quit() drops them with the rest of the looper
	 * queue.
	 */
	public void destroy() {
		clearWriteQueue();
		if (controlHandler != null) {
			controlHandler.removeMessages(-1);
			controlHandler.removeMessages(0);
			controlHandler.removeMessages(3);
			controlHandler.removeMessages(2);
			controlHandler.removeMessages(4);
			controlHandler.removeMessages(5);
		}
		if (parserThread != null) {
			parserThread.quit();
		}
	}

	/**
	 * Per-request state. resultState is -1 before the first send, 0 after a full send and 1 in
	 * child mode, and pendingData holds the bytes for child resends.
	 */
	private class QueuedMessage {
		int writeRetryCount;
		int childRetryCount;
		WriteMessage message;
		int resultState = -1;
		byte[] pendingData;
	}
}
