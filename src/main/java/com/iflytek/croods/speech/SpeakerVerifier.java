/*
 * Wraps the cloud IdentityVerifier in a process-wide singleton for voiceprint work: enrolling or
 * verifying a speaker, querying or deleting a stored model, and downloading password lists.
 * Callers set parameters such as sst, ptxt, pwdt and rgn through setParameter, call startListening
 * to open a session, then call startRecoder to capture audio. Each recorded buffer reaches the
 * inner record listener, which reads those same parameters back from the verifier and writes the
 * audio under the ivp scene with an enroll or verify request string. stopListening and cancel end
 * the write and stop the recorder, and destroy releases the verifier and frees the singleton slot.
 */
package com.iflytek.croods.speech;

import android.content.Context;

import com.iflytek.cloud.IdentityListener;
import com.iflytek.cloud.IdentityVerifier;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechUtility;
import com.iflytek.cloud.record.PcmRecorder;
import com.iflytek.cloud.util.VerifierUtil;
import com.iflytek.logger.UnicLog;

/*
 * 类名: SpeakerVerifier
 * 用途：声纹识别类
 */
public class SpeakerVerifier {
	// 日志标签
	private static final String TAG = SpeakerVerifier.class.getSimpleName();
	// 本类实例
	private static SpeakerVerifier mSpeakerVerifier = null;
	// 身份验证对象
	private IdentityVerifier mVerifier = null;
	// 录音机
	private PcmRecorder mPcmRecorder;
	// 同步标示
	private static final Object mLocker = new Object();


	// 监听器的状态
	static final public int LISTENER_DOWNLOAD_PWD = 1;
	static final public int LISTENER_REGISTER_ISV = 2;
	static final public int LISTENER_VERIFY_ISV = 3;
	static final public int LISTENER_QUERY_MODEL = 4;
	static final public int LISTENER_DELETE_MODEL = 5;
	//服务设置
	static final public String SST_ENROLL = "enroll";
	/**
	 * SST_ENROLL and this value must match the sst parameter exactly for onRecordBuffer to write
	 * audio; with any other sst value each recorded buffer is dropped.
	 */
	static final public String SST_VERIFY = "verify";
	/**
	 * QUERY_MODEL and DELETE_MODEL are passed through sendRequest as the operation argument of
	 * execute, not as sst values.
	 */
	static final public String QUERY_MODEL = "query";
	static final public String DELETE_MODEL = "delete";


	/**
	 * Private so that createVerifier is the only way to build one; the listener receives the init
	 * result code of the underlying verifier.
	 */
	private SpeakerVerifier(Context ctx, InitListener listener) {
		mVerifier = IdentityVerifier.createVerifier(ctx, listener);
	}

	/**
	 * Singleton guarded by mLocker. The instance is only created once SpeechUtility.getUtility()
	 * is non-null, so this returns null until the utility exists, and a later call can still
	 * create it. After creation, the context and listener of later calls are ignored until destroy.
	 */
	public static SpeakerVerifier createVerifier(Context context,
			InitListener listener) {
		synchronized (mLocker) {
			if (mSpeakerVerifier == null) {
				//MSC Util初始化成功才创建声纹识别类
				if (null != SpeechUtility.getUtility()){
					mSpeakerVerifier = new SpeakerVerifier(context, listener);
				}
			}
		}
		return mSpeakerVerifier;
	}

	public IdentityVerifier getVerifier(){
		return mVerifier;
	}

	/**
	 * Resets all verifier parameters, selects the ivp scene and requests the password list of the
	 * given type, with the result delivered to listener. Because params is cleared first, any sst,
	 * ptxt or auth_id set earlier must be set again before the next session.
	 */
	public void getPasswordList(int pwdType,  IdentityListener listener) {
		if (null == mVerifier) {
			UnicLog.e(TAG, "SpeakerVerifier getPasswordList failed, is not running");
			return;
		}
		mVerifier.setParameter("params", null);
		mVerifier.setParameter("scenes", "ivp");
		StringBuffer requestParam = new StringBuffer();
		// For pwdType 3 the request string is "pwdt=3,", with the same trailing comma as the other
		// request strings built in this class.
		requestParam.append("pwdt="+pwdType+",");
		mVerifier.execute("ivp", "download", requestParam.toString(), listener);
	}
	
	public String generatePassword(int pwdLength) {
		return VerifierUtil.generateNumberPassword(pwdLength);
	}

	//开始监听声纹，未初始化时返回错误码21001
	public int startListening(IdentityListener listener) {
		// Otherwise the verifier's own return code is passed back; in this class audio reaches the
		// verifier only through the record listener started by startRecoder.
		UnicLog.v(TAG, "startListening");
		if (null==mVerifier)
			return 21001;
		else
			return mVerifier.startWorking(listener);
	}

