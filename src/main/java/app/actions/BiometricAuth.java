/*
 * Action that asks the user to authenticate with fingerprint or biometrics and reports the outcome
 * as the ON_SUCCESS, ON_ERROR, ON_FAILED or ON_HELP events registered in init. On API 23 and
 * above, execute first ensures USE_FINGERPRINT is granted; if it is not, execute requests it with
 * code 211 and resumes through onPermissionsResult. startFingerprintAuth then uses
 * FingerprintManager and falls back to startBiometricAuth on API 29+ when no fingerprint service
 * exists. Both paths share the static cancelSignal, which each attempt replaces.
 */
package app.actions;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.hardware.biometrics.BiometricPrompt.AuthenticationCallback;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.widget.Toast;

import com.quaberix.flexcoder2.activities.DynamicActivity;
import com.quaberix.flexcoder2.interfaces.PermissionListener;
import com.quaberix.flexcoder2.items.Action;
import com.quaberix.flexcoder2.items.EventBinding;

public class BiometricAuth extends Action implements PermissionListener{

    /**
     * Created lazily on the first biometric prompt and reused on later attempts.
     */
    public AuthenticationCallback biometricCallback;

    private FingerprintManager.AuthenticationCallback fingerprintCallback;
    private BiometricManager biometricManager;
    private FingerprintManager fingerprintManager;
    /**
     * Static, so every instance shares one signal; each new authentication overwrites it, and the
     * error callbacks cancel whichever signal is current.
     */
    private static CancellationSignal cancelSignal;

    @TargetApi(Build.VERSION_CODES.M)
    private void startFingerprintAuth(){
        fingerprintManager = (FingerprintManager) DynamicActivity.instance.getSystemService(Context.FINGERPRINT_SERVICE);
        // Built once per instance and kept, so repeated executions reuse the same listener.
        if(fingerprintCallback == null) fingerprintCallback = new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                // ON_ERROR fires before the cancel check and the toast, so every error code
                // reaches the bound events, not only cancellation.
                fireEvent(EventBinding.ON_ERROR);
                if(errorCode == FingerprintManager.FINGERPRINT_ERROR_CANCELED){
                    cancelSignal.cancel();
                }
                // Error and help strings from the framework are shown to the user as long toasts.
                Toast.makeText(DynamicActivity.instance, errString, Toast.LENGTH_LONG).show();
                super.onAuthenticationError(errorCode, errString);
            }

            @Override
            public void onAuthenticationFailed() {
                fireEvent(EventBinding.ON_FAILED);
                super.onAuthenticationFailed();
            }

            @Override
            public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
                fireEvent(EventBinding.ON_HELP);
                Toast.makeText(DynamicActivity.instance, helpString, Toast.LENGTH_LONG).show();
                super.onAuthenticationHelp(helpCode, helpString);
            }

            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                fireEvent(EventBinding.ON_SUCCESS);
                super.onAuthenticationSucceeded(result);
            }
        };
        if(fingerprintManager != null) {
            // A fresh signal is created for each attempt, so a cancel from the error callback
            // targets this request.
            cancelSignal = new CancellationSignal();
            fingerprintManager.authenticate(null, cancelSignal, 0, fingerprintCallback, null);
        } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
            // No fingerprint service: fall back to the biometric prompt
            startBiometricAuth();
        } else fireEvent(EventBinding.ON_FAILED);
    }

    @TargetApi(Build.VERSION_CODES.Q)
    private void startBiometricAuth(){
        // Unlike the fingerprint path, this path creates the signal before the availability check,
        // so it is replaced even when no prompt is shown.
        biometricManager = (BiometricManager) DynamicActivity.instance.getSystemService(Context.BIOMETRIC_SERVICE);
        cancelSignal = new CancellationSignal();
        if(biometricCallback == null) biometricCallback = new AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                fireEvent(EventBinding.ON_ERROR);
                if(errorCode == FingerprintManager.FINGERPRINT_ERROR_CANCELED){
                    cancelSignal.cancel();
                }
                Toast.makeText(DynamicActivity.instance, errString, Toast.LENGTH_LONG).show();
                super.onAuthenticationError(errorCode, errString);
            }

            @Override
            public void onAuthenticationFailed() {
                fireEvent(EventBinding.ON_FAILED);
                super.onAuthenticationFailed();
            }

            @Override
            public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
                fireEvent(EventBinding.ON_HELP);
                Toast.makeText(DynamicActivity.instance, helpString, Toast.LENGTH_LONG).show();
                super.onAuthenticationHelp(helpCode, helpString);
            }

            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                fireEvent(EventBinding.ON_SUCCESS);
                super.onAuthenticationSucceeded(result);
            }
        };

        // canAuthenticate must report BIOMETRIC_SUCCESS; any other result, or a missing manager,
        // fires ON_FAILED without showing a prompt.
        if(biometricManager != null && biometricManager.canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS){
            final android.hardware.biometrics.BiometricPrompt bp = new BiometricPrompt.Builder(DynamicActivity.instance)
                    .setTitle("Biometric Authentication")
                    .setDescription("Use the Biometrics Sensor")
                    .setNegativeButton("Cancel", DynamicActivity.instance.getMainExecutor(), new DialogInterface.OnClickListener() {
                        // The Cancel button's listener is empty, so pressing it fires no event
                        // from this class directly.
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }).build();
            // Callbacks are delivered on the activity's main executor, so the toasts and fireEvent
            // calls run on the UI thread.
            bp.authenticate(cancelSignal, DynamicActivity.instance.getMainExecutor(), biometricCallback);
        } else fireEvent(EventBinding.ON_FAILED);
    }

    @Override
    public void onPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 211, the code execute uses, is handled. A grant re-runs execute, which
        // now passes the permission check; a denial fires ON_ERROR.
        if(requestCode == 211){
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                execute();
            } else fireEvent(EventBinding.ON_ERROR);
        }
    }

    public BiometricAuth(Context context, int action_id) {
        super(context, action_id, START_FINGER_PRINT);
    }

    @Override
    public void init() {
        // Registers the four outcome events that the callbacks fire.
        events.add(new EventBinding(context, EventBinding.ON_SUCCESS));
        events.add(new EventBinding(context, EventBinding.ON_ERROR));
        events.add(new EventBinding(context, EventBinding.ON_FAILED));
        events.add(new EventBinding(context, EventBinding.ON_HELP));
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public String execute() {
        try{
            if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Without the permission, this instance becomes the activity's permission callback and
            // execute returns early; onPermissionsResult resumes the flow.
            if (DynamicActivity.instance.checkSelfPermission(Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
                DynamicActivity.setPermissionCallback(this);
                DynamicActivity.instance.requestPermissions(new String[] { Manifest.permission.USE_FINGERPRINT }, 211);
                return null;
            }

            }
            startFingerprintAuth();

        }catch (Exception ex){
            // Any exception while checking or starting authentication is reported as ON_ERROR.
            fireEvent(EventBinding.ON_ERROR);
        }
        return null;
    }

}
