/*
 * Drives a blocking retry loop on the calling thread. startRun checks callback.canRetry before
 * each attempt, launches doInterface, then waits on the callback until the subclass calls publish.
 * publish either counts a failed try, ends the loop on success, or records a final failure. retry
 * and retryLoop are the state that both methods read and change.
 */
package com.zalvelio.sportwatch.ble.util;

/**
 * Runs doInterface up to maxRetry + 1 times. The subclass reports each outcome through publish,
 * which wakes the waiting thread.
 */
public abstract class RetryRunner {
    private boolean continueIfFail = false;//(最大重试次数)失败后是否不回调resultFail
    private boolean isFailed = false;//是否(最大重试次数)失败
    private IRetryCallback callback;
    /**
     * Failed attempts so far; publish raises it only while it is below maxRetry.
     */
    private int retry = 0;
    private int maxRetry = 2;
    private boolean retryLoop = true;

    public RetryRunner(IRetryCallback callback){
        this(2, callback, false);
    }

    public RetryRunner(int maxRetry, IRetryCallback callback){
        this(maxRetry, callback, false);
    }

    public RetryRunner(IRetryCallback callback, boolean continueIfFail){
        this(2, callback, continueIfFail);
    }

    public RetryRunner(int maxRetry, IRetryCallback callback, boolean continueIfFail){
        this.maxRetry = maxRetry;
        this.callback = callback;
        this.continueIfFail = continueIfFail;
    }

    protected abstract void doInterface();

    public void startRun() {
        // With maxRetry 2 and every attempt failing, publish moves retry from 0 to 1 to 2. The
        // third failure finds retry equal to maxRetry, sets isFailed and calls resultFail unless
        // continueIfFail is set, so doInterface runs three times.
        while (retry <= maxRetry && retryLoop){
            if(retry > 0){
                callback.retryInterface();
            }
            callback.callbackInterface();
            if(callback.canRetry()){
                doInterface();
                // Blocks until publish calls threadWakeup. If canRetry is false after the wake,
                // that counts as a final failure.
                callback.threadWait();
                if(!callback.canRetry()){
                    // retryLoop is cleared first so that publish takes its final-failure branch,
                    // whatever retries remain.
                    retryLoop = false;
                    publish(false);
                    break;
                }
            }else{
                retryLoop = false;
                publish(false);
                break;
            }
        }
    }

    /**
     * Lets a subclass stop further attempts: the loop exits at its next condition check, and a
     * later publish(false) is treated as a final failure.
     */
    protected void retryLoopEnd(){
        retryLoop = false;
    }

    protected void publish(boolean isSuccess){
        if(!isSuccess){
            InnerLog.i("publish result:" + isSuccess + ",retry :" + retry);
            if(retry < maxRetry && retryLoop){
                retry ++ ;
            }else{
                isFailed = true;
                retryLoop = false;
                if(!continueIfFail)
                    callback.resultFail();

            }
        }else{
            // Success stops the loop without changing retry or isFailed.
            retryLoop = false;
        }
        callback.threadWakeup();
    }

    public boolean isFailed(){
        return isFailed;
    }


}