	public void startRecoder(){
		UnicLog.v(TAG, "startRecoder");
		try {
			// A SpeechError from creating or starting the recorder is only logged, so the caller
			// gets no failure signal.
			mPcmRecorder = new PcmRecorder(16000, 40);
			mPcmRecorder.startRecording(mPcmRecordListener);
		} catch (SpeechError e) {
			UnicLog.e(TAG, e.getMessage(), e.getCause());
		}
	}

	public void stopRecorder() {
		UnicLog.v(TAG, "stopRecorder");
		if (null != mPcmRecorder) {
			// Does nothing if startRecoder never created a recorder.
			mPcmRecorder.stopRecord(true);
		}
	}


	//停止监听声纹
	public void stopListening() {
		UnicLog.v(TAG, "stopListening");
		// stopListening and cancel act only while the verifier reports it is working; otherwise
		// they log and return without touching the recorder.
		if (null == mVerifier || !mVerifier.isWorking()) {
			UnicLog.e(TAG, "SpeakerVerifier stopListening failed, is not running");
			return;
		}
		mVerifier.stopWrite("ivp");
		stopRecorder();
	}

	public boolean isListening() {
		return (null!=mVerifier && mVerifier.isWorking());
	}

	//取消监听声纹
	public void cancel() {
		UnicLog.v(TAG, "cancel");
		if (null == mVerifier || !mVerifier.isWorking()) {
			UnicLog.e(TAG, "SpeakerVerifier stopListening failed, is not running");
			return;
		}
		mVerifier.stopWrite("ivp");
		stopRecorder();
		// Beyond what stopListening does, this also cancels the verifier session.
		mVerifier.cancel();
	}


	//设置参数
	public boolean setParameter(String param,String value) {
		if(mVerifier!=null)
			return mVerifier.setParameter(param,value);
		else
			return false;
	}

	//获取参数
	public String getParameter(String param) {
		// Null is returned both when no verifier exists and when the verifier has no value, so
		// callers cannot tell the two apart.
		if(mVerifier==null)
			return null;
		return mVerifier.getParameter(param);
	}


	public boolean destroy() {
		synchronized (mLocker) {
			// The slot is cleared only if it still points at this object, so destroying a stale
			// instance never drops a newer one; the verifier itself is destroyed either way.
			if (mSpeakerVerifier == this) {
				mSpeakerVerifier = null;
			}
		}
		if( null != mVerifier ){
			return mVerifier.destroy();
		}
		return false;
	}


	public int sendRequest(String msg,IdentityListener listener) {
		if (null==mVerifier)
			return 21001;
		else {
			StringBuffer requestParam = new StringBuffer();
			// pwdt is read back from the verifier, so it must be set before this call; with pwdt 3
			// the string is "pwdt=3,", and a null value would be appended as "pwdt=null,".
			requestParam.append("pwdt=").append(mVerifier.getParameter("pwdt")).append(",");
			return mVerifier.execute(
					"ivp", msg, requestParam.toString(), listener);
		}

	}


	//将录音的pcm数据写入声纹验证对象
	private PcmRecorder.PcmRecordListener mPcmRecordListener = new PcmRecorder.PcmRecordListener() {

		// Recorder lifecycle and error events are ignored, so recorder failures after start reach
		// no caller.
		@Override
		public void onRecordReleased() {
		}

		@Override
		public void onRecordStarted(boolean started) {
		}

		@Override
		public void onError(SpeechError error) {
		}

		@Override
		public void onRecordBuffer(byte[] data, int offset, int length) {
			//按业务类型写入数据
			StringBuffer requestParam = new StringBuffer();
			// Runs for each captured buffer and reads sst, rgn, ptxt and pwdt back on every call,
			// so changing them mid-recording changes later writes. For enroll with rgn 5, ptxt
			// 1234 and pwdt 3 the string is "rgn=5,ptxt=1234,pwdt=3,"; verify leaves out rgn.
			String sst = mVerifier.getParameter("sst");

			if (SST_ENROLL.equals(sst)){
				requestParam.append("rgn="
						+ mVerifier.getParameter("rgn")+",");
				requestParam.append("ptxt="+mVerifier.getParameter("ptxt")+",");
				requestParam.append("pwdt="+mVerifier.getParameter("pwdt")+",");
				mVerifier.writeData("ivp", requestParam.toString(), data, 0, length);
			}else if (SST_VERIFY.equals(sst)){
				requestParam.append("ptxt="+mVerifier.getParameter("ptxt")+",");
				requestParam.append("pwdt="+mVerifier.getParameter("pwdt")+",");
				mVerifier.writeData("ivp", requestParam.toString(), data, 0, length);
			}
		}
	};
}
