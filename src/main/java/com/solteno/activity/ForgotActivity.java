/*
 * Sends a password-reset request for the entered email and reports the outcome in dialogs.
 * submitpass checks the address format first, then connectivity, then sends a ResetPassword
 * request through SendMessageTask with the email and the device's ISO3 language, and covers the
 * layout with a loading view. onResponse hides that view and chooses a message from the reset
 * status or the response code. On status 0, closing the dialog returns RESULT_OK to the caller
 * with a "resetpwd" extra and ends the screen.
 */
package com.solteno.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import com.solteno.ConnectionDetector;
import com.solteno.SendMessageTask;
import com.solteno.dialogs.HapticDialog;
import com.solteno.dialogs.LoadingDialog;
import com.solteno.requests.ResetPassword;
import com.solteno.requests.TaxiMessage;
import com.solteno.responses.ResetPasswordResponse;
import com.solteno.responses.TaxiMessageResponse;
import com.solteno.ui.CustomActionBar;
import com.galdavex.netcab.R;

import java.util.Locale;

public class ForgotActivity extends ActivityConnected implements SendMessageTask.OnTaxiServiceResponseListener {
	HapticDialog hapticDialog;
	LoadingDialog loadingDialog;
	View llForgotPasswordLayout;
	private EditText etEmail;
	EditText editText;
	
	/**
	 * Both dialogs are created once per instance and reused for every message this screen shows.
	 */
	public ForgotActivity() {
		hapticDialog = new HapticDialog(this);
		loadingDialog = new LoadingDialog(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_forgot_password);
		Toolbar toolbar = findViewById(R.id.toolbar);
		new CustomActionBar(this, toolbar).build(true);

		llForgotPasswordLayout = findViewById(R.id.llForgotPasswordLayout);
		// A global layout listener fires on every layout pass, so hideSystemUIWithDelay runs again
		// after each relayout, for example when the keyboard opens.
		llForgotPasswordLayout.getViewTreeObserver().addOnGlobalLayoutListener(() -> hideSystemUIWithDelay());

		etEmail = findViewById(R.id.changeetEmail);
	}

	@Override
	public boolean onSupportNavigateUp() {
		finish();
		return super.onSupportNavigateUp();
	}
	
	/**
	 * The whole text must match the email pattern, so empty input or input with trailing words
	 * fails.
	 */
	private boolean validateForm() {
		return Patterns.EMAIL_ADDRESS.matcher(etEmail.getText()).matches();
	}

    private void showDialog() {
		hapticDialog.showHapticDialog(getResources().getString(R.string.dialog_title),
				getResources().getString(R.string.dialog_register_second_message),
				HapticDialog.HapticDialogButtonType.Close, (response, type, userData) -> {

		}, HapticDialog.HapticDialogType.DoNothing);
	}
    
	/**
	 * Public with a View parameter so it can be bound as a layout onClick. An invalid address
	 * shows the registration dialog and sends nothing.
	 */
	public void submitpass(View v) {
		
		if (validateForm()) {		
			ConnectionDetector connectionDetector = new ConnectionDetector(getApplicationContext());
			if (connectionDetector.isConnectingToInternet()) {
				// The default locale's three-letter language code, for example "eng" for an
				// English locale.
				String iso3Language = Locale.getDefault().getISO3Language();
				SendMessageTask sendMessageTask = new SendMessageTask(this, getApplicationContext());

				ResetPassword resetPassword = new ResetPassword();
				resetPassword.setEmail(etEmail.getText().toString()).setIso3Language(iso3Language);

				sendMessageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, resetPassword);

				// The loading view stays up until onResponse hides it.
				loadingDialog.showLoading("", llForgotPasswordLayout);
			}
			else {
				showAlertDialog(getResources().getString(R.string.dialog_connectivity_error_title), getResources().getString(R.string.dialog_connectivity_error));
			}
		} else {
			showDialog();
		}
	}

	public void showAlertDialog(String title, String message) {
		hapticDialog.showHapticDialog(title, message, HapticDialog.HapticDialogButtonType.Close, (response, type, userData) -> {
        }, HapticDialog.HapticDialogType.DoNothing);
	}

	@Override
	public void onResponse(TaxiMessage request, TaxiMessageResponse response) {
		// Hidden first, so the loading view goes away whichever branch below runs.
		loadingDialog.hideLoading();

		// Reset status 0 is the only outcome that leads anywhere. Statuses 1 and 2 each show their
		// own message and leave the screen open.
		if (response instanceof ResetPasswordResponse && ((ResetPasswordResponse) response).getResetStatus() == 0) {
			hapticDialog.showHapticDialog(getResources().getString(R.string.dialog_title),
					getResources().getString(R.string.resetpasswordmsg1), HapticDialog.HapticDialogButtonType.Close,
					(r, t, d) -> {
				// Runs when the dialog is closed: it builds a result intent with "resetpwd" set to
				// "true", returns it as RESULT_OK and finishes.
				Intent activityLogin = new Intent(getApplicationContext(), ActivityLogin.class);
				Bundle bundle = new Bundle();
				bundle.putString("resetpwd", "true");

				activityLogin.putExtras(bundle);
				setResult(RESULT_OK, activityLogin);
				finish();
			}, HapticDialog.HapticDialogType.DoNothing);
		}

		else if (response instanceof ResetPasswordResponse && ((ResetPasswordResponse) response).getResetStatus() == 1) {
			hapticDialog.showHapticDialog(getResources().getString(R.string.dialog_title),
					getResources().getString(R.string.resetpasswordmsg2), HapticDialog.HapticDialogButtonType.Close,
					(r, t, d) -> {}, HapticDialog.HapticDialogType.DoNothing);
		}

		else if (response instanceof ResetPasswordResponse && ((ResetPasswordResponse) response).getResetStatus() == 2) {
			hapticDialog.showHapticDialog(getResources().getString(R.string.dialog_title),
					getResources().getString(R.string.resetpasswordmsg3), HapticDialog.HapticDialogButtonType.Close,
					(r, t, d) -> {}, HapticDialog.HapticDialogType.DoNothing);
		}

		else if (response.getResponse() == 1) {
			hapticDialog.showHapticDialog(getResources().getString(R.string.dialog_title),
					getResources().getString(R.string.dialog_connectivity_error), HapticDialog.HapticDialogButtonType.Close,
					(r, t, d) -> {}, HapticDialog.HapticDialogType.DoNothing);
		} else {
			hapticDialog.showHapticDialog(getResources().getString(R.string.dialog_title),
					getResources().getString(R.string.dialog_error_message), HapticDialog.HapticDialogButtonType.Close,
					(r, t, d) -> {}, HapticDialog.HapticDialogType.DoNothing);
		}
	}
}
