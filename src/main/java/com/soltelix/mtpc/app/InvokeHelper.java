/*
 * Runs network calls off the main thread and routes their outcome, a Status plus an optional
 * result, back to a callback. invoke wraps the callback in an InvokeRunner carrying the current
 * credentials and runs it in an InvokeTask; the runner turns exceptions into statuses. When a call
 * fails authentication and its activity is still alive, the task parks the runner under a
 * generated key and opens the login activity with that key instead of calling the callback.
 * retryCommand(key) later reruns the parked runner with the credentials current at that time.
 * getInstance() returns null until init() has run.
 */
package com.soltelix.mtpc.app;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Pair;

import com.google.gson.JsonElement;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class InvokeHelper {

	public enum Status {
		Ok,

		/**
		 * 网络请求失败, 网络连接异常
		 */
		TransportError,

		/**
		 * 数据解析异常 JSON错误
		 */
		JsonError,

		/**
		 * 其它内部异常
		 */
		Exception,

		/**
		 * 认证失败
		 */
		AuthFailed,

		/**
		 * 服务器错误
		 */
		ServerError
	}

	private static InvokeHelper sInstance;

	/**
	 * Counter for pending-command keys; the first key is "cmd_100", the next "cmd_101".
	 */
	private long mCommandSeq = 100L;

	/**
	 * Runners parked after an authentication failure, keyed by the string passed to the login
	 * activity; an entry leaves the map only through retryCommand.
	 */
	private Map<String, PendingCommand<?>> mPendingCommands = new HashMap<String, PendingCommand<?>>();

	private String mUsername;

	private String mPassword;

	public static void init() {
		new InvokeHelper();
	}

	public static InvokeHelper getInstance() {
		return sInstance;
	}

	/**
	 * Credentials are copied into the runner now, so changing them later affects this call only if
	 * it is retried.
	 */
	public <T> void invoke(boolean authInvoke, final Activity activity,
			final InvokeCallback<T> callback, final Class<?> loginActivityClass,
			final String loginActivityCommandKey) {

		InvokeRunner<T> runner = new InvokeRunner<T>(authInvoke, callback);
		runner.setUsernameAndPassword(mUsername, mPassword);
		InvokeTask<T> task = new InvokeTask<T>(activity, runner, loginActivityClass, loginActivityCommandKey);
		task.execute();
	}

	public void invokeUrl(boolean authInvoke, final Activity activity,
			final boolean isPost, final String url, final Map<String, String> params,
			final Callback callback, Class<?> loginActivityClass,
			String loginActivityCommandKey) {
		invoke(authInvoke, activity, new InvokeCallback<JsonElement>() {
			@Override
			public JsonElement executeInWorkerThread(String auth)
					throws Exception {
				// Null or empty params give null, not an empty list, to InvokeHelper2; otherwise
				// each map entry becomes one Pair, in the map's iteration order.
				Collection<Pair<String, String>> invokeParams = null;
				if (params != null && !params.isEmpty()) {
					invokeParams = new ArrayList<Pair<String, String>>();
				    for (Map.Entry<String, String> e : params.entrySet()) {
				    	invokeParams.add(new Pair<String, String>(e.getKey(), e.getValue()));
				    }
				}
				
				// isPost chooses between InvokeHelper2.post and get; auth is null unless the call
				// was made with authInvoke true.
				return isPost ? InvokeHelper2.post(url, invokeParams, auth) : InvokeHelper2.get(url, invokeParams,
						auth);
			}

			@Override
			public void onResult(Status status, JsonElement result) {
				callback.onResult(status, result);
			}
		}, loginActivityClass, loginActivityCommandKey);
	}

	public void setUsernameAndPassword(String username, String password) {
		mUsername = username;
		mPassword = password;
	}

	public void setPassword(String password) {
		mPassword = password;
	}

	public String getPassword() {
		return mPassword;
	}

	/**
	 * Private, so init() is the only way to create an instance; each call replaces sInstance with
	 * a new one that has an empty pending map and a counter back at 100.
	 */
	private InvokeHelper() {
		sInstance = this;
	}

	private <T> String saveCommand(final Activity activity,
			final InvokeRunner<T> command, final Class<?> loginActivityClass,
			final String loginActivityCommandKey) {
		String key = String.format("cmd_%d", mCommandSeq++);
		PendingCommand<T> pending = new PendingCommand<T>();
		pending.activityRef = new WeakReference<Activity>(activity);
		pending.command = command;
		pending.loginActivityClass = loginActivityClass;
		pending.loginActivityCommandKey = loginActivityCommandKey;
		mPendingCommands.put(key, pending);
		
		return key;
	}

	/**
	 * The entry is removed before running, so a second call with the same key does nothing; if the
	 * activity has been collected, the command is dropped without running and its callback is
	 * never called.
	 */
	public void retryCommand(String key) {
		PendingCommand<?> pending = mPendingCommands.get(key);
		if (pending != null) {
			mPendingCommands.remove(key);
			
			Activity activity = pending.activityRef.get();
			if (activity != null) {
				pending.command.setUsernameAndPassword(mUsername, mPassword);
				pending.execute(activity);
			}
		}
	}

    private static class PendingCommand<T> {
		WeakReference<Activity> activityRef;
		InvokeRunner<T> command;
		Class<?> loginActivityClass;
		String loginActivityCommandKey;
		
		public PendingCommand() {
		}
		
		public void execute(Activity activity) {
			InvokeTask<T> task = new InvokeTask<T>(activity, command, loginActivityClass, loginActivityCommandKey);
			task.execute();
		}
	}
    
    private static class InvokeTask<T> extends AsyncTask<String, Integer, InvokeRunner.Result<T>> {
    	private InvokeRunner<T> mRunner;
        private WeakReference<Activity> mActivityRef;
        private Class<?> mLoginActivityClass;
        private String mLoginActivityCommandKey;

        /**
         * With a null activity, mActivityRef stays null, so an authentication failure skips the
         * login step and reaches the callback with AuthFailed.
         */
        InvokeTask(Activity activity, InvokeRunner<T> runner, Class<?> loginActivityClass, String loginActivityCommandKey) {
        	if (activity != null) {
        		mActivityRef = new WeakReference<Activity>(activity);
        	}
        	mRunner = runner;
        	mLoginActivityClass = loginActivityClass;
        	mLoginActivityCommandKey = loginActivityCommandKey;
        }
        
        @Override
        protected InvokeRunner.Result<T> doInBackground(String... params) {
            return mRunner.execute();
        }
        
        @Override
		protected void onPostExecute(InvokeRunner.Result<T> result) {
        	// For example, an UnauthorizedException in the worker gives AuthFailed here; with the
        	// activity alive, the login activity starts and the return skips the callback.
        	if (result.status == InvokeHelper.Status.AuthFailed && mActivityRef != null) {
        		Activity activity = mActivityRef.get();
        		if (activity != null) {
					String key = InvokeHelper
							.getInstance()
							.saveCommand(activity, mRunner,
									mLoginActivityClass,
									mLoginActivityCommandKey);

					Intent intent = new Intent(activity
							.getApplicationContext(),
                            mLoginActivityClass);
					intent.putExtra(mLoginActivityCommandKey, key);
					activity.startActivity(intent);
					return;
        		}
        	}
        	
        	InvokeCallback<T> callback = mRunner.getCallback();
        	if (callback != null) {
        		callback.onResult(result.status, result.result);
        	}
        }
    }
    
	private static class InvokeRunner<T> {
		private final InvokeCallback<T> mCallback;
		private final boolean mAuth;
		private String mUsername;
		private String mPassword;
        
		InvokeRunner(boolean auth, InvokeCallback<T> callback) {
			mAuth = auth;
			mCallback = callback;
		}
		
		InvokeCallback<T> getCallback() {
			return mCallback;
		}
		
		void setUsernameAndPassword(String username, String password) {
			mUsername = username;
			mPassword = password;
		}
		
		/**
		 * Any Exception escaping work() is reported as Status.Exception, so doInBackground always
		 * gets a Result rather than an Exception.
		 */
		Result<T> execute() {
			Result<T> result;
			try {
				result = work();
			} catch (Exception e) {
				result = makeResult(Status.Exception);
			}
			return result;
		}

		private Result<T> makeResult(Status status) {
			Result<T> r = new Result<T>();
			r.status = status;
			return r;
		}

		/**
		 * The catch clauses are tried in order, and the first matching type sets the status; on
		 * any failure the result field stays null, so onResult receives the status with a null
		 * result.
		 */
		Result<T> work() throws IOException {
			Result<T> result;
			try {
				result = makeResult(Status.Ok);
				String auth = null;
				if (mAuth) {
					auth = InvokeHelper2.buildAuth(mUsername, mPassword);
				}
				result.result = mCallback.executeInWorkerThread(auth);
			} catch (InterruptedException e) {
				result = makeResult(Status.Exception);
			} catch (InvokeHelper2.UnauthorizedException e) {
				result = makeResult(Status.AuthFailed);
			} catch (InvokeHelper2.JsonException e) {
				result = makeResult(Status.JsonError);
			} catch (InvokeHelper2.ServerFailedException e) {
				result = makeResult(Status.ServerError);
			} catch (InvokeHelper2.InvokeException e) {
				result = makeResult(Status.TransportError);
			} catch (Exception e) {
				result = makeResult(Status.Exception);
			}
			return result;
		}

		static class Result<T> {
			Status status;
			T result;
		}
	}

	public interface Callback {
		void onResult(Status status, JsonElement result);
	}

	public interface InvokeCallback<T> {
		/**
		 * 该方法总是在工作线程中执行。请勿在此方法中直接更新UI。
		 * 
		 * @return 结果，传递给 onResult 。
		 */
		T executeInWorkerThread(String auth) throws Exception;

	    void onResult(Status status, T result);
	}
}
