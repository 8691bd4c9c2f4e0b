package obronor.elementfleet.tech.obronor.login;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elementfleet.obronor.R;

/**
 * AuthenticationCallback interface to the application code for asynchronous callbacks after calling
 * {@link FingerprintManager#authenticate}
 */
public class FingerprintAuthCallback extends FingerprintManager.AuthenticationCallback {

    /** Context which uses authentication callback class*/
    private Context context;
    /** To set the login/dashboard view*/
    View statusView;
    /** Result listener interface to call back when result of authentication is known*/
    FingerprintResultListener listener;
    /** Check for user authenticated through finger print*/
    boolean authenticated = false;

    /**
     * Constructor the sets context and result listener interface
     *
     * @param context the context for authentication
     * @param listener callback on authentication completion
     */
    public FingerprintAuthCallback(Context context, FingerprintResultListener listener)
    {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Starts fingerprint authentication if the fingerprint permission is granted.
     *
     * @param manager the fingerprint manager to authenticate with the android fingerprint APIs
     * @param cryptoObject the CryptoObject to authenticate with fingerprint API
     * @param mView the view used to show authentication completion status
     */
    public void authenticate(
            FingerprintManager manager ,
            FingerprintManager.CryptoObject cryptoObject,
            View mView) {

        CancellationSignal cancellationSignal = new CancellationSignal();
        statusView = mView;
        // Without the permission no authentication starts and no callback ever runs.
        if(android.support.v4.app.ActivityCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT)
                != PackageManager.PERMISSION_GRANTED)
        {
            return;
        }
        // The cancellation signal is a local and is never kept, so this object cannot stop the
        // scan once it has started.
        manager.authenticate(cryptoObject, cancellationSignal, 0/* flags */,this, null);
    }

    /**
     * Called when unrecoverable error encountered during fingerprint authentication.Stops the authentication.
     *
     * @param errorCode An integer identifying the error message
     * @param errString A human-readable error string that can be shown in UI
     */
    @Override
    public void onAuthenticationError(int errorCode, CharSequence errString) {
        // 5 is treated as user cancel, and no message is shown for it.
        if(errorCode == 5)
        {  /* Case when no message needs to be shown on cancel is selected*/
            Log.d("onAuthenticationError: " ,"cancel selected string should not show");

        }
        else {
            showStatus("" + errString, false);
        }
    }

    /**
     * Called when a recoverable problem occurred during authentication. The errString will have help message.
     *
     * @param helpMsgId An integer identifying the error message
     * @param errString A human-readable error string that can be shown in UI
     */
    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence errString) {
        // Help messages also count as failure and notify the listener, even though the scan keeps
        // going.
        showStatus("" + errString, false);
    }

    /**
     * Called when biometric is valid but not recognized
     */
    @Override
    public void onAuthenticationFailed() {
        showStatus("Fingerprint Authentication failed.",false);
    }

    /**
     * Called when a biometric is recognized
     *
     * @param result An AuthenticationResult object has a CryptoObject associated with a successful
     *               authentication event.
     */
    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        authenticated = true;
        showStatus("Fingerprint Authentication succeeded.",true);
    }


    /**
     * Sets the login/dashboard view to show the authentication completing status
     *
     * @param status The message to show on fingerprint authentication
     * @param updateui If true, the fingerprint authentication is success
     */
    public void showStatus(String status, Boolean updateui)
    {
        TextView tv = (TextView) statusView.findViewById(R.id.fingerprint_status);
        TextView tvstatus = (TextView) statusView.findViewById(R.id.fingerprint_status);
        tv.setText(status);

        ImageView imgView = (ImageView)statusView.findViewById(R.id.fingerprint_icon);

        // Success replaces the given status with the fingerprint_success string.
        if(updateui)
        {
            // The same view is passed as front and back, so the halfway swap leaves it visible.
            imgView.startAnimation(new FlipAnimation(imgView, imgView));
            imgView.setImageResource(R.drawable.ic_fingerprint_success);
            tvstatus.setTextColor(tvstatus.getResources().getColor(R.color.success_color, null));
            tvstatus.setText(tvstatus.getResources().getString(R.string.fingerprint_success));
            if(listener!=null)
                listener.onFingerprintSuccess();
            authenticated =true;
        }
        else{
            imgView.startAnimation(new FlipAnimation(imgView, imgView));
            imgView.setImageResource(R.drawable.ic_fingerprint_error);
            tvstatus.setText(status);
            tvstatus.setTextColor(tvstatus.getResources().getColor(R.color.warning_color, null));
            if(listener!=null)
                listener.onFingerprintFailure();
        }
    }

    /** Method that returns if the user has authenticated through finger print
    @return True, if user has authenticated through finger print. Otherwise false
    * */
    public boolean isAuthenticated()
    {
        return authenticated;
    }

}
