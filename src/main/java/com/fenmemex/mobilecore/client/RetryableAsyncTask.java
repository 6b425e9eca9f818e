/*
 * An AsyncTask base that reacts to a failed result by asking the user and then rerunning the work
 * in a new instance, since an AsyncTask runs only once. retryableExecute stores the params so
 * retry can pass them to the instance made by createNewInstance, together with the reduced retry
 * budget and the password-prompt setting. onPostExecute reads NetInteract's last failure and
 * offers one of three prompts: accept an unknown certificate, sign in again by password or
 * browser, or acknowledge the error. Subclasses supply the success test, result handling, context,
 * and the stop and denial callbacks.
 */
package com.fenmemex.mobilecore.client;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.fenmemex.mobilecore.LoginActivity;
import com.fenmemex.mobilecore.R;

import java.security.cert.Certificate;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;

public abstract class RetryableAsyncTask<Params, Progress, Result> extends
		AsyncTask<Params, Progress, Result> {

	/**
	 * The retry budget is handed down the chain of new instances; the default of 3 allows two
	 * reruns after the first run.
	 */
	private int retrysLeft = 3;
	private Params[] params;

	private boolean promptForPasswordOnAccesDenied = true;

	/**
	 * Static so that a later successful task of any subclass can close a password dialog opened by
	 * another task.
	 */
	protected static AlertDialog enterPasswordDialog;

	public AsyncTask<Params, Progress, Result> retryableExecute(Params... params) {
		this.params = params;
		return safeParallelExecute(this, params);
	}

	protected void retry() {
		RetryableAsyncTask<Params, Progress, Result> clone = createNewInstance();
		clone.setPromptForPasswordOnAccesDenied(promptForPasswordOnAccesDenied);
		// Decrements this instance too. For example, with 1 left the new instance gets 0, it is
		// not run, and onStop and retryDenied are called instead.
		clone.retrysLeft = --retrysLeft;
		if (clone.retrysLeft > 0) {
			clone.retryableExecute(this.params);
		} else {
			onStop();
			retryDenied();
		}
	}

	protected abstract RetryableAsyncTask<Params, Progress, Result> createNewInstance();

	protected abstract boolean isSuccess(Result result);

	protected abstract void onPostErrorChecked(Result result);
	
	protected abstract Context getContext();

	protected abstract void onStop();

	protected abstract void retryDenied();

	public void setPromptForPasswordOnAccesDenied(boolean b) {
		promptForPasswordOnAccesDenied = b;
	}
	
	public void setMaxRetrys(int retrys) {
		retrysLeft = retrys;
	}

	/**
	 * A task whose subclass returns no context is treated as stale, and onPostExecute then does
	 * nothing.
	 */
	protected boolean isActual(){
		return getContext() != null;
	}
	
	@Override
	protected void onPostExecute(Result result) {
		if (!isActual()) {
			return;
		}
		if (isSuccess(result)) {
			RetryableAsyncTask.dismissDialog();
			onPostErrorChecked(result);
		} else {
			// The failure details come from the NetInteract singleton's last exception, not from
			// the result.
			NetInteract netInteract = NetInteract.getInstance();
			// A certificate means the last failure carried a server certificate. Clearing the
			// exception keeps a later failure from being taken for the same certificate problem.
			final Certificate cert = netInteract.getCertificateFromLastException();
			if (cert != null) {
				netInteract.clearLastException();
				AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
				final NetInteract finalNetInteract = netInteract;
				builder
					.setTitle(R.string.unknown_cert)
					.setMessage(R.string.continue_anyway)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// The certificate is saved before retry so the rerun has it
									// available.
									finalNetInteract.saveCertificate(cert);
									retry();
								}
							})
					.setNegativeButton(android.R.string.no,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									onStop();
									retryDenied();
								}
							})
					.setOnCancelListener(
								new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialog) {
										onStop();
										retryDenied();
									}
								}
							)
					.setNeutralButton(R.string.show_cert_details, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The details dialog shows the certificate's text and offers the same
							// choice: save and retry, or deny.
							new AlertDialog.Builder(getContext())
									.setTitle(R.string.cert_details_title)
									.setMessage(cert.toString())
									.setPositiveButton(R.string.save_and_continue,
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													finalNetInteract.saveCertificate(cert);
													retry();
												}
											})
									.setNegativeButton(android.R.string.cancel,
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													onStop();
													retryDenied();
												}
											})
									.setOnCancelListener(
											new DialogInterface.OnCancelListener() {
												@Override
												public void onCancel(DialogInterface dialog) {
													onStop();
													retryDenied();
												}
											})
									.create().show();
						}
					});


				AlertDialog alertDialog = builder.create();
				alertDialog.show();
			} else {
				// On every non-certificate failure the subclass is stopped before any dialog
				// appears.
				onStop();
				final Spanned msg = Html.fromHtml(netInteract.getLastExceptionMsg());
				// The decoded message text is compared with localized strings. A relogin message
				// always leads to a login prompt, while access denied does so only when
				// promptForPasswordOnAccesDenied is set.
				if ((msg != null && isEquals(msg, R.string.please_relogin)) 
						|| (promptForPasswordOnAccesDenied && isEquals(msg, R.string.access_denied))) {
					// In browser mode the last exception is cleared and a browser login replaces
					// the password dialog; this path makes no retry.
					if (LoginActivity.isBrowserMode(getContext())) {
						// reset the last exception before starting the browser login
						NetInteract.getInstance().setLastException(null);
						LoginActivity.startBrowserLogin(getContext(), NetInteract.getInstance().getHost());
					} else {
						final NetInteract finalNetInteract = netInteract;
						// prompts the user for the password if sign in fails, or
						// if he is not
						// logged in
						LayoutInflater inflater = (LayoutInflater) getContext()
								.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						final EditText editText = (EditText) inflater
								.inflate(R.layout.password, null);
						final AlertDialog.Builder setView = new AlertDialog.Builder(getContext())
								.setTitle(R.string.failed_sign_in)
								.setView(editText)
								.setPositiveButton(android.R.string.ok,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												// The entered password is stored on NetInteract
												// before retry, so the rerun uses it.
												finalNetInteract.setPassword(editText.getText()
														.toString());
												// try again with the new password
												retry();
											}
										}).setOnCancelListener(
								new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialog) {
										onStop();
										retryDenied();
									}
								});
						AlertDialog create = setView.create();
						// The listener clears the static only while it still refers to this
						// dialog, so a newer dialog's reference is kept.
						create.setOnDismissListener(new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
								if (enterPasswordDialog == dialog) {
									enterPasswordDialog = null;
								}
							}
						});
						create.show();
						// Kept static while shown so dismissDialog, called on any later success, can close it.
						enterPasswordDialog = create;
					}
				} else {
					// Any other error is shown with NetInteract's message and title; both OK and
					// cancel end in retryDenied without a retry.
					AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
					builder.setMessage(msg)
							.setTitle(netInteract.getLastExceptionTitle())
							.setPositiveButton(android.R.string.ok,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											retryDenied();
										}
									})

							.setOnCancelListener(new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									retryDenied();
								}
							});

					AlertDialog alertDialog = builder.create();
					alertDialog.show();
				}
			}

		}
	}

	/**
	 * Compares the plain text of the HTML-decoded message with the given string resource.
	 */
	private boolean isEquals(Spanned msg, int access_denied) {
		return msg.toString().equals(getContext().getString(access_denied));
	}

	/**
	 * Called on each successful result, and closes any password dialog that is still showing.
	 */
	public static void dismissDialog() {
		if (enterPasswordDialog != null) {
			enterPasswordDialog.dismiss();
			enterPasswordDialog = null;
		}
	}

	/**
	 * Runs the task on the shared thread pool when its queue has room, and otherwise uses execute.
	 * Synchronized so concurrent callers check the queue and submit one at a time.
	 */
	public static synchronized <Params, Progress, Result> AsyncTask<Params, Progress, Result> safeParallelExecute(
			AsyncTask<Params, Progress, Result> task,
			Params... params) {
		BlockingQueue<Runnable> queue = getExecutorQueue();
		if(queue == null || queue.remainingCapacity() <= 0){
			return task.execute(params);
		}
		return task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);

	}

	private static BlockingQueue<Runnable> getExecutorQueue() {
		// Returns null when the pool is not a ThreadPoolExecutor, because its queue cannot be read
		// then.
		if(AsyncTask.THREAD_POOL_EXECUTOR == null || !(AsyncTask.THREAD_POOL_EXECUTOR instanceof ThreadPoolExecutor)){
			return null;
		}
		return ((ThreadPoolExecutor)AsyncTask.THREAD_POOL_EXECUTOR).getQueue();
	}

}
