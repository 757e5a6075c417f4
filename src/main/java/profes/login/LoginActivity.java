/*
 * Runs the login screen. Users already logged in go straight to HomeActivity. Otherwise the login
 * button checks the storage and audio permissions and then passes the typed credentials to a
 * LoginAgent, whose integer result code either opens the next screen or restores the form. A
 * Firestore snapshot listener can show a remotely configured alert dialog before setup. The
 * ProgressListener callbacks are throttled through a shared volatile flag, so updates reach the
 * progress bar at most about once per 100 ms.
 */
package profes.login;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.pekiz.gsk.pekizprofes.R;
import com.victor.loading.rotate.RotateLoading;

import java.util.ArrayList;
import java.util.List;

import pencil.logger.Logger;
import pencil.util.AppVersionChecker;

import profes.database.LocalDatabase;
import profes.home.HomeActivity;
import profes.tools.ProgressListener;
import profes.util.DefaultCallback;

public class LoginActivity extends AppCompatActivity implements View.OnClickListener, ProgressListener {

	private final static String TAG = "LoginActivity";

	private LoginAgent agent;
	private LocalDatabase db;
	private Logger logger;
	EditText user,password;
	ProgressBar progress;
	Button button;
	RotateLoading loading;

	private BroadcastReceiver mRegistrationBroadcastReceiver;

	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	/**
	 * Throttle gate for progress updates. It is set under the activity's lock by a callback thread
	 * and cleared by a background thread in releaseProgress, so it is volatile to make that clear
	 * visible to the next caller.
	 */
	private volatile boolean isUpdating = false;
	FirebaseFirestore dbFb;
	/**
	 * Starts true; checker only shows its remote alert while this is false.
	 */
	Boolean isAllow = true;
	ListenerRegistration registration, registrationLogin;
	AlertDialog.Builder alertDialog;
	/**
	 * The last dialog built by checker, kept so each new snapshot can dismiss it before showing
	 * another or moving on.
	 */
	AlertDialog testDialog;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		// Runs before dbFb is assigned, so nothing it does may touch dbFb.
		onCotinueToLogin();
		dbFb = FirebaseFirestore.getInstance();
		dbFb.collection("force").document("notLogin");
	}


	/**
	 * Listens to the alertMsg/android document. Each snapshot either builds a dialog from the
	 * document's fields or dismisses any earlier dialog and calls onCotinueToLogin. A listen error
	 * or a missing document also goes to onCotinueToLogin, so each event can redo the full screen
	 * setup.
	 */
	private void checker() {
		DocumentReference docRef = dbFb.collection("alertMsg").document("android");
		registration = docRef.addSnapshotListener(new EventListener<DocumentSnapshot>() {
			@Override
			public void onEvent(@Nullable DocumentSnapshot snapshot,
								@Nullable FirebaseFirestoreException e) {
				if (e != null) {
					Log.w(TAG, "Listen failed.", e);
					onCotinueToLogin();
					return;
				}
				if (snapshot != null && snapshot.exists()) {
					// These values are cast to Boolean, and SHOW_profes is then unboxed in the
					// test below, so the stored field must be a boolean.
					Boolean showProfes = (Boolean) snapshot.getData().get("SHOW_profes");
					Boolean showByUserID = (Boolean) snapshot.getData().get("SHOW_byUserID");
					Boolean showByInstitute = (Boolean) snapshot.getData().get("SHOW_byInstitute");

					if (showProfes && !isAllow){
						final Boolean isContinue = (Boolean) snapshot.getData().get("continue");
						final String gotoURL = snapshot.getData().get("gotoURL").toString();
						final Boolean hasURL = (Boolean) snapshot.getData().get("hasURL");
						final String title = snapshot.getData().get("title").toString();
						final String msg = snapshot.getData().get("msg").toString();
						final String positiveTxtBtn = snapshot.getData().get("positiveTxtBtn").toString();
						final String negativeTxtBtn = snapshot.getData().get("negativeTxtBtn").toString();
						final Boolean cancelable = (Boolean) snapshot.getData().get("cancelable");
						// Without this dismiss, repeated snapshots would stack dialogs on top of
						// each other.
						if (testDialog != null){
							testDialog.dismiss();
						}
						alertDialog = new AlertDialog.Builder(LoginActivity.this);
						alertDialog.setTitle(title);
						alertDialog.setCancelable(cancelable);
						alertDialog.setMessage(msg);

						alertDialog.setPositiveButton(positiveTxtBtn, new DialogInterface.OnClickListener(){
							public void onClick(DialogInterface dialog, int id){
								// Both branches close the activity and move the task back. With
								// hasURL, gotoURL is first opened through an ACTION_VIEW intent.
								if (hasURL){
									startActivity(new Intent(
											Intent.ACTION_VIEW, Uri.parse(gotoURL)));
									LoginActivity.this.finish();
									LoginActivity.this.moveTaskToBack(true);
								}else{
									LoginActivity.this.finish();
									LoginActivity.this.moveTaskToBack(true);
								}
							}
						});

						alertDialog.setNegativeButton(negativeTxtBtn, new DialogInterface.OnClickListener(){
							public void onClick(DialogInterface dialog,int id){
								// When the document's continue flag is true, the dialog is closed
								// and normal setup resumes; otherwise the app closes as in the
								// positive button.
								if (isContinue){
									testDialog.dismiss();
									onCotinueToLogin();
								}else{
									LoginActivity.this.finish();
									LoginActivity.this.moveTaskToBack(true);
								}
							}
						});
						testDialog = alertDialog.create();
						testDialog.show();
					}else {
						if (testDialog != null) {
							testDialog.dismiss();
						}
						onCotinueToLogin();
					}
					Log.d(TAG, "Current data: " + snapshot.getData());
				} else {
					Log.d(TAG, "Current data: null");
					if (testDialog != null) {
						testDialog.dismiss();
					}
					onCotinueToLogin();
				}
			}
		});
	}

	/**
	 * Creates a new LocalDatabase and runs its change check, binds the views, and creates a
	 * LoginAgent whose logger is reused for errors. If the agent reports an existing login,
	 * HomeActivity replaces this screen. Otherwise the login button and support row get their
	 * click handler. Each call makes fresh database and agent objects.
	 */
	private void onCotinueToLogin() {
		db= new LocalDatabase(getApplicationContext());
		checkdatabase();
		user = (EditText)findViewById(R.id.user);
		password = (EditText)findViewById(R.id.password);
		progress = (ProgressBar)findViewById(R.id.progress_line);
		loading = (RotateLoading)findViewById(R.id.loading);
		button = (Button)findViewById(R.id.buttom_login);
		agent = new LoginAgent(this);
		logger = agent.logger;
		if (agent.hasLoggedIn()) {
			startActivity(new Intent(this, HomeActivity.class));
			this.finish();
		}
			else {
				findViewById(R.id.buttom_login).setOnClickListener(this);
				findViewById(R.id.linear_soporte).setOnClickListener(this);
			}

		// Any exception from the Play services check or the receiver setup is logged under an
		// onCreate tag and swallowed, so the login form stays usable.
		try {
			if (checkPlayServices()) {
				mRegistrationBroadcastReceiver = new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						// Shows a toast for any received action other than "registrationComplete".
						if (!intent.getAction().equals("registrationComplete")) {
							Toast.makeText(getApplicationContext(), R.string.error_de_google_actualiza_la_play_store_o_comunicate_con_soporte_tecnico, Toast.LENGTH_SHORT).show();
						}
					}
				};
			}
		} catch (Exception e) {
			logger.log(e, "LoginActivity.onCreate()");
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * The mandatory check comes first, so if both flags are set, the non-dismissable dialog wins.
	 * The hasSucceeded and result arguments are not read.
	 */
	private void checkAppVersion() {
		final AppVersionChecker appVersionChecker = new AppVersionChecker(this);
		appVersionChecker.start(new DefaultCallback() {
			@Override
			public void onFinishProcess(boolean hasSucceeded, Object result) {
				if(appVersionChecker.hasMandatoryUpdate()) {
					askToUpdateApp(true, appVersionChecker);
				}
				else if(appVersionChecker.hasRecommendedUpdate()) {
					askToUpdateApp(false, appVersionChecker);
				}
				else {
					Log.i(TAG, "App is up to date");
				}
			}
		});
	}

	private boolean checkdatabase(){
		return db.checkchange();
	}

	/**
	 * The dialog cannot be cancelled. A mandatory update offers only the Update button, so the
	 * user cannot get past it; an optional one adds a remind-later button that just cancels.
	 */
	private void askToUpdateApp(final boolean isMandatory, final AppVersionChecker appVersionChecker) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.new_version_available)
				.setCancelable(false)
				.setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						appVersionChecker.openPlayStore();
					}
				});
		if(!isMandatory) {
			builder.setNegativeButton(R.string.remind_later, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					//Close dialog
					dialog.cancel();
				}
			});
		}
		builder.create().show();
	}

	/**
	 * Returns true only for ConnectionResult.SUCCESS. For errors the user can resolve, Google Play
	 * services' own dialog is shown with request code 9000 before returning false.
	 */
	private boolean checkPlayServices() {
		GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
		int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (apiAvailability.isUserResolvableError(resultCode)) {
				apiAvailability.getErrorDialog(this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST).show();
			}
			return false;
		}
		return true;
	}

	/**
	 * Pressing login hides the button and starts the spinner before any permission check. Only the
	 * failure paths in login and onRequestPermissionsResult bring the button back.
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.buttom_login:
				loading.setVisibility(View.VISIBLE);
				button.setVisibility(View.GONE);
				loading.start();
				verifyPermissions();
				break;
			case R.id.linear_soporte:
				startActivity(new Intent(this, HelpActivity.class));
				break;
		}

	}
	/**
	 * Collects the three permissions not yet granted. On M and above, if any are missing, a single
	 * OK dialog leads to one request with code 111, which onRequestPermissionsResult handles. With
	 * nothing missing, or below M, login starts directly.
	 */
	private void verifyPermissions(){
		final List<String> permissionsList = new ArrayList<>();
		final List<String> permissionsNeeded = new ArrayList<String>();

		if (!addPermission(permissionsList, Manifest.permission.READ_EXTERNAL_STORAGE))
			permissionsNeeded.add("Read Files");
		if (!addPermission(permissionsList, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			permissionsNeeded.add("Write Files");
		if(!addPermission(permissionsList, Manifest.permission.RECORD_AUDIO))
			permissionsNeeded.add("Audio");

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (permissionsList.size() > 0) {
				if (permissionsNeeded.size() > 0) {
					showMessageOKCancel(getString(R.string.message_permisos),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.cancel();
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
										requestPermissions(permissionsList.toArray(new String[permissionsList.size()])
												, 111);
								}
							}
					);
				}else{
					showMessageOKCancel(getString(R.string.message_permisos),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.cancel();
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
										requestPermissions(permissionsList.toArray(new String[permissionsList.size()])
												, 111);
								}
							}
					);
				}
				return;
			}else{
				login();
			}
		}else {
			login();
		}
	}

	/**
	 * The callback may arrive off the UI thread, so all view changes are posted through
	 * runOnUiThread.
	 */
	private void login(){
		progress.setVisibility(View.VISIBLE);
		agent.login(user.getText().toString(), password.getText().toString(), LoginActivity.this, new DefaultCallback() {
			@Override
			public void onFinishProcess(boolean hasSucceeded, final Object result) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// result is unboxed to int, so the agent must pass an Integer. Any other
						// code leaves the spinner running and the button hidden.
						switch ((int)result){
							case LoginAgent.RESULT_NO_CONNECTION:
								Toast.makeText(getApplicationContext(), R.string.no_connection_short, Toast.LENGTH_SHORT).show();
								loading.stop();
								loading.setVisibility(View.GONE);
								button.setVisibility(View.VISIBLE);
								progress.setVisibility(View.GONE);
								break;
							// Finishing after starting HomeActivity keeps Back from returning to
							// the login form.
							case LoginAgent.RESULT_OK:

								Intent intent = new Intent(LoginActivity.this, HomeActivity.class);
								startActivity(intent);
								finish();
								break;
							case LoginAgent.RESULT_WRONG_CREDENTIALS:

								Toast.makeText(getApplicationContext(), R.string.wrong_credentials, Toast.LENGTH_SHORT).show();
								loading.stop();
								loading.setVisibility(View.GONE);
								button.setVisibility(View.VISIBLE);
								progress.setVisibility(View.GONE);
								break;
							case LoginAgent.RESULT_WRONG_ROLE:
								Toast.makeText(getApplicationContext(), R.string.wrong_role, Toast.LENGTH_SHORT).show();
								loading.stop();
								loading.setVisibility(View.GONE);
								button.setVisibility(View.VISIBLE);
								progress.setVisibility(View.GONE);
								break;
							// The agent needs a location choice first, so ChooseLocationActivity
							// replaces this screen.
							case LoginAgent.RESULT_CHOOSE_LOCATION:
								startActivity(new Intent(LoginActivity.this, ChooseLocationActivity.class));
								finish();
								break;
						}
					}
				});

			}
		});
	}

	/**
	 * Only request code 111 is handled. Only grantResults[0], the first permission that was
	 * requested, decides the outcome: if it was granted, login runs no matter what the others
	 * returned.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 111:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					login();
				else {
					loading.stop();
					loading.setVisibility(View.GONE);
					button.setVisibility(View.VISIBLE);
					progress.setVisibility(View.GONE);
					Toast.makeText(getApplicationContext(), R.string.permisos_login, Toast.LENGTH_SHORT).show();
				}
				break;
		}
	}

	@SuppressWarnings("serial")
	@Override
	public void setIndeterminate(final boolean value) {
		// Locking on the activity makes the check-and-set of isUpdating atomic across callback
		// threads. A call that finds the gate closed is dropped, not queued.
		synchronized (this) {
			if (!isUpdating) {
				isUpdating = true;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						progress.setIndeterminate(value);
						releaseProgress();
					}
				});
			}
		}
	}

	@SuppressWarnings("serial")
	@Override
	public void setProgress(final double value, String title) {
		Log.i(TAG, "progress: " + value);
		synchronized (this) {
			if (!isUpdating) {
				isUpdating = true;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The value is a fraction scaled to percent, e.g. 0.42 becomes 42; the
						// title is not used.
						progress.setProgress((int)(value * 100));
						releaseProgress();
					}
				});
			}
		}
	}

	/**
	 * Reopens the gate on a new thread about 100 ms after the UI update has run, and also if that
	 * sleep is interrupted. For example, with calls at 0 ms and 50 ms, the second is dropped
	 * because the gate is still closed.
	 */
	private void releaseProgress() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}
				isUpdating = false;
			}
		}).start();
	}


	private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setCancelable(false)
				.setPositiveButton(getString(R.string.ok), okListener)
				.create()
				.show();
	}
	/**
	 * Adds the permission to the list whenever it is not granted. It returns false only when it is
	 * missing and the system says a rationale should be shown. Below M, nothing is added and the
	 * result is true.
	 */
	private boolean addPermission(List<String> permissionsList, String permission) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
				permissionsList.add(permission);
				if (shouldShowRequestPermissionRationale(permission))
					return false;
			}
		return true;
	}

	/**
	 * Removes the alert listener so snapshots no longer reach a destroyed activity.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (registration != null){
			registration.remove();
		}
	}
}
